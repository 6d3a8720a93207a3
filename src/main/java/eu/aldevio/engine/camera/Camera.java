package eu.aldevio.engine.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import eu.aldevio.engine.gfx.Sprite;

/**
 * A 2D Camera. Its also a class used by the
 * {@link CameraManager} to fetch new {@link Camera}'s on demand.
 * 
 */
public class Camera {

	/**
	 * The pointer to the current camera's x position.
	 */
	private int x;
	/**
	 * The pointer to the current camera's y position.
	 */
	private int y;
	/**
	 * The current camera's target x position.
	 */
	private float targetPositionX;
	/**
	 * The current camera's target y position.
	 */
	private float targetPositionY;
	/**
	 * The pointer to the current camera's previous x position.
	 */
	private int previousX;
	/**
	 * The pointer to the current camera's previous y position.
	 */
	private int previousY;
	/**
	 * The current {@link Camera}'s width.
	 */
	private int width;
	/**
	 * The current {@link Camera}'s height.
	 */
	private int height;
	/**
	 * The current {@link Camera}'s base {@link View}. Used to reference things like window's width, in case of a 
	 * resize is done, and the device is using a render surface which is fullscreen by default.
	 */
	private View view;
	/**
	 * The current {@link Camera}'s boundaries.
	 */
	private Rect boundaries;
	/**
	 * The current {@link Camera}'s speed.
	 */
	private static final int CAMERA_SPEED = 200;
	/**
	 * The maximum error allowed for the {@link Camera#update(long)} method. 
	 */
	private static final int CAMERA_LOCK_SENSIVITY = 2;
	/**
	 * The {@link Camera}'s view frame.
	 */
	private Rect frame;
	/**
	 * The {@link Camera}'s frame center point. It's in fact a translation
	 * vector from {@link View}.
	 */
	private Point centerPoint;
	/**
	 * The {@link StringBuilder} used to format the {@link #toString()} method.
	 */
	private StringBuilder stringBuilder;

	/**
	 * If this value is true, the camera has changed since the last update.
	 */
	private boolean changed;
	
	/**
	 * True once the position has snapped to the target. update stops stepping while it is true,
	 * and any change of target clears it.
	 */
	private boolean centered;
	
	//Anchor point that the camera will be tracking
	private Sprite trackedSprite;

	/**
	 * Creates a new {@link Camera} object, with the specified parameters.
	 * 
	 * @param view
	 *            The {@link View} base of this {@link Camera}, used to reference things like window's width, in case of a 
	 *            resize is done.
	 * @param boundaries
	 *            The {@link Rect} area of this {@link Camera}. The {@link #update(long)} method will not get out of this
	 *            area's size.
	 */
	public Camera(View view, Rect boundaries) {
		this.view = view;
		this.boundaries = boundaries;
		init();
	}
	
	/**
	 * Initializes the attributes, and calculates the first position of this {@link Camera}.
	 */
	public void init() {
		frame = new Rect();
		centerPoint = new Point();
		// Called for their side effect: when a view is set, they refresh width and height from it
		// before the frame is computed. Both are 0 if the view is not laid out yet.
		getWidth();
		getHeight();
		calculateFrame();
		 
		
	}

	/**
	 * Calculates the frame of the {@link Camera}, using the values of {@link #x}, 
	 * {@link #y}, {@link #width}, and {@link #height}, and sets them in the {@link Rect} {@link #frame}.
	 */
	private void calculateFrame() {
		// Every position and size setter calls this, so frame and centerPoint always match x, y,
		// width and height. For example, x=10, y=20, 100x50 gives frame (10,20,110,70) and center
		// (60,45).
		frame.set(x, y, x + width, y + height);
		centerPoint.x = frame.centerX();
		centerPoint.y = frame.centerY();
	}

	
	
