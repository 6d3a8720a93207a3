/*
 * Loads, generates, restarts and finishes puzzle levels, and tracks how far the player has got in
 * each difficulty. At construction a SAX handler reads the raw "levels" XML index into one array
 * per difficulty. Loading a named level or generating a random one stops the other managers,
 * rebuilds cells, hero position and camera bounds, then starts them again, with optional screen
 * fades around the switch. A successful load or generation keeps an untouched copy in
 * savedGeneratedLevel and plays a separate copy in currentLevel, so a restart or a solution replay
 * can rebuild the level as it first was. Progress is one integer per difficulty in private
 * SharedPreferences; finishLevel moves on to the next handcrafted level, to another random level,
 * or marks the difficulty complete.
 */
package eu.aldevio.talesofpocoro.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import eu.aldevio.engine.action.ICallbackAction;
import eu.aldevio.engine.action.ICallbackListener;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.camera.CameraManager;
import eu.aldevio.engine.gfx.AnimatedOrientedSprite.Orientation;
import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.talesofpocoro.Gamestick.GamestickService;
import eu.aldevio.talesofpocoro.R;
import eu.aldevio.talesofpocoro.bean.Action;
import eu.aldevio.talesofpocoro.bean.Cell;
import eu.aldevio.talesofpocoro.bean.Hero;
import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.bean.MaskTile;
import eu.aldevio.talesofpocoro.bean.Tile;
import eu.aldevio.talesofpocoro.bean.TileGrid;
import eu.aldevio.talesofpocoro.bean.TileLayer;
import eu.aldevio.talesofpocoro.component.CellManager.CellType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One shared instance, built by the getInstance overload that takes a thread and dropped again by
 * clean.
 */
public class LevelManager {

	private final static String TAG = "LevelManager";

	/**
	 * The constant names are SharedPreferences keys, values of the XML difficulty attribute and,
	 * lowercased, part of background resource names, so renaming one orphans stored progress and
	 * breaks resource lookups.
	 */
	public enum LevelDifficulty {
		EASY, NORMAL, HARD
	};

	/**
	 * Name of the raw resource holding the level index, resolved with getIdentifier in the
	 * constructor.
	 */
	private final static String LEVEL_FILE = "levels";

	private static LevelManager singleton = null;

	/**
	 * Private preferences file named after TAG, holding one int per difficulty: the highest level
	 * number reached.
	 */
	private final SharedPreferences levelData;
	/**
	 * Filled once by LevelSAXParser; each array is ordered by level number, so getNextLevel finds
	 * the following level at index number + 1.
	 */
	private final HashMap<LevelDifficulty, Level[]> levels;

	private BaseThread parentThread;
	/**
	 * The copy being played, which gameplay may change; restartLevel and showSolution replace it
	 * with a fresh copy of savedGeneratedLevel.
	 */
	private Level currentLevel;
	/**
	 * Untouched source of the current level, imported by loadLevel or built by generateLevel;
	 * never handed to CellManager directly.
	 */
	private Level savedGeneratedLevel;

	/**
	 * Replaced by each fade call; every listener removes itself from ScreenFaderManager when its
	 * fade finishes, so it runs once.
	 */
	private ICallbackListener fadeOutListener;
	private ICallbackListener fadeInListener;

	// EASY
	private int MOVE_COUNT_EASY = 25;
	/**
	 * Each RANDOM_ value is a percent chance, tested as random.nextInt(100) < value, that a newly
	 * placed cell tries that special type; MOVE_COUNT is how many cell placements the random walk
	 * makes before an exit may be placed.
	 */
	private int RANDOM_SLIDE_EASY = 15;
	private int RANDOM_JUMP_EASY = 15;
	private int RANDOM_TELEPORT_EASY = 15;
	// NORMAL
	private int MOVE_COUNT_NORMAL = 35;
	private int RANDOM_SLIDE_NORMAL = 20;
	private int RANDOM_JUMP_NORMAL = 20;
	private int RANDOM_TELEPORT_NORMAL = 20;
	// HARD
	private int MOVE_COUNT_HARD = 60;
	private int RANDOM_SLIDE_HARD = 30;
	private int RANDOM_JUMP_HARD = 30;
	private int RANDOM_TELEPORT_HARD = 30;

	// AVAILABLE SETTING
	private int BACKGROUND_COUNT = 8;
	/**
	 * Progress value written when a difficulty is completed; isLevelDifficultyFinished compares
	 * stored progress against it.
	 */
	private int LEVEL_COUNT = 70;
	/**
	 * 70 / 2 = 35: saveProgress unlocks a character set when the level being reached has number
	 * 35, which is shown to the player as "#36".
	 */
	private int LEVEL_CHARAC_UNLOCK = LEVEL_COUNT / 2;

	/**
	 * Parses the level index right away through the thread's Context, so the thread must already
	 * have a usable Context. If parsing fails, parseDocument returns an empty map and getLevels
	 * then returns null.
	 */
	private LevelManager(final BaseThread parentThread) {
		this.parentThread = parentThread;
		this.levelData = this.parentThread.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		int resIdentifier = this.parentThread.getContext().getResources().getIdentifier(LEVEL_FILE, "raw", this.parentThread.getContext().getPackageName());
		LevelSAXParser saxParser = new LevelSAXParser();
		this.levels = saxParser.parseDocument(this.parentThread.getContext().getResources().openRawResource(resIdentifier));
	}

	/**
	 * Only the thread passed on the first call is kept; later calls return the existing instance
	 * whatever thread they pass.
	 */
	public synchronized static LevelManager getInstance(final BaseThread parentThread) {
		if (LevelManager.singleton == null) {
			synchronized (LevelManager.class) {
				LevelManager.singleton = new LevelManager(parentThread);
			}
		}
		return LevelManager.singleton;
	}

	/**
	 * Returns null until the thread-taking overload has run, and again after clean.
	 */
	public synchronized static LevelManager getInstance() {
		return LevelManager.singleton;
	}

	/**
	 * After this, the next getInstance(thread) builds a new manager and parses the level index
	 * again.
	 */
	public void clean() {
		this.parentThread = null;
		LevelManager.singleton = null;
	}

	public ArrayList<Level> getLevelList(final LevelDifficulty levelDifficulty) {
		final ArrayList<Level> list = new ArrayList<Level>(50);
		for (int i = 0; i < 50; i++) {
			Level level = new Level();
			level.setAvailable(i == 0);
			level.setLevelName("level_easy_1");
		}
		return list;
	}

	/**
	 * Schedules a level generation after a fade-out with duration argument 500. The callback calls
	 * createLevel with fadeToLoad false so it doesn't fade again, and with fadeAfterLoad and
	 * dontEnableAction true, so input returns only through the fade-in path.
	 */
	private void fadeToCreate(final LevelDifficulty levelDifficulty, final boolean showdialog) {
		this.fadeOutListener = new ICallbackListener() {

			public void onStop() {
			}

			public void onStart() {
			}

			public void onPause() {
			}

			public void onFinish() {
				// Removed before creating so a later fade-out does not run this creation a second
				// time.
				ScreenFaderManager.getInstance().removeFadeOutListener(this);
				createLevel(levelDifficulty, showdialog, false, true, true);
			}

			public void onError() {
			}

			public void onChange() {
			}

			public ICallbackAction getCallbackAction() {
				return null;
			}
		};

		ScreenFaderManager.getInstance().addFadeOutListener(this.fadeOutListener);
		ScreenFaderManager.getInstance().startFadeOut(500);
	}

