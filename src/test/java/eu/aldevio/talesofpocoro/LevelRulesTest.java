/*
 * Checks the move rules without the game loop running. setUp builds the activity and creates only
 * the managers these checks use, and the local play method repeats one move the way the hero makes
 * it. Shipped and generated levels must each reach an exit with every pass cell cleared by
 * following their stored solution, while tiny levels from the level helper pin single rules: pass
 * cells stepping down, slides, jumps, portals, refused moves and loops. Two further tests cover a
 * marker layer without a people grid and progress that never drops.
 */
package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.gfx.AnimatedOrientedSprite.Orientation;
import eu.aldevio.engine.gfx.TextureManager;
import eu.aldevio.talesofpocoro.Gamestick.GamestickService;
import eu.aldevio.talesofpocoro.bean.Action;
import eu.aldevio.talesofpocoro.bean.Cell;
import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.bean.TileGrid;
import eu.aldevio.talesofpocoro.bean.TileGrid.GridType;
import eu.aldevio.talesofpocoro.bean.TileLayer;
import eu.aldevio.engine.camera.CameraManager;
import eu.aldevio.talesofpocoro.component.ActionManager;
import eu.aldevio.talesofpocoro.component.CellManager;
import eu.aldevio.talesofpocoro.component.CellManager.CellType;
import eu.aldevio.talesofpocoro.component.HeroManager;
import eu.aldevio.talesofpocoro.component.LevelManager;
import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;
import eu.aldevio.talesofpocoro.component.PeopleManager;
import eu.aldevio.talesofpocoro.component.SceneManager;
import eu.aldevio.talesofpocoro.component.TileLayerManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The game's move rules, through CellManager as HeroManager drives it, on the shipped levels and
 * on small levels built here.
 */
public class LevelRulesTest extends GameTest {

	/**
	 * Set again in each setUp, which JUnit runs after GameTest's resetGame has cleared every
	 * singleton.
	 */
	private CellManager cellManager;

