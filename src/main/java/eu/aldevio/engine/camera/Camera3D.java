package eu.aldevio.engine.camera;

import android.graphics.Rect;
import android.view.View;

/**
 * The base class for 3D {@link Camera}'s, adding fields and methods surchages
 * specifics to 3D and OpenGL.
 * 
 */
public class Camera3D extends Camera {
	/**
	 * The z position of this 3D camera.
	 */
	private int z;
	/**
	 * The current camera's target z position.
	 */
	private int targetPositionZ;
	/**
	 * 3D {@link Camera}'s field of vision.
	 */
	private int FOV;

	private int lookPositionX;
	private int lookPositionY;
	private int lookPositionZ;
	
	
	private int targetLookPositionX;
	private int targetLookPositionY;
	private int targetLookPositionZ;
	
	private boolean pointingTarget;

	/**
	 * The minimum z position value that this {@link Camera3D} can be.
	 */
	private int minimumPositionZ;
	/**
	 * The maximum z position value that this {@link Camera3D} can be.
	 */
	private int maximumPositionZ;

	/**
	 * The maximum error allowed for the {@link Camera3D#update(long)} method.
	 */
	private static final float CAMERA_LOCK_SENSIVITY = 0.1f;
	/**
	 * The current {@link Camera3D}'s speed.
	 */
	private static final float CAMERA_SPEED = 1f;
	
	/**
	 * Creates a new {@link Camera} object, with the specified parameters.
	 * 
	 * @param view
	 *            The {@link View} base of this {@link Camera}, used to
	 *            reference things like window's width, in case of a resize is
	 *            done.
	 * @param boundaries
	 *            The {@link Rect} area of this {@link Camera}. The
	 *            {@link #update(long)} method will not get out of this area's
	 *            size.
	 */
	public Camera3D(View view, Rect boundaries, int positionX, int positionY,
			int positionZ) {
		super(view, boundaries);
		// The limits must be widened before setTargetPositionZ runs. With the default 0 and 0, any
		// target would be clamped to 0.
		this.setMinimumPositionZ(Integer.MIN_VALUE);
		this.setMaximumPositionZ(Integer.MAX_VALUE);
		setX(positionX);
		// The target setters clamp to boundaries but setX does not, so x and its target can differ
		// here.
		setTargetPositionX(positionX);
		setY(positionY);
		setTargetPositionY(positionY);
		setZ(positionZ);
		setTargetPositionZ(positionZ);
		// Set after the target setters, which clear centered whenever a value changes. No movement
		// happens until a target changes again.
		setCentered(true);
		setChanged(true);
		setPointingTarget(true);

	}
	
	/**
	 * @return the z
	 */
	public int getZ() {
		return z;
	}

	/**
	 * Resets the {@link #z} of the {@link Camera3D}.
	 * 
	 * @param z
	 *            The z to set
	 */
	public void setZ(int z) {
		// No clamping to the Z limits here. Only targets are clamped.
		this.z = z;
	}

	/**
	 * @return the targetPositionZ
	 */
	public int getTargetPositionZ() {
		return targetPositionZ;
	}

	/**
	 * @param targetPositionZ
	 *            the targetPositionZ to set
	 */
	public void setTargetPositionZ(int targetPositionZ) {
		// A changed target clears centered. The value is then clamped to the Z limits, which start
		// at the int extremes.
		if (getTargetPositionZ() != targetPositionZ)
			setCentered(false);
		this.targetPositionZ = targetPositionZ;
		if (this.targetPositionZ < minimumPositionZ)
			this.targetPositionZ = minimumPositionZ;
		else if (this.targetPositionZ > maximumPositionZ)
			this.targetPositionZ = maximumPositionZ;
	}

	/**
	 * Gets the {@link #FOV}.
	 * 
	 * @return The {@link #FOV} value.
	 */
	public int getFOV() {
		return FOV;
	}

	/**
	 * Sets the {@link #FOV}.
	 * 
	 * @param fOV
	 *            The {@link Camera3D#FOV} to set.
	 */
	public void setFOV(int fOV) {
		FOV = fOV;
	}

	/**
	 * @return the minimumPositionZ
	 */
	public float getMinimumPositionZ() {
		return minimumPositionZ;
	}

	/**
	 * @param minimumPositionZ
	 *            the minimumPositionZ to set
	 */
	public void setMinimumPositionZ(int minimumPositionZ) {
		this.minimumPositionZ = minimumPositionZ;
	}

	/**
	 * @return the maximumPositionZ
	 */
	public float getMaximumPositionZ() {
		return maximumPositionZ;
	}

	/**
	 * @param maximumPositionZ
	 *            the maximumPositionZ to set
	 */
	public void setMaximumPositionZ(int maximumPositionZ) {
		this.maximumPositionZ = maximumPositionZ;
	}

	/**
	 * @return the lookPositionX
	 */
	public int getLookPositionX() {
		return lookPositionX;
	}

	/**
	 * @param lookPositionX the lookPositionX to set
	 */
	public void setLookPositionX(int lookPositionX) {
		this.lookPositionX = lookPositionX;
	}

	/**
	 * @return the lookPositionY
	 */
	public int getLookPositionY() {
		return lookPositionY;
	}

