/*
 * Single-method callback that receives an array of string parameters.
 */
package eu.aldevio.engine.ui;

public interface IInvokeOnUIThread {
	public void exec(String[] params);
}
