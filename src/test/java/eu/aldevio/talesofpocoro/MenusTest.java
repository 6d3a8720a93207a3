/*
 * Tests for the menus, driven by key presses on the running game. They cover the level grid
 * (difficulty header, locked entries, starting a level), unlocking a locked level by pressing it
 * repeatedly, the Help and About pages, the quit prompt, and the options checkboxes. Each test
 * first sets up a state such as a stored progress or an open start menu. It then waits on dialogs
 * or conditions with the host's timed waits, because menus and levels change over several frames
 * rather than on the press itself.
 */
package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.component.LevelManager;
import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;
import eu.aldevio.talesofpocoro.component.MenuComponent;
import eu.aldevio.talesofpocoro.component.OptionsManager;
import eu.aldevio.talesofpocoro.component.StateManager;

import org.junit.Test;
import org.robolectric.Shadows;

public class MenusTest extends GameTest {

	/**
	 * Reads the header of the open level grid. The text is trimmed so that only the label's outer
	 * padding is dropped; the inner spacing, as in "EASY    - R1 >", is still compared as it
	 * stands.
	 */
	private String header() {
		return ((TextView) dialog().findViewById(R.id.level_current_text)).getText().toString().trim();
	}

	@Test
	public void theLevelGridShowsTheDifficultyChangesItOnL1AndR1AndStartsAnAvailableLevel() {
		// With a progress of 2 on EASY, the asserts below expect entries 0 to 2 of the grid to be
		// open and entry 3 to be locked.
		player("EASY", 2);
		GridView grid = openLevelGrid();

		// EASY is the first difficulty, so its header shows only the R1 arrow. NORMAL, one R1
		// press later, shows both the L1 and the R1 arrows, and L1 goes back to the EASY header.
		assertEquals("EASY    - R1 >", header());
		assertTrue(((Level) grid.getAdapter().getItem(2)).isAvailable());
		assertFalse(((Level) grid.getAdapter().getItem(3)).isAvailable());
		host.press(KeyEvent.KEYCODE_BUTTON_R1);
		assertEquals("< L1 -    NORMAL    - R1 >", header());
		host.press(KeyEvent.KEYCODE_BUTTON_L1);
		assertEquals("EASY    - R1 >", header());

		// One step right from entry 0 selects entry 1, so A starts level_easy_001.
		host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		host.press(KeyEvent.KEYCODE_BUTTON_A);

		assertEquals("level_easy_001", waitForLevel().getLevelName());
	}

	@Test
	public void repeatedPressesOnOneLockedLevelUnlockIt() {
		// Progress 1 leaves entry 4 locked. Four right presses from entry 0 reach it.
		player("EASY", 1);
		openLevelGrid();
		for (int i = 0; i < 4; i++) {
			host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		// Kept so the last assert can show that unlocking replaced the grid dialog with a new one.
		Dialog grid = dialog();

		// 22 A presses on the same locked entry are enough to unlock it. The asserts expect the
		// unlocking toast for easy #5, EASY progress raised to 5, and the cheated-level flag set.
		for (int i = 0; i < 22; i++) {
			host.press(KeyEvent.KEYCODE_BUTTON_A);
		}

		assertTrue(host.runUntil(() -> toastText().equals(activity.getString(R.string.messageUnlocking) + " easy #5"), 5000));
		assertEquals(5, LevelManager.getInstance().getProgress(LevelDifficulty.EASY));
		assertTrue(OptionsManager.getInstance().hasCheatedLevel());
		assertNotSame(grid, waitForDialog(R.id.menu_level_list));
	}

	@Test
	public void helpAndAboutShowTheirPagesAndBGoesBackToTheStartMenu() {
		openStartMenu();
		// choose(2) on the start menu opens Help, and choose(3) opens About. Both use the same
		// help_view WebView, loaded from a different asset file.
		choose(2);
		WebView help = waitForView(R.id.help_view);
		assertEquals("file:///android_asset/help.html", Shadows.shadowOf(help).getLastLoadedUrl());
		host.press(KeyEvent.KEYCODE_BUTTON_B);

		// After B, the test waits for the start menu to be back before choosing again, so the next
		// choice does not land on the help page.
		waitForDialog(R.id.menu_start_button_about);
		choose(3);
		WebView about = waitForView(R.id.help_view);
		assertEquals("file:///android_asset/about.html", Shadows.shadowOf(about).getLastLoadedUrl());
		host.press(KeyEvent.KEYCODE_BUTTON_B);

		waitForDialog(R.id.menu_start_button_start);
	}

	/** From the start menu, down to Quit and A. */
	private void quitFromTheStartMenu() {
		choose(4);
		waitForDialog(R.id.menu_button_no);
	}

	@Test
	public void backOnTheMenuAsksToQuitAndNoOrBGoBack() {
		startToMenu();
		// BACK on the menu screen, with no dialog open, brings up the quit prompt. B on that
		// prompt closes every dialog.
		host.press(KeyEvent.KEYCODE_BACK);
		waitForDialog(R.id.menu_button_no);
		host.press(KeyEvent.KEYCODE_BUTTON_B);
		assertTrue(host.runUntil(() -> dialog() == null, 3000));

		// Runs the host past MenuComponent.INPUT_BLOCK_TIME after the prompt closes, so the A
		// press that follows opens the start menu instead of falling inside that block.
		host.run(MenuComponent.INPUT_BLOCK_TIME);
		host.press(KeyEvent.KEYCODE_BUTTON_A);
		waitForDialog(R.id.menu_start_button_quit);
		quitFromTheStartMenu();
		// B on a quit prompt opened from the start menu goes back to the start menu, not to the
		// bare menu screen.
		host.press(KeyEvent.KEYCODE_BUTTON_B);
		waitForDialog(R.id.menu_start_button_quit);
		quitFromTheStartMenu();
		// choose(1) on the prompt answers no. The start menu comes back and the activity is not
		// finishing.
		choose(1);

		waitForDialog(R.id.menu_start_button_start);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void optionsToggleOnASaveAndApplyAtOnce() {
		openStartMenu();
		choose(1);
		waitForDialog(R.id.menu_options_checkbox_music);

		// The first choice turns music off and stops the menu music. A on the same checkbox turns
		// it back on; the music restarts only after some frames, hence the timed wait.
		choose(1);
		assertFalse(OptionsManager.getInstance().getMusic());
		assertFalse(SoundMusicManager.getInstance().isSoundPlaying(R.raw.music_menu));
		host.press(KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(OptionsManager.getInstance().getMusic());
		assertTrue(host.runUntil(() -> SoundMusicManager.getInstance().isSoundPlaying(R.raw.music_menu), 3000));

		// The next two choices turn sound, then arrows, off. The sound flag is already in the
		// stored options and in the sound manager, with no further step.
		choose(1);
		assertFalse(options().getBoolean("sound", true));
		assertFalse(SoundMusicManager.getInstance().isPlaySounds());
		choose(1);
		assertFalse(OptionsManager.getInstance().getArrows());

		// B leaves the options for the start menu, with the focus on Options, and the game state
		// stays MENU.
		host.press(KeyEvent.KEYCODE_BUTTON_B);
		waitForDialog(R.id.menu_start_button_options);
		assertEquals(StateManager.StateGame.MENU, StateManager.getInstance().getCurrentState());
	}
}
