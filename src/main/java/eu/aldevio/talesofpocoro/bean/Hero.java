/*
 * Moves the hero sprite from cell to cell and shows the directions it can take next. A caller sets
 * a target with setTargetCell. Each update call then computes the trajectory once, advances the
 * draw position by walk speed, and adds a jump arc when needed. When the hero passes the target,
 * it snaps onto that cell, CellManager.enterCell is called, and the moves are tested again.
 * currentCell must be set, normally through centerOnCell, before any target is given, because the
 * trajectory is computed from it. The four arrow sprites must be assigned before the first update.
 */
package eu.aldevio.talesofpocoro.bean;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.camera.Camera;
import eu.aldevio.engine.gfx.AnimatedOrientedSprite;
import eu.aldevio.engine.gfx.ColorChanger;
import eu.aldevio.engine.gfx.Sprite;
import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.talesofpocoro.R;
import eu.aldevio.talesofpocoro.component.CellManager;
import eu.aldevio.talesofpocoro.component.DialogManager;
import eu.aldevio.talesofpocoro.component.HeroManager;
import eu.aldevio.talesofpocoro.component.HeroManager.HeroGender;

public class Hero extends Being {

	public static final int ANIMATE_TIME_BTW_FRAME = 70;

	public static final String ID = "hero";

	public static final int JUMP_HEIGHT = 20;

	/**
	 * speed of the hero jumping or sliding to the other cell
	 */
	public static final int JUMP_SPEED = 200;
	/**
	 * speed of the hero walking to the other cell
	 */
	public static final int WALK_SPEED = 140;
	/**
	 * distance of the arrows, from the hero
	 */
	public static int ARROW_DISTANCE = 26;
	/**
	 * showed when you can go down
	 */
	public Sprite arrowDown;
	/**
	 * showed when you can go left
	 */
	public Sprite arrowLeft;
	/**
	 * showed when you can go right
	 */
	public Sprite arrowRight;
	/**
	 * showed when you can go up
	 */
	public Sprite arrowUp;
	public boolean canMoveDown;
	public boolean canMoveLeft;
	public boolean canMoveRight;
	public boolean canMoveUp;

	private ColorChanger colorChanger;
	private Cell currentCell;
	public boolean jumping;
	private int middleJumpDrawX;
	private int middleJumpDrawY;
	private boolean newTargetCell;
	private int offsetJumpY;
	private int originDrawX;
	private int originDrawY;
	public boolean readyForInput;
	public boolean sliding;
	private Cell targetCell;
	private int targetDrawX;
	private int targetDrawY;

	private final HeroGender gender;

	public Hero(HeroGender gender) {
		super(Hero.ID);
		// Speed is scaled by the being's size factor here and again each time a move starts.
		setWalkSpeed((int) (Hero.WALK_SPEED * getSizeFactor()));
		setTimeBetweenFrame(Hero.ANIMATE_TIME_BTW_FRAME);
		this.gender = gender;
	}

