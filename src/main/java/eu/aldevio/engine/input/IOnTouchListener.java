/*
 * A touch listener with an added on/off flag for whether it accepts input.
 */
package eu.aldevio.engine.input;

import android.view.MotionEvent;
import android.view.View;

public interface IOnTouchListener extends View.OnTouchListener {

	@Override
	boolean onTouch(View v, MotionEvent event);

	public boolean isInputable();

	public void setInputable(boolean enable);

}
