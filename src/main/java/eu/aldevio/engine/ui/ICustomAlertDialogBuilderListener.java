/*
 * Single-method callback that takes a CustomAlertDialog and returns one.
 */
package eu.aldevio.engine.ui;

public interface ICustomAlertDialogBuilderListener {
	public CustomAlertDialog onCreate(CustomAlertDialog customAlertDialog);
}
