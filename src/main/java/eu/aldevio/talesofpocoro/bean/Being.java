/*
 * Moves a sprite over a tile map and draws it with a shadow underneath. Each update picks a walk
 * action, either from the attached behaviour or by heading toward a target. It then advances the
 * draw position by a speed-scaled step and checks the tiles the sprite's footprint would cover
 * against the mask grid. On a diagonal that hits a blocking tile, it tries to slide along one axis
 * instead. A tile layer must be set before the first update, because the path test and the
 * ground-tile lookup read the grids it provides.
 */
package eu.aldevio.talesofpocoro.bean;

import eu.aldevio.engine.action.Action;
import eu.aldevio.engine.action.IInteractive;
import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.camera.Camera;
import eu.aldevio.engine.gfx.AnimatedOrientedSprite;
import eu.aldevio.engine.gfx.Sprite;
import eu.aldevio.engine.gfx.TextureManager;

import java.util.Random;

/** an on-screen living entity */
public class Being extends AnimatedOrientedSprite {

	public static final int ANIMATE_TIME_BTW_FRAME = 160;

	public static final int WALK_SPEED = 60;

	/**
	 * Drives calculatePath each frame; update may swap a blocked diagonal for a straight action
	 * here without changing the facing orientation.
	 */
	protected Action currentWalkAction;

	/**
	 * When no behaviour is set, update re-aims at this target every frame; receiveAction(action)
	 * clears it, the two-argument form with false keeps it.
	 */
	protected IInteractive targetSprite;

	protected int xOrientation, yOrientation;

	protected boolean nextIsWalkable;

	/**
	 * The first non-walkable mask tile found by testNewPosition; it stays set while steps fail and
	 * is cleared only when walkNext applies a step.
	 */
	protected MaskTile currentBlockingTile;

	protected int nextDrawX, nextDrawY;

	/** Thousandths of a pixel that the last steps left over, carried to the next step. */
	private long stepRemainderX, stepRemainderY;

	protected int walkSpeed;

	protected boolean dropShadow;

	protected Sprite shadow;

	private int previousX, previousY;

	private TileLayer currentTileLayer;

	private TileGrid currentMaskGrid;

	private Tile currentGroundTile;

	private TileGrid currentDecorationGrid;

	/**
	 * Tile coordinates of the footprint corners for the tested step; usedWidth and usedHeight are
	 * zero until an orientation is set, since only updateUsedSize fills them.
	 */
	private int nextX, nextX2, nextY, nextY2, usedWidth, usedHeight;

	private Behaviour behaviour;

	/**
	 * Reused scratch array for up to four footprint tiles, so each test allocates nothing.
	 */
	private MaskTile[] tmpMaskTiles;

	private Random random;

	/**
	 * True only when the last applied step crossed into another tile.
	 */
	private boolean changedCell;

	public Being(String id) {
		setTimeBetweenFrame(ANIMATE_TIME_BTW_FRAME);

		dropShadow = true;

		shadow = new Sprite(TextureManager.getInstance().getTexture("people_shadow"), 0, 0, 0);
		shadow.useTexture(shadow.getTexture(),
				BaseGLRenderer.ZOOM > 1.0f ? 2.0f : 0.0f);

		tmpMaskTiles = new MaskTile[4];

		this.id = id;
		this.random = new Random();
		// Speed scales with size and is truncated; for example, a size factor of 1.5 gives 90.
		this.walkSpeed = (int) (WALK_SPEED * getSizeFactor());
	}