	@Before
	public void setUp() {
		ToPActivity activity = Robolectric.buildActivity(ToPActivity.class).create().get();
		BaseThread thread = activity.getView().getThread();
		// The zoom that the renderer's resize sets before any scene; Tile takes its size from it
		// once, for every later test too.
		BaseGLRenderer.ZOOM = 1.6f;
		// Each manager is created here through its getInstance that takes an argument; the tests
		// later reach the same objects through the getInstance that takes none.
		TextureManager.getInstance(new BaseGLRenderer(thread, null, BaseGLRenderer.RenderingType.FULL_2D));
		cellManager = CellManager.getInstance(thread);
		cellManager.initComponent();
		cellManager.loadTextures();
		// A hero must exist because turnHero sets its orientation before every move.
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
				// The raw resource is looked up by the level's name, so a listed name with no
				// matching raw file fails here with a resource error.
				Level level = new Level(Level.importLevel(name,
						resources.openRawResource(resources.getIdentifier(name, "raw", "eu.aldevio.talesofpocoro"))));
				cellManager.initLevel(level);

				Cell cell = level.getStartCell();
				for (Action action : level.getSolution()) {
					cell = play(level, cell, action);
					// A null from play means a move in the solution was refused; the message names
					// the level.
					assertNotNull(name + " blocked", cell);
				}

				assertEquals(name, CellType.EXIT, cell.getType());
				assertTrue(name, LevelManager.getInstance().isLevelComplete(level));
				// Every normal or OFF cell counts as a pass cell. Each must be disabled at the
				// end, and their total must equal the level's count to clear, so a pass cell left
				// uncleared or a wrong count in the file fails.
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
		// The hero is turned first, as the key press would turn it, before moveToCell checks the
		// move.
		turnHero(action);
		Cell target = cellManager.moveToCell(from, action);
		if (target == null) {
			return null;
		}
		// leaveCell, followed for normal cells by updateCellAfterAnimation, steps the cell just
		// left down right away instead of waiting for a walk animation to end.
		cellManager.leaveCell(from);
		if (from.isCellNormal()) {
			cellManager.updateCellAfterAnimation(from);
		}
		// Follows chains until the hero lands on a cell that is neither a portal nor a chaining
		// cell. A portal continues from its twin, with the direction taken from getActionFromCell
		// on getActionOutOfTeleporter of the current action; any other chaining cell gets its
		// direction from getActionFromCell. Cells crossed this way are never passed to leaveCell.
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
			// A refused step anywhere along the chain refuses the whole move.
			if (target == null) {
				return null;
			}
		}
		return target;
	}

	private static void turnHero(Action action) {
		// Actions other than the four moves leave the hero's orientation unchanged.
		Orientation orientation = action == Action.moveUpAction ? Orientation.UP : action == Action.moveDownAction ? Orientation.DOWN
				: action == Action.moveLeftAction ? Orientation.LEFT : action == Action.moveRightAction ? Orientation.RIGHT : null;
		if (orientation != null) {
			HeroManager.getInstance().getHero().setCurrentOrientation(orientation);
		}
	}

	/** A level of that size with the given cells, "x,y,TYPE" each, portals paired in order. */
	private Level level(int width, int height, String... cells) {
		Level level = new Level();
		level.setSizeX(width);
		level.setSizeY(height);
		level.initCells();
		level.setLevelDifficulty(LevelDifficulty.EASY);
		List<Cell> portals = new ArrayList<Cell>();
		for (String spec : cells) {
			String[] parts = spec.split(",");
			Cell cell = new Cell();
			cell.setX(Integer.parseInt(parts[0]));
			cell.setY(Integer.parseInt(parts[1]));
			cell.setType(CellType.valueOf(parts[2]));
			level.setCell(cell);
			// Nothing else in this method sets the count to clear, so it is built as one for each
			// cell that isCellNormal accepts.
			if (cell.isCellNormal()) {
				level.setNbCellToClear(level.getNbCellToClear() + 1);
			}
			if (cell.isCellPortal()) {
				portals.add(cell);
			}
		}
		// Portals pair in the order given: the first with the second, the third with the fourth,
		// each pair sharing index i/2+1 (so 1, then 2). An odd last portal stays unpaired.
		for (int i = 0; i + 1 < portals.size(); i += 2) {
			portals.get(i).setTeleportCell(portals.get(i + 1));
			portals.get(i + 1).setTeleportCell(portals.get(i));
			portals.get(i).setTeleportIndex(i / 2 + 1);
			portals.get(i + 1).setTeleportIndex(i / 2 + 1);
		}
		// initLevel runs only after every cell and portal pair is set, so it sees the finished
		// grid.
		cellManager.initLevel(level);
		return level;
	}

	@Test
	public void aPassCellStepsDownEachTimeItIsLeftAndTheLevelIsCompleteOnceEveryCellIsCleared() {
		// The start is at x 0, a cell that needs two clears is at x 1, and a cell that needs one
		// is at x 2.
		Level level = level(3, 1, "0,0,START", "1,0,PASS_2", "2,0,PASS_1");
		Cell twice = level.getCell(1, 0);

		Cell at = play(level, level.getStartCell(), Action.moveRightAction);
		at = play(level, at, Action.moveRightAction);
		assertEquals(CellType.PASS_1, twice.getType());
		assertFalse(twice.isDisabled());
		// Leaving x 2 clears it as the first clear; the middle cell, still PASS_1, is cleared only
		// when the next move leaves it again.
		at = play(level, at, Action.moveLeftAction);
		assertEquals(1, level.getNbCellCleared());
		assertFalse(LevelManager.getInstance().isLevelComplete(level));
		at = play(level, at, Action.moveLeftAction);

		assertSame(level.getStartCell(), at);
		assertEquals(CellType.OFF, twice.getType());
		assertTrue(twice.isDisabled());
		assertTrue(LevelManager.getInstance().isLevelComplete(level));
	}

	@Test
	public void aSlideCarriesOnAnArrowSlideTurnsASteamTileJumpsTwoAndAPortalSendsToItsTwin() {
		// Traced: right onto the slide at (1,0) carries on to (2,0), whose SLIDE_UP turns the hero
		// to (2,1), the JUMP lands two cells on at the portal (2,3), and its twin at (5,0) sends
		// the hero on to (5,1).
		Level level = level(6, 4, "0,0,START", "1,0,SLIDE", "2,0,SLIDE_UP", "2,1,JUMP", "2,3,PORTAL", "5,0,PORTAL", "5,1,PASS_1");

		assertSame(level.getCell(5, 1), play(level, level.getStartCell(), Action.moveRightAction));
	}

	@Test
	public void movesAreRefusedAgainstAnArrowSlideOffTheCellsIntoAClearedCellOrIntoAChainThatEndsNowhere() {
		// Up raises y here, so the pass cell at (0,1) is above the start. SLIDE_LEFT at (1,0)
		// points back at the start, and the plain slide at (1,1) has only the empty (2,1) beyond
		// it.
		Level level = level(3, 2, "0,0,START", "1,0,SLIDE_LEFT", "0,1,PASS_1", "1,1,SLIDE");
		Cell start = level.getStartCell();

		assertNull(cellManager.moveToCell(start, Action.moveRightAction));
		// Down from y 0 would leave the grid.
		assertNull(cellManager.moveToCell(start, Action.moveDownAction));
		Cell pass = play(level, start, Action.moveUpAction);
		assertSame(level.getCell(0, 1), pass);
		// Right from the pass cell lands on the slide at (1,1), which would carry on into the
		// empty (2,1), so the whole move is refused.
		assertNull(cellManager.moveToCell(pass, Action.moveRightAction));
		assertSame(start, play(level, pass, Action.moveDownAction));
		// The pass cell was cleared when the hero left it, so moving back up into it is refused.
		assertNull(cellManager.moveToCell(start, Action.moveUpAction));
	}

	@Test
	public void aMoveIntoAChainThatNeverEndsIsRefused() {
		// The arrows at (0,0), (1,0), (1,1) and (0,1) point round in a loop, so a move left from
		// (2,0) into them never reaches a stop and is refused, while up onto the pass cell at
		// (2,1) is allowed.
		Level level = level(3, 2, "2,0,START", "0,0,SLIDE_RIGHT", "1,0,SLIDE_UP", "1,1,SLIDE_LEFT", "0,1,SLIDE_DOWN", "2,1,PASS_1");

		assertNull(cellManager.moveToCell(level.getStartCell(), Action.moveLeftAction));
		assertSame(level.getCell(2, 1), cellManager.moveToCell(level.getStartCell(), Action.moveUpAction));
	}

	@Test
	public void clearingAPortalsIndexClearsItsTwinsToo() {
		Level level = level(4, 1, "0,0,START", "1,0,PORTAL", "3,0,PORTAL");

		// Only one portal's index is cleared; the assertion reads the twin's.
		level.getCell(1, 0).setTeleportIndex(null);

		assertNull(level.getCell(3, 0).getTeleportIndex());
	}

	@Test
	public void aSceneWhoseMarkerLayerHasNoPeopleGridHasNoPeople() {
		PeopleManager people = PeopleManager.getInstance(HeroManager.getInstance().getParentThread());
		TileLayer marker = new TileLayer("marker");
		marker.setMarker(true);
		// The marker layer holds only a decoration grid and no people grid.
		marker.getTileGrids().put(GridType.DECORATION, new TileGrid(2, 3, GridType.DECORATION, marker));

		people.parseLevel(new TileLayer[] { marker });

		assertNull(people.getPeopleInGrid(2, 1));
	}

	@Test
	public void progressOnlyRisesWhetherSetOrLoadedFromTheCloud() {
		LevelManager levelManager = LevelManager.getInstance();
		levelManager.setProgress(LevelDifficulty.EASY, 5);
		levelManager.setProgress(LevelDifficulty.EASY, 3);
		assertEquals(5, levelManager.getProgress(LevelDifficulty.EASY));

		GamestickService cloud = GamestickService.getInstance(HeroManager.getInstance().getParentThread());
		// The saved data lists difficulty and progress pairs separated by semicolons; after
		// loading, EASY keeps 5 over the saved 2 while NORMAL rises from 0 to 4.
		cloud.saveProgress("EASY;2;NORMAL;4;HARD;0".getBytes(StandardCharsets.UTF_8));
		cloud.loadProgress();

		assertEquals(5, levelManager.getProgress(LevelDifficulty.EASY));
		assertEquals(4, levelManager.getProgress(LevelDifficulty.NORMAL));
	}

	@Test
	public void generatedLevelsAreFinishedByTheirOwnSolution() {
		BaseThread thread = HeroManager.getInstance().getParentThread();
		// These managers and a current camera are created for createLevel; the other tests in this
		// class don't set them up.
		TileLayerManager.getInstance(thread).initComponent();
		PeopleManager.getInstance(thread);
		SceneManager.getInstance(thread);
		ActionManager.getInstance(thread);
		CameraManager.getInstance(thread).setCurrentCamera(CameraManager.getInstance().getNewCamera(thread.getView(), null));

		for (LevelDifficulty difficulty : LevelDifficulty.values()) {
			// Forty generated levels per difficulty; each one is copied from the saved generated
			// level before it is played.
			for (int i = 0; i < 40; i++) {
				LevelManager.getInstance().createLevel(difficulty);
				Level level = new Level(LevelManager.getInstance().getSavedGeneratedLevel());
				cellManager.initLevel(level);

				Cell cell = level.getStartCell();
				for (Action action : level.getSolution()) {
					cell = play(level, cell, action);
					assertNotNull(difficulty + " blocked", cell);
				}
				assertEquals(CellType.EXIT, cell.getType());
				assertTrue(LevelManager.getInstance().isLevelComplete(level));
			}
		}
	}
}
