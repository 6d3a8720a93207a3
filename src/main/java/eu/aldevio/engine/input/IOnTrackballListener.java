/*
 * Trackball callback that takes the view and motion event and returns a boolean.
 */
package eu.aldevio.engine.input;

import android.view.MotionEvent;
import android.view.View;

public interface IOnTrackballListener {

	boolean onTrackball(View v, MotionEvent event);

}
