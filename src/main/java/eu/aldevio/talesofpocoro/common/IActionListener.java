package eu.aldevio.talesofpocoro.common;

import eu.aldevio.talesofpocoro.bean.Action;

/**
 * Interface used by elements which want to know if a user action has been pressed in game
 */
public interface IActionListener {

	/**
	 * ActionManager calls this on every update tick while an action is pending, so one held action
	 * arrives many times.
	 */
	public void receiveAction(Action action);

}