	/**
	 * Same scheduling as fadeToCreate, but the callback loads the named level instead of
	 * generating one.
	 */
	private void fadeToLoad(final String levelName, final boolean showdialog) {
		this.fadeOutListener = new ICallbackListener() {

			public void onStop() {
			}

			public void onStart() {
			}

			public void onPause() {
			}

			public void onFinish() {
				ScreenFaderManager.getInstance().removeFadeOutListener(this);
				loadLevel(levelName, showdialog, false, true, true);
			}

			public void onError() {
			}

			public void onChange() {
			}

			public ICallbackAction getCallbackAction() {
				return null;
			}
		};

		ScreenFaderManager.getInstance().addFadeOutListener(this.fadeOutListener);
		ScreenFaderManager.getInstance().startFadeOut(500);
	}

	/**
	 * Starts a fade-in; when it ends, the hero's colour changer is started. createLevel and
	 * loadLevel set that changer to the appearing effect, whose onFinish turns input back on, so
	 * input comes back only after the fade-in and then the appearing effect.
	 */
	private void fadeAfterLoad() {
		// Fade to action when back at load position
		this.fadeInListener = new ICallbackListener() {

			public void onStop() {
			}

			public void onStart() {
			}

			public void onPause() {
			}

			public void onFinish() {
				// Starting the appearing effect here, not during the load, makes the hero fade in
				// only once the screen is visible again.
				HeroManager.getInstance().getHero().getColorChanger().start();
				ScreenFaderManager.getInstance().removeFadeInListener(this);
			}

			public void onError() {
			}

			public void onChange() {
			}

			public ICallbackAction getCallbackAction() {
				return null;
			}
		};

		ScreenFaderManager.getInstance().addFadeInListener(this.fadeInListener);
		ScreenFaderManager.getInstance().startFadeIn(500);
	}

	/**
	 * Rebuilds the level from savedGeneratedLevel without parsing the background again, so tile
	 * layers and people stay as they are. The hero gets no appearing effect and input is turned
	 * back on at the end. Actions are stopped first so no input reaches a half-rebuilt level.
	 */
	public void restartLevel() {
		ActionManager.getInstance().setRunning(false);
		ActionManager.getInstance().setInputable(false);
		// Stop all thread
		SceneManager.getInstance().setRunning(false);
		TileLayerManager.getInstance().setRunning(false);
		PeopleManager.getInstance().setRunning(false);
		CellManager.getInstance().setRunning(false);
		CameraManager.getInstance().setRunning(false);

		// Layout created level

		try {
			// A new copy, so cell changes made in the previous attempt are not carried over.
			this.currentLevel = new Level(this.savedGeneratedLevel);

			CellManager.getInstance().initLevel(this.currentLevel);
			HeroManager.getInstance().initHeroPosition(CellManager.getInstance().getStartCell());
			// Limits the camera to draw coordinates from tile 0,0 to the tile layer's width and
			// height.
			CameraManager.getStaticCurrentCamera().setBoundaries(
					new Rect(Tile.calculateTileDrawX(0), Tile.calculateTileDrawY(0), Tile.calculateTileDrawX(TileLayerManager.getInstance().getWidth()),
							Tile.calculateTileDrawY(TileLayerManager.getInstance().getHeight())));
			// Clears the replaying flag that showSolution may have set.
			HeroManager.getInstance().setReplaying(false);

			// Start all thread
			System.gc();
			TileLayerManager.getInstance().setRunning(true);
			CellManager.getInstance().setRunning(true);
			PeopleManager.getInstance().setRunning(true);
			HeroManager.getInstance().setRunning(true);
			SceneManager.getInstance().setRunning(true);
			CameraManager.getInstance().setRunning(true);

			ActionManager.getInstance().setRunning(true);

			CameraManager.getStaticCurrentCamera().setTrackedSprite(HeroManager.getInstance().getHero());
			CameraManager.getStaticCurrentCamera().centerOnSprite();

			ActionManager.getInstance().setInputable(true);
		} catch (Exception e) {
			Log.e(TAG, "Error while starting game", e);
		}
	}

	/**
	 * Same rebuild as restartLevel, but the copy is marked cheated, which keeps finishLevel from
	 * counting it as a random win, and the hero's replaying flag is turned on after input is
	 * enabled.
	 */
	public void showSolution() {
		ActionManager.getInstance().setRunning(false);
		ActionManager.getInstance().setInputable(false);
		// Stop all thread
		SceneManager.getInstance().setRunning(false);
		TileLayerManager.getInstance().setRunning(false);
		PeopleManager.getInstance().setRunning(false);
		CellManager.getInstance().setRunning(false);
		CameraManager.getInstance().setRunning(false);

		try {
			this.currentLevel = new Level(this.savedGeneratedLevel);
			this.currentLevel.setCheated(true);

			CellManager.getInstance().initLevel(this.currentLevel);
			HeroManager.getInstance().initHeroPosition(CellManager.getInstance().getStartCell());
			CameraManager.getStaticCurrentCamera().setBoundaries(
					new Rect(Tile.calculateTileDrawX(0), Tile.calculateTileDrawY(0), Tile.calculateTileDrawX(TileLayerManager.getInstance().getWidth()),
							Tile.calculateTileDrawY(TileLayerManager.getInstance().getHeight())));

			// Start all thread
			System.gc();
			TileLayerManager.getInstance().setRunning(true);
			CellManager.getInstance().setRunning(true);
			PeopleManager.getInstance().setRunning(true);
			HeroManager.getInstance().setRunning(true);
			SceneManager.getInstance().setRunning(true);
			CameraManager.getInstance().setRunning(true);

			CameraManager.getStaticCurrentCamera().setTrackedSprite(HeroManager.getInstance().getHero());
			CameraManager.getStaticCurrentCamera().centerOnSprite();

			ActionManager.getInstance().setInputable(true);
			HeroManager.getInstance().setReplaying(true);
		} catch (Exception e) {
			Log.e(TAG, "Error while starting game", e);
		}
	}

	public void createLevel(final LevelDifficulty levelDifficulty) {
		this.createLevel(levelDifficulty, false);
	}

	public void createLevel(final LevelDifficulty levelDifficulty, final boolean showdialog) {
		this.createLevel(levelDifficulty, showdialog, false, false);
	}

	/**
	 * useFade drives both the fade-out before and the fade-in after; with dontEnableAction left
	 * false.
	 */
	public void createLevel(final LevelDifficulty levelDifficulty, final boolean showdialog, final boolean useFade) {
		this.createLevel(levelDifficulty, showdialog, useFade, useFade, false);
	}

