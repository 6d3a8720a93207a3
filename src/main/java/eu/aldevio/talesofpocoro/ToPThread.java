/*
 * Runs the game's screen flow on top of the engine thread. initGL cleans and re-requests the
 * shared managers (fader, fonts, dialogs, sound, levels, textures) and picks a logo or loading
 * splash. It then calls direct() to route to the menu or the game based on the stored state. Each
 * screen switch takes two steps: a public method records the new state and starts a 300 fade-out,
 * and that fade's finish callback calls a private X method. The X method clears all components,
 * installs the new ones and starts a fade-in, whose finish callback turns on input or effects.
 * update and drawGL run the fader after the base components.
 */
package eu.aldevio.talesofpocoro;

import android.util.Log;

import eu.aldevio.engine.action.ICallbackAction;
import eu.aldevio.engine.action.ICallbackListener;
import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.base.BaseView;
import eu.aldevio.engine.gfx.Texture;
import eu.aldevio.engine.gfx.TextureManager;
import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.engine.ui.FontsManager;
import eu.aldevio.talesofpocoro.Gamestick.GamestickService;
import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.bean.Tile;
import eu.aldevio.talesofpocoro.component.ActionManager;
import eu.aldevio.talesofpocoro.component.DialogManager;
import eu.aldevio.talesofpocoro.component.HeroManager;
import eu.aldevio.talesofpocoro.component.LevelManager;
import eu.aldevio.talesofpocoro.component.MainGameComponent;
import eu.aldevio.talesofpocoro.component.MenuComponent;
import eu.aldevio.talesofpocoro.component.OptionsManager;
import eu.aldevio.talesofpocoro.component.ScreenFaderManager;
import eu.aldevio.talesofpocoro.component.StatManager;
import eu.aldevio.talesofpocoro.component.StateManager;

public class ToPThread extends BaseThread {

    private static final String TAG = "ToPThread";

    /**
     * Cached fader singleton, set in initGL; it is null before that, which is why update and
     * drawGL check it.
     */
    private ScreenFaderManager screenFaderManager;

    /**
     * Most recent listener made for each fade direction; each screen switch overwrites these
     * fields.
     */
    private ICallbackListener fadeInListener;
    private ICallbackListener fadeOutListener;

    /**
     * Upper bound on the step passed to updates, in the same unit as elapsed: an elapsed of 1000
     * after a stall is passed on as 250.
     */
    private final int MAX_LAG = 250;

    public ToPThread(BaseView view) {
        super(view);
    }

    @Override
    public void update(long elapsed) {

        // Clamp the frame time so a long pause does not produce a huge step
        super.update((elapsed < MAX_LAG) ? elapsed : MAX_LAG);

        // The fader gets the same clamped step, so fades advance in step with the components.
        if (screenFaderManager != null) {
            screenFaderManager.update((elapsed < MAX_LAG) ? elapsed : MAX_LAG);
        }

    }

    /**
     * Managers that may remain from an earlier run are cleaned before being requested again with
     * this thread. Textures are loaded before the fader is given its base texture, and everything
     * here happens before direct() installs any screen.
     */
    @Override
    public void initGL(BaseGLRenderer glRenderer) {

        // Called for its side effect of getting the options singleton with this context; the
        // return value is not kept.
        OptionsManager.getInstance(getContext());

        if (ScreenFaderManager.getInstance() != null) {
            ScreenFaderManager.getInstance().clean();
        }
        screenFaderManager = ScreenFaderManager.getInstance(this, null);

        if (FontsManager.getInstance() != null) {
            FontsManager.getInstance().clean();
        }
        FontsManager fontsManager = FontsManager.getInstance(getContext());
        fontsManager.addFont(FontsManager.BASE_FONT, "pf_ronda_seven.ttf");
        fontsManager.addFont(FontsManager.BOLD_FONT, "pf_ronda_seven_bold.ttf");

        if (DialogManager.getInstance() != null) {
            DialogManager.getInstance().clean();
        }
        DialogManager.getInstance(this);

        if (SoundMusicManager.getInstance() != null) {
            SoundMusicManager.getInstance().clean();
        }
        SoundMusicManager.getInstance(this);
        LevelManager.getInstance(this);

        GamestickService gamestickService = GamestickService.getInstance(this);

        gamestickService.loadProgress();
        StatManager.getInstance(getContext()).send();

        // Starts from an empty component list; direct() and the X methods fill it again.
        getComponentContainer().getGameComponents().clear();
        getComponentContainer().getDrawableGameComponents().clear();

        // The texture manager is first requested with the renderer, because every later call here
        // uses the no-argument getInstance.
        TextureManager.getInstance(getGlRenderer());
        TextureManager.getInstance().LoadAllTextureAtlasInMemory();
        TextureManager.getInstance().calculateTexturesCellHeightAndWidth(Tile.TILE_SIZE, Tile.TILE_SIZE);

        ScreenFaderManager.getInstance().setBaseTexture(TextureManager.getInstance().getTexture("white"));

        // Any state other than PLAYING (null, MENU or QUIT) shows the logo; resuming a game in
        // progress shows the animated loading splash instead.
        if (!StateManager.StateGame.PLAYING.equals(StateManager.getInstance().getCurrentState())) {

            Texture splashLogo = TextureManager.getInstance().getTexture("logo");
            float zoomX = 1.0f;
            // Fits the logo by the screen's shorter side: on a 1080x1920 portrait screen with a
            // 540-wide logo, this gives 1080/540 = 2.0 before the division by ZOOM.
            float zoomSplash = (glRenderer.getHeight() > glRenderer.getWidth()) ?
                    (float) glRenderer.getWidth() / splashLogo.getAtlasWidth() :
                    (float) glRenderer.getHeight() / splashLogo.getAtlasHeight();
            // zoomX is 1.0, so this step only divides by BaseGLRenderer.ZOOM.
            zoomSplash = zoomSplash * zoomX / BaseGLRenderer.ZOOM;

            // The scale is capped at zoomX, so the logo is never drawn larger than 1.0.
            ScreenFaderManager.getInstance().setTextureSplash(new Texture[]{splashLogo}, (zoomSplash < zoomX) ? zoomSplash : zoomX);
            ScreenFaderManager.getInstance().setShowSplash(true);

        } else {
            setLoadingScreen();
        }

        // Runs after the managers and textures exist and before direct() adds any screen
        // components.
        super.initGL(glRenderer);

        direct();

    }