	@Override
	public void update(long elapsedMilliseconds) {

		if (targetCell != null) {

			// check current status
			if (newTargetCell) {
				sliding = currentCell.isCellSliding();
				// The hero jumps when leaving a slide or jump cell, or when the two cells differ
				// in extraHeight, for example PASS_1 to PASS_3.
				jumping = currentCell.isCellSliding() || currentCell.isCellJumping()
						|| !currentCell.isSameHeightThanOtherCell(targetCell);
				newTargetCell = false;
				// calculate initial and target X and Y
				originDrawX = Cell.calculateTileDrawX(currentCell.getX());
				originDrawY = Cell.calculateTileDrawCenterY(currentCell);
				targetDrawX = Cell.calculateTileDrawX(targetCell.getX());
				targetDrawY = Cell.calculateTileDrawCenterY(targetCell);
				// The jump peak sits three quarters of the way along. Going from draw X 0 to 32
				// puts it at 24.
				middleJumpDrawX = originDrawX + ((targetDrawX - originDrawX) * 3) / 4;
				middleJumpDrawY = originDrawY + ((targetDrawY - originDrawY) * 3) / 4;
				// calculate orientation
				xOrientation = targetCell.getX() - currentCell.getX();
				// Normalised to -1, 0 or 1, so the overshoot test below only checks the sign.
				xOrientation = xOrientation != 0 ? xOrientation / Math.abs(xOrientation) : 0;
				yOrientation = targetCell.getY() - currentCell.getY();
				yOrientation = yOrientation != 0 ? yOrientation / Math.abs(yOrientation) : 0;
				// set hero state
				setMoving(true);
				if (sliding || jumping) {
					setWalkSpeed((int) (Hero.JUMP_SPEED * getSizeFactor()));
					// Jumps and slides restart the frame sequence from 0. Walking just turns the
					// animation on.
					setCurrentFrame(0);
				} else {
					setAnimate(true);
					setWalkSpeed((int) (Hero.WALK_SPEED * getSizeFactor()));
				}
			}

			// calculate next position
			calculateNextDraw(elapsedMilliseconds, walkSpeed);

			// hero has reached the target cell
			if ((targetDrawX - nextDrawX) * xOrientation < 0 || (targetDrawY - nextDrawY) * yOrientation < 0) {
				currentCell = targetCell;
				// Snapping avoids keeping the overshoot and resets drawX and drawY to the target
				// cell's exact position.
				centerOnCell(currentCell);
				targetCell = null;
				setMoving(false);
				resetStopAnimation();
				// Called after targetCell is cleared and moving is false, so the cell's reaction
				// starts from an idle hero.
				CellManager.getInstance().enterCell(currentCell);
				if (readyForInput) {
					testArrows();
				}
			} else {
				drawX = nextDrawX;
				drawY = nextDrawY;
			}

			// handle jumping animation
			if (jumping) {
				// what percentage of trajectory has the hero done?
				// not the same calculation if we are on the way down or on the
				// way up
				int dividende;
				// The arc follows the Y axis for vertical moves and the X axis otherwise. It rises
				// from 0 to JUMP_HEIGHT at the peak, then falls back to 0 at the target.
				if (yOrientation != 0) {
					if ((middleJumpDrawY - nextDrawY) * yOrientation >= 0) {
						// on the way up
						dividende = middleJumpDrawY - originDrawY;
						if (dividende != 0) {
							// With origin 0, peak 24 and next 12, the offset is 12 / 24 * 20 = 10.
							offsetJumpY = (int) (((float) (nextDrawY - originDrawY) / dividende) * JUMP_HEIGHT);
						}
					} else {
						// on the way down
						dividende = targetDrawY - middleJumpDrawY;
						if (dividende != 0) {
							// With target 32, peak 24 and next 28, the offset is (32 - 28) / 8 *
							// 20 = 10.
							offsetJumpY = (int) (((float) (targetDrawY - nextDrawY) / dividende) * JUMP_HEIGHT);
						}
					}
				} else if (xOrientation != 0) {
					if ((middleJumpDrawX - nextDrawX) * xOrientation >= 0) {
						// on the way up
						dividende = middleJumpDrawX - originDrawX;
						if (dividende != 0) {
							offsetJumpY = (int) (((float) (nextDrawX - originDrawX) / dividende) * JUMP_HEIGHT);
						}
					} else {
						// on the way down
						dividende = targetDrawX - middleJumpDrawX;
						if (dividende != 0) {
							offsetJumpY = (int) (((float) (targetDrawX - nextDrawX) / dividende) * JUMP_HEIGHT);
						}
					}
				}
			}

			// Frame, rectangle and shadow are updated only while a target exists. An idle hero
			// keeps its last rectangle.
			calculateDraw();
			updateFrame(elapsedMilliseconds);
			updateShadow();
		}
		// The colour changer is updated on every tick, whether or not the hero is moving.
		if (colorChanger != null) {
			colorChanger.update(elapsedMilliseconds);
		}

		// update arrows
		if (readyForInput) {
			arrowUp.setVisible(canMoveUp);
			arrowDown.setVisible(canMoveDown);
			arrowRight.setVisible(canMoveRight);
			arrowLeft.setVisible(canMoveLeft);
			// The up arrow goes past the rectangle's bottom (drawY + height) and the down arrow
			// below its top, using the same Y direction as the jump offset.
			arrowUp.setX(getRectDraw().centerX());
			arrowUp.setY((int) (getRectDraw().bottom + Hero.ARROW_DISTANCE * BaseGLRenderer.ZOOM));
			arrowDown.setX(getRectDraw().centerX());
			arrowDown.setY((int) (getRectDraw().top - Hero.ARROW_DISTANCE * BaseGLRenderer.ZOOM));
			arrowRight.setX((int) (getRectDraw().right + Hero.ARROW_DISTANCE * BaseGLRenderer.ZOOM));
			arrowRight.setY(getRectDraw().centerY());
			arrowLeft.setX((int) (getRectDraw().left - Hero.ARROW_DISTANCE * BaseGLRenderer.ZOOM));
			arrowLeft.setY(getRectDraw().centerY());
			arrowUp.calculateDraw();
			arrowDown.calculateDraw();
			arrowRight.calculateDraw();
			arrowLeft.calculateDraw();
		} else {
			arrowUp.setVisible(false);
			arrowDown.setVisible(false);
			arrowRight.setVisible(false);
			arrowLeft.setVisible(false);
		}
	}