	public void createLevel(final LevelDifficulty levelDifficulty, final boolean showdialog, final boolean useFade, final boolean dontEnableAction) {
		this.createLevel(levelDifficulty, showdialog, useFade, useFade, dontEnableAction);
	}

	/**
	 * With fadeToLoad set, this only schedules fadeToCreate and returns; the fade callback comes
	 * back here with fadeToLoad false. Otherwise it picks a random background, parses it,
	 * generates a level on the background's marker layer and restarts every manager.
	 */
	private void createLevel(final LevelDifficulty levelDifficulty, final boolean showdialog, final boolean fadeToLoad, final boolean fadeAfterLoad, final boolean dontEnableAction) {
		HeroManager.getInstance().setRunning(false);
		ActionManager.getInstance().setRunning(false);
		ActionManager.getInstance().setInputable(false);

		// Fade Out
		if (fadeToLoad) {
			this.fadeToCreate(levelDifficulty, showdialog);
		} else { // No fade

			// Show message
			if (showdialog) {
				// The toast text is chosen by difficulty: EASY and NORMAL have their own strings,
				// and any other value gets the HARD string.
				DialogManager
						.getInstance()
						.showToast(
								R.drawable.icon_map,
								LevelDifficulty.EASY.equals(levelDifficulty) ? R.string.messageCreatingEasy : LevelDifficulty.NORMAL.equals(levelDifficulty) ? R.string.messageCreatingNormal
										: R.string.messageCreatingHard, true, false);
			}

			try {
				// Stop all thread
				SceneManager.getInstance().setRunning(false);
				TileLayerManager.getInstance().setRunning(false);
				PeopleManager.getInstance().setRunning(false);
				CellManager.getInstance().setRunning(false);
				CameraManager.getInstance().setRunning(false);

				Random random = new Random();
				int resIdentifier;
				// Example: NORMAL with nextInt(8) returning 3 gives "background_normal_3", so raw
				// resources numbered 0 to 7 must exist for each difficulty.
				String backgroundName = "background_" + levelDifficulty.toString().toLowerCase() + "_" + random.nextInt(this.BACKGROUND_COUNT);
				resIdentifier = this.parentThread.getContext().getResources().getIdentifier(backgroundName, "raw", this.parentThread.getContext().getPackageName());

				// The hero must exist before generateLevel, which uses the hero's orientation
				// while tracing moves.
				if (HeroManager.getInstance().getHero() == null) {
					HeroManager.getInstance().createHero(HeroManager.HeroGender.MAN);
				}

				TileLayerManager.getInstance().parseLevel(this.parentThread.getContext().getResources().openRawResource(resIdentifier));
				PeopleManager.getInstance().parseLevel(TileLayerManager.getInstance().getTileLayers());

				// Only the first marker layer is used; the break stops the search once a level has
				// been built on it.
				for (int i = 0; i < TileLayerManager.getInstance().getTileLayers().length; i++) {
					if (TileLayerManager.getInstance().getTileLayers()[i].isMarker()) {
						this.currentLevel = null;
						// generateLevel returns null when a walk fails; this loop keeps starting
						// new walks until one succeeds.
						while (this.currentLevel == null) {
							this.currentLevel = this.generateLevel(levelDifficulty, TileLayerManager.getInstance().getTileLayers()[i]);
						}
						// Set on both copies so that restartLevel copies and finishLevel see the
						// background and the random flag.
						this.currentLevel.setBackgroundName(backgroundName);
						this.savedGeneratedLevel.setBackgroundName(backgroundName);
						this.currentLevel.setRandom(true);
						this.savedGeneratedLevel.setRandom(true);
						break;
					}
				}

				if (this.currentLevel != null) {
					CellManager.getInstance().initLevel(this.currentLevel);
					HeroManager.getInstance().initHeroPosition(CellManager.getInstance().getStartCell());
					CameraManager.getStaticCurrentCamera().setBoundaries(
							new Rect(Tile.calculateTileDrawX(0), Tile.calculateTileDrawY(0), Tile.calculateTileDrawX(TileLayerManager.getInstance().getWidth()),
									Tile.calculateTileDrawY(TileLayerManager.getInstance().getHeight())));
					HeroManager.getInstance().setReplaying(false);

					// Start all thread
					System.gc();
					TileLayerManager.getInstance().setRunning(true);
					CellManager.getInstance().setRunning(true);
					PeopleManager.getInstance().setRunning(true);
					HeroManager.getInstance().setRunning(true);
					SceneManager.getInstance().setRunning(true);
					CameraManager.getInstance().setRunning(true);

					CameraManager.getStaticCurrentCamera().setTrackedSprite(HeroManager.getInstance().getHero());
					CameraManager.getStaticCurrentCamera().centerOnSprite();
					// The hero starts fully transparent and the appearing changer brings it in;
					// updateShadow keeps the shadow in step with the new alpha.
					HeroManager.getInstance().getHero().getSpriteColor().alpha = 0;
					HeroManager.getInstance().getHero().updateShadow();
					HeroManager.getInstance().getHero().setColorChanger(HeroManager.getInstance().getAppearingColorChanger());
					// The appearing effect plays the teleport sound when it starts and turns input
					// back on when it ends.
					HeroManager.getInstance().getHero().getColorChanger().addCallbackListener(new ICallbackListener() {

						public void onStop() {
						};

						public void onStart() {
							SoundMusicManager.getInstance().play(R.raw.sound_telport);
						};

						public void onPause() {
						};

						public void onFinish() {
							ActionManager.getInstance().setInputable(true);
							ActionManager.getInstance().setRunning(true);
						};

						public void onError() {
						};

						public void onChange() {
						};

						public ICallbackAction getCallbackAction() {
							return null;
						}
					});

					// Fade to action when back at load position
					if (fadeAfterLoad) {
						this.fadeAfterLoad();
					} else if (!dontEnableAction) {
						// With no fade-in and dontEnableAction false, input is turned on at once
						// rather than waiting for the appearing effect.
						ActionManager.getInstance().setInputable(true);
						ActionManager.getInstance().setRunning(true);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error while starting game", e);
			}
		}
	}

	public void loadLevel(Level level) {
		this.loadLevel(level.getLevelName());
	}

	/**
	 * Unlike createLevel, the shorter loadLevel overloads default to fading (useFade true).
	 */
	public void loadLevel(String levelName) {
		this.loadLevel(levelName, false);
	}

	public void loadLevel(String levelName, boolean showdialog) {
		this.loadLevel(levelName, showdialog, true);
	}

	public void loadLevel(String levelName, boolean showdialog, boolean useFade) {
		this.loadLevel(levelName, showdialog, useFade, useFade, false);
	}

	public void loadLevel(String levelName, boolean showdialog, boolean useFade, boolean dontEnableAction) {
		this.loadLevel(levelName, showdialog, useFade, useFade, dontEnableAction);
	}

	/**
	 * Imports the named raw level file as savedGeneratedLevel and plays a copy of it; the
	 * background to parse is named inside the level file rather than chosen at random. The fade
	 * handling matches createLevel.
	 */
	private void loadLevel(final String levelName, final boolean showdialog, final boolean fadeToLoad, final boolean fadeAfterLoad, final boolean dontEnableAction) {
		HeroManager.getInstance().setRunning(false);
		ActionManager.getInstance().setRunning(false);
		ActionManager.getInstance().setInputable(false);

		// Fade Out
		if (fadeToLoad) {
			this.fadeToLoad(levelName, showdialog);
		} else { // No fade

			try {
				// Stop all thread
				SceneManager.getInstance().setRunning(false);
				TileLayerManager.getInstance().setRunning(false);
				PeopleManager.getInstance().setRunning(false);
				CellManager.getInstance().setRunning(false);
				CameraManager.getInstance().setRunning(false);

				if (HeroManager.getInstance().getHero() == null) {
					HeroManager.getInstance().createHero(HeroManager.HeroGender.MAN);
				}

				// Layout created level
				int resIdentifier = this.parentThread.getContext().getResources().getIdentifier(levelName, "raw", this.parentThread.getContext().getPackageName());
				this.savedGeneratedLevel = Level.importLevel(levelName, this.parentThread.getContext().getResources().openRawResource(resIdentifier));
				this.currentLevel = new Level(this.savedGeneratedLevel);

				// Show message
				if (showdialog) {
					// Level numbers are zero-based, so NORMAL level number 4 is shown as the
					// loading message followed by "normal #5".
					DialogManager.getInstance().showToast(R.drawable.icon_map,
							this.parentThread.getContext().getString(R.string.messageLoading) + " " + this.currentLevel.getLevelDifficulty().toString().toLowerCase() + " #" + (this.currentLevel.getLevelNumber() + 1),
							true, false);
				}

				String backgroundName = this.currentLevel.getBackgroundName();
				resIdentifier = this.parentThread.getContext().getResources().getIdentifier(backgroundName, "raw", this.parentThread.getContext().getPackageName());
				TileLayerManager.getInstance().parseLevel(this.parentThread.getContext().getResources().openRawResource(resIdentifier));
				PeopleManager.getInstance().parseLevel(TileLayerManager.getInstance().getTileLayers());

				if (this.currentLevel != null) {
					CellManager.getInstance().initLevel(this.currentLevel);
					HeroManager.getInstance().initHeroPosition(CellManager.getInstance().getStartCell());
					CameraManager.getStaticCurrentCamera().setBoundaries(
							new Rect(Tile.calculateTileDrawX(0), Tile.calculateTileDrawY(0), Tile.calculateTileDrawX(TileLayerManager.getInstance().getWidth()),
									Tile.calculateTileDrawY(TileLayerManager.getInstance().getHeight())));
					HeroManager.getInstance().setReplaying(false);

					// Start all thread
					System.gc();
					TileLayerManager.getInstance().setRunning(true);
					CellManager.getInstance().setRunning(true);
					PeopleManager.getInstance().setRunning(true);
					HeroManager.getInstance().setRunning(true);
					SceneManager.getInstance().setRunning(true);
					CameraManager.getInstance().setRunning(true);

					CameraManager.getStaticCurrentCamera().setTrackedSprite(HeroManager.getInstance().getHero());
					CameraManager.getStaticCurrentCamera().centerOnSprite();
					HeroManager.getInstance().getHero().getSpriteColor().alpha = 0;
					HeroManager.getInstance().getHero().updateShadow();
					HeroManager.getInstance().getHero().setColorChanger(HeroManager.getInstance().getAppearingColorChanger());
					HeroManager.getInstance().getHero().getColorChanger().addCallbackListener(new ICallbackListener() {

						public void onStop() {
						};

						public void onStart() {
							SoundMusicManager.getInstance().play(R.raw.sound_telport);
						};

						public void onPause() {
						};

						public void onFinish() {
							ActionManager.getInstance().setInputable(true);
							ActionManager.getInstance().setRunning(true);
						};

						public void onError() {
						};

						public void onChange() {
						};

						public ICallbackAction getCallbackAction() {
							return null;
						}
					});

					// Fade to action when back at load position
					if (fadeAfterLoad) {
						this.fadeAfterLoad();
					} else if (!dontEnableAction) {
						ActionManager.getInstance().setInputable(true);
						ActionManager.getInstance().setRunning(true);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error while starting game", e);
			}
		}
	}

	/**
	 * Builds one random level on the given tile layer by walking from the START mask tile over
	 * ACTION mask tiles, turning the squares it visits into cells and recording each move it chose
	 * in the solution. It returns a copy of savedGeneratedLevel on success and null on failure;
	 * savedGeneratedLevel holds the last attempt either way, and the caller retries on null.
	 */
	private Level generateLevel(LevelDifficulty levelDifficulty, TileLayer currentTileLayer) {
		this.savedGeneratedLevel = new Level();

		this.savedGeneratedLevel.setLevelDifficulty(levelDifficulty);
		// Level size comes from the MASK grid, so cells and mask tiles share coordinates.
		this.savedGeneratedLevel.setSizeX(currentTileLayer.getTileGrids().get(TileGrid.GridType.MASK).getWidth());
		this.savedGeneratedLevel.setSizeY(currentTileLayer.getTileGrids().get(TileGrid.GridType.MASK).getHeight());

		this.savedGeneratedLevel.initCells();

		// The hero's orientation serves as working state: calculateCoordsAfterAction sets it, and
		// testMove reads it to reject slides against the direction of travel.
		Hero hero = HeroManager.getInstance().getHero();

		boolean generationOK = false;
		Random random = new Random();

		boolean createdExitCellOk = false;
		int countTeleporter;

		int moveToMake;
		// Any difficulty other than EASY or NORMAL, null included, uses the HARD settings; the
		// three blocks below follow the same rule.
		if (LevelDifficulty.EASY.equals(levelDifficulty)) {
			moveToMake = MOVE_COUNT_EASY;
		} else if (LevelDifficulty.NORMAL.equals(levelDifficulty)) {
			moveToMake = MOVE_COUNT_NORMAL;
		} else {
			moveToMake = MOVE_COUNT_HARD;
		}

		int randomSlide;
		if (LevelDifficulty.EASY.equals(levelDifficulty)) {
			randomSlide = RANDOM_SLIDE_EASY;
		} else if (LevelDifficulty.NORMAL.equals(levelDifficulty)) {
			randomSlide = RANDOM_SLIDE_NORMAL;
		} else {
			randomSlide = RANDOM_SLIDE_HARD;
		}

		int randomJump;
		if (LevelDifficulty.EASY.equals(levelDifficulty)) {
			randomJump = RANDOM_JUMP_EASY;
		} else if (LevelDifficulty.NORMAL.equals(levelDifficulty)) {
			randomJump = RANDOM_JUMP_NORMAL;
		} else {
			randomJump = RANDOM_JUMP_HARD;
		}

		int randomTeleport;
		if (LevelDifficulty.EASY.equals(levelDifficulty)) {
			randomTeleport = RANDOM_TELEPORT_EASY;
		} else if (LevelDifficulty.NORMAL.equals(levelDifficulty)) {
			randomTeleport = RANDOM_TELEPORT_NORMAL;
		} else {
			randomTeleport = RANDOM_TELEPORT_HARD;
		}

		Action oldAction = null;
		Action nextAction = null;
		Point nextCoords = new Point();
		Cell currentCell = null;
		int countRetries = 0;
		// countRetries counts passes since the last placed cell and is reset on each placement; 50
		// passes in a row without placing a cell end this attempt as a failure.
		int maxRetry = 50;
		Action actionToSave;
		boolean saveMove;
		Cell nextCell;
		MaskTile currentMaskTile;
		TileGrid currentMaskGrid;
		boolean cellCreationOK;
		boolean randomOk;
		Orientation orientationBeforeMove;
		countTeleporter = 0;
		// Cells in the order they were placed, including each source portal; the size is only an
		// initial capacity.
		ArrayList<Cell> moveOrder = new ArrayList<Cell>(moveToMake / 2);

		currentMaskGrid = currentTileLayer.getTileGrids().get(TileGrid.GridType.MASK);
		// Rows are scanned y upward and x rightward; if several START tiles exist, the last one
		// found becomes the start cell.
		for (int y = 0; y < currentMaskGrid.getHeight(); y++) {
			for (int x = 0; x < currentMaskGrid.getWidth(); x++) {
				currentMaskTile = (MaskTile) currentMaskGrid.getTile(x, y);
				if (currentMaskTile != null) {
					if (MaskTile.MaskType.START.equals(currentMaskTile.getMaskType())) {
						currentCell = new Cell();
						currentCell.setType(CellType.START);
						currentCell.setX(x);
						currentCell.setY(y);
						currentCell.setId("start");
						this.savedGeneratedLevel.setCell(currentCell);
						this.savedGeneratedLevel.setStartCell(currentCell);
					}
				}
			}
		}

		while (!generationOK && countRetries < maxRetry) {
			countRetries++;
			cellCreationOK = false;
			actionToSave = null;
			saveMove = false;

			// A new direction is drawn only when no forced move is pending. Forced moves from
			// slide and jump cells leave actionToSave null, so the solution holds only the moves a
			// player would input.
			if (nextAction == null) {
				// Excludes the reverse of the previous move so the walk does not step straight
				// back.
				nextAction = getRandomWalkActionExcludeOpposite(random, oldAction);

				actionToSave = nextAction;
				saveMove = true;
			}

			// The next position is worked out from the current cell each pass;
			// calculateCoordsAfterAction moves it one tile, or two for a jump, and sets the hero's
			// orientation.
			nextCoords.set(currentCell.getX(), currentCell.getY());
			orientationBeforeMove = hero.getCurrentOrientation();

			calculateCoordsAfterAction(nextCoords, nextAction, hero);

			// With onlyTest false, a successful test leaves nextCoords at the square where any
			// chain of slides, jumps and portals ends.
			if (testMove(currentMaskGrid, nextCoords, nextAction, hero, false)) {
				// Pass before or normal cell ?
				nextCell = this.savedGeneratedLevel.getCell(nextCoords.x, nextCoords.y);
				if (nextCell != null) {
					// Pass before or normal cell
					if (nextCell.isCellNormal()) {
						// Pass 5 or pass 3/4 depending on difficulty ?
						if (CellType.PASS_5.equals(nextCell.getType()) || (CellType.PASS_4.equals(nextCell.getType()) && LevelDifficulty.NORMAL.equals(levelDifficulty))
								|| (CellType.PASS_3.equals(nextCell.getType()) && LevelDifficulty.EASY.equals(levelDifficulty))) {
							saveMove = false;
							// A refused landing leaves the hero facing as before the move, so a slide or jump cell forces the same move again
							hero.setCurrentOrientation(orientationBeforeMove);
						} else {
							currentCell = nextCell;
							// Landing on an existing normal cell adds one pass to it rather than
							// creating a new cell.
							currentCell.setType(this.getCellTypeAfterAdd(currentCell.getType()));
							cellCreationOK = true;
						}
					}
				} else {
					// New cell or exit ?
					currentMaskTile = (MaskTile) currentMaskGrid.getTile(nextCoords.x, nextCoords.y);

					// Test cell : to clear or exit ?
					if (currentMaskTile != null && MaskTile.MaskType.ACTION.equals(currentMaskTile.getMaskType())) {
						// Enough moves made: create the exit, otherwise a new cell
						if (moveToMake <= 0) {
							currentCell = new Cell();
							currentCell.setX(nextCoords.x);
							currentCell.setY(nextCoords.y);
							currentCell.setType(CellType.EXIT);

							this.savedGeneratedLevel.setCell(currentCell);
							cellCreationOK = true;
							createdExitCellOk = true;
						} else {
							// The new cell is stored before its type is chosen, so each trial
							// testMove below starts on it and follows its forced move.
							currentCell = new Cell();
							currentCell.setX(nextCoords.x);
							currentCell.setY(nextCoords.y);
							this.savedGeneratedLevel.setCell(currentCell);

							// Jump cell ?
							if (!cellCreationOK && random.nextInt(100) < randomJump) {
								currentCell.setType(CellType.JUMP);
								cellCreationOK = this.testMove(currentMaskGrid, nextCoords, CellManager.getActionFromCell(currentCell, nextAction), hero, true);
							}
							// Sliding cell ?
							if (!cellCreationOK && random.nextInt(100) < randomSlide) {

								randomOk = false;
								while (!randomOk) {
									// Directions pointing against the hero's current orientation
									// are redrawn, for example SLIDE_DOWN while facing UP. Cases 4
									// and 5 both give a plain SLIDE, so it comes up 2 times in 6;
									// default only makes the switch exhaustive.
									switch (random.nextInt(6)) {
									default:
									case 0:
										currentCell.setType(CellType.SLIDE_DOWN);
										// prevent infinite loop
										if (!Orientation.UP.equals(hero.getCurrentOrientation())) {
											randomOk = true;
										}
										break;
									case 1:
										currentCell.setType(CellType.SLIDE_LEFT);
										// prevent infinite loop
										if (!Orientation.RIGHT.equals(hero.getCurrentOrientation())) {
											randomOk = true;
										}
										break;
									case 2:
										currentCell.setType(CellType.SLIDE_RIGHT);
										// prevent infinite loop
										if (!Orientation.LEFT.equals(hero.getCurrentOrientation())) {
											randomOk = true;
										}
										break;
									case 3:
										currentCell.setType(CellType.SLIDE_UP);
										// prevent infinite loop
										if (!Orientation.DOWN.equals(hero.getCurrentOrientation())) {
											randomOk = true;
										}
										break;
									case 4:
									case 5:
										currentCell.setType(CellType.SLIDE);
										randomOk = true;
										break;
									}
								}
								cellCreationOK = this.testMove(currentMaskGrid, nextCoords, CellManager.getActionFromCell(currentCell, nextAction), hero, true);
							}
							// Teleport cell ?
							if (!cellCreationOK && random.nextInt(100) < randomTeleport && countTeleporter < CellManager.TELEPORTER_MAX_COUNT) {
								currentCell.setType(CellType.PORTAL);

								// Find where to teleport
								int tries;
								boolean targetPortalOk;
								int testX;
								int testY;
								Cell targetPortalCell;
								targetPortalOk = false;
								tries = 0;
								testX = -1;
								testY = -1;
								// Random draws, up to 10000, for an empty square on an ACTION mask
								// tile to serve as the paired portal.
								while (!targetPortalOk && tries < 10000) {
									testX = random.nextInt(this.savedGeneratedLevel.getSizeX());
									testY = random.nextInt(this.savedGeneratedLevel.getSizeY());

									currentMaskTile = (MaskTile) currentMaskGrid.getTile(testX, testY);
									if (this.savedGeneratedLevel.getCell(testX, testY) == null && currentMaskTile != null && MaskTile.MaskType.ACTION.equals(currentMaskTile.getMaskType())) {
										targetPortalOk = true;
									} else {
										targetPortalOk = false;
									}
								}
								targetPortalCell = new Cell();
								targetPortalCell.setX(testX);
								targetPortalCell.setY(testY);
								targetPortalCell.setType(CellType.PORTAL);

								this.savedGeneratedLevel.setCell(targetPortalCell);
								currentCell.setTeleportCell(targetPortalCell);

								// On failure the paired portal is removed and the link cleared, so
								// the cell falls through to PASS_1. On success the walk continues
								// from the paired portal, and pairs are numbered 1, 2 and so on
								// through teleportIndex.
								cellCreationOK = this.testMove(currentMaskGrid, nextCoords, CellManager.getActionFromCell(currentCell, nextAction), hero, true);
								if (!cellCreationOK) {
									this.savedGeneratedLevel.removeCell(targetPortalCell);
									currentCell.setTeleportCell(null);
								} else {
									moveOrder.add(currentCell);
									currentCell = targetPortalCell;
									currentCell.setTeleportIndex(countTeleporter + 1);
									countTeleporter++;
								}
							}

							// If no special cell created, create a pass cell
							if (!cellCreationOK) {
								currentCell.setType(CellType.PASS_1);
								// Only a newly created PASS_1 cell raises nbCellToClear; upgrading
								// an existing cell to PASS_2 and above does not.
								this.savedGeneratedLevel.setNbCellToClear(this.savedGeneratedLevel.getNbCellToClear() + 1);
								cellCreationOK = true;
							}
						}
					} else {
						nextAction = null;
						continue;
					}
				}

				// A move refused onto a cell that may take no more passes is a failed step too.
				if (cellCreationOK) {
					// Any placed cell, new or upgraded, resets the run of failed passes.
					countRetries = 0;
				}

				if (saveMove && actionToSave != null) {
					this.savedGeneratedLevel.getSolution().add(actionToSave);
				}

				if (cellCreationOK) {
					moveOrder.add(currentCell);
					// Example on EASY: after 25 placements moveToMake is 0, so the next new ACTION
					// square becomes the exit, the count drops to -1 and the attempt succeeds. If
					// instead 51 more placements all land on existing cells, the count reaches -51
					// and the attempt fails.
					if (--moveToMake <= 0 && createdExitCellOk) {
						generationOK = true;
						break;
					} else if (moveToMake < -50) {
						generationOK = false;
						break;
					}
				}

				// If sliding or jumping cell, no two actions
				if (currentCell.isCellNormal()) {
					// A normal cell clears the pending move so the next pass draws a direction; a
					// special cell sets its forced move, which the next pass applies without
					// recording it.
					oldAction = nextAction;
					nextAction = null;
				} else {
					oldAction = nextAction;
					nextAction = CellManager.getActionFromCell(currentCell, nextAction);
				}
			} else {
				// A move that cannot end anywhere valid is dropped, and the next pass draws a
				// fresh direction; countRetries keeps counting.
				nextAction = null;
			}
		}

		// Returning a copy keeps savedGeneratedLevel untouched for restartLevel and showSolution.
		return generationOK ? new Level(this.savedGeneratedLevel) : null;
	}

	/**
	 * Picks one of the four one-step moves, each with equal chance.
	 */
	private Action getRandomWalkAction(final Random random) {
		Action action = null;
		switch (random.nextInt(4)) {
		case 0:
			action = Action.moveDownAction;
			break;
		case 1:
			action = Action.moveLeftAction;
			break;
		case 2:
			action = Action.moveRightAction;
			break;
		case 3:
			action = Action.moveUpAction;
			break;
		}
		return action;
	}

	private Action getRandomWalkAction(final Random random, final Action actionToExclude) {
		Action action = null;
		// Draws again until the move differs from the excluded one; with a null exclusion the
		// first draw is accepted.
		while (action == null || action.equals(actionToExclude)) {
			action = this.getRandomWalkAction(random);
		}
		return action;
	}

	/**
	 * Excludes the opposite returned by getOppositeAction, or nothing when there was no previous
	 * move.
	 */
	private Action getRandomWalkActionExcludeOpposite(final Random random, final Action oppositeToExcludedAction) {
		return this.getRandomWalkAction(random, oppositeToExcludedAction != null ? oppositeToExcludedAction.getOppositeAction() : null);
	}

	/**
	 * Changes the point in place: down lowers y and up raises y, jumps move two tiles, and each
	 * move sets the hero's orientation. Any other action leaves both point and orientation
	 * unchanged.
	 */
	private void calculateCoordsAfterAction(Point oldCoords, Action nextAction, Hero hero) {
		if (nextAction == Action.moveDownAction) {
			oldCoords.y--;
			hero.setCurrentOrientation(Orientation.DOWN);
		} else if (nextAction == Action.moveUpAction) {
			oldCoords.y++;
			hero.setCurrentOrientation(Orientation.UP);
		} else if (nextAction == Action.moveLeftAction) {
			oldCoords.x--;
			hero.setCurrentOrientation(Orientation.LEFT);
		} else if (nextAction == Action.moveRightAction) {
			oldCoords.x++;
			hero.setCurrentOrientation(Orientation.RIGHT);
		} else if (nextAction == Action.jumpDownAction) {
			oldCoords.y -= 2;
			hero.setCurrentOrientation(Orientation.DOWN);
		} else if (nextAction == Action.jumpUpAction) {
			oldCoords.y += 2;
			hero.setCurrentOrientation(Orientation.UP);
		} else if (nextAction == Action.jumpLeftAction) {
			oldCoords.x -= 2;
			hero.setCurrentOrientation(Orientation.LEFT);
		} else if (nextAction == Action.jumpRightAction) {
			oldCoords.x += 2;
			hero.setCurrentOrientation(Orientation.RIGHT);
		}
	}

	/**
	 * Follows a move to where it really ends, through slide, jump and portal cells, for at most
	 * CellManager.CHAIN_MAX_STEPS steps. It succeeds only if it stops on an ACTION mask tile that
	 * is empty or holds a normal cell. When onlyTest is false and the move succeeds, coords keep the
	 * landing position and the hero keeps its last orientation. Otherwise both are restored.
	 */
	private boolean testMove(TileGrid currentMaskGrid, Point coords, Action nextAction, Hero hero, boolean onlyTest) {
		int nbStep = 0;
		boolean canMakeMove = false;
		boolean moveEnd = false;
		Cell nextCell;
		MaskTile currentMaskTile;

		// The start position and orientation are saved so they can be put back when the move only
		// tests or fails.
		int baseX = coords.x;
		int baseY = coords.y;
		Orientation baseOrientation = hero.getCurrentOrientation();

		// The step cap ends chains that keep bouncing between special cells. Reaching it
		// counts as a failed move even if the last step looked valid.
		while (!moveEnd && nbStep++ < CellManager.CHAIN_MAX_STEPS) {
			if (currentMaskGrid.isInside(coords.x, coords.y)) {
				nextCell = this.savedGeneratedLevel.getCell(coords.x, coords.y);

				currentMaskTile = (MaskTile) currentMaskGrid.getTile(coords.x, coords.y);

				// Test if we can continue sliding
				if (currentMaskTile != null && MaskTile.MaskType.ACTION.equals(currentMaskTile.getMaskType())) {
					// The chain stops on an ACTION tile that is empty or holds a normal cell; that
					// square is where the move lands.
					if (nextCell == null || nextCell.isCellNormal()) {
						moveEnd = true;
						canMakeMove = true;
					} else {
						// Landing on a slide cell that points back against the direction of travel
						// would bounce the hero back, so the move fails.
						if (nextCell.isCellSliding() && // slide
								((CellType.SLIDE_DOWN.equals(nextCell.getType()) && Orientation.UP.equals(hero.getCurrentOrientation())) || // slide down and move up
										(CellType.SLIDE_LEFT.equals(nextCell.getType()) && Orientation.RIGHT.equals(hero.getCurrentOrientation())) || // slide left and move right
										(CellType.SLIDE_RIGHT.equals(nextCell.getType()) && Orientation.LEFT.equals(hero.getCurrentOrientation())) || // slide right and move left
										(CellType.SLIDE_UP.equals(nextCell.getType()) && Orientation.DOWN.equals(hero.getCurrentOrientation())))) {
							moveEnd = true;
							canMakeMove = false;
						} else {

							// A portal moves the coordinates to its paired portal, and the paired
							// cell's forced move carries the chain on from there.
							if (nextCell.isCellPortal()) {
								nextCell = nextCell.getTeleportCell();
								coords.x = nextCell.getX();
								coords.y = nextCell.getY();
							}
							// The cell's forced move, given the move that reached it, becomes the
							// next step of the chain.
							nextAction = CellManager.getActionFromCell(nextCell, nextAction);
							calculateCoordsAfterAction(coords, nextAction, hero);
						}
					}
				} else {
					moveEnd = true;
					canMakeMove = false;
				}
			} else {
				moveEnd = true;
				canMakeMove = false;
			}
		}
		// Hitting the step cap overrides any success found on the last step.
		if (nbStep >= CellManager.CHAIN_MAX_STEPS) {
			canMakeMove = false;
		}

		// Reset test coords
		if (onlyTest || !canMakeMove) {
			coords.x = baseX;
			coords.y = baseY;
			hero.setCurrentOrientation(baseOrientation);
		}

		return canMakeMove;
	}

	/**
	 * Adds one pass to a normal cell: PASS_1 through PASS_4 step up by one, while PASS_5 and every
	 * other type come back unchanged.
	 */
	public CellType getCellTypeAfterAdd(CellType cellType) {
		if (CellType.PASS_1.equals(cellType)) {
			cellType = CellType.PASS_2;
		} else if (CellType.PASS_2.equals(cellType)) {
			cellType = CellType.PASS_3;
		} else if (CellType.PASS_3.equals(cellType)) {
			cellType = CellType.PASS_4;
		} else if (CellType.PASS_4.equals(cellType)) {
			cellType = CellType.PASS_5;
		}
		return cellType;
	}

	public boolean isLevelComplete(final Level level) {
		// A level with nothing to clear counts as complete at once.
		return level.getNbCellCleared() >= level.getNbCellToClear();
	}

	public Level getCurrentLevel() {
		return this.currentLevel;
	}

	public void setCurrentLevel(final Level currentLevel) {
		this.currentLevel = currentLevel;
	}

	public Level getSavedGeneratedLevel() {
		return this.savedGeneratedLevel;
	}

	public Level[] getLevels(final LevelDifficulty levelDifficulty) {
		return this.levels.get(levelDifficulty);
	}

	public void finishLevel() {
		this.finishLevel(this.getCurrentLevel());
	}

	/**
	 * Three outcomes: a following handcrafted level is saved as progress and loaded with a message
	 * and fades; a random level counts a random win unless cheated and creates another random
	 * level of the same difficulty; the last handcrafted level marks its difficulty finished.
	 */
	public void finishLevel(final Level levelFinished) {
		Level nextLevel = null;
		if ((nextLevel = this.getNextLevel(levelFinished)) != null) {
			// Avancement du joueur
			this.saveProgress(nextLevel);

			// Next level
			this.loadLevel(nextLevel.getLevelName(), true, true);
		} else if (levelFinished.isRandom()) {

			// Avancement du random
			if (!levelFinished.isCheated()) {
				OptionsManager.getInstance().addRandomCount(levelFinished.getLevelDifficulty());
			}

			// Next random
			this.createLevel(levelFinished.getLevelDifficulty(), true, true);
		} else {
			// Difficulté terminée
			this.setLevelDifficultyFinished(levelFinished.getLevelDifficulty());
		}
	}

	/**
	 * Random levels have no next level. Reading past the end of the array, or a missing array,
	 * throws; the catch turns that into null, which finishLevel treats as the last level.
	 */
	public Level getNextLevel(final Level level) {
		Level nextLevel = null;
		try {
			if (!level.isRandom()) {
				nextLevel = this.getLevels(level.getLevelDifficulty())[level.getLevelNumber() + 1];
			}
		} catch (Exception e) {
		}
		return nextLevel;
	}

	public int getProgress(final LevelDifficulty levelDifficulty) {
		// Returns 0 when nothing is stored for the difficulty.
		return this.levelData.getInt(levelDifficulty.toString(), 0);
	}

	/**
	 * Only raises the stored value: with 10 stored, setProgress(…, 7) keeps 10.
	 */
	public void setProgress(final LevelDifficulty levelDifficulty, final int progress) {
		Log.d(TAG, "Setting progress for " + levelDifficulty.toString() + " to " + progress);

		int currentProgress = this.getProgress(levelDifficulty);
		if (progress > currentProgress) {
			Log.d(TAG, "Setting progress : progression is not up to date");
			SharedPreferences.Editor editor = this.levelData.edit();
			editor.putInt(levelDifficulty.toString(), progress);
			editor.commit();
			Log.d(TAG, "Setting progress : progression is updated");
		} else {
			Log.d(TAG, "Setting progress : progression was already up to date");
		}
	}

	/**
	 * Called with the level being reached. It stores that level's number when it is higher than
	 * the stored progress, then sends every difficulty's progress to GamestickService. It returns
	 * the level's number.
	 */
	private int saveProgress(final Level level) {
		// Update progress if needed
		if (this.getProgress(level.getLevelDifficulty()) < level.getLevelNumber()) {
			SharedPreferences.Editor editor = this.levelData.edit();
			editor.putInt(level.getLevelDifficulty().toString(), level.getLevelNumber());
			editor.commit();

			StringBuffer sb = new StringBuffer(32);
			for (LevelDifficulty diff : LevelDifficulty.values()) {
				if (sb.length() > 0) {
					sb.append(";");
				}
				int progress = this.levelData.getInt(diff.toString(), 0);
				// The string has the form "EASY;12;NORMAL;0;HARD;0": each difficulty name followed
				// by its progress, all separated by ";".
				sb.append(diff).append(";").append(progress);
			}
			GamestickService.getInstance().saveProgress(sb.toString().getBytes());
		}

		// Update current character
		if (level.getLevelNumber() == LEVEL_CHARAC_UNLOCK) {
			boolean showMessage = false;
			if (LevelDifficulty.EASY.equals(level.getLevelDifficulty())) {
				showMessage = OptionsManager.getInstance().unlockFirstCharacterSet();
			} else if (LevelDifficulty.NORMAL.equals(level.getLevelDifficulty())) {
				showMessage = OptionsManager.getInstance().unlockSecondCharacterSet();
			} else if (LevelDifficulty.HARD.equals(level.getLevelDifficulty())) {
				showMessage = OptionsManager.getInstance().unlockThirdCharacterSet();
			}
			if (showMessage) {
				DialogManager.getInstance().showCharacUnlocking();
			}
		}
		return level.getLevelNumber();
	}

	/**
	 * Writes level + 1 as progress even when it is lower than the stored value. Example:
	 * cheat(HARD, 9) stores 10 and shows the unlocking message followed by "hard #10".
	 */
	public void cheat(final LevelDifficulty levelDifficulty, final int level) {
		// Update max progress
		SharedPreferences.Editor editor = this.levelData.edit();
		editor.putInt(levelDifficulty.toString(), level + 1);
		editor.commit();

		DialogManager.getInstance().showToast(R.drawable.icon_buff01,
				this.parentThread.getContext().getString(R.string.messageUnlocking) + " " + levelDifficulty.toString().toLowerCase() + " #" + (level + 1), true, true);
		OptionsManager.getInstance().setCheaterLevel();
	}

	private void setLevelDifficultyFinished(final LevelDifficulty levelDifficulty) {
		// Update max progress
		SharedPreferences.Editor editor = this.levelData.edit();
		// Storing LEVEL_COUNT makes isLevelDifficultyFinished return true for this difficulty.
		editor.putInt(levelDifficulty.toString(), LEVEL_COUNT);
		editor.commit();

		DialogManager.getInstance().showRandomUnlocking(levelDifficulty);
	}

	public boolean isLevelDifficultyFinished(final LevelDifficulty levelDifficulty) {
		return this.levelData.getInt(levelDifficulty.toString(), 0) >= LEVEL_COUNT;
	}

	public void playMusic() {
		// With no current level, null is passed, which falls back to the easy music.
		this.playMusic(this.currentLevel != null ? this.currentLevel.getLevelDifficulty() : null);
	}

	public void playMusic(final LevelDifficulty levelDifficulty) {
		// Play music if needed
		int musicToPlay;
		if (LevelDifficulty.EASY.equals(levelDifficulty)) {
			musicToPlay = R.raw.music_easy;
		} else if (LevelDifficulty.NORMAL.equals(levelDifficulty)) {
			musicToPlay = R.raw.music_normal;
		} else if (LevelDifficulty.HARD.equals(levelDifficulty)) {
			musicToPlay = R.raw.music_hard;
		} else {
			musicToPlay = R.raw.music_easy;
		}

		// The track starts only if it is not already playing, so repeated calls do not restart it.
		if (SoundMusicManager.getInstance() != null && !SoundMusicManager.getInstance().isSoundPlaying(musicToPlay)) {
			SoundMusicManager.getInstance().play(musicToPlay, true, false);
		}
	}

	/**
	 * Builds the per-difficulty level lists from elements of the form levels with a difficulty
	 * attribute equal to an enum name, containing level elements with a name attribute. Tags are
	 * matched by local name.
	 */
	public class LevelSAXParser extends DefaultHandler {

		// We don't need to parse all XML data.
		// These are the tags we are interested in.

		private final String LEVELS = "levels";
		private final String DIFFICULTY = "difficulty";
		private final String LEVEL = "level";
		private final String NAME = "name";

		private LevelDifficulty currentDifficulty;
		/**
		 * Position of the next level within the current levels element, which becomes its level
		 * number.
		 */
		private int count;

		private ArrayList<Level> currentList;

		private ArrayList<Level> easyLevels = new ArrayList<Level>();
		private ArrayList<Level> normalLevels = new ArrayList<Level>();
		private ArrayList<Level> hardLevels = new ArrayList<Level>();

		/**
		 * Namespace awareness is turned on so startElement receives local names. The three arrays
		 * are added only after a full parse; on a parse or read error the map is returned empty.
		 */
		private HashMap<LevelDifficulty, Level[]> parseDocument(final InputStream xmlStream) {
			HashMap<LevelDifficulty, Level[]> result = new HashMap<LevelDifficulty, Level[]>(3);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			try {
				SAXParser sp = spf.newSAXParser();
				sp.parse(xmlStream, this);
				xmlStream.close();
				result.put(LevelDifficulty.EASY, easyLevels.toArray(new Level[easyLevels.size()]));
				result.put(LevelDifficulty.NORMAL, normalLevels.toArray(new Level[normalLevels.size()]));
				result.put(LevelDifficulty.HARD, hardLevels.toArray(new Level[hardLevels.size()]));
			} catch (SAXException se) {
				se.printStackTrace();
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			return result;
		}

		/**
		 * Element text is not used; all data comes from attributes.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (this.LEVELS.equals(localName)) {
				// Numbering restarts at 0 for each levels element.
				count = 0;
				String diff = attributes.getValue(DIFFICULTY);
				if (LevelDifficulty.EASY.toString().equals(diff)) {
					currentDifficulty = LevelDifficulty.EASY;
					currentList = easyLevels;
				} else if (LevelDifficulty.NORMAL.toString().equals(diff)) {
					currentDifficulty = LevelDifficulty.NORMAL;
					currentList = normalLevels;
				} else if (LevelDifficulty.HARD.toString().equals(diff)) {
					currentDifficulty = LevelDifficulty.HARD;
					currentList = hardLevels;
				}
			} else if (this.LEVEL.equals(localName)) {
				Level newLevel = new Level();
				newLevel.setLevelDifficulty(currentDifficulty);
				newLevel.setLevelName(attributes.getValue(NAME));
				// The level number equals the level's index in its list, and so in the array
				// getLevels returns.
				newLevel.setLevelNumber(count);
				count++;
				currentList.add(newLevel);
			}
		}
	}
}
