/*
 * Tests for random levels, which the game offers once every level of a difficulty is finished.
 * With EASY at its last level (69) the next level after solving is random, and at progress 70 the
 * level grid lists the random entry first.
 */
package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.component.LevelManager;
import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;
import eu.aldevio.talesofpocoro.component.OptionsManager;

import org.junit.Test;

public class RandomLevelsTest extends GameTest {

	/**
	 * A random level is new when it is a different object from the one given, not just a level
	 * with a different name.
	 */
	private boolean anotherRandomLevelThan(Level level) {
		Level current = LevelManager.getInstance().getCurrentLevel();
		return current != level && current.isRandom();
	}

	/** From the level grid of a finished difficulty, A on its first entry. */
	private Level startRandomFromTheGrid() {
		// Progress 70 gives 71 grid entries: the random entry at index 0 plus the 70 levels,
		// level_easy_000 to level_easy_069. A on the first entry starts a random level.
		player("EASY", 70);
		GridView grid = openLevelGrid();
		assertTrue(((Level) grid.getAdapter().getItem(0)).isRandom());
		assertEquals(71, grid.getAdapter().getCount());
		host.press(KeyEvent.KEYCODE_BUTTON_A);
		return waitForLevel();
	}

	@Test
	public void aFinishedDifficultyListsTheRandomEntryFirstAndARandomLevelFinishedByItsSolutionStartsAnother() {
		Level random = startRandomFromTheGrid();

		assertTrue(random.isRandom());
		// Random EASY levels use one of the backgrounds background_easy_0 to background_easy_7.
		assertTrue(random.getBackgroundName().matches("background_easy_[0-7]"));
		playSolution();
		assertTrue(host.runUntil(() -> anotherRandomLevelThan(random), 10000));
		// Solving it yourself raises the EASY random count to 1. Taking the solution from the
		// in-game menu, in the next test, still moves to another random level but leaves the count
		// at 0.
		assertEquals(1, OptionsManager.getInstance().getRandomCount(LevelDifficulty.EASY));
	}

	@Test
	public void theRandomInGameMenuOffersTheSolutionWhichDoesNotCount() {
		Level random = startRandomFromTheGrid();
		waitForHero();

		host.press(KeyEvent.KEYCODE_MENU);
		waitForDialog(R.id.menu_ingame_button_next);
		choose(3);

		assertTrue(host.runUntil(() -> anotherRandomLevelThan(random), 60000));
		assertEquals(0, OptionsManager.getInstance().getRandomCount(LevelDifficulty.EASY));
	}

	@Test
	public void finishingTheLastLevelOfADifficultyOffersRandomLevels() {
		player("EASY", 69);
		assertEquals("level_easy_069", continueGame().getLevelName());

		// Solving level_easy_069 marks EASY finished and shows the unlock prompt; A on it starts a
		// random level.
		playSolution();

		TextView text = waitForView(R.id.prompt_text);
		assertEquals(activity.getString(R.string.textUnlock), text.getText().toString());
		assertTrue(LevelManager.getInstance().isLevelDifficultyFinished(LevelDifficulty.EASY));
		host.press(KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(host.runUntil(() -> LevelManager.getInstance().getCurrentLevel().isRandom(), 10000));
	}
}
