/*
 * Runs the callback when the A button is released, and reports both its press and release as
 * handled; other keys are reported as unhandled.
 */
package eu.aldevio.engine.ui;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import eu.aldevio.engine.action.SuperSimpleCallback;

public class GamestickButtonOnKeyListener implements View.OnKeyListener {

	private final SuperSimpleCallback callback;
	
	
	public GamestickButtonOnKeyListener(SuperSimpleCallback callback) {
		super();
		this.callback = callback;
	}


	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.d("GamestickOnKeyListener", "Key event : " + event.toString());
		boolean retVal = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
			retVal = true;
			if (event.getAction() == KeyEvent.ACTION_UP) {
				this.callback.execute();
			}
		}
		return retVal;
	}

	
}
