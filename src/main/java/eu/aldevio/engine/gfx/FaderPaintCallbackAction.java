/*
 * Action that fades an Android Paint's alpha toward a target at speedAlpha units per second,
 * driven by update with elapsed milliseconds. start reads the paint's present alpha, sets the
 * direction from it and clears the carried remainder. update does nothing until start or
 * setFading(true) sets fading. Reaching or passing the target clamps to it, ends the fade and
 * calls the base class's onFinish, and stop and pause notify each listener and halt fading.
 */
package eu.aldevio.engine.gfx;

import android.graphics.Paint;

import eu.aldevio.engine.action.CallbackAction;
import eu.aldevio.engine.action.ICallbackListener;

public class FaderPaintCallbackAction extends CallbackAction {

	private Paint paint;
	private boolean fading;
	private int speedAlpha;
	private long currentAlpha;
	private int targetAlpha;
	private int alphaDirection;
	/** Thousandths of an alpha unit carried to the next update. */
	private long alphaRemainder;

	public FaderPaintCallbackAction() {
		// Nothing to do here
	}

	public FaderPaintCallbackAction(Paint paint, int targetAlpha, int speedAlpha) {
		super();
		this.paint = paint;
		setTargetAlpha(targetAlpha);
		this.speedAlpha = speedAlpha;
		// This reads the paint at once, so this constructor needs a non-null paint.
		this.currentAlpha = this.paint.getAlpha();
	}

	public FaderPaintCallbackAction(ICallbackListener callbackListener, Paint paint, int targetAlpha, int speedAlpha) {
		this(paint, targetAlpha, speedAlpha);
		addCallbackListener(callbackListener);
	}

	@Override
	public void start() {
		super.start();
		this.currentAlpha = this.paint.getAlpha();
		setTargetAlpha(targetAlpha);
		alphaRemainder = 0;
		fading = true;
	}

	public void update(long elapsedMilliseconds) {

		if (isFading()) {

			// Multiplying before dividing keeps integer precision: speed 255 over 16 ms in
			// direction 1 adds 255*16/1000 = 4, and the 80 thousandths left are carried over.
			long alphaStep = speedAlpha * elapsedMilliseconds * alphaDirection + alphaRemainder;
			// Java keeps the sign of the dividend, so a fade downward carries a negative
			// remainder: -4080 leaves -80 and lowers alpha by 4.
			alphaRemainder = alphaStep % 1000;
			currentAlpha += alphaStep / 1000;

			if (alphaDirection == 1 && currentAlpha >= targetAlpha || alphaDirection == -1 && currentAlpha <= targetAlpha) {
				// Clamping stops an overshoot: going from 254 toward 255, a step of 4 would give
				// 258.
				currentAlpha = targetAlpha;
				alphaDirection = 0;
				super.onFinish();
				setFading(false);
			}
			// This write comes after the clamp, so the last value written is exactly targetAlpha.
			paint.setAlpha((int) currentAlpha);
		}
	}

	@Override
	public void stop() {

		if (getCallbackListeners() != null) {
			for (int i = 0; i < getCallbackListeners().size(); i++) {
				getCallbackListeners().get(i).onStop();
			}
		}
		setFading(false);
	}

	@Override
	public void pause() {

		if (getCallbackListeners() != null) {
			for (int i = 0; i < getCallbackListeners().size(); i++) {
				getCallbackListeners().get(i).onPause();
			}
		}
		// Only fading is cleared here, and start() later re-reads alpha and direction from the
		// paint.
		setFading(false);
	}

	public int getTargetAlpha() {
		return targetAlpha;
	}

	public void setTargetAlpha(int targetAlpha) {
		this.targetAlpha = targetAlpha;
		if (paint != null) {
			// An equal target counts as direction -1, so the next update finishes the fade at once.
			this.alphaDirection = this.targetAlpha > paint.getAlpha() ? 1 : -1;
		}
	}

	public int getAlphaDirection() {
		return alphaDirection;
	}

	public void setAlphaDirection(int alphaDirection) {
		this.alphaDirection = alphaDirection;
	}

	public boolean isFading() {
		return fading;
	}

	public void setFading(boolean fading) {
		this.fading = fading;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public int getSpeedAlpha() {
		return speedAlpha;
	}

	public void setSpeedAlpha(int speedAlpha) {
		this.speedAlpha = speedAlpha;
	}

	public long getCurrentAlpha() {
		return currentAlpha;
	}

	public void setCurrentAlpha(long currentAlpha) {
		this.currentAlpha = currentAlpha;
	}
}
