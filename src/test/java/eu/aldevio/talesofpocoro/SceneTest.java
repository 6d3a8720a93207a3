/*
 * Scene tests on the first level and on single objects. They cover right-stick camera panning and
 * the camera's return to the hero, a being's walking speed over many short frames, an animated
 * tile with no frames, and the one being of the first level as it wanders and reacts to a touch.
 * Most of them wait on conditions with host.runUntil, because movement and behaviour change over
 * frames.
 */
package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import eu.aldevio.engine.action.Action;
import eu.aldevio.engine.camera.Camera;
import eu.aldevio.engine.camera.CameraManager;
import eu.aldevio.talesofpocoro.bean.AnimatedTile;
import eu.aldevio.talesofpocoro.bean.Behaviour.BehaviourType;
import eu.aldevio.talesofpocoro.bean.Being;
import eu.aldevio.talesofpocoro.bean.Hero;
import eu.aldevio.talesofpocoro.bean.Tile;
import eu.aldevio.talesofpocoro.bean.TileGrid;
import eu.aldevio.talesofpocoro.bean.TileGrid.GridType;
import eu.aldevio.talesofpocoro.bean.TileLayer;
import eu.aldevio.talesofpocoro.component.HeroManager;
import eu.aldevio.talesofpocoro.component.PeopleManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SceneTest extends GameTest {

	private void enterFirstLevel() {
		// Sets the stored hint option before continueGame, so the hero can be waited on directly.
		options().edit().putBoolean("hint", true).commit();
		continueGame();
		waitForHero();
	}

	/** The beings of the scene, from the people grid. */
	private static List<Being> beings() {
		// Scans the 14 by 11 cells of the people grid. The contains check keeps each being once
		// even when it is found in several cells.
		List<Being> beings = new ArrayList<Being>();
		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < 14; x++) {
				for (Being being : PeopleManager.getInstance().getPeopleInGrid(x, y)) {
					if (being != null && !beings.contains(being)) {
						beings.add(being);
					}
				}
			}
		}
		return beings;
	}

	@Test
	public void theRightStickPansTheCameraWhichFollowsTheHeroAgainASecondAfterItRests() {
		enterFirstLevel();
		Camera camera = CameraManager.getStaticCurrentCamera();
		Hero hero = HeroManager.getInstance().getHero();
		assertSame(hero, camera.getTrackedSprite());

		// Holding the stick right for 300 ms moves the tracked sprite to the right of the hero.
		// The sprite stays put for 600 ms after the stick rests, and the camera tracks the hero
		// again within the next 1.5 s.
		host.stick(0.8f, 0f);
		host.run(300);
		host.stick(0f, 0f);
		host.run(100);
		assertNotSame(hero, camera.getTrackedSprite());
		int panned = camera.getTrackedSprite().getDrawX();
		assertTrue(panned > hero.getDrawX());

		host.run(500);
		assertNotSame(hero, camera.getTrackedSprite());
		assertEquals(panned, camera.getTrackedSprite().getDrawX());
		assertTrue(host.runUntil(() -> camera.getTrackedSprite() == hero, 1500));
	}

	@Test(timeout = 60000)
	public void aBeingWalksAtItsSpeedOnShortFramesAndATileWithNoFramesStillUpdates() throws Exception {
		startToMenu();
		Being walker = new Being("walker");
		TileLayer ground = new TileLayer("ground");
		ground.getTileGrids().put(GridType.MASK, new TileGrid(10, 10, GridType.MASK, ground));
		walker.setCurrentTileLayer(ground);
		// calculatePath is private, so reflection is used to call it with a frame time, a speed
		// and an action.
		Method calculatePath = Being.class.getDeclaredMethod("calculatePath", long.class, int.class, Action.class);
		calculatePath.setAccessible(true);

		// 60 frames of 16 ms make 960 ms. At WALK_SPEED per second, the being should be WALK_SPEED
		// * 960 / 1000 right of its start, so short frames must not lose movement. Each frame the
		// next X is copied to the draw X, as a frame would do.
		for (int frame = 0; frame < 60; frame++) {
			calculatePath.invoke(walker, 16L, Being.WALK_SPEED, Action.walkRightAction);
			walker.setDrawX(walker.getNextDrawX());
		}

		assertEquals(Being.WALK_SPEED * 960 / 1000, walker.getDrawX());

		// A tile with no frames updated for two frame intervals must not throw. The test's timeout
		// also catches a loop that never ends.
		new AnimatedTile().updateFrame(AnimatedTile.ANIMATE_TIME_BTW_FRAME * 2);
	}

	@Test
	public void aBeingWandersAroundItsPlaceAndATouchedOneIsSurprisedThenWandersAgain() {
		enterFirstLevel();
		List<Being> beings = beings();
		assertEquals(1, beings.size());
		Being being = beings.get(0);
		int homeX = being.getX();
		int homeY = being.getY();

		// The being leaves its start within 15 s and stays within 5 tiles of it on each axis.
		assertTrue(host.runUntil(() -> being.getX() != homeX || being.getY() != homeY, 15000));
		assertTrue(Math.abs(being.getX() - homeX) <= 5 && Math.abs(being.getY() - homeY) <= 5);

		assertTrue(host.runUntil(() -> !being.isMoving(), 5000));
		Camera camera = CameraManager.getStaticCurrentCamera();
		// The touch aims at the middle of the being's tile, offset by the camera. The y value is
		// turned around against the view height, because screen y grows downward while the tile y
		// in this formula does not.
		host.touch(being.getX() * Tile.TILE_SIZE + Tile.TILE_SIZE / 2 - camera.getX(),
				activity.getView().getHeight() - (being.getY() * Tile.TILE_SIZE + Tile.TILE_SIZE / 2 - camera.getY()));

		// The touch makes the being SURPRISED at once; WALK_AROUND comes back within 5 s.
		assertEquals(BehaviourType.SURPRISED, being.getBehaviour().getBehaviourType());
		assertTrue(host.runUntil(() -> being.getBehaviour().getBehaviourType() == BehaviourType.WALK_AROUND, 5000));
	}
}
