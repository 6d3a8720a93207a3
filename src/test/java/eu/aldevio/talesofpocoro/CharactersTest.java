/*
 * Drives the running game through key presses sent by the helper host to check the character
 * picker. Opened from the options it lists four heroes and B returns to the options dialog. After
 * the level named level_easy_034 is solved, a prompt appears and the picker lists six entries, and
 * a pick changes both the stored character and the hero's texture names.
 */
package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import eu.aldevio.talesofpocoro.component.HeroManager;
import eu.aldevio.talesofpocoro.component.OptionsManager;

import org.junit.Test;

public class CharactersTest extends GameTest {

	@Test
	public void theCharacterButtonOfTheOptionsOpensThePickerOfFourHeroesAndBComesBack() {
		openStartMenu();
		// After choose(1), the test waits for the dialog holding the character-change button, and
		// A then activates that button.
		choose(1);
		waitForDialog(R.id.menu_options_change_charac);

		host.press(KeyEvent.KEYCODE_BUTTON_A);

		GridView picker = waitForView(R.id.menu_charac_list);
		assertEquals(4, picker.getAdapter().getCount());
		host.press(KeyEvent.KEYCODE_BUTTON_B);
		waitForDialog(R.id.menu_options_change_charac);
	}

	@Test
	public void passingLevel35UnlocksASetOnceAndYesOpensThePickerWhereAPickRetexturesTheHero() {
		player("EASY", 34);
		assertEquals("level_easy_034", continueGame().getLevelName());

		playSolution();

		TextView text = waitForView(R.id.prompt_text);
		assertEquals(activity.getString(R.string.textUnlockCharac), text.getText().toString());
		assertTrue(OptionsManager.getInstance().isFirstCharacterSetUnlocked());
		// A second unlock call returns false, which shows the set is unlocked only once.
		assertFalse(OptionsManager.getInstance().unlockFirstCharacterSet());
		host.press(KeyEvent.KEYCODE_BUTTON_A);
		GridView picker = waitForView(R.id.menu_charac_list);
		assertEquals(6, picker.getAdapter().getCount());
		// Right once and then A must select people_hero_woman_1, which the waits below check in
		// both the options and the hero's first texture name.
		host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		host.press(KeyEvent.KEYCODE_BUTTON_A);

		assertTrue(host.runUntil(() -> "people_hero_woman_1".equals(OptionsManager.getInstance().getCharac()), 3000));
		assertTrue(HeroManager.getInstance().getHero().getTextures()[0].getName().startsWith("4x3_people_hero_woman_1_"));
	}
}
