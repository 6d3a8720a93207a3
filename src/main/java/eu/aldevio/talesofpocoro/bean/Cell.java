/*
 * Represents one tile of the level grid as an animated sprite whose type sets its height offset,
 * animation, visibility and movement flags. setType derives all of these at once, so changing a
 * cell's type is enough to change how the hero treats it. The static helpers turn grid coordinates
 * into draw coordinates and are shared with Hero for its movement paths. Teleport cells are linked
 * in pairs through setTeleportCell and setTeleportIndex. When an animation finishes, an EXIT cell
 * ends the level and any other cell is handed back to CellManager.
 */
package eu.aldevio.talesofpocoro.bean;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.gfx.AnimatedSprite;
import eu.aldevio.talesofpocoro.component.CellManager;
import eu.aldevio.talesofpocoro.component.CellManager.CellType;
import eu.aldevio.talesofpocoro.component.LevelManager;

import java.util.Objects;

public class Cell extends AnimatedSprite {

	public static final int ANIMATE_TIME_BTW_FRAME = 80;

	public static final int CELL_SIZE_HORIZONTAL = (int) (32 * BaseGLRenderer.ZOOM);

	public static final int CELL_SIZE_VERTICAL = (int) (64 * BaseGLRenderer.ZOOM);

	private boolean cellChaining;
	private boolean cellJumping;
	private boolean cellNormal;
	private boolean cellPortal;
	private boolean cellSliding;
	private float extraHeight;
	private CellManager.CellType type;
	private boolean disabled;
	private Cell checkpointCell;
	private Cell teleportCell;
	private Integer teleportIndex;

	public Cell() {
		disabled = false;
		setTimeBetweenFrame(Cell.ANIMATE_TIME_BTW_FRAME);
		setHeight(CELL_SIZE_VERTICAL);
		setWidth(CELL_SIZE_HORIZONTAL);
	}

	/**
	 * Copy constructor.
	 * 
	 * @param cellToclone
	 *            cell to copy
	 */
	public Cell(Cell cellToclone) {
		super();
		// setType below resets disabled to false for every non-null type (true again only for
		// OFF), so this copied value survives only when the source type is null.
		disabled = cellToclone.isDisabled();
		setTimeBetweenFrame(Cell.ANIMATE_TIME_BTW_FRAME);
		setHeight(CELL_SIZE_VERTICAL);
		setWidth(CELL_SIZE_HORIZONTAL);
		setType(cellToclone.getType());
		x = cellToclone.getX();
		y = cellToclone.getY();
		checkpointCell = cellToclone.getCheckpointCell();
		// Assigned directly rather than through setTeleportCell, so the partner's back-link still
		// points at the source cell, not at this copy.
		teleportCell = cellToclone.getTeleportCell();
		teleportIndex = cellToclone.getTeleportIndex();
	}

	/**
	 * Update sprite information.
	 * 
	 * @param elapsedMilliseconds
	 *            time between previous frame and this new one.
	 */
	@Override
	public void update(long elapsedMilliseconds) {
		// The animation frame is advanced before the base update runs for this tick.
		super.updateFrame(elapsedMilliseconds);
		super.update(elapsedMilliseconds);
	}

	@Override
	public void updateOnFinishedAnimation() {
		if (!CellType.EXIT.equals(getType())) {
			CellManager.getInstance().updateCellAfterAnimation(this);
		} else {
			// finish level
			setVisible(false);
			LevelManager.getInstance().finishLevel();
		}
	}

	public static int calculateTileDrawX(int x) {
		return CELL_SIZE_HORIZONTAL * x;
	}

	public static int calculateTileDrawCenterX(int x) {
		// Integer fixed-point form of size * (x + 0.5). With a size of 32 and x = 2, 32 * 2500 /
		// 1000 = 80, the tile's horizontal middle.
		return (CELL_SIZE_HORIZONTAL * (x * 1000 + 500)) / 1000;
	}

	public static int calculateTileDrawY(int y) {
		// Rows also step by the horizontal size, while cells are CELL_SIZE_VERTICAL tall. Drawn
		// rectangles therefore overlap the next row.
		return CELL_SIZE_HORIZONTAL * y;
	}

	public static int calculateTileDrawCenterY(Cell cell) {
		// Row middle plus the type's extraHeight, truncated to int. Hero uses this as the Y it
		// stands at on the cell.
		return (int) (((CELL_SIZE_HORIZONTAL * (cell.getY() * 1000 + 500)) / 1000) + cell.getExtraHeight());
	}

	public boolean isLowerThanOtherCell(Cell otherCell) {
		// A missing neighbour counts as higher, so this returns true for null.
		return otherCell == null || extraHeight < otherCell.extraHeight;
	}

