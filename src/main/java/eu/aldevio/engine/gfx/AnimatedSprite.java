/*
 * Sprite that shows one texture of an array at a time and steps through them as time passes, one
 * frame per timeBetweenFrame milliseconds. Callers feed elapsed time to updateFrame, which carries
 * unused milliseconds between calls, then wraps or stops at the end of the array. It then hands
 * the current frame's texture to the sprite through updateTexture. A non-looping run ends on its
 * last frame and calls the overridable updateOnFinishedAnimation.
 */
package eu.aldevio.engine.gfx;

public class AnimatedSprite extends Sprite implements Cloneable {

	protected boolean loop;
	protected boolean animate;
	protected int frameCount;
	protected int currentFrame;
	protected long remainingTime;
	protected long elapsedTime;
	protected int timeBetweenFrame;
	protected boolean animationFinished;

	private Texture[] textures;

	public AnimatedSprite() {
		super();
	}

	public AnimatedSprite(Texture[] textures, int timeBetweenFrame, int x, int y, int z) {
		// textures[0] is read before setTextures runs, so the array must hold at least one
		// texture.
		super(textures[0], x, y, z);
		this.setTextures(textures);
		this.timeBetweenFrame = timeBetweenFrame;
		loop = true;
		animate = true;
	}

	public void updateFrame(long elapsedMilliseconds) {
		if (animate) {
			animationFinished = false;
			// With timeBetweenFrame 100, 30 ms carried and 250 ms elapsed, the total is 280, 80 is
			// carried on, and the frame moves on by 2. timeBetweenFrame must not be zero, because
			// it is a divisor.
			elapsedTime = remainingTime + elapsedMilliseconds;
			remainingTime = elapsedTime % timeBetweenFrame;
			currentFrame += (int) (elapsedTime - remainingTime) / timeBetweenFrame;
			if (loop) {
				// Subtracting whole cycles wraps a jump of several frames, and the frameCount
				// check keeps an empty texture set from looping forever.
				while (frameCount > 0 && currentFrame >= frameCount) {
					currentFrame -= frameCount;
				}
				if (currentFrame < 0) {
					currentFrame = 0;
				}
			}
			else if (currentFrame >= frameCount) {
				currentFrame = frameCount - 1;
				animate = false;
				animationFinished = true;
				updateOnFinishedAnimation();
			}
			updateTexture();
		}
	}

	public void updateTexture() {
		if (currentFrame < frameCount) {
			setTexture(textures[currentFrame]);
		}
	}

	public void updateOnFinishedAnimation() {
		// Function to be override
	}

	public void resetStopAnimation() {
		this.animate = false;
		this.currentFrame = 1;
		this.elapsedTime = 0;
	}

	@Override
	public AnimatedSprite clone() throws CloneNotSupportedException {
		try {
			return (AnimatedSprite) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public int getTimeBetweenFrame() {
		return timeBetweenFrame;
	}

	public void setTimeBetweenFrame(int timeBetweenFrame) {
		this.timeBetweenFrame = timeBetweenFrame;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean isAnimate() {
		return animate;
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

	public int getCurrentFrame() {
		return currentFrame;
	}

	public void setCurrentFrame(int currentFrame) {
		this.currentFrame = currentFrame;
	}

	public Texture[] getTextures() {
		return textures;
	}

	public void setTextures(Texture[] textures) {
		this.textures = textures;
		// Replacing the frames restarts at frame 0, so AnimatedOrientedSprite, which reads
		// getCurrentFrame() right after this call, shows the first texture of a new orientation.
		this.currentFrame = 0;
		if (textures != null) {
			this.frameCount = textures.length;
		}
		else {
			this.frameCount = 0;
		}
	}

	public boolean isAnimationFinished() {
		return animationFinished;
	}

}