    /**
     * Frames run 0, 1, 2, 1 and then loop, so the animation swings back to frame 0 with no jump
     * from 2. The menu's fade-in also calls this, so the next fade into the game shows this
     * splash.
     */
    private void setLoadingScreen() {
        ScreenFaderManager.getInstance().setTextureSplash(new Texture[]{
                TextureManager.getInstance().getTexture("4x3_cat_right_0"),
                TextureManager.getInstance().getTexture("4x3_cat_right_1"),
                TextureManager.getInstance().getTexture("4x3_cat_right_2"),
                TextureManager.getInstance().getTexture("4x3_cat_right_1"),
        }, 1.0f);
        ScreenFaderManager.getInstance().setShowSplash(true);
    }

    @Override
    public void drawGL(BaseGLRenderer glRenderer) {

        // The fader is drawn after the components, in the same order as in update.
        super.drawGL(glRenderer);

        if (screenFaderManager != null) {
            screenFaderManager.drawGL(glRenderer);
        }

    }

    @Override
    public void clean() {

        // The base thread cleans first, then each manager singleton that exists; sound is released
        // separately in quit and onDie.
        super.clean();

        if (TextureManager.getInstance() != null) {
            TextureManager.getInstance().clean();
        }

        if (DialogManager.getInstance() != null) {
            DialogManager.getInstance().clean();
        }

        if (LevelManager.getInstance() != null) {
            LevelManager.getInstance().clean();
        }

        if (ScreenFaderManager.getInstance() != null) {
            ScreenFaderManager.getInstance().clean();
        }

    }

    /**
     * A null or QUIT state becomes MENU, so a fresh launch or a launch after quitting opens the
     * menu. PLAYING resumes through the no-argument startGame; any other state starts nothing.
     */
    private void direct() {
        StateManager stateManager = StateManager.getInstance();
        if (stateManager.getCurrentState() == null || StateManager.StateGame.QUIT.equals(stateManager.getCurrentState())) {
            stateManager.setCurrentState(StateManager.StateGame.MENU);
        }

        if (StateManager.StateGame.PLAYING.equals(stateManager.getCurrentState())) {
            startGame();
        } else if (StateManager.StateGame.MENU.equals(stateManager.getCurrentState())) {
            showMenu();
        }
    }

