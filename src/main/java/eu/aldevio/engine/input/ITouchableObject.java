package eu.aldevio.engine.input;

import android.view.MotionEvent;

/**
 * 
 * An interface for special touch areas (that can be "shape specific").
 * 
 */
public interface ITouchableObject {

	/**
	 * True when the event falls on this object's shape, given offsets and tolerance.
	 */
	public boolean isTouchEventOnMe(MotionEvent event, int offsetX,
			int offsetY, boolean doActionInset, int touchEdgeTolerance);

}
