package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import eu.aldevio.talesofpocoro.bean.Action;
import eu.aldevio.talesofpocoro.bean.Hero;
import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.component.ActionManager;
import eu.aldevio.talesofpocoro.component.HeroManager;
import eu.aldevio.talesofpocoro.component.LevelManager;
import eu.aldevio.talesofpocoro.component.MenuComponent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.start.Host;

/**
 * Runs the game as the start does. The game keeps its managers in static singletons, and
 * Robolectric keeps static state from one test to the next: each test starts from none, as a new
 * process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

	private static final String[] CLASSES = { "eu.aldevio.engine.ui.FontsManager", "eu.aldevio.engine.sound.SoundMusicManager",
			"eu.aldevio.engine.gfx.TextureManager", "eu.aldevio.engine.camera.CameraManager",
			"eu.aldevio.talesofpocoro.Gamestick.GamestickService", "eu.aldevio.talesofpocoro.component.CellManager",
			"eu.aldevio.talesofpocoro.component.MainGameComponent", "eu.aldevio.talesofpocoro.component.ScreenFaderManager",
			"eu.aldevio.talesofpocoro.component.MenuComponent", "eu.aldevio.talesofpocoro.component.TileLayerManager",
			"eu.aldevio.talesofpocoro.component.PeopleManager", "eu.aldevio.talesofpocoro.component.SceneManager",
			"eu.aldevio.talesofpocoro.component.ActionManager", "eu.aldevio.talesofpocoro.component.StatManager",
			"eu.aldevio.talesofpocoro.component.HeroManager", "eu.aldevio.talesofpocoro.component.DialogManager",
			"eu.aldevio.talesofpocoro.component.OptionsManager", "eu.aldevio.talesofpocoro.component.StateManager",
			"eu.aldevio.talesofpocoro.component.LevelManager" };

	protected Host host;
	protected ToPActivity activity;

	@Before
	public void resetGame() throws Exception {
		for (String name : CLASSES) {
			Field field = Class.forName(name).getDeclaredField("singleton");
			field.setAccessible(true);
			field.set(null, null);
		}
		host = new Host();
	}

	@After
	public void stopGame() {
		if (activity != null) {
			activity.getView().getThread().requestExitAndWait();
			activity = null;
		}
	}

	/** The dialog on top, or null. */
	protected Dialog dialog() {
		Dialog dialog = activity.getCurrentDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Waits for a dialog whose view holds that id. */
	protected Dialog waitForDialog(int viewId) {
		assertTrue("no dialog with " + activity.getResources().getResourceEntryName(viewId),
				host.runUntil(() -> dialog() != null && dialog().findViewById(viewId) != null, 10000));
		return dialog();
	}

	/** Waits for a dialog that holds a view with that id, and gives the view. */
	@SuppressWarnings("unchecked")
	protected <T extends View> T waitForView(int viewId) {
		return (T) waitForDialog(viewId).findViewById(viewId);
	}

	/** The text of the latest toast, or "" before any. */
	protected static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	/** Waits until the hero stands still and takes input. */
	protected void waitForHero() {
		assertTrue("hero not ready", host.runUntil(() -> {
			Hero hero = HeroManager.getInstance() == null ? null : HeroManager.getInstance().getHero();
			return hero != null && hero.readyForInput && hero.getTargetCell() == null && hero.getSpriteColor().alpha == 255
					&& ActionManager.getInstance() != null && ActionManager.getInstance().isRunning() && ActionManager.getInstance().isInputable();
		}, 10000));
	}

	/** The game's stored options, before or after the start. */
	protected static SharedPreferences options() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("tales_of_pocoro_prefs", 0);
	}

	/** The stored progress, before or after the start. */
	protected static SharedPreferences progress() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("LevelManager", 0);
	}

	/** A player with that progress at that difficulty, last played, who has chosen a character and seen the hint. */
	protected static void player(String difficulty, int progress) {
		progress().edit().putInt(difficulty, progress).commit();
		options().edit().putString("charac", "people_hero_man_1").putBoolean("hint", true).putString("last_played_diff", difficulty).commit();
	}

	/** Waits for a level to be loaded. */
	protected Level waitForLevel() {
		assertTrue("no level", host.runUntil(() -> LevelManager.getInstance().getCurrentLevel() != null, 10000));
		return LevelManager.getInstance().getCurrentLevel();
	}

	/** From the menu, A on the start menu's first button: Start or Continue. */
	protected Level continueGame() {
		openStartMenu();
		host.press(KeyEvent.KEYCODE_BUTTON_A);
		return waitForLevel();
	}

	/** Moves the focus down that many times, then presses A on what it reached. */
	protected void choose(int downs) {
		for (int i = 0; i < downs; i++) {
			host.press(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		host.press(KeyEvent.KEYCODE_BUTTON_A);
	}

	/** Opens the level grid from the start menu ("Choose level", below Start). */
	protected GridView openLevelGrid() {
		openStartMenu();
		choose(1);
		return waitForView(R.id.menu_level_list);
	}

	/** From the menu, A opens the start menu. */
	protected void openStartMenu() {
		startToMenu();
		host.press(KeyEvent.KEYCODE_BUTTON_A);
		waitForDialog(R.id.menu_start_button_start);
	}

	/** Plays the current level's solution on the D-pad, as a player would. */
	protected void playSolution() {
		waitForHero();
		for (Action action : LevelManager.getInstance().getCurrentLevel().getSolution()) {
			int keyCode = action == Action.moveUpAction ? KeyEvent.KEYCODE_DPAD_UP : action == Action.moveDownAction ? KeyEvent.KEYCODE_DPAD_DOWN
					: action == Action.moveLeftAction ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
			host.press(keyCode);
			waitForHero();
		}
	}

	/** Starts the game and waits for the menu to take input. */
	protected ToPActivity startToMenu() {
		activity = host.start();
		assertTrue("menu not reached", host.runUntil(() -> MenuComponent.getInstance() != null && MenuComponent.getInstance().isInputable(), 20000));
		return activity;
	}
}
