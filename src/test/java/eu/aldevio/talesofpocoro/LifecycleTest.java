/*
 * Checks pausing, resuming and a configuration change on the running game, and a GL thread left
 * waiting for EGL. playFirstMove places the hero one move into level_easy_001. The tests compare
 * the helper host's frame counts to tell whether the GL thread is drawing, and read the music
 * player and the EGL semaphore through reflection.
 */
package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.base.BaseView;
import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.talesofpocoro.bean.Cell;
import eu.aldevio.talesofpocoro.component.HeroManager;
import eu.aldevio.talesofpocoro.component.LevelManager;
import eu.aldevio.talesofpocoro.component.StateManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.start.Host;

public class LifecycleTest extends GameTest {

	/** Continues at level_easy_001 and makes the first move of its solution. */
	private Cell playFirstMove() {
		player("EASY", 1);
		continueGame();
		waitForHero();
		// Left is taken as this level's first solution move; the tests then expect a down move
		// from there to end at cell (6, 4).
		host.press(KeyEvent.KEYCODE_DPAD_LEFT);
		waitForHero();
		return HeroManager.getInstance().getHero().getCurrentCell();
	}

	@Test
	public void pauseStopsTheSoundsAndTheGlThreadAndResumeBringsTheGameBackWhereItWas() throws Exception {
		Cell cell = playFirstMove();
		Field players = SoundMusicManager.class.getDeclaredField("mediaPlayers");
		players.setAccessible(true);
		// The music player is fetched before the pause, because the pause clears the sound manager
		// singleton, and this reference is then the only way left to check that the player ended.
		MediaPlayer music = ((Map<Integer, MediaPlayer>) players.get(SoundMusicManager.getInstance())).get(R.raw.music_easy);

		host.controller().pause();
		// run(100) lets the pause settle before frames are counted; no frame may then be drawn
		// during run(300).
		host.run(100);
		long frame = Host.frames();
		host.run(300);
		assertEquals(frame, Host.frames());
		assertNull(SoundMusicManager.getInstance());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

		host.controller().resume();
		assertTrue(host.runUntil(() -> Host.frames() > frame, 3000));
		assertEquals(StateManager.StateGame.PLAYING, StateManager.getInstance().getCurrentState());
		// The hero must stand on the same Cell object, so the level was kept rather than loaded
		// again.
		assertSame(cell, HeroManager.getInstance().getHero().getCurrentCell());
		assertTrue(host.runUntil(() -> SoundMusicManager.getInstance() != null && SoundMusicManager.getInstance().isSoundPlaying(R.raw.music_easy), 3000));
		waitForHero();
		host.press(KeyEvent.KEYCODE_DPAD_DOWN);
		waitForHero();
		assertSame(LevelManager.getInstance().getCurrentLevel().getCell(6, 4), HeroManager.getInstance().getHero().getCurrentCell());
	}

	@Test
	public void aGlThreadInterruptedWhileItWaitsForEglLeavesTheRunningOneAlone() throws Exception {
		startToMenu();
		BaseThread waiting = activity.getView().getNewThread();
		waiting.start();
		// The second thread from getNewThread must reach WAITING while the first one is running.
		assertTrue(host.runUntil(() -> waiting.getState() == Thread.State.WAITING, 3000));

		waiting.interrupt();
		waiting.join(3000);

		Field semaphore = BaseView.class.getDeclaredField("eglSemaphore");
		semaphore.setAccessible(true);
		// Interrupting the waiting thread must not free the running thread's permit, so no permits
		// may be available.
		assertEquals(0, ((Semaphore) semaphore.get(null)).availablePermits());
	}

	@Test
	public void aConfigurationChangeKeepsTheGameRunning() {
		Cell cell = playFirstMove();
		ToPActivity before = activity;

		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.keyboard = Configuration.KEYBOARD_QWERTY;
		host.controller().configurationChange(config);

		// The activity must be the same object, so the configuration change was handled without
		// recreating it.
		assertSame(before, host.controller().get());
		long frame = Host.frames();
		// More than 10 new frames show the GL thread still draws after the change.
		assertTrue(host.runUntil(() -> Host.frames() > frame + 10, 3000));
		assertSame(cell, HeroManager.getInstance().getHero().getCurrentCell());
		host.press(KeyEvent.KEYCODE_DPAD_DOWN);
		waitForHero();
		assertSame(LevelManager.getInstance().getCurrentLevel().getCell(6, 4), HeroManager.getInstance().getHero().getCurrentCell());
	}
}
