/*
 * Combines the touch, key and trackball callbacks into one listener type, adding no members of its
 * own.
 */
package eu.aldevio.engine.input;

import android.view.View;

public interface IAllInputListener extends IOnTouchListener, View.OnKeyListener,
                IOnTrackballListener {

}
