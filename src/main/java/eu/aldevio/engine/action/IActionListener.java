/*
 * Receives Action objects pushed to it by whatever produces them.
 */
package eu.aldevio.engine.action;

public interface IActionListener {
    public void receiveAction(Action action);
}