	public boolean isSameHeightThanOtherCell(Cell otherCell) {
		// Exact float comparison: it holds only for cells whose types gave the same extraHeight
		// constant.
		return otherCell != null && extraHeight == otherCell.extraHeight;
	}

	@Override
	public void calculateDraw() {
		setDrawX(getX() * CELL_SIZE_HORIZONTAL);
		setDrawY(getY() * CELL_SIZE_HORIZONTAL);
		super.getRectDraw().set(getDrawX(), getDrawY(), getDrawX() + getWidth(), getDrawY() + getHeight());
	}

	public CellType getType() {
		return type;
	}

	public void setType(CellType type) {
		this.type = type;
		// A null type only stores the field and leaves every flag and the visibility from the
		// previous type as they were.
		if (type != null) {
			setAnimate(false);
			setLoop(false);
			setVisible(true);
			setDisabled(false);
			// Default offset for types not listed below, such as PASS_2 and the slide types.
			extraHeight = 15.0F * BaseGLRenderer.ZOOM;
			// hero can stand on portal cells
			cellPortal = type.equals(CellType.PORTAL);
			// hero can move inside these cells
			cellChaining = type.equals(CellType.JUMP) || type.equals(CellType.SLIDE) || type.equals(CellType.SLIDE_DOWN)
					|| type.equals(CellType.SLIDE_UP) || type.equals(CellType.SLIDE_LEFT)
					|| type.equals(CellType.SLIDE_RIGHT);
			// hero can walk on normal cells
			cellNormal = type.equals(CellType.PASS_1) || type.equals(CellType.PASS_2) || type.equals(CellType.PASS_3)
					|| type.equals(CellType.PASS_4) || type.equals(CellType.PASS_5);
			// hero slides inside these cells
			cellSliding = type.equals(CellType.SLIDE) || type.equals(CellType.SLIDE_DOWN)
					|| type.equals(CellType.SLIDE_UP) || type.equals(CellType.SLIDE_LEFT)
					|| type.equals(CellType.SLIDE_RIGHT);
			// hero is jumping inside these cells.
			cellJumping = type.equals(CellType.JUMP);
			if (type.equals(CellType.PASS_1)) {
				extraHeight = 7.0F * BaseGLRenderer.ZOOM;
			} else if (type.equals(CellType.PASS_3)) {
				extraHeight = 20.0F * BaseGLRenderer.ZOOM;
			} else if (type.equals(CellType.PASS_4)) {
				extraHeight = 25.0F * BaseGLRenderer.ZOOM;
			} else if (type.equals(CellType.PASS_5)) {
				extraHeight = 30.0F * BaseGLRenderer.ZOOM;
			} else if (type.equals(CellType.JUMP) || type.equals(CellType.PORTAL) || type.equals(CellType.EXIT)) {
				setAnimate(true);
				setLoop(true);
			} else if (type.equals(CellType.OFF)) {
				setVisible(false);
				setDisabled(true);
			}
		}
	}

	public boolean isCellPortal() {
		return cellPortal;
	}

	public boolean isCellChaining() {
		return cellChaining;
	}

	public boolean isCellNormal() {
		return cellNormal;
	}

	public boolean isCellSliding() {
		return cellSliding;
	}

	public boolean isCellJumping() {
		return cellJumping;
	}

	public String toString() {
		return "Cell @row:" + getX() + " @col:" + getY() + " type:" + type.name() + "  -  " + super.toString();
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public Cell getCheckpointCell() {
		return checkpointCell;
	}

	public void setCheckpointCell(Cell checkpointCell) {
		this.checkpointCell = checkpointCell;
	}

	public Cell getTeleportCell() {
		return teleportCell;
	}

	public void setTeleportCell(Cell _teleportCell) {
		teleportCell = _teleportCell;
		// Links both cells. The recursive call stops because the partner then already points back
		// at this cell. Passing null clears only this side.
		if (_teleportCell != null && this != _teleportCell.getTeleportCell()) {
			_teleportCell.setTeleportCell(this);
		}
	}

	public float getExtraHeight() {
		return extraHeight;
	}

	public Integer getTeleportIndex() {
		return teleportIndex;
	}

	public void setTeleportIndex(Integer teleportIndex) {
		this.teleportIndex = teleportIndex;
		// Copies the index to the partner. Recursion stops when the partner already holds an equal
		// index, null included.
		if (teleportCell != null && !Objects.equals(teleportCell.getTeleportIndex(), teleportIndex)) {
			teleportCell.setTeleportIndex(teleportIndex);
		}
	}

}