	/**
	 * Updates the {@link Camera}, making it move, etc.
	 */
	public void update(long elapsedMilliseconds) {
		setChanged(false);
		if(getTrackedSprite() != null) {
			// Puts the sprite's draw point at the frame center. Example: sprite drawX 500 with
			// width 320 gives a target of 340, before the setter clamps it.
			setTargetPositionX(getTrackedSprite().getDrawX() - (getWidth() / 2));
			setTargetPositionY(getTrackedSprite().getDrawY() - (getHeight() / 2));
		}
		if(!isCentered()) {
			// The step covers 1/diviser of the remaining gap. At 16 ms, 200*16/1000 = 3, so a
			// third of the gap is covered. At 50 ms it is 10, so longer frames move less per
			// update. Below 5 ms diviser is 0 and no step is taken that update.
			int diviser = (int) (CAMERA_SPEED * elapsedMilliseconds / 1000);
			if(diviser != 0) {
				// The difference is truncated to int before the integer division, so a gap smaller
				// than diviser gives a step of 0; such a gap locks onto the target instead.
				setX(getX() + (int)(getTargetPositionX() - getX()) / diviser);
				if (Math.abs(getX() - getTargetPositionX()) < Math.max(CAMERA_LOCK_SENSIVITY, diviser)) {
					setX((int) getTargetPositionX());
					setCentered(true);
				} else
					setCentered(false);
				
				
				setY(getY() + (int)(getTargetPositionY() - getY()) / diviser);
				if (Math.abs(getY() - getTargetPositionY()) < Math.max(CAMERA_LOCK_SENSIVITY, diviser)) {
					setY((int) getTargetPositionY());
					// Centered only when X has locked too.
					setCentered(getX() == (int) getTargetPositionX());
				} else
					setCentered(false);
			}
			// Set whenever the camera was not centered, even if diviser was 0 and nothing moved.
			setChanged(true);
		}
		
		// Runs on every update, even when centered, so a resized view or changed boundaries pulls
		// the camera back inside.
		keepInBoundaries();
		
	}
	
	public void centerOnSprite() {
		if(getTrackedSprite() != null) {
			setTargetPositionX(getTrackedSprite().getDrawX() - (getWidth() / 2));
			setTargetPositionY(getTrackedSprite().getDrawY() - (getHeight() / 2));
			// x and y jump to the already clamped targets. changed is not set here.
			setX((int) getTargetPositionX());
			setY((int) getTargetPositionY());
			setCentered(true);
		}
	}
	
	public void keepInBoundaries() {
		// Null boundaries means no clamping. When the camera is wider or taller than the
		// boundaries, the left or top edge wins.
		if(getBoundaries() != null) {
			if(getX() < getBoundaries().left)
				setX(getBoundaries().left);
			else if(getX() + getWidth() > getBoundaries().right)
				setX(getBoundaries().right - getWidth());
			
			if(getY() < getBoundaries().top)
				setY(getBoundaries().top);
			else if(getY() + getHeight() > getBoundaries().bottom)
				setY(getBoundaries().bottom - getHeight());
		}
	}
	
	/**
	 * @return the width
	 */
	public int getWidth() {
		// When a view is set, its size overrides any value given to setWidth on the next read.
		if (view != null)
			width = view.getWidth();
		return width;
	}

	/**
	 * Resets the {@link #width} of the {@link Camera}.
	 * 
	 * @param width
	 *            The width to set
	 */
	public void setWidth(int width) {
		// The comparison re-reads the view's width first.
		if(getWidth() != width)
			changed = true;
		this.width = width;
		calculateFrame();
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		if (view != null)
			height = view.getHeight();
		return height;
	}

	/**
	 * Resets the {@link #height} of the {@link Camera}.
	 * 
	 * @param height
	 *            The height to set
	 */
	public void setHeight(int height) {
		if(getHeight() != height)
			changed = true;
		this.height = height;
		calculateFrame();
	}

	/**
	 * @return the x
	 */
	public int getX() {
		return x;
	}

	/**
	 * Resets the {@link #x} of the {@link Camera}.
	 * 
	 * @param x
	 *            The x to set
	 */
	public void setX(int x) {
		this.x = x;
		calculateFrame();
	}

	/**
	 * @return the y
	 */
	public int getY() {
		return y;
	}

	/**
	 * Resets the {@link #y} of the {@link Camera}.
	 * 
	 * @param y
	 *            The y to set
	 */
	public void setY(int y) {
		this.y = y;
		calculateFrame();
	}

	/**
	 * @return the changed
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * Sets if the {@link Camera} frustum have changed or not.
	 * @param changed the changed to set
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * @return the view
	 */
	public View getView() {
		return view;
	}

