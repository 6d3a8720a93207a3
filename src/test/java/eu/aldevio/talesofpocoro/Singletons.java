package eu.aldevio.talesofpocoro;

import java.lang.reflect.Field;

/**
 * The game keeps its managers in static singletons, and Robolectric keeps static state from one
 * test to the next: each test starts from none.
 */
public final class Singletons {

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

	private Singletons() {
	}

	public static void reset() throws Exception {
		for (String name : CLASSES) {
			Field field = Class.forName(name).getDeclaredField("singleton");
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
