package eu.aldevio.engine.input;

import android.view.MotionEvent;

/**
 * This interface can be added to views for more complete input control and
 * callbacks.
 * 
 * 
 */
public interface ITouchListenable {

	/**
	 * Registers the listener that this object's touch events go to.
	 */
	public void setTouchListener(IOnTouchListener listener);

	public boolean onTouchEvent(MotionEvent event);

}
