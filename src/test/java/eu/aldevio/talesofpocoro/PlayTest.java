/*
 * End-to-end play tests on the first EASY levels, all driven by key presses. They follow a level
 * from the start menu through the first-launch hint or the character choice, solve it on the
 * D-pad, and check the win and fail outcomes along with the saved progress. They also check the
 * blocked-hero case and each in-game menu entry. The private helpers chain the steps every test
 * needs: startFromMenu, then closeHint, then move. move waits for the hero after each press, so
 * the next assert sees the hero at rest.
 */
package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.talesofpocoro.bean.Hero;
import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.component.CellManager.CellType;
import eu.aldevio.talesofpocoro.component.HeroManager;
import eu.aldevio.talesofpocoro.component.LevelManager;
import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;
import eu.aldevio.talesofpocoro.component.MenuComponent;
import eu.aldevio.talesofpocoro.component.OptionsManager;
import eu.aldevio.talesofpocoro.component.StateManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Shadows;

public class PlayTest extends GameTest {

	/** From the menu, A opens the start menu and A on Start starts the game. */
	private void startFromMenu() {
		openStartMenu();
		host.press(KeyEvent.KEYCODE_BUTTON_A);
	}

	@Test
	public void startLoadsTheFirstLevelThenTheHintOpensTheHelp() {
		startFromMenu();

		// On a first launch, Start shows the hint prompt over level_easy_000, with the hero on its
		// start cell and the easy music playing. The hint flag is already cleared while the prompt
		// is still up.
		waitForDialog(R.id.prompt_text);
		assertEquals("level_easy_000", LevelManager.getInstance().getCurrentLevel().getLevelName());
		assertSame(LevelManager.getInstance().getCurrentLevel().getStartCell(), HeroManager.getInstance().getHero().getCurrentCell());
		assertTrue(SoundMusicManager.getInstance().isSoundPlaying(R.raw.music_easy));
		assertEquals(activity.getString(R.string.textHint), ((TextView) dialog().findViewById(R.id.prompt_text)).getText().toString());
		assertFalse(OptionsManager.getInstance().showFirstLaunchHint());

		// A on the hint opens the help page; B, used in closeHint, dismisses it.
		host.press(KeyEvent.KEYCODE_BUTTON_A);

		WebView help = waitForView(R.id.help_view);
		assertEquals("file:///android_asset/help.html", Shadows.shadowOf(help).getLastLoadedUrl());
	}

	@Test
	public void continueWithProgressAndNoCharacterPicksOneThenLoadsTheLevelAtThatProgress() {
		// Progress is written straight into the stored preferences before the game starts. With
		// progress and no stored character, Start first shows the character list.
		progress().edit().putInt("EASY", 3).commit();
		startFromMenu();

		waitForDialog(R.id.menu_charac_list);
		// One right selects people_hero_woman_1, which gives a female hero. The level that loads
		// is level_easy_003, matching the stored progress of 3.
		host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		host.press(KeyEvent.KEYCODE_BUTTON_A);

		assertEquals("level_easy_003", waitForLevel().getLevelName());
		assertEquals("people_hero_woman_1", OptionsManager.getInstance().getCharac());
		assertTrue(HeroManager.getInstance().getHero().isFemale());
	}

	/** Closes the first-launch hint and waits for the hero. */
	private Hero closeHint() {
		waitForDialog(R.id.prompt_text);
		host.press(KeyEvent.KEYCODE_BUTTON_B);
		waitForHero();
		return HeroManager.getInstance().getHero();
	}

	private void move(int keyCode) {
		host.press(keyCode);
		waitForHero();
	}