	/**
	 * @param lookPositionY the lookPositionY to set
	 */
	public void setLookPositionY(int lookPositionY) {
		this.lookPositionY = lookPositionY;
	}

	/**
	 * @return the lookPositionZ
	 */
	public int getLookPositionZ() {
		return lookPositionZ;
	}

	/**
	 * @param lookPositionZ the lookPositionZ to set
	 */
	public void setLookPositionZ(int lookPositionZ) {
		this.lookPositionZ = lookPositionZ;
	}

	/**
	 * @return the targetLookPositionX
	 */
	public int getTargetLookPositionX() {
		return targetLookPositionX;
	}

	/**
	 * @param targetLookPositionX the targetLookPositionX to set
	 */
	public void setTargetLookPositionX(int targetLookPositionX) {
		this.targetLookPositionX = targetLookPositionX;
	}

	/**
	 * @return the targetLookPositionY
	 */
	public int getTargetLookPositionY() {
		return targetLookPositionY;
	}

	/**
	 * @param targetLookPositionY the targetLookPositionY to set
	 */
	public void setTargetLookPositionY(int targetLookPositionY) {
		this.targetLookPositionY = targetLookPositionY;
	}

	/**
	 * @return the targetLookPositionZ
	 */
	public int getTargetLookPositionZ() {
		return targetLookPositionZ;
	}

	/**
	 * @param targetLookPositionZ the targetLookPositionZ to set
	 */
	public void setTargetLookPositionZ(int targetLookPositionZ) {
		this.targetLookPositionZ = targetLookPositionZ;
	}

	/**
	 * Sets the {@link #targetPositionX}, {@link #targetPositionY} and
	 * {@link #targetPositionZ} values for this {@link Camera}.
	 */
	public void setTargetPosition(int targetPositionX, int targetPositionY,
			int targetPositionZ) {
		super.setTargetPosition(targetPositionX, targetPositionY);
		setTargetPositionZ(targetPositionZ);
	}

	/**
	 * Updates the {@link Camera}, making it move, etc.
	 */
	public void update(long elapsedMilliseconds) {
		setChanged(false);
		if (!isCentered()) {
			// The division binds only to getX(). With CAMERA_SPEED at 1 it changes nothing, so x
			// lands on the target in one update: x=10 and target 50 give 10 + (50 - 10) = 50.
			// elapsedMilliseconds is not used.
			setX(getX() + (int) (getTargetPositionX() - getX() / CAMERA_SPEED));
			if (Math.abs(getX() - getTargetPositionX()) < CAMERA_LOCK_SENSIVITY) {
				setX((int) getTargetPositionX());
				setCentered(true);
			} else
				setCentered(false);
			setY(getY() + (int) (getTargetPositionY() - getY() / CAMERA_SPEED));
			if (Math.abs(getY() - getTargetPositionY()) < CAMERA_LOCK_SENSIVITY) {
				setY((int) getTargetPositionY());
				setCentered(true);
			} else
				setCentered(false);
			// There is no else branch here, so when z misses the target, centered keeps the result
			// of the y check.
			setZ(getZ() + (int) (getTargetPositionZ() - getZ() / CAMERA_SPEED));
			if (Math.abs(getZ() - getTargetPositionZ()) < CAMERA_LOCK_SENSIVITY) {
				setZ(getTargetPositionZ());
				setCentered(true);
			}
			// changed reflects only position moves, not look moves.
			setChanged(true);
		}
		// The look position moves only when pointingTarget is false. The constructor sets it true,
		// and the look setters never clear it, so a caller must clear it to start a look move.
		if (!isPointingTarget()) {
			setLookPositionX(getLookPositionX() + (int) (getTargetLookPositionX() - getLookPositionX() / CAMERA_SPEED));
			if (Math.abs(getLookPositionX() - getTargetLookPositionX()) < CAMERA_LOCK_SENSIVITY) {
				setLookPositionX(getTargetLookPositionX());
				setPointingTarget(true);
			} else
				setPointingTarget(false);
			setLookPositionY(getLookPositionY() + (int) (getTargetLookPositionY() - getLookPositionY() / CAMERA_SPEED));
			if (Math.abs(getLookPositionY() - getTargetLookPositionY()) < CAMERA_LOCK_SENSIVITY) {
				setLookPositionY(getTargetLookPositionY());
				setPointingTarget(true);
			} else
				setPointingTarget(false);
			setLookPositionZ(getLookPositionZ() + (int) (getTargetLookPositionZ() - getLookPositionZ() / CAMERA_SPEED));
			if (Math.abs(getLookPositionZ() - getTargetLookPositionZ()) < CAMERA_LOCK_SENSIVITY) {
				setLookPositionZ(getTargetLookPositionZ());
				setPointingTarget(true);
			} else
				setPointingTarget(true);
		}
	}

	/**
	 * @return the pointingTarget
	 */
	public boolean isPointingTarget() {
		return pointingTarget;
	}

	/**
	 * @param pointingTarget the pointingTarget to set
	 */
	public void setPointingTarget(boolean pointingTarget) {
		this.pointingTarget = pointingTarget;
	}

}
