package eu.aldevio.engine.gfx;

import java.util.HashMap;

/**
 * Holds one frame array per orientation; changing orientation swaps the whole frame set. The
 * orientation starts as DOWN.
 */
public class AnimatedOrientedSprite extends AnimatedSprite {

	public static enum Orientation {
		UP, DOWN, LEFT, RIGHT
	}

	protected Orientation currentOrientation;
	private HashMap<Orientation, Texture[]> orientationTextures;

	public AnimatedOrientedSprite() {
		super();
		currentOrientation = Orientation.DOWN;
		orientationTextures = new HashMap<Orientation, Texture[]>(Orientation.values().length);
	}

	@Override
	public AnimatedSprite clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public Orientation getCurrentOrientation() {
		return currentOrientation;
	}

	public void setCurrentOrientation(Orientation currentOrientation) {
		setCurrentOrientation(currentOrientation, false);
	}

	public void setCurrentOrientation(Orientation currentOrientation, boolean force) {
		// This is a no-op when the orientation is unchanged, unless force is set, for example to
		// reapply textures after they were replaced.
		if (force || !currentOrientation.equals(this.currentOrientation)) {
			this.currentOrientation = currentOrientation;
			// Textures must be registered for the orientation first. setTextures resets the frame
			// to 0, so frame 0 of the new set is shown.
			setTextures(orientationTextures.get(this.currentOrientation));
			useTexture(getTextures()[getCurrentFrame()]);
		}
	}

	public HashMap<Orientation, Texture[]> getOrientationTextures() {
		return orientationTextures;
	}

	public void setOrientationTextures(Orientation orientation, Texture[] orientationTextures) {
		if (this.orientationTextures == null) {
			this.orientationTextures = new HashMap<Orientation, Texture[]>(Orientation.values().length);
		}
		this.orientationTextures.put(orientation, orientationTextures);
	}

	public void setOrientationTextures(HashMap<Orientation, Texture[]> orientationTextures) {
		this.orientationTextures = orientationTextures;
	}

	/**
	 * Calculate the orientation in respect to another sprite
	 * 
	 * @param otherSprite
	 *            The other sprite
	 * @return UP if the other sprite is above; DOWN if the other sprite is below; LEFT if the other sprite is on the
	 *         left side; RIGHT if the other sprite is on the right side; Current Orientation if both sprites are at the
	 *         same position
	 */
	public Orientation calculateOrientation(Sprite otherSprite) {

		int diffX = otherSprite.getX() - this.getX();
		// The y difference is this minus other: other at (10,2) and this at (10,5) give diffY=3,
		// which yields DOWN.
		int diffY = this.getY() - otherSprite.getY();

		// Squares compare magnitudes. A tie such as diffX=3, diffY=-3 goes to the vertical branch
		// and yields UP.
		if (diffX * diffX > diffY * diffY) {
			if (diffX > 0) {
				return Orientation.RIGHT;
			}
			else if (diffX < 0) {
				return Orientation.LEFT;
			}
		}
		else {
			if (diffY > 0) {
				return Orientation.DOWN;
			}
			else if (diffY < 0) {
				return Orientation.UP;
			}
		}
		return this.currentOrientation;
	}

}