    /**
     * Resumes play with no level chosen: music stops as the fade-out begins, and startGameX()
     * builds the game screen once the fade-out ends.
     */
    public void startGame() {
        StateManager.getInstance().setCurrentState(StateManager.StateGame.PLAYING);
        fadeOutListener = new ICallbackListener() {
            @Override
            public void onStart() {
                if (SoundMusicManager.getInstance() != null) {
                    SoundMusicManager.getInstance().stopMusic(false);
                }
            }

            @Override
            public void onChange() {

            }

            @Override
            public void onFinish() {
                // The listener removes itself before switching screens, so a later fade-out does
                // not run this switch again.
                ScreenFaderManager.getInstance().removeFadeOutListener(this);
                startGameX();
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public ICallbackAction getCallbackAction() {
                return null;
            }

            @Override
            public void onError() {

            }
        };
        ScreenFaderManager.getInstance().addFadeOutListener(fadeOutListener);
        ScreenFaderManager.getInstance().startFadeOut(300);
    }

    /**
     * Same fade-out as startGame(), but the level is captured and handed to startGameX(level) when
     * the fade ends.
     */
    public void startGame(final Level level) {
        StateManager.getInstance().setCurrentState(StateManager.StateGame.PLAYING);
        fadeOutListener = new ICallbackListener() {
            @Override
            public void onStart() {
                if (SoundMusicManager.getInstance() != null) {
                    SoundMusicManager.getInstance().stopMusic(false);
                }
            }

            @Override
            public void onChange() {

            }

            @Override
            public void onFinish() {
                ScreenFaderManager.getInstance().removeFadeOutListener(this);
                startGameX(level);
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public ICallbackAction getCallbackAction() {
                return null;
            }

            @Override
            public void onError() {

            }
        };
        ScreenFaderManager.getInstance().addFadeOutListener(fadeOutListener);
        ScreenFaderManager.getInstance().startFadeOut(300);
    }

    /**
     * Same fade-out as startGame(), but it hands the chosen difficulty to startGameX when the fade
     * ends.
     */
    public void startGame(final LevelManager.LevelDifficulty levelDifficulty) {
        StateManager.getInstance().setCurrentState(StateManager.StateGame.PLAYING);
        fadeOutListener = new ICallbackListener() {
            @Override
            public void onStart() {
                if (SoundMusicManager.getInstance() != null) {
                    SoundMusicManager.getInstance().stopMusic(false);
                }
            }

            @Override
            public void onChange() {
            }

            @Override
            public void onFinish() {
                ScreenFaderManager.getInstance().removeFadeOutListener(this);
                startGameX(levelDifficulty);
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public ICallbackAction getCallbackAction() {
                return null;
            }

            @Override
            public void onError() {
            }
        };
        ScreenFaderManager.getInstance().addFadeOutListener(fadeOutListener);
        ScreenFaderManager.getInstance().startFadeOut(300);
    }

    /**
     * Replaces every component with the main game component, then runs initComponent while it is
     * the only one registered. The level starts only for a non-null difficulty. The sound manager
     * is added after initComponent has run.
     */
    private void startGameX(final LevelManager.LevelDifficulty levelDifficulty) {
        getComponentContainer().getGameComponents().clear();
        getComponentContainer().getDrawableGameComponents().clear();

        MainGameComponent mainGameComponent = MainGameComponent.getInstance(this);
        addGameComponent(mainGameComponent);

        initComponent();

        if (levelDifficulty != null) {
            mainGameComponent.startGame(levelDifficulty);
        }

        addGameComponent(SoundMusicManager.getInstance(this));

        LevelManager.getInstance().playMusic(levelDifficulty);
        mainGameComponent.setRunning(true);

        // Actions stay stopped while the screen fades in.
        ActionManager.getInstance().setRunning(false);

        fadeInListener = new ICallbackListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onChange() {

            }

            @Override
            public void onFinish() {
                // Once the fade-in is done, the listener removes itself and starts the hero's
                // colour changer.
                ScreenFaderManager.getInstance().removeFadeInListener(this);
                HeroManager.getInstance().getHero().getColorChanger().start();
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public ICallbackAction getCallbackAction() {
                return null;
            }

            @Override
            public void onError() {

            }
        };
        ScreenFaderManager.getInstance().addFadeInListener(fadeInListener);
        ScreenFaderManager.getInstance().startFadeIn(300);

    }

    /**
     * Same build as the difficulty variant, but a null level skips both the level start and its
     * music. The first-launch hint may appear after the fade-in.
     */
    private void startGameX(Level level) {
        getComponentContainer().getGameComponents().clear();
        getComponentContainer().getDrawableGameComponents().clear();

        MainGameComponent mainGameComponent = MainGameComponent.getInstance(this);
        addGameComponent(mainGameComponent);

        initComponent();

        if (level != null) {
            mainGameComponent.startGame(level);
        }

        addGameComponent(SoundMusicManager.getInstance(this));

        // Music is picked from the level's own difficulty.
        if (level != null) {
            LevelManager.getInstance().playMusic(level.getLevelDifficulty());
        }
        mainGameComponent.setRunning(true);

        ActionManager.getInstance().setRunning(false);

        fadeInListener = new ICallbackListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onChange() {

            }

            @Override
            public void onFinish() {
                ScreenFaderManager.getInstance().removeFadeInListener(this);
                HeroManager.getInstance().getHero().getColorChanger().start();
                // The hint shows only when the options say so; this check runs on every fade-in
                // that ends here.
                if (OptionsManager.getInstance().showFirstLaunchHint()) {
                    DialogManager.getInstance().showHint();
                }
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public ICallbackAction getCallbackAction() {
                return null;
            }

            @Override
            public void onError() {

            }
        };
        ScreenFaderManager.getInstance().addFadeInListener(fadeInListener);
        ScreenFaderManager.getInstance().startFadeIn(300);

    }

    /**
     * Resume path: the main component is not told to start a level, and music comes from the
     * no-argument playMusic.
     */
    private void startGameX() {
        getComponentContainer().getGameComponents().clear();
        getComponentContainer().getDrawableGameComponents().clear();

        MainGameComponent mainGameComponent = MainGameComponent.getInstance(this);
        addGameComponent(mainGameComponent);

        initComponent();

        addGameComponent(SoundMusicManager.getInstance(this));

        LevelManager.getInstance().playMusic();
        mainGameComponent.setRunning(true);

        ActionManager.getInstance().setRunning(false);

        fadeInListener = new ICallbackListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onChange() {

            }

            @Override
            public void onFinish() {
                ScreenFaderManager.getInstance().removeFadeInListener(this);
                // Actions resume only here, once the fade-in has finished.
                ActionManager.getInstance().setRunning(true);
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public ICallbackAction getCallbackAction() {
                return null;
            }

            @Override
            public void onError() {

            }
        };
        ScreenFaderManager.getInstance().addFadeInListener(fadeInListener);
        ScreenFaderManager.getInstance().startFadeIn(300);
    }

    /**
     * Records MENU first, so the state is already set during the fade-out. Music stops as the
     * fade-out starts, and showMenuX runs when it ends.
     */
    public void showMenu() {
        StateManager.getInstance().setCurrentState(StateManager.StateGame.MENU);
        fadeOutListener = new ICallbackListener() {
            @Override
            public void onStart() {
                if (SoundMusicManager.getInstance() != null) {
                    SoundMusicManager.getInstance().stopMusic(false);
                }
            }

            @Override
            public void onChange() {

            }

            @Override
            public void onFinish() {
                ScreenFaderManager.getInstance().removeFadeOutListener(this);
                showMenuX();
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public ICallbackAction getCallbackAction() {
                return null;
            }

            @Override
            public void onError() {

            }
        };
        ScreenFaderManager.getInstance().addFadeOutListener(fadeOutListener);
        ScreenFaderManager.getInstance().startFadeOut(300);
    }

    /**
     * Replaces every component with the menu and the sound manager. The menu track starts only
     * when it is not already playing, so it is not restarted from the top.
     */
    private void showMenuX() {
        getComponentContainer().getGameComponents().clear();
        getComponentContainer().getDrawableGameComponents().clear();

        MenuComponent menuComponent = MenuComponent.getInstance(this);
        addGameComponent(menuComponent);

        initComponent();

        addGameComponent(SoundMusicManager.getInstance(this));
        if ((SoundMusicManager.getInstance() != null) && (!SoundMusicManager.getInstance().isSoundPlaying(R.raw.music_menu))) {
            SoundMusicManager.getInstance().play(R.raw.music_menu, true, false);
        }

        fadeInListener = new ICallbackListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onChange() {

            }

            @Override
            public void onFinish() {
                // After the fade-in, the splash changes to the loading animation so the next fade
                // into the game shows it. A start toast is shown, and only then does the menu
                // accept input.
                ScreenFaderManager.getInstance().removeFadeInListener(this);

                setLoadingScreen();

                DialogManager.getInstance().showToast(R.drawable.icon_light02, R.string.messageClickStart, true, true);

                MenuComponent.getInstance().setInputable(true);
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public ICallbackAction getCallbackAction() {
                return null;
            }

            @Override
            public void onError() {

            }
        };
        ScreenFaderManager.getInstance().addFadeInListener(fadeInListener);
        ScreenFaderManager.getInstance().startFadeIn(300);
    }

    /**
     * Records QUIT so that a later direct() opens the menu, and releases sound before asking the
     * activity to quit.
     */
    public void quit() {
        StateManager.getInstance().setCurrentState(StateManager.StateGame.QUIT);
        if (SoundMusicManager.getInstance() != null) {
            SoundMusicManager.getInstance().clean();
        }
        getActivity().quit();
    }

    @Override
    protected void onDie() {

        // Sound is released before the base thread dies.
        if (SoundMusicManager.getInstance() != null) {
            SoundMusicManager.getInstance().clean();
        }

        // A failure while hiding the dialog is only logged, so super.onDie still runs.
        try {
            if (DialogManager.getInstance() != null) {
                DialogManager.getInstance().hideDialog();
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while closing dialog");
        }

        super.onDie();

    }

}
