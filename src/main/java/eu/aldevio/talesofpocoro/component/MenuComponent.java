/*
 * Shows the title screen: a centred title sprite over a randomly chosen background level, through
 * which the camera drifts by tracking an invisible sprite that bounces between the camera
 * boundaries. initComponent registers the camera, hero, people, tile layer and scene managers,
 * starts running and installs itself as the view's input listener. The title and background are
 * only built on the first update, and drawGL draws nothing until then. Touches and keys open the
 * start menu or the quit dialog through the DialogManager, and each accepted input blocks input
 * again for a timed countdown run in update. startGame and continueGame pick what to play, hand it
 * to the ToPThread and record the difficulty in OptionsManager.
 */
package eu.aldevio.talesofpocoro.component;

import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.camera.CameraManager;
import eu.aldevio.engine.component.ComponentContainer;
import eu.aldevio.engine.component.IDrawableGameComponent;
import eu.aldevio.engine.gfx.Sprite;
import eu.aldevio.engine.gfx.TextureManager;
import eu.aldevio.engine.input.IAllInputListener;
import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.talesofpocoro.ToPThread;
import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.bean.Tile;
import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;

import java.util.Random;

public class MenuComponent
                           extends ComponentContainer
                           implements IDrawableGameComponent, IAllInputListener
{
  private static final String TAG = "MenuComponent";

  private static MenuComponent singleton;

  /**
   * A random index in [0, BACKGROUND_COUNT) picks the raw resource "menu_background_<n>"; with 1,
   * menu_background_0 is always used.
   */
  private static final int BACKGROUND_COUNT = 1;

  private static final int BENCH_LOW_LIMIT = 60;

  /**
   * Set once the title and background exist; drawGL waits for it because title is null until the
   * first update.
   */
  private boolean inited;

  /**
   * While inputable is false, update subtracts each frame's elapsed time from timeBeforeInputable
   * and re-enables input once it reaches zero: from 500 with 16 ms frames, input returns on the
   * 32nd frame.
   */
  private boolean inputable;
  public static final int INPUT_BLOCK_TIME = 500;
  private int timeBeforeInputable;

  private Sprite title;

  /**
   * Direction flags for the dummy sprite: cameraLeft true moves it toward smaller X, cameraDown
   * true toward smaller Y.
   */
  private boolean cameraLeft;

  private boolean cameraDown;

  private Sprite dummySprite;

  public static synchronized MenuComponent getInstance(BaseThread parentThread)
  {
    if (singleton == null)
    {
      synchronized (MenuComponent.class)
      {
        singleton = new MenuComponent(parentThread);
      }
    }
    else
    {
      singleton.setParentThread(parentThread);
    }
    return singleton;
  }

  public static synchronized MenuComponent getInstance()
  {
    return singleton;
  }

  private MenuComponent(BaseThread parentThread)
  {
    super(parentThread);
  }

  public void initComponent()
  {
    getGameComponents().clear();
    getDrawableGameComponents().clear();

    CameraManager cameraManager = CameraManager.getInstance(getParentThread());
    addGameComponent(cameraManager);
    HeroManager hm = HeroManager.getInstance(getParentThread());
    addGameComponent(hm);
    PeopleManager pm = PeopleManager.getInstance(getParentThread());
    addGameComponent(pm);
    TileLayerManager tm = TileLayerManager.getInstance(getParentThread());
    addGameComponent(tm);
    SceneManager sm = SceneManager.getInstance(getParentThread());
    addGameComponent(sm);

    setRunning(true);
    inited = false;

    inputable = false;
    // With Integer.MAX_VALUE the countdown would outlast any session, so input stays blocked until
    // setInputable(true) is called.
    timeBeforeInputable = Integer.MAX_VALUE;
    // This component receives touch and key events straight from the view.
    getParentThread().getView().setAllInputListener(this);
    super.initComponent();
  }

  public void initGL(BaseGLRenderer glRenderer)
  {
    super.initGL(glRenderer);
  }

  public void update(long elapsedMilliseconds)
  {
    if(isRunning())
    {
      if (!inited)
      {
        showTitle();
        showBackground();
        inited = true;
      }
      // The title is re-centred every frame so it follows changes of the view size.
      title.setX(getParentThread().getView().getWidth() / 2);
      title.setY(getParentThread().getView().getHeight() / 2);
      title.calculateDraw();
      // Mouvement camera fond
      if (dummySprite.getDrawX() < CameraManager.getStaticCurrentCamera().getBoundaries().left)
      {
        // The sprite turns back after passing a camera boundary: past the left edge it heads
        // right, past the right edge left, and likewise top and bottom on the vertical axis.
        cameraLeft = false;
      }
      else if (dummySprite.getDrawX() > CameraManager.getStaticCurrentCamera().getBoundaries().right)
      {
        cameraLeft = true;
      }
      if (dummySprite.getDrawY() < CameraManager.getStaticCurrentCamera().getBoundaries().top)
      {
        cameraDown = false;
      }
      else if (dummySprite.getDrawY() > CameraManager.getStaticCurrentCamera().getBoundaries().bottom)
      {
        cameraDown = true;
      }
      // Speed is 0.08 px per ms horizontally and 0.06 vertically, at least 1 px per frame: at 16
      // ms that is (int)1.28 = 1 and (int)0.96 = 0 raised to 1; at 40 ms, 3 and 2.
      int mouvX = (int) (0.08f * elapsedMilliseconds);
      if (mouvX < 1)
      {
        mouvX = 1;
      }
      int mouvY = (int) (0.06f * elapsedMilliseconds);
      if (mouvY < 1)
      {
        mouvY = 1;
      }
      dummySprite.setDrawX(dummySprite.getDrawX() + (cameraLeft ? -1 : 1) * mouvX);
      dummySprite.setDrawY(dummySprite.getDrawY() + (cameraDown ? -1 : 1) * mouvY);
      super.update(elapsedMilliseconds);
      if (!inputable)
      {
        timeBeforeInputable -= elapsedMilliseconds;
        if (timeBeforeInputable <= 0)
        {
          timeBeforeInputable = 0;
          inputable = true;
        }
      }
    }
  }

  public void drawGL(BaseGLRenderer glRenderer)
  {
    if(isRunning() && inited)
    {
      // The title is drawn after the children so it sits over the background.
      super.drawGL(glRenderer);
      title.draw(glRenderer);
    }
  }

  public void clean()
  {
    // Managers are stopped and the thread detached before the base clean; dropping the singleton
    // makes getInstance(BaseThread) build a new menu next time.
    setRunning(false);
    inited = false;
    SceneManager.getInstance().setRunning(false);
    TileLayerManager.getInstance().setRunning(false);
    PeopleManager.getInstance().setRunning(false);
    CameraManager.getInstance().setRunning(false);
    setParentThread(null);
    super.clean();
    if (DialogManager.getInstance() != null)
    {
      DialogManager.getInstance().clean();
    }
    singleton = null;
  }

  public void catchException(Exception e)
  {
    // no handling
  }

  public boolean onTouch(View v, MotionEvent event)
  {
    boolean digested = false;
    if (isRunning())
    {
      if (isInputable())
      {
        // An accepted touch opens the start menu, blocks input for INPUT_BLOCK_TIME ms and returns
        // true; any other touch returns false.
        setInputable(false);
        timeBeforeInputable = INPUT_BLOCK_TIME;
        DialogManager.getInstance().showStartMenu();
        digested = true;
      }
    }
    return digested;
  }

  public boolean onKey(View v, int keyCode, KeyEvent event)
  {
    Log.d(TAG, "Key event : " + event.toString());
    if (isRunning())
    {
      if (isInputable())
      {
        // Only key releases act on the menu.
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
           switch (keyCode)
           {
             case KeyEvent.KEYCODE_VOLUME_UP:
             case KeyEvent.KEYCODE_VOLUME_DOWN:
             // Volume and home keys neither open a dialog nor block input.
             case KeyEvent.KEYCODE_HOME:
               // Ignore
             break;
             default:
             {
               setInputable(false);
               timeBeforeInputable = INPUT_BLOCK_TIME;
               // Back opens the quit dialog with a null argument; any other key opens the start
               // menu.
               if (keyCode == KeyEvent.KEYCODE_BACK)
               {
                 DialogManager.getInstance().showQuit(null);
               }
               else
               {
                 DialogManager.getInstance().showStartMenu();
               }
             }
           }
        }
      }
    }
    // Volume keys go on to the system, which sets the volume.
    return keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN;
  }

  public boolean onTrackball(View view, MotionEvent event)
  {
    // Trackball events are never consumed.
    return false;
  }

  public void showTitle()
  {
    TextureManager textureManager = TextureManager.getInstance();
    title = new Sprite(textureManager.getTexture("title"), 0, 0, 0, BaseGLRenderer.ZOOM_UI);
    title.setX(getParentThread().getView().getWidth() / 2);
    title.setY(getParentThread().getView().getHeight() / 2);
    title.calculateDraw();
  }

  public void showBackground()
  {
    // Initialise la camera
    if (CameraManager.getStaticCurrentCamera() == null)
    {
      // A new camera is created when none exists; an existing one is rebound to this view and
      // re-initialised.
      CameraManager.getInstance().setCurrentCamera(
        CameraManager.getInstance().getNewCamera(
          getParentThread().getView(),
          null));
    }
    else
    {
      CameraManager.getStaticCurrentCamera().setView(getParentThread().getView());
      CameraManager.getStaticCurrentCamera().init();
    }
    // On desactive les managers ("libere" les anciennes tuiles, personnages, etc)
    SceneManager.getInstance().setRunning(false);
    TileLayerManager.getInstance().setRunning(false);
    PeopleManager.getInstance().setRunning(false);
    CameraManager.getInstance().setRunning(false);
    
    // Charge une nouvelle scène de fond
    Random random = new Random();
    String backgroundName = "menu_background_" + random.nextInt(BACKGROUND_COUNT);
    // The resource is looked up by name at run time; the tile layer manager parses its stream and
    // the people manager is built from the resulting layers.
    int resourceId = getParentThread().getContext().getResources().getIdentifier(backgroundName, "raw", getParentThread().getContext().getPackageName());
    TileLayerManager.getInstance().parseLevel(getParentThread().getContext().getResources().openRawResource(resourceId));
    PeopleManager.getInstance().parseLevel(TileLayerManager.getInstance().getTileLayers());
    // Boundaries span the tile map from tile (0, 0) to (width, height) in draw coordinates and
    // also bound the dummy sprite's wandering in update.
    CameraManager.getStaticCurrentCamera().setBoundaries(new Rect(Tile.calculateTileDrawX(0),
                                                                Tile.calculateTileDrawY(0),
                                                                Tile.calculateTileDrawX(TileLayerManager.getInstance().getWidth()),
                                                                Tile.calculateTileDrawY(TileLayerManager.getInstance().getHeight())));
    // On appelle explicitement le garbage collector pour libérer les maps précédentes
    System.gc();

    // On reactive les managers adequats
    TileLayerManager.getInstance().setRunning(true);
    PeopleManager.getInstance().setRunning(true);
    SceneManager.getInstance().setRunning(true);
    CameraManager.getInstance().setRunning(true);
    
    // La camera suit un sprite invisible qui parcourt le fond
    dummySprite = new Sprite();
    // The invisible sprite starts at the view centre; update moves it each frame and the camera
    // follows it.
    dummySprite.setVisible(false);
    CameraManager.getStaticCurrentCamera().setTrackedSprite(dummySprite);
    dummySprite.setDrawX(getParentThread().getView().getWidth() / 2);
    dummySprite.setDrawY(getParentThread().getView().getHeight() / 2);
  }

  public void startGame(LevelDifficulty levelDifficulty)
  {
    // Input stays blocked through the Integer.MAX_VALUE countdown while the thread switches to the
    // game, then the difficulty is stored as last played.
    setInputable(false);
    timeBeforeInputable = Integer.MAX_VALUE;
    ((ToPThread) getParentThread()).startGame(levelDifficulty);
    OptionsManager.getInstance().setLastPlayed(levelDifficulty);
  }

  public void startGame(Level level)
  {
    setInputable(false);
    timeBeforeInputable = Integer.MAX_VALUE;
    ((ToPThread) getParentThread()).startGame(level);
    // The difficulty recorded is the given level's own.
    OptionsManager.getInstance().setLastPlayed(level.getLevelDifficulty());
  }

  /**
   * Moves up one difficulty when the last played one is finished (EASY to NORMAL, any other to
   * HARD); a finished HARD yields a newly generated HARD level, otherwise the level at the stored
   * progress index is loaded.
   */
  public void continueGame()
  {
    setInputable(false);
    timeBeforeInputable = Integer.MAX_VALUE;
    LevelDifficulty ld = OptionsManager.getInstance().getLastPlayedDifficulty();
    if (ld == null)
    {
      // First launch case
      ld = LevelDifficulty.EASY;
    }
    // All levels have been finished : go to next difficulty
    if (LevelManager.getInstance().isLevelDifficultyFinished(ld))
    {
      if (ld.equals(LevelDifficulty.EASY))
      {
        ld = LevelDifficulty.NORMAL;
      }
      else
      {
        ld = LevelDifficulty.HARD;
      }
    }
    // All levels have been finished : start a new level of the hardest difficulty
    if (ld.equals(LevelDifficulty.HARD) && LevelManager.getInstance().isLevelDifficultyFinished(ld))
    {
      startGame(ld);
    }
    else
    {
      // Load next level
      int progress = LevelManager.getInstance().getProgress(ld);
      // Any exception while fetching or starting the level, such as a progress index past the end
      // of the array, falls back to generating a level of that difficulty.
      try
      {
        Level nextLevel = LevelManager.getInstance().getLevels(ld)[progress];
        startGame(nextLevel);
      }
      catch (Exception e)
      {
        // Progress value inconsistent
        startGame(ld);
      }
    }
  }

  public void quit()
  {
    // Unlike MainGameComponent.quit, the running flag is left unchanged here.
    if (SoundMusicManager.getInstance() != null)
    {
      SoundMusicManager.getInstance().clean();
    }
    ((ToPThread)getParentThread()).quit();
  }

  public boolean isInputable()
  {
    return inputable;
  }

  /**
   * Only the flag changes; setting it true stops update's countdown, ending any pending block.
   */
  public void setInputable(boolean inputable)
  {
    this.inputable = inputable;
  }
}