	@Override
	public void update(long elapsedMilliseconds) {
		// A behaviour takes precedence over a target; a target that is reached yields a null
		// action, which receiveAction turns into a stop while keeping the target.
		if (behaviour != null) {
			behaviour.update(elapsedMilliseconds);
		} else if (targetSprite != null) {
			receiveAction(calculateWalkActionToTarget(targetSprite), false);
		}

		if (isMoving() && currentWalkAction != null) {
			calculateDraw();
			// Ground tile under the sprite's centre, taken from the base grid of the current
			// layer.
			currentGroundTile = getCurrentTileLayer().getTileGrids().get(TileGrid.GridType.BASE)
					.getTile(Tile.calculateTileXFromDrawX(getCenterX()), Tile.calculateTileYFromDrawY(getCenterY()));
			calculatePath(elapsedMilliseconds, walkSpeed, currentWalkAction);

			// Blocked diagonal: if the blocker is in the same column as the ground tile, slide
			// horizontally; if in the same row, slide vertically; otherwise pick an axis at
			// random. Straight walks that are blocked just stay put this frame.
			if (!nextIsWalkable && currentBlockingTile != null && currentGroundTile != null) {
				if (Action.walkUpLeftAction.equals(currentWalkAction)) {
					if (currentGroundTile.getX() == currentBlockingTile.getX()) {
						currentWalkAction = Action.walkLeftAction;
					} else if (currentGroundTile.getY() == currentBlockingTile.getY()) {
						currentWalkAction = Action.walkUpAction;
					} else {
						if (random.nextBoolean()) {
							currentWalkAction = Action.walkLeftAction;
						} else {
							currentWalkAction = Action.walkUpAction;
						}
					}
				} else if (Action.walkUpRightAction.equals(currentWalkAction)) {
					if (currentGroundTile.getX() == currentBlockingTile.getX()) {
						currentWalkAction = Action.walkRightAction;
					} else if (currentGroundTile.getY() == currentBlockingTile.getY()) {
						currentWalkAction = Action.walkUpAction;
					} else {
						if (random.nextBoolean()) {
							currentWalkAction = Action.walkRightAction;
						} else {
							currentWalkAction = Action.walkUpAction;
						}
					}
				} else if (Action.walkDownLeftAction.equals(currentWalkAction)) {
					if (currentGroundTile.getX() == currentBlockingTile.getX()) {
						currentWalkAction = Action.walkLeftAction;
					} else if (currentGroundTile.getY() == currentBlockingTile.getY()) {
						currentWalkAction = Action.walkDownAction;
					} else {
						if (random.nextBoolean()) {
							currentWalkAction = Action.walkLeftAction;
						} else {
							currentWalkAction = Action.walkDownAction;
						}
					}
				} else if (Action.walkDownRightAction.equals(currentWalkAction)) {
					if (currentGroundTile.getX() == currentBlockingTile.getX()) {
						currentWalkAction = Action.walkRightAction;
					} else if (currentGroundTile.getY() == currentBlockingTile.getY()) {
						currentWalkAction = Action.walkDownAction;
					} else {
						if (random.nextBoolean()) {
							currentWalkAction = Action.walkRightAction;
						} else {
							currentWalkAction = Action.walkDownAction;
						}
					}
				}
				// Re-tests the step along the new axis but does not apply it here; the next update
				// moves if that axis is clear. The remainder carry advances again in this call.
				calculatePath(elapsedMilliseconds, walkSpeed, currentWalkAction);
			} else if (nextIsWalkable) {
				// The tested position and tiles become the current ones.
				walkNext();
			}

			updateShadow();

			setAnimate(isMoving());
			updateFrame(elapsedMilliseconds);
		}
	}

	/**
	 * Applies the position that testNewPosition just checked, so it must follow a successful
	 * calculatePath in the same frame.
	 */
	protected void walkNext() {
		currentBlockingTile = null;

		setDrawX(nextDrawX);
		setDrawY(nextDrawY);

		// Records whether the tile changed before overwriting, and keeps the old tile as previous.
		changedCell = getX() != nextX || getY() != nextY;
		previousX = getX();
		previousY = getY();
		setX(nextX);
		setY(nextY);
		calculateDraw();
	}

	protected void calculatePath(long elapsedMilliseconds, int walkSpeed, Action walkAction) {
		nextIsWalkable = true;
		// Each axis gets -1, 0 or +1 from the action; straight actions leave the other axis at 0.
		xOrientation = Action.walkLeftAction.equals(walkAction) || Action.walkUpLeftAction.equals(walkAction)
				|| Action.walkDownLeftAction.equals(walkAction) ? -1 : (Action.walkRightAction.equals(walkAction)
				|| Action.walkUpRightAction.equals(walkAction) || Action.walkDownRightAction.equals(walkAction) ? +1 : 0);

		yOrientation = Action.walkDownAction.equals(walkAction) || Action.walkDownRightAction.equals(walkAction)
				|| Action.walkDownLeftAction.equals(walkAction) ? -1 : (Action.walkUpAction.equals(walkAction)
				|| Action.walkUpRightAction.equals(walkAction) || Action.walkUpLeftAction.equals(walkAction) ? +1 : 0);

		// Down is -1 and up is +1.
		calculateNextDraw(elapsedMilliseconds, walkSpeed);
		nextIsWalkable = testNewPosition(nextDrawX, nextDrawY);
	}

