/*
 * Runs the in-game play as one shared component container. initComponent clears any earlier
 * children, binds the game's manager singletons to the parent thread and registers the camera,
 * action, hero, people, tile layer, cell and scene managers as children, then prepares textures
 * and the current camera. update and drawGL work only while running: when paused, just the
 * ActionManager updates and a tinted full-screen overlay is drawn over the scene. toMenu and quit
 * stop the container and hand control to the ToPThread, and clean drops the shared instance.
 */
package eu.aldevio.talesofpocoro.component;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.camera.CameraManager;
import eu.aldevio.engine.component.ComponentContainer;
import eu.aldevio.engine.component.IDrawableGameComponent;
import eu.aldevio.engine.gfx.SpriteColor;
import eu.aldevio.engine.gfx.TextureManager;
import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.talesofpocoro.ToPThread;
import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.bean.Tile;
import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;

public class MainGameComponent
                           extends ComponentContainer
                           implements IDrawableGameComponent
{
  private static final String TAG = "MainGameComponent";

  /**
   * Set by getInstance(BaseThread) and reset to null by clean, so getInstance() returns null
   * before first creation and after cleaning.
   */
  private static MainGameComponent singleton;

  private StateManager stateManager;

  private SpriteColor pauseColor = new SpriteColor(170, 150, 60, 200);

  /**
   * The first call creates the instance; later calls keep it, with its children and state, and
   * only rebind it to the given thread.
   */
  public static synchronized MainGameComponent getInstance(BaseThread parentThread)
  {
    if (singleton == null)
    {
      synchronized (MainGameComponent.class)
      {
        singleton = new MainGameComponent(parentThread);
      }
    }
    else
    {
      singleton.setParentThread(parentThread);
    }
    return singleton;
  }

  public static synchronized MainGameComponent getInstance()
  {
    return singleton;
  }

  private MainGameComponent(BaseThread parentThread)
  {
    super(parentThread);
  }

  public void initComponent()
  {
    // Clearing first keeps a repeated initialisation from registering the same managers twice.
    getGameComponents().clear();
    getDrawableGameComponents().clear();

    stateManager = StateManager.getInstance();
    // Dialog and level managers are only bound to the thread here, not added as children, so this
    // container neither updates nor draws them.
    DialogManager.getInstance(getParentThread());
    LevelManager.getInstance(getParentThread());
    CameraManager cameraManager = CameraManager.getInstance(getParentThread());
    addGameComponent(cameraManager);
    ActionManager actionManager = ActionManager.getInstance(getParentThread());
    ActionManager.getInstance().setInputable(false);
    addGameComponent(actionManager);
    actionManager.addListenedView(getParentThread().getView());
    HeroManager hm = HeroManager.getInstance(getParentThread());
    addGameComponent(hm);
    PeopleManager pm = PeopleManager.getInstance(getParentThread());
    addGameComponent(pm);
    TileLayerManager tm = TileLayerManager.getInstance(getParentThread());
    addGameComponent(tm);
    CellManager cm = CellManager.getInstance(getParentThread());
    addGameComponent(cm);
    SceneManager sm = SceneManager.getInstance(getParentThread());
    addGameComponent(sm);

    // The hero manager receives the action manager's input events; input is still disabled when
    // this method returns.
    actionManager.addRegisteredListeners(hm);
    actionManager.setInputable(false);

    super.initComponent();

    StateManager.getInstance().unpauseGame();

    // Texture cell sizes come from the square tile size and must be set before the cell manager
    // loads its textures.
    TextureManager.getInstance().calculateTexturesCellHeightAndWidth(Tile.TILE_SIZE, Tile.TILE_SIZE);
    TextureManager.getInstance().setCurrentComponentContainer(this);
    CellManager.getInstance().loadTextures();
    // An existing camera is pointed at the current view; otherwise a new camera for this view
    // becomes current, and either one is then initialised.
    if (CameraManager.getStaticCurrentCamera() == null)
    {
      CameraManager.getInstance().setCurrentCamera(
        CameraManager.getInstance().getNewCamera(
          getParentThread().getView(),
          null));
    }
    else
    {
      CameraManager.getStaticCurrentCamera().setView(getParentThread().getView());
    }
    CameraManager.getStaticCurrentCamera().init();
  }

  public void initGL(BaseGLRenderer glRenderer)
  {
    super.initGL(glRenderer);
  }

  public void update(long elapsedMilliseconds)
  {
    if(isRunning())
    {
      // When paused, or before initComponent has set stateManager, only the action manager
      // updates, so input is still processed while the world stays frozen.
      if (stateManager != null && stateManager.paused == false)
      {
        super.update(elapsedMilliseconds);
      }
      else
      {
        if (ActionManager.getInstance() != null)
        {
          ActionManager.getInstance().update(elapsedMilliseconds);
        }
      }
    }
  }

  public void drawGL(BaseGLRenderer glRenderer)
  {
    if(isRunning())
    {
      // The pause overlay is drawn after the children so it covers the scene.
      super.drawGL(glRenderer);
      if (stateManager.paused == true)
      {
        if (TextureManager.getInstance() != null)
        {
          // Pause screen
          glRenderer.drawFullscreen(TextureManager.getInstance().getTexture("white"), pauseColor);
        }
      }
    }
  }

  public void clean()
  {
    super.clean();
    singleton = null;
  }

  public void catchException(Exception e)
  {
    // no handling
  }

  public void startGame(LevelDifficulty levelDifficulty)
  {
    LevelManager.getInstance().createLevel(levelDifficulty, true, false, false);
  }

  public void startGame(Level level)
  {
    LevelManager.getInstance().loadLevel(level.getLevelName(), true, false, false);
  }

  public void toMenu()
  {
    // Input is blocked and the running flag cleared before cleaning, so update and drawGL skip
    // their work while the menu is shown.
    ActionManager.getInstance().setInputable(false);
    setRunning(false);
    clean();
    ((ToPThread) getParentThread()).showMenu();
  }

  public void quit()
  {
    // Sound resources are released before the thread is told to quit.
    setRunning(false);
    if (SoundMusicManager.getInstance() != null)
    {
      SoundMusicManager.getInstance().clean();
    }
    ((ToPThread)getParentThread()).quit();
  }

}