	@Override
	public void draw(BaseGLRenderer glRenderer, Camera camera) {
		super.draw(glRenderer, camera);
	}

	public void drawArrows(BaseGLRenderer glRenderer, Camera camera) {
		arrowUp.draw(glRenderer, camera);
		arrowDown.draw(glRenderer, camera);
		arrowRight.draw(glRenderer, camera);
		arrowLeft.draw(glRenderer, camera);
	}

	@Override
	public void calculateDraw() {
		if (jumping) {
			// offsetJumpY is added to Y only while jumping. reset() sets it back to 0 for the next
			// jump.
			super.getRectDraw().set(getDrawX(), getDrawY() + offsetJumpY, getDrawX() + getWidth(),
					getDrawY() + offsetJumpY + getHeight());
		} else {
			super.getRectDraw().set(getDrawX(), getDrawY(), getDrawX() + getWidth(), getDrawY() + getHeight());
		}
	}

	public void centerOnCell(Cell cell) {
		setX(cell.getX());
		setY(cell.getY());
		// X uses the tile's left edge while Y uses the raised middle, matching the origin and
		// target used in update.
		setDrawX(Cell.calculateTileDrawX(x));
		setDrawY(Cell.calculateTileDrawCenterY(cell));
		calculateDraw();
		updateShadow();
		setCurrentCell(cell);
	}

	public void testArrows() {
		// Each probe sets one orientation first. The original facing is restored at the end, so
		// testing leaves the visible orientation unchanged.
		AnimatedOrientedSprite.Orientation baseOrientation = currentOrientation;
		// test pass up on the current cell
		setCurrentOrientation(AnimatedOrientedSprite.Orientation.UP, true);
		// A non-null result from moveToCell counts as a possible move in that direction.
		canMoveUp = CellManager.getInstance().moveToCell(currentCell, Action.moveUpAction) != null;
		// test pass down on the current cell
		setCurrentOrientation(AnimatedOrientedSprite.Orientation.DOWN, true);
		canMoveDown = CellManager.getInstance().moveToCell(currentCell, Action.moveDownAction) != null;
		// test pass left on the current cell
		setCurrentOrientation(AnimatedOrientedSprite.Orientation.LEFT, true);
		canMoveLeft = CellManager.getInstance().moveToCell(currentCell, Action.moveLeftAction) != null;
		// test pass right on the current cell
		setCurrentOrientation(AnimatedOrientedSprite.Orientation.RIGHT, true);
		canMoveRight = CellManager.getInstance().moveToCell(currentCell, Action.moveRightAction) != null;
		if (visible) {
			// When no direction is open and the hero is visible, the player is told they are
			// blocked, the in-game menu opens and the fail sound plays.
			if (!canMoveDown && !canMoveLeft && !canMoveRight && !canMoveUp) {
				DialogManager.getInstance().showToast(R.drawable.icon_death01, R.string.messageBlocked, true, true);
				// display the ingame menu
				DialogManager.getInstance().showIngameMenu();
				// fail sound
				SoundMusicManager.getInstance(HeroManager.getInstance().getParentThread()).play(R.raw.sound_fail);
			}
		}
		setCurrentOrientation(baseOrientation, true);
	}

	public void reset() {
		// Going through the setter also clears newTargetCell. currentCell and the arrow flags are
		// left as they are.
		setTargetCell(null);
		moving = false;
		sliding = false;
		jumping = false;
		offsetJumpY = 0;
	}

	public HeroGender getGender() {
		return gender;
	}

	public boolean isMale() {
		return gender.equals(HeroGender.MAN);
	}

	public boolean isFemale() {
		return gender.equals(HeroGender.WOMAN);
	}

	public Cell getCurrentCell() {
		return currentCell;
	}

	public void setCurrentCell(Cell currentCell) {
		this.currentCell = currentCell;
	}

	public Cell getTargetCell() {
		return targetCell;
	}

	public void setTargetCell(Cell targetCell) {
		// Giving the current target again does not restart the trajectory. Only a different
		// non-null cell sets newTargetCell.
		if (this.targetCell != targetCell) {
			this.targetCell = targetCell;
			newTargetCell = targetCell != null;
		}
	}

	public ColorChanger getColorChanger() {
		return colorChanger;
	}

	public void setColorChanger(ColorChanger colorChanger) {
		this.colorChanger = colorChanger;
	}

}
