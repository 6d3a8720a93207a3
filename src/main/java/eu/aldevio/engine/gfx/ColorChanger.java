/*
 * Action that blends a sprite's color toward each SpriteColor of a chain in turn, spending
 * timeToApply milliseconds on each. update picks the next chain entry when none is current and
 * moves the sprite's color part of the way on each call. When the time is used up, it snaps to the
 * exact color. Running past the end of the chain finishes the action and resets it so it can start
 * over.
 */
package eu.aldevio.engine.gfx;

import eu.aldevio.engine.action.CallbackAction;

import java.util.ArrayList;

public class ColorChanger extends CallbackAction {

	private static final String TAG = "ColorChanger";

	private Sprite targetSprite;
	private boolean active;
	private long timeToApply;
	private long remainingTime;
	private SpriteColor currentSpriteColor;
	private ArrayList<SpriteColor> chainedSpriteColor;
	private int index;

	public ColorChanger(Sprite targetSprite, long timeToApply) {
		super();
		this.targetSprite = targetSprite;
		this.timeToApply = timeToApply;
		this.index = 0;
		this.remainingTime = this.timeToApply;
	}

	public void addChainedSpriteColor(SpriteColor color) {
		if (chainedSpriteColor == null) {
			chainedSpriteColor = new ArrayList<SpriteColor>();
		}
		chainedSpriteColor.add(color);
	}

	@Override
	public void start() {
		this.active = true;
		super.start();
	}

	@Override
	public void onFinish() {
		this.active = false;
		super.onFinish();
	}

	public void update(long elapsedTime) {

		// Running past the end of the chain (or having no chain) finishes the action
		try {
			// Null entries in the chain are skipped by this loop. An index past the end, or a
			// chain that was never created, throws and lands in the catch below.
			while (currentSpriteColor == null) {
				currentSpriteColor = chainedSpriteColor.get(index++);
			}
		} catch (Exception e) {
			onFinish();
			this.index = 0;
			remainingTime = timeToApply;
			return;
		}

		if (active) {

			if (remainingTime <= 0) {
				targetSprite.getSpriteColor().red = currentSpriteColor.red;
				targetSprite.getSpriteColor().green = currentSpriteColor.green;
				targetSprite.getSpriteColor().blue = currentSpriteColor.blue;
				targetSprite.getSpriteColor().alpha = currentSpriteColor.alpha;
				currentSpriteColor = null;
				remainingTime = timeToApply;
			}
			else {

				// Moving the fraction elapsed/remaining of the gap keeps the blend linear. Over
				// 400 ms, red going from 0 to 200 in 100 ms steps reaches 50, then 100, since the
				// second step is 1/3 of 150.
				float factor = elapsedTime / (float) remainingTime;
				remainingTime -= elapsedTime;

				targetSprite.getSpriteColor().red += (currentSpriteColor.red - targetSprite.getSpriteColor().red)
						* factor;
				targetSprite.getSpriteColor().green += (currentSpriteColor.green - targetSprite.getSpriteColor().green)
						* factor;
				targetSprite.getSpriteColor().blue += (currentSpriteColor.blue - targetSprite.getSpriteColor().blue)
						* factor;
				targetSprite.getSpriteColor().alpha += (currentSpriteColor.alpha - targetSprite.getSpriteColor().alpha)
						* factor;
				onChange();
			}
		}
	}
}
