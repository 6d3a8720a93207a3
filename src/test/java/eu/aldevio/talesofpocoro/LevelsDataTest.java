package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.gfx.AnimatedOrientedSprite.Orientation;
import eu.aldevio.engine.gfx.TextureManager;
import eu.aldevio.talesofpocoro.bean.Action;
import eu.aldevio.talesofpocoro.bean.Cell;
import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.component.CellManager;
import eu.aldevio.talesofpocoro.component.CellManager.CellType;
import eu.aldevio.talesofpocoro.component.HeroManager;
import eu.aldevio.talesofpocoro.component.LevelManager;
import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LevelsDataTest extends GameTest {

	private CellManager cellManager;

	@Before
	public void setUp() {
		ToPActivity activity = Robolectric.buildActivity(ToPActivity.class).create().get();
		BaseThread thread = activity.getView().getThread();
		TextureManager.getInstance(new BaseGLRenderer(thread, null, BaseGLRenderer.RenderingType.FULL_2D));
		cellManager = CellManager.getInstance(thread);
		cellManager.initComponent();
		cellManager.loadTextures();
		HeroManager.getInstance(thread).createHero(HeroManager.HeroGender.MAN);
		LevelManager.getInstance(thread);
	}

	@Test
	public void everyListedLevelIsClearedByItsOwnSolution() {
		Resources resources = HeroManager.getInstance().getParentThread().getContext().getResources();
		for (LevelDifficulty difficulty : LevelDifficulty.values()) {
			Level[] listed = LevelManager.getInstance().getLevels(difficulty);
			assertEquals(70, listed.length);
			for (Level entry : listed) {
				String name = entry.getLevelName();
				Level level = new Level(Level.importLevel(name,
						resources.openRawResource(resources.getIdentifier(name, "raw", "eu.aldevio.talesofpocoro"))));
				cellManager.initLevel(level);

				Cell cell = level.getStartCell();
				for (Action action : level.getSolution()) {
					cell = play(level, cell, action);
					assertNotNull(name + " blocked", cell);
				}

				assertEquals(name, CellType.EXIT, cell.getType());
				assertTrue(name, LevelManager.getInstance().isLevelComplete(level));
				int passCells = 0;
				for (Cell[] row : level.getCells()) {
					for (Cell each : row) {
						if (each != null && (each.isCellNormal() || CellType.OFF.equals(each.getType()))) {
							passCells++;
							assertTrue(name + " " + each, each.isDisabled());
						}
					}
				}
				assertEquals(name, passCells, level.getNbCellToClear());
			}
		}
	}

	/**
	 * One move as HeroManager and CellManager make it: the dry run allows it, the cell left steps
	 * down once its animation is over, and slides, jumps and portals carry the hero on.
	 */
	private Cell play(Level level, Cell from, Action action) {
		turnHero(action);
		Cell target = cellManager.moveToCell(from, action);
		if (target == null) {
			return null;
		}
		cellManager.leaveCell(from);
		if (from.isCellNormal()) {
			cellManager.updateCellAfterAnimation(from);
		}
		while (target.isCellPortal() || target.isCellChaining()) {
			if (target.isCellPortal()) {
				action = CellManager.getActionFromCell(target, CellManager.getActionOutOfTeleporter(action));
				from = target.getTeleportCell();
			} else {
				action = CellManager.getActionFromCell(target, action);
				from = target;
			}
			turnHero(action);
			target = cellManager.moveToCell(from, action);
			if (target == null) {
				return null;
			}
		}
		return target;
	}

	private static void turnHero(Action action) {
		Orientation orientation = action == Action.moveUpAction ? Orientation.UP : action == Action.moveDownAction ? Orientation.DOWN
				: action == Action.moveLeftAction ? Orientation.LEFT : action == Action.moveRightAction ? Orientation.RIGHT : null;
		if (orientation != null) {
			HeroManager.getInstance().getHero().setCurrentOrientation(orientation);
		}
	}
}