	/**
	 * Sets nextDrawX and nextDrawY one step along the orientation. The step is in thousandths of a
	 * pixel, and what the whole pixels leave over is carried to the next step, so at walkSpeed 60
	 * a 16 ms frame moves 0 pixels and keeps 960 thousandths for the next one.
	 */
	protected void calculateNextDraw(long elapsedMilliseconds, int walkSpeed) {
		// Java division and remainder both truncate toward zero, so left steps mirror right ones:
		// -960 gives 0 pixels and keeps -960. A second 16 ms frame at speed 60 adds to 1920,
		// moving 1 pixel and keeping 920. The carry is not reset on a turn, so +960 followed by a
		// -960 step nets zero.
		long stepX = xOrientation * walkSpeed * elapsedMilliseconds + stepRemainderX;
		long stepY = yOrientation * walkSpeed * elapsedMilliseconds + stepRemainderY;
		stepRemainderX = stepX % 1000;
		stepRemainderY = stepY % 1000;
		nextDrawX = getDrawX() + (int) (stepX / 1000);
		nextDrawY = getDrawY() + (int) (stepY / 1000);
	}

	/**
	 * Reads the nextDrawX and nextDrawY fields, which calculatePath sets and passes in with the
	 * same values.
	 */
	protected boolean testNewPosition(int nextDrawX, int nextDrawY) {
		boolean isWalkable = false;

		// Footprint spans from the horizontal middle to usedWidth further right, and from twice
		// usedHeight below the draw Y to heightMid beyond that.
		nextX = Tile.calculateTileXFromDrawX(this.nextDrawX + getWidthMid());
		nextX2 = Tile.calculateTileXFromDrawX(this.nextDrawX + getWidthMid() + usedWidth);
		nextY = Tile.calculateTileYFromDrawY(this.nextDrawY - (2 * usedHeight));
		nextY2 = Tile.calculateTileYFromDrawY(this.nextDrawY - (2 * usedHeight) - getHeightMid());

		isWalkable = true;
		tmpMaskTiles[0] = (MaskTile) currentMaskGrid.getTile(nextX, nextY);
		// Each covered tile must lie inside the mask grid; duplicate columns or rows are skipped
		// and their slots set to null so stale tiles from the last test are not rechecked.
		isWalkable = isWalkable && currentMaskGrid.isInside(nextX, nextY);

		if (nextX2 != nextX) {
			tmpMaskTiles[1] = (MaskTile) currentMaskGrid.getTile(nextX2, nextY);
			isWalkable = isWalkable && currentMaskGrid.isInside(nextX2, nextY);
		} else {
			tmpMaskTiles[1] = null;
		}

		if (nextY2 != nextY) {
			tmpMaskTiles[2] = (MaskTile) currentMaskGrid.getTile(nextX, nextY2);
			isWalkable = isWalkable && currentMaskGrid.isInside(nextX, nextY2);
		} else {
			tmpMaskTiles[2] = null;
		}

		if (nextX2 != nextX && nextY2 != nextY) {
			tmpMaskTiles[3] = (MaskTile) currentMaskGrid.getTile(nextX2, nextY2);
			isWalkable = isWalkable && currentMaskGrid.isInside(nextX2, nextY2);
		} else {
			tmpMaskTiles[3] = null;
		}

		// Scans in the order left-near, right-near, left-far, right-far, and the first blocker
		// found is the one kept.
		for (int i = 0; i < tmpMaskTiles.length; i++) {
			MaskTile tmptile = tmpMaskTiles[i];
			if (tmptile != null && !tmptile.isWalkable()) {
				isWalkable = false;
				currentBlockingTile = tmptile;
				break;
			}
		}

		return isWalkable;
	}

	@Override
	public void calculateDraw() {
		super.getRectDraw().set(getDrawX(), getDrawY(), getDrawX() + getWidth(), getDrawY() + getHeight());
	}

	public void receiveAction(Action action) {
		receiveAction(action, true);
	}

