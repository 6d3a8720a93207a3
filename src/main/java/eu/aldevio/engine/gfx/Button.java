/*
 * Sprite used as a touch button. isEventOnButton hit-tests a touch against the draw rectangle and
 * starts an input delay. update turns each change of the touched state into a texture swap and one
 * listener call: onButtonClick on press, and onButtonRelease on release, when full color is also
 * restored.
 */
package eu.aldevio.engine.gfx;

import eu.aldevio.engine.input.IButtonListener;

public class Button extends Sprite implements Cloneable {

	public static final int BUTTON_INPUT_DELAY = 150;

	protected Texture textureUp;
	protected Texture textureDown;
	protected boolean touched;
	protected boolean previousTouched;
	protected IButtonListener buttonListener;
	protected int remainingButtonInputDelay;
	protected boolean inputedDuringDelay;

	public Button() {
		super();
	}

	public Button(Texture textureUp, int x, int y, int z, float sizeFactor) {
		super(textureUp, x, y, z, sizeFactor);
		this.setTextureUp(textureUp);
		this.setTextureDown(textureUp);
		touched = false;
		previousTouched = false;
	}

	public Button(Texture textureUp, Texture textureDown, int x, int y, int z, float sizeFactor) {
		super(textureUp, x, y, z, sizeFactor);
		this.setTextureUp(textureUp);
		this.setTextureDown(textureDown);
		touched = false;
		previousTouched = false;
	}

	public Button(Texture textureUp, Texture textureDown, IButtonListener buttonListener, int x, int y, int z,
			float sizeFactor) {
		this(textureUp, textureDown, x, y, z, sizeFactor);
		this.buttonListener = buttonListener;
		calculateDraw();
	}

	@Override
	public void update(long elapsedMilliseconds) {
		// The delay can drop below zero here and is only forced to 0 on the following update, and
		// until it reads exactly 0, touched keeps the value set by the last touch. For example,
		// 150 ms with 100 ms frames goes 50, then -50, then 0.
		remainingButtonInputDelay = remainingButtonInputDelay > 0 ? (int) (remainingButtonInputDelay - elapsedMilliseconds)
				: 0;
		if (remainingButtonInputDelay == 0) {
			// Once the delay is over, the button stays touched only if a second touch landed on it
			// while the delay was still running.
			touched = inputedDuringDelay;
			inputedDuringDelay = false;
		}
		if (previousTouched != touched) {
			if (touched) {
				if (textureDown != null) {
					setTexture(textureDown);
				}
				else {
					setTexture(textureUp);
				}
				// The texture is the same object as textureUp, as with the single-texture
				// constructor, so lowering blue and green is the only visible sign of the press.
				if (getTexture() == textureUp) {
					this.setBlue(128);
					this.setGreen(128);
				}
				if (buttonListener != null) {
					buttonListener.onButtonClick();
				}
			}
			else {
				setTexture(textureUp);
				this.setBlue(255);
				this.setGreen(255);
				if (buttonListener != null) {
					buttonListener.onButtonRelease();
				}
			}
		}
		previousTouched = touched;
	}

	public boolean isEventOnButton(int x, int y) {

		touched = this.getRectDraw().contains(x, y);
		// A touch on the button while an earlier delay is still running is remembered for update.
		inputedDuringDelay = touched && remainingButtonInputDelay > 0;
		remainingButtonInputDelay = BUTTON_INPUT_DELAY;
		return touched;
	}

	@Override
	public void calculateDraw() {

		this.setDrawX(getX());
		this.setDrawY(getY());
		getRectDraw().set(getDrawX(), getDrawY(), getDrawX() + getWidth(), getDrawY() + getHeight());

	}

	public Texture getTextureUp() {
		return textureUp;
	}

	public void setTextureUp(Texture textureUp) {
		this.textureUp = textureUp;
		// This only fills an empty texture, so in the constructors the first texture given stays
		// shown.
		if (this.getTexture() == null) {
			useTexture(textureUp);
		}
	}

	public Texture getTextureDown() {
		return textureDown;
	}

	public void setTextureDown(Texture textureDown) {
		this.textureDown = textureDown;
		if (this.getTexture() == null) {
			useTexture(textureDown);
		}
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}

	public IButtonListener getButtonListener() {
		return buttonListener;
	}

	public void setButtonListener(IButtonListener buttonListener) {
		this.buttonListener = buttonListener;
	}

}