	@Test
	public void theSolutionPlayedOnTheDpadClearsTheCellsThenTheNextLevelLoadsAndProgressIsSaved() throws Exception {
		startFromMenu();
		Hero hero = closeHint();
		Level level = LevelManager.getInstance().getCurrentLevel();

		// On level_easy_000, the left move puts the hero on cell (6,5). From there only up and
		// right are open; those flags settle after the move, so they are polled.
		move(KeyEvent.KEYCODE_DPAD_LEFT);

		assertSame(level.getCell(6, 5), hero.getCurrentCell());
		assertTrue(host.runUntil(() -> hero.canMoveUp && hero.canMoveRight && !hero.canMoveLeft && !hero.canMoveDown, 2000));
		// Leaving (6,5) upward disables it and counts one cleared cell. The second up is not
		// followed by waitForHero, because it reaches the exit and the level ends.
		move(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(level.getCell(6, 5).isDisabled());
		assertEquals(1, level.getNbCellCleared());
		host.press(KeyEvent.KEYCODE_DPAD_UP);

		// The win toast comes first, then level_easy_001 loads. EASY progress is 1, and the state
		// file holds exactly "EASY;1;NORMAL;0;HARD;0". That is the file the GameStick service stub
		// writes under the app's files dir as gamestick_state.
		assertTrue(host.runUntil(() -> toastText().equals(activity.getString(R.string.messageWin)), 5000));
		assertTrue(host.runUntil(() -> "level_easy_001".equals(LevelManager.getInstance().getCurrentLevel().getLevelName()), 10000));
		assertEquals(1, LevelManager.getInstance().getProgress(LevelDifficulty.EASY));
		assertEquals("EASY;1;NORMAL;0;HARD;0",
				new String(Files.readAllBytes(new File(activity.getFilesDir(), "gamestick_state").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theExitBeforeEveryCellIsClearedFailsAndRestartsTheLevel() {
		player("EASY", 1);
		// Progress 1 makes continueGame load level_easy_001. On it, a single down press reaches
		// the exit before every cell is cleared.
		Level level = continueGame();
		waitForHero();

		host.press(KeyEvent.KEYCODE_DPAD_DOWN);

		// The failed level is rebuilt as a new Level object, so the test waits on identity rather
		// than on the name. The hero is back on the start cell, and the stored EASY progress stays
		// at 1.
		assertTrue(host.runUntil(() -> LevelManager.getInstance().getCurrentLevel() != level, 5000));
		waitForHero();
		assertEquals(activity.getString(R.string.messageFail), toastText());
		assertSame(LevelManager.getInstance().getCurrentLevel().getStartCell(), HeroManager.getInstance().getHero().getCurrentCell());
		assertEquals(1, progress().getInt("EASY", 0));
	}

	@Test
	public void aHeroBlockedOnAllFourSidesGetsTheToastAndTheInGameMenu() {
		startFromMenu();
		closeHint();

		move(KeyEvent.KEYCODE_DPAD_LEFT);
		// The right press after the left move leaves the hero blocked on all four sides. That
		// brings the in-game menu, with its restart button, and the blocked toast.
		host.press(KeyEvent.KEYCODE_DPAD_RIGHT);

		waitForDialog(R.id.menu_ingame_button_restart);
		assertTrue(host.runUntil(() -> toastText().equals(activity.getString(R.string.messageBlocked)), 5000));
	}

	/** Opens the in-game menu and moves the focus down to the button at that place. */
	private void openIngameMenuOn(int keyCode, int downs) {
		host.press(keyCode);
		waitForDialog(R.id.menu_ingame_button_resume);
		for (int i = 0; i < downs; i++) {
			host.press(KeyEvent.KEYCODE_DPAD_DOWN);
		}
	}

	@Test
	public void theInGameMenuPausesAndResumeOrBUnpauses() {
		startFromMenu();
		closeHint();

		// BACK and MENU both open the in-game menu and pause the game. Either A on Resume or B
		// closes it and clears the paused flag; the test waits for both, since they change after
		// the press.
		openIngameMenuOn(KeyEvent.KEYCODE_BACK, 0);
		assertTrue(StateManager.getInstance().paused);
		host.press(KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(host.runUntil(() -> dialog() == null && !StateManager.getInstance().paused, 3000));

		openIngameMenuOn(KeyEvent.KEYCODE_MENU, 0);
		assertTrue(StateManager.getInstance().paused);
		host.press(KeyEvent.KEYCODE_BUTTON_B);
		assertTrue(host.runUntil(() -> dialog() == null && !StateManager.getInstance().paused, 3000));
	}

	@Test
	public void restartFromTheInGameMenuPutsTheLevelBack() {
		startFromMenu();
		closeHint();
		move(KeyEvent.KEYCODE_DPAD_LEFT);

		// Restart after the left move puts the hero back on the start cell. Cell (6,5) is again a
		// PASS_1 cell and is not disabled.
		openIngameMenuOn(KeyEvent.KEYCODE_BUTTON_START, 1);
		host.press(KeyEvent.KEYCODE_BUTTON_A);

		waitForHero();
		Level level = LevelManager.getInstance().getCurrentLevel();
		assertSame(level.getStartCell(), HeroManager.getInstance().getHero().getCurrentCell());
		assertEquals(CellType.PASS_1, level.getCell(6, 5).getType());
		assertFalse(level.getCell(6, 5).isDisabled());
	}

	@Test
	public void optionsFromTheInGameMenuComeBackToItAndBackGoesToTheMenu() {
		startFromMenu();
		closeHint();

		// Options opened from the in-game menu return to it on B, with the focus on Back.
		// choose(3) then leaves the level for the menu screen, which the test treats as reached
		// once MenuComponent exists and takes input.
		openIngameMenuOn(KeyEvent.KEYCODE_MENU, 2);
		host.press(KeyEvent.KEYCODE_BUTTON_A);
		waitForDialog(R.id.menu_options_checkbox_music);
		host.press(KeyEvent.KEYCODE_BUTTON_B);
		waitForDialog(R.id.menu_ingame_button_back);
		choose(3);

		assertTrue(host.runUntil(() -> MenuComponent.getInstance() != null && MenuComponent.getInstance().isInputable(), 10000));
		assertEquals(StateManager.StateGame.MENU, StateManager.getInstance().getCurrentState());
	}

	@Test
	public void sixteenL1OnRestartReplayTheSolutionWhichFinishesTheLevel() {
		startFromMenu();
		closeHint();

		// 16 L1 presses with the focus on Restart start a replay of the level's solution and set
		// the cheated-solution flag. The replay finishes the level, so level_easy_001 follows.
		openIngameMenuOn(KeyEvent.KEYCODE_MENU, 1);
		for (int i = 0; i < 16; i++) {
			host.press(KeyEvent.KEYCODE_BUTTON_L1);
		}

		assertTrue(host.runUntil(() -> HeroManager.getInstance().isReplaying(), 3000));
		assertTrue(OptionsManager.getInstance().hasCheatedSolution());
		assertTrue(host.runUntil(() -> "level_easy_001".equals(LevelManager.getInstance().getCurrentLevel().getLevelName()), 15000));
	}
}