	/**
	 * Diagonals keep the current facing if it already shares an axis with the move, for example
	 * LEFT stays LEFT on up-left, and turn otherwise. Walk actions that match none of the eight
	 * leave state as it is. Non-walk actions other than stop only clear the target.
	 */
	public void receiveAction(Action action, boolean resetTarget) {
		// Null means stop, so a target that yields no direction halts the sprite.
		if (action == null) {
			action = Action.walkStopAction;
		}

		if (resetTarget) {
			this.targetSprite = null;
		}
		boolean actionOK = false;
		if (action.isWalk()) {
			if (Action.walkDownAction.equals(action)) {
				setCurrentOrientation(Orientation.DOWN);
				actionOK = true;
			} else if (Action.walkUpAction.equals(action)) {
				setCurrentOrientation(Orientation.UP);
				actionOK = true;
			} else if (Action.walkLeftAction.equals(action)) {
				setCurrentOrientation(Orientation.LEFT);
				actionOK = true;
			} else if (Action.walkRightAction.equals(action)) {
				setCurrentOrientation(Orientation.RIGHT);
				actionOK = true;
			} else if (Action.walkUpLeftAction.equals(action)) {
				if (Orientation.RIGHT.equals(getCurrentOrientation())
						|| Orientation.DOWN.equals(getCurrentOrientation())) {
					setCurrentOrientation(Orientation.UP);
				}
				actionOK = true;
			} else if (Action.walkUpRightAction.equals(action)) {
				if (Orientation.LEFT.equals(getCurrentOrientation()) || Orientation.DOWN.equals(getCurrentOrientation())) {
					setCurrentOrientation(Orientation.UP);
				}
				actionOK = true;
			} else if (Action.walkDownLeftAction.equals(action)) {
				if (Orientation.RIGHT.equals(getCurrentOrientation()) || Orientation.UP.equals(getCurrentOrientation())) {
					setCurrentOrientation(Orientation.DOWN);
				}
				actionOK = true;
			} else if (Action.walkDownRightAction.equals(action)) {
				if (Orientation.LEFT.equals(getCurrentOrientation()) || Orientation.UP.equals(getCurrentOrientation())) {
					setCurrentOrientation(Orientation.DOWN);
				}
				actionOK = true;
			}

			if (actionOK) {
				setCurrentWalkAction(action);
				setMoving(true);
				setAnimate(true);
			}
		} else if (Action.walkStopAction.equals(action)) {
			setCurrentWalkAction(action);
			resetStopAnimation();
			// Sets the field directly rather than through setMoving.
			moving = false;
			updateTexture();
		}
	}

	/**
	 * Y is subtracted the other way round, so a target with a smaller tile Y maps to a down
	 * action. From (5,5) toward (7,3), the differences are 2 and 2, giving walkDownRightAction;
	 * the same tile gives null.
	 */
	public Action calculateWalkActionToTarget(int targetX, int targetY) {
		int tileX = (targetX - getX());
		int tileY = (getY() - targetY);

		return tileX > 0 ? (tileY > 0 ? Action.walkDownRightAction : (tileY < 0 ? Action.walkUpRightAction
				: Action.walkRightAction)) : (tileX < 0 ? (tileY > 0 ? Action.walkDownLeftAction
				: (tileY < 0 ? Action.walkUpLeftAction : Action.walkLeftAction)) : (tileY > 0 ? Action.walkDownAction
				: (tileY < 0 ? Action.walkUpAction : null)));
	}

	public Action calculateWalkActionToTarget(IInteractive targetSprite) {
		return targetSprite == null ? null : calculateWalkActionToTarget(targetSprite.getX(), targetSprite.getY());
	}

	public Action calculateWalkActionToTarget(Sprite targetSprite) {
		return targetSprite == null ? null : calculateWalkActionToTarget(targetSprite.getX(), targetSprite.getY());
	}

	/**
	 * Snaps the draw position back to the tile grid for the current tile coordinates.
	 */
	public void centerOnTile() {
		setDrawX(Tile.calculateTileDrawX(getX()));
		setDrawY(Tile.calculateTileDrawCenterY(getY()));
	}

	/**
	 * The collision footprint follows the sprite's current size, so it is refreshed on every
	 * orientation change.
	 */
	public void updateUsedSize() {
		usedWidth = getWidth();
		usedHeight = getHeightMid();
	}

	public void updateShadow() {
		updateShadow(0, 0);
	}

	/**
	 * Offsets are scaled by sizeFactor, and the shadow sits 5 × sizeFactor pixels below the
	 * sprite's draw Y; it copies the sprite's alpha so fades apply to both.
	 */
	public void updateShadow(int offsetX, int offsetY) {
		if (dropShadow) {
			shadow.setDrawX((int) (this.drawX + offsetX * sizeFactor));
			shadow.setDrawY((int) (this.drawY - (5 * sizeFactor) + offsetY * sizeFactor));
			shadow.getRectDraw().set(shadow.getDrawX(), shadow.getDrawY(), shadow.getDrawX() + shadow.getWidth(),
					shadow.getDrawY() + shadow.getHeight());
			shadow.getSpriteColor().alpha = getSpriteColor().alpha;
		}
	}

