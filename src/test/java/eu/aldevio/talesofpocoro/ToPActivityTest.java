/*
 * Tests on the activity and the services it starts. They cover the layout and engine view, the
 * path from start to the menu screen, step-by-step fades, the statistics form sent on start, and
 * progress saved to the GameStick cloud and read back at the next start.
 */
package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.Button;

import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.talesofpocoro.Gamestick.GamestickService;
import eu.aldevio.talesofpocoro.component.LevelManager;
import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;
import eu.aldevio.talesofpocoro.component.ScreenFaderManager;
import eu.aldevio.talesofpocoro.component.StateManager;
import eu.aldevio.talesofpocoro.component.TileLayerManager;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.start.Host;
import stubs.stats.StatsServer;

public class ToPActivityTest extends GameTest {

	@Test
	public void createSetsTheMainLayoutWithItsEngineView() {
		// Only create is run, so the engine view is checked for its links back to the activity and
		// to the base layout, without the game running.
		ToPActivity created = Robolectric.buildActivity(ToPActivity.class).create().get();

		ToPView view = (ToPView) created.findViewById(R.id.engine);
		assertSame(view, created.getView());
		assertSame(created, view.getActivity());
		assertSame(view.getParent(), created.findViewById(R.id.base));
	}

	@Test
	public void startReachesTheMenuAndAKeyOpensTheStartMenu() {
		startToMenu();

		// On the menu screen the fader is clear (alpha 0), the tile layer is 14 wide, the menu
		// music plays, and the toast asks to start.
		assertEquals(StateManager.StateGame.MENU, StateManager.getInstance().getCurrentState());
		assertEquals(0, ScreenFaderManager.getInstance().getSpriteColor().alpha);
		assertEquals(14, TileLayerManager.getInstance().getWidth());
		assertTrue(SoundMusicManager.getInstance().isSoundPlaying(R.raw.music_menu));
		assertEquals(activity.getString(R.string.messageClickStart), toastText());

		host.press(KeyEvent.KEYCODE_BUTTON_A);

		// The start menu's first button reads Start here, unlike
		// cloudProgressIsReadBackAtTheNextStart, where stored progress makes it Continue.
		assertTrue(host.runUntil(() -> activity.getCurrentDialog() != null && activity.getCurrentDialog().isShowing(), 5000));
		Button start = (Button) activity.getCurrentDialog().findViewById(R.id.menu_start_button_start);
		assertEquals(activity.getString(R.string.buttonStart), start.getText().toString());
	}

	@Test
	public void aFadeFromAScreenSetOpaqueOrClearGoesStepByStep() {
		startToMenu();
		ScreenFaderManager fader = ScreenFaderManager.getInstance();
		// The splash is turned off so each fade runs only between the clear and opaque colours.
		fader.setShowSplash(false);

		// A fade-in from opaque is part way after a few frames and then reaches alpha 0. A
		// fade-out reaches 255. A fade-out from clear is again part way.
		fader.setToOpaque();
		fader.startFadeIn();
		assertPartWay(fader);
		assertTrue(host.runUntil(() -> fader.getSpriteColor().alpha == 0, 3000));

		fader.startFadeOut();
		assertTrue(host.runUntil(() -> fader.getSpriteColor().alpha == 255, 3000));
		fader.setToClear();
		fader.startFadeOut();
		assertPartWay(fader);
	}

	/** A few frames after a fade starts, the screen is neither clear nor opaque. */
	private void assertPartWay(ScreenFaderManager fader) {
		// Waits until at least three frames have passed since the fade started.
		long start = Host.frames();
		host.runUntil(() -> Host.frames() > start + 2, 1000);
		int alpha = fader.getSpriteColor().alpha;
		assertTrue(alpha + " after a few frames", alpha > 0 && alpha < 255);
	}

	@Test
	public void theStatsStandInReceivesTheGameForm() throws Exception {
		StatsServer stats = StatsServer.start();
		try {
			startToMenu();

			// Waits up to 10 s for the first form. The fields checked are the Android version, a
			// non-empty unique id, EASY progress 0 and game version 1.0.
			Map<String, String> form = stats.forms().poll(10, TimeUnit.SECONDS);
			assertNotNull(form);
			assertEquals("35", form.get("android_version"));
			assertFalse(form.get("game_unique_id").isEmpty());
			assertEquals("0", form.get("game_progress_easy"));
			assertEquals("1.0", form.get("game_version"));
		} finally {
			stats.stop();
		}
	}

	@Test
	public void cloudProgressIsReadBackAtTheNextStart() throws Exception {
		startToMenu();
		// Progress 3 is saved through the GameStick service, then the game is stopped and reset.
		// At the next start, the only source of EASY progress 3 is that saved state, which also
		// turns the Start button into Continue.
		GamestickService.getInstance().saveProgress("EASY;3;NORMAL;0;HARD;0".getBytes(StandardCharsets.UTF_8));
		stopGame();
		resetGame();

		startToMenu();

		assertEquals(3, LevelManager.getInstance().getProgress(LevelDifficulty.EASY));
		host.press(KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(host.runUntil(() -> activity.getCurrentDialog() != null && activity.getCurrentDialog().isShowing(), 5000));
		Button start = (Button) activity.getCurrentDialog().findViewById(R.id.menu_start_button_start);
		assertEquals(activity.getString(R.string.buttonContinue), start.getText().toString());
	}
}