	/**
	 * Sets the {@link View} used by this {@link Camera} to calculate the width
	 * and height of its frustum.
	 * 
	 * @param view
	 *            The view to set
	 */
	public void setView(View view) {
		this.view = view;
	}

	/**
	 * @return the boundaries
	 */
	public Rect getBoundaries() {
		return boundaries;
	}

	/**
	 * @param boundaries
	 *            the boundaries to set
	 */
	public void setBoundaries(Rect boundaries) {
		this.boundaries = boundaries;
	}

	/**
	 * @return the frame
	 */
	public Rect getFrame() {
		return frame;
	}

	/**
	 * @return the centerPoint
	 */
	public Point getCenterPoint() {
		return centerPoint;
	}
	
	/**
	 * @return the trackedSprite
	 */
	public Sprite getTrackedSprite() {
		return trackedSprite;
	}

	/**
	 * Sets the tracked sprite; passing null stops the tracking.
	 * @param trackedSprite the trackedSprite to set
	 */
	public void setTrackedSprite(Sprite trackedSprite) {
		this.trackedSprite = trackedSprite;
		// Marks the camera uncentered and changed, so the next update starts moving toward the
		// sprite.
		this.setCentered(false);
		this.setChanged(true);
	}
	
	/**
	 * @return the targetPositionX
	 */
	public float getTargetPositionX() {
		return targetPositionX;
	}

	/**
	 * @param targetPositionX the targetPositionX to set
	 */
	public void setTargetPositionX(float targetPositionX) {
		// Any change clears centered, so update moves again. The target is then clamped so the
		// whole frame fits: bounds 0..1000 with width 320 turns a target of 900 into 680.
		if(getTargetPositionX() != targetPositionX)
			setCentered(false);
		this.targetPositionX = targetPositionX;
		if(getBoundaries() != null) {
			if(getTargetPositionX() < getBoundaries().left)
				this.targetPositionX = getBoundaries().left;
			else if(getTargetPositionX() + getWidth() > getBoundaries().right)
				this.targetPositionX = getBoundaries().right - getWidth();
		}
	}
	
	/**
	 * @return the targetPositionY
	 */
	public float getTargetPositionY() {
		return targetPositionY;
	}

	/**
	 * @param targetPositionY the targetPositionY to set
	 */
	public void setTargetPositionY(float targetPositionY) {
		if(getTargetPositionY() != targetPositionY)
			setCentered(false);
		this.targetPositionY = targetPositionY;
		if(getBoundaries() != null) {
			if(getTargetPositionY() < getBoundaries().top)
				this.targetPositionY = getBoundaries().top;
			else if(getTargetPositionY() + getHeight() > getBoundaries().bottom)
				this.targetPositionY = getBoundaries().bottom - getHeight();
		}
	}

	/**
	 * @param targetPositionX the targetPositionX to set
	 * @param targetPositionY the targetPositionY to set
	 */
	public void setTargetPosition(float targetPositionX, float targetPositionY) {
		setTargetPositionX(targetPositionX);
		setTargetPositionY(targetPositionY);
	}

	/**
	 * @return the previousX
	 */
	public int getPreviousX() {
		return previousX;
	}

	/**
	 * @param previousX the previousX to set
	 */
	public void setPreviousX(int previousX) {
		this.previousX = previousX;
	}

	/**
	 * @return the previousY
	 */
	public int getPreviousY() {
		return previousY;
	}

	/**
	 * @param previousY the previousY to set
	 */
	public void setPreviousY(int previousY) {
		this.previousY = previousY;
	}

	/**
	 * @return the centered
	 */
	public boolean isCentered() {
		return centered;
	}

	/**
	 * @param centered the centered to set
	 */
	public void setCentered(boolean centered) {
		this.centered = centered;
	}

	/**
	 * The current {@link Camera}'s String representation. Mostly useful for
	 * debugging.
	 */
	@Override
	public String toString() {
		if (stringBuilder == null)
			stringBuilder = new StringBuilder();

		stringBuilder.delete(0, stringBuilder.length());
		// Only the default Object representation is appended. No position field appears in it.
		stringBuilder.append(super.toString());
		return stringBuilder.toString();
	}

}