	@Override
	public void draw(BaseGLRenderer glRenderer, Camera camera) {
		// The shadow is drawn first so the sprite covers it.
		if (visible && dropShadow) {
			shadow.draw(glRenderer, camera);
		}
		super.draw(glRenderer, camera);
	}

	public int calculateTileDistanceFromIInteractive(IInteractive sprite) {
		return sprite != null ? calculateTileDistanceFromTilePosition(sprite.getX(), sprite.getY()) : 0;
	}

	public int calculateTileDistanceFromSprite(Sprite sprite) {
		return sprite != null ? calculateTileDistanceFromTilePosition(sprite.getX(), sprite.getY()) : 0;
	}

	/**
	 * Euclidean distance in tiles, truncated: from (0,0), the tile (3,4) gives 5 and (1,1) gives
	 * 1. The null-sprite overloads above return 0, the same as for an identical tile.
	 */
	public int calculateTileDistanceFromTilePosition(int tileX, int tileY) {
		return (int) Math.sqrt(Math.pow(getX() - tileX, 2) + Math.pow(getY() - tileY, 2));
	}

	public TileLayer getCurrentTileLayer() {
		return currentTileLayer;
	}

	/**
	 * Must be called before update, since path tests and ground lookups dereference the mask and
	 * base grids of this layer.
	 */
	public void setCurrentTileLayer(TileLayer currentTileLayer) {
		this.currentTileLayer = currentTileLayer;
		setCurrentMaskGrid(this.currentTileLayer.getTileGrids().get(TileGrid.GridType.MASK));
		setCurrentDecorationGrid(this.currentTileLayer.getTileGrids().get(TileGrid.GridType.DECORATION));
	}

	public TileGrid getCurrentMaskGrid() {
		return currentMaskGrid;
	}

	public void setCurrentMaskGrid(TileGrid currentMaskGrid) {
		this.currentMaskGrid = currentMaskGrid;
	}

	public Action getCurrentWalkAction() {
		return currentWalkAction;
	}

	public void setCurrentWalkAction(Action currentWalkAction) {
		this.currentWalkAction = currentWalkAction;
	}

	public TileGrid getCurrentDecorationGrid() {
		return currentDecorationGrid;
	}

	public void setCurrentDecorationGrid(TileGrid currentDecorationGrid) {
		this.currentDecorationGrid = currentDecorationGrid;
	}

	@Override
	public void setCurrentOrientation(Orientation currentOrientation, boolean force) {
		super.setCurrentOrientation(currentOrientation, force);
		// Keeps the collision size in step with the newly oriented sprite.
		updateUsedSize();
	}

	@Override
	public void setCurrentOrientation(Orientation currentOrientation) {
		super.setCurrentOrientation(currentOrientation);
		updateUsedSize();
	}

	/**
	 * Centre of the last computed draw rectangle, which calculateDraw refreshes.
	 */
	public int getCenterX() {
		return rectDraw.centerX();
	}

	public int getCenterY() {
		return rectDraw.centerY();
	}

	public int getNextDrawX() {
		return nextDrawX;
	}

	public int getNextDrawY() {
		return nextDrawY;
	}

	public Tile getCurrentGroundTile() {
		return currentGroundTile;
	}

	public MaskTile getCurrentBlockingTile() {
		return currentBlockingTile;
	}

	public int getWalkSpeed() {
		return walkSpeed;
	}

	public void setWalkSpeed(int walkSpeed) {
		this.walkSpeed = walkSpeed;
	}

	public Behaviour getBehaviour() {
		return behaviour;
	}

	public void setBehaviour(Behaviour behaviour) {
		this.behaviour = behaviour;
	}

	public boolean isChangedCell() {
		return changedCell;
	}

	public int getPreviousY() {
		return previousY;
	}
	public void setPreviousY(int previousY) {
		this.previousY = previousY;
	}

	public int getPreviousX() {
		return previousX;
	}

	public void setPreviousX(int previousX) {
		this.previousX = previousX;
	}

	public IInteractive getTargetSprite() {
		return targetSprite;
	}

	public void setTargetSprite(IInteractive targetSprite) {
		this.targetSprite = targetSprite;
	}

	/**
	 * Result of the most recent path test, including the re-test after a slide.
	 */
	public boolean isNextIsWalkable() {
		return nextIsWalkable;
	}

}
