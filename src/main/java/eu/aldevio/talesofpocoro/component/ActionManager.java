/*
 * Turns key, trackball and touch input from a view into game actions and camera moves, using a
 * single shared instance. Key handlers store the current action, and update resends it to every
 * registered listener on each frame until a key release clears it. Trackball motion sets a
 * per-frame camera shift: an invisible tile is placed at the hero's position, the camera tracks it
 * and shifts it, and tracking returns to the hero after a second with no motion. Touches are
 * converted into tile coordinates and passed to the people manager. Input is only taken while the
 * manager is running and inputable.
 */
package eu.aldevio.talesofpocoro.component;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.base.BaseView;
import eu.aldevio.engine.camera.Camera;
import eu.aldevio.engine.camera.CameraManager;
import eu.aldevio.engine.component.IGameComponent;
import eu.aldevio.engine.gfx.TextureManager;
import eu.aldevio.engine.input.IAllInputListener;
import eu.aldevio.engine.input.IOnTouchListener;
import eu.aldevio.talesofpocoro.bean.Action;
import eu.aldevio.talesofpocoro.bean.Hero;
import eu.aldevio.talesofpocoro.bean.Tile;
import eu.aldevio.talesofpocoro.common.IActionListener;

import java.util.ArrayList;

/**
 * Components which manage user actions during the game. Listen to all the events of the listened view (through an all-input listener set on the listened view) and help the launching of high level action on sprite, like walking
 */
public class ActionManager implements IGameComponent, IAllInputListener {

	public static final int INPUT_BLOCK_TIME = 0;
	private static final String TAG = "ActionManager";

	private static ActionManager singleton;

	private BaseThread parentThread;

	private IOnTouchListener preTouchListener;

	private ArrayList<IActionListener> tmpRegisteredListeners;
	private IActionListener[] registeredListeners;
	private Action actionToDispatch;

	private int timeBeforeInputable;
	private boolean inputable;

	private int screenHeight;
	private int initX, initY;
	private int moveCameraX, moveCameraY;
	private long lastCameraMove;

	private Hero hero;
	private Camera camera;

	private boolean running;
	private boolean cameraMode;

	private final int CAMERA_TIMEOUT = 1000;
	private final float CAMERA_THRESHOLD = 0.05f;
	private final float CAMERA_FACTOR = 15;
	public Tile dummySprite;

	/**
	 * Input starts disabled with no delay left, so the first running update switches it on.
	 * dummySprite is the hidden anchor the camera follows while the trackball moves it.
	 */
	protected ActionManager(BaseThread parentThread) {
		super();
		this.parentThread = parentThread;

		this.setInputable(false);

		dummySprite = new Tile(TextureManager.getInstance().getTexture("white"), 0, 0, 0);
		dummySprite.setVisible(false);
	}

	/**
	 * The first call creates the instance and later calls only rebind its parent thread. After
	 * clean, the next call builds a fresh instance.
	 */
	public static synchronized ActionManager getInstance(BaseThread parentThread) {
		if (singleton == null) {
			synchronized (ActionManager.class) {
				singleton = new ActionManager(parentThread);
			}
		} else {
			singleton.setParentThread(parentThread);
		}
		return singleton;
	}

	/**
	 * Returns null before the first call with a thread, or after clean.
	 */
	public static synchronized ActionManager getInstance() {
		return singleton;
	}

	@Override
	public void initComponent() {
	}

	@Override
	public void update(long elapsedMilliseconds) {
		if (running) {
			if (inputable) {

				// The camera and hero are looked up lazily on each update until both are found,
				// because their managers may not exist yet.
				if (camera == null && CameraManager.getInstance() != null) {
					camera = CameraManager.getStaticCurrentCamera();
				}

				if (hero == null && HeroManager.getInstance() != null) {
					hero = HeroManager.getInstance().getHero();
				}

				// The stored action is resent on every update, not just once, so a held direction
				// keeps reaching the listeners.
				if (actionToDispatch != null && registeredListeners != null) {
					for (int i = 0; i < registeredListeners.length; i++) {
						registeredListeners[i].receiveAction(actionToDispatch);
					}
				}

				// Until the camera exists there is nothing to move or to track the hero with.
				if (camera != null && (moveCameraX != 0 || moveCameraY != 0)) {
					// On the first shifted frame the anchor is moved onto the hero before the
					// camera is switched to it, so the view does not jump.
					if (camera.getTrackedSprite() != dummySprite && hero != null) {
						dummySprite.setDrawX(hero.getDrawX());
						dummySprite.setDrawY(hero.getDrawY());
						camera.setTrackedSprite(dummySprite);
					}
					dummySprite.setDrawX((dummySprite.getDrawX() + moveCameraX));
					dummySprite.setDrawY((dummySprite.getDrawY() + moveCameraY));
				} else if (camera != null && lastCameraMove + CAMERA_TIMEOUT < System.currentTimeMillis()) {
					camera.setTrackedSprite(hero);
				}

			} else {
				// Counts the delay down and re-enables input once it reaches zero.
				timeBeforeInputable -= elapsedMilliseconds;

				if (timeBeforeInputable <= 0) {
					timeBeforeInputable = 0;
					this.setInputable(true);
				}
			}
		}
	}

	@Override
	public void clean() {
		this.running = false;
		this.parentThread = null;

		this.actionToDispatch = null;

		this.registeredListeners = null;
		if (tmpRegisteredListeners != null) {
			tmpRegisteredListeners.clear();
		}
		tmpRegisteredListeners = null;

		this.preTouchListener = null;

		singleton = null;
	}

	@Override
	public void catchException(Exception e) {
	}

	/**
	 * Sets this manager as the input listener of the given view
	 * 
	 * @param listenedView the view whose input is listened to
	 */
	public void addListenedView(BaseView listenedView) {
		if (listenedView != null) {
			listenedView.setAllInputListener(this);
		}
	}

	/**
	 * Duplicate listeners are ignored. After each add, the list is copied into an array so update
	 * can loop without building an iterator.
	 */
	public void addRegisteredListeners(IActionListener actionListenerToRegister) {
		if (registeredListeners == null) {
			// The list is rebuilt whenever no array exists yet, which includes the case where
			// earlier calls only passed null.
			tmpRegisteredListeners = new ArrayList<IActionListener>();
		}

		if (actionListenerToRegister != null) {
			if (tmpRegisteredListeners.contains(actionListenerToRegister)) {
				return;
			} else {
				tmpRegisteredListeners.add(actionListenerToRegister);
				registeredListeners = tmpRegisteredListeners.toArray(new IActionListener[tmpRegisteredListeners.size()]);
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		Log.d(TAG, "Key event : " + event.toString());

		// The back key is consumed here, except for a non-down event carrying that scan code,
		// which goes on to the pause toggle.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (event.getScanCode() != 158 || event.getAction() == KeyEvent.ACTION_DOWN)) {
			return true;
		}

		if (inputable) {
			return dispatchAction(findActionForKey(event));
		}

		return false;
	}

	/**
	 * A touch on a being's tile surprises it. The screen's y points down and the scene's up.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		Log.v(TAG, "Touch Event : " + event);
		Camera touchedCamera = CameraManager.getStaticCurrentCamera();
		if (event.getAction() == MotionEvent.ACTION_DOWN && touchedCamera != null && PeopleManager.getInstance() != null) {
			// For example, with a view 480 high, a touch at y 100 and camera y 0, the scene y is
			// 380 before the division by Tile.TILE_SIZE.
			return PeopleManager.getInstance().checkForTouchedBeing(((int) event.getX() + touchedCamera.getX()) / Tile.TILE_SIZE,
					(v.getHeight() - (int) event.getY() + touchedCamera.getY()) / Tile.TILE_SIZE);
		}
		return false;
	}

	@Override
	public boolean onTrackball(View v, MotionEvent event) {

		Log.d(TAG, "Trackball event : " + event.toString());

		if (event != null) {
			float xVal = event.getAxisValue(MotionEvent.AXIS_Z);
			float yVal = event.getAxisValue(MotionEvent.AXIS_RZ);

			// Values within ±CAMERA_THRESHOLD become 0 as a dead zone. The y value is negated.
			float xFactoredVal = xVal < -CAMERA_THRESHOLD ? xVal : xVal > CAMERA_THRESHOLD ? xVal : 0;
			float yFactoredVal = yVal < -CAMERA_THRESHOLD ? -yVal : yVal > CAMERA_THRESHOLD ? -yVal : 0;
			// The int cast truncates toward zero: 0.5 becomes 7, but 0.06 gives 0.9, which becomes
			// 0. The shift stays in effect until another trackball event changes it.
			moveCameraX = (int) (xFactoredVal * CAMERA_FACTOR);
			moveCameraY = (int) (yFactoredVal * CAMERA_FACTOR);

			Log.d(TAG, "Camera move : " + xVal + ":" + yVal);
			if (moveCameraX != 0 || moveCameraY != 0) {
				lastCameraMove = System.currentTimeMillis();
			}
		}

		// Returns false so the event is not marked as consumed.
		return false;
	}

	private Action findActionForKey(KeyEvent event) {
		Action actionToNotify = null;

		if (event != null) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
					return Action.moveUpAction;
				}
				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
					return Action.moveDownAction;
				}
				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
					return Action.moveLeftAction;
				}
				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
					return Action.moveRightAction;
				}
			}

			if (event.getAction() == KeyEvent.ACTION_UP) {
				// Release of menu, start or back toggles the pause. When pausing, it also opens
				// the in-game menu for the current level.
				if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (StateManager.getInstance().paused) {
						StateManager.getInstance().unpauseGame();
					} else {
						StateManager.getInstance().pauseGame();
						DialogManager.getInstance().showIngameMenu(LevelManager.getInstance().getCurrentLevel());
					}
					// Input is blocked and the delay set to zero, so it comes back on the next
					// update. The flag is set directly here, so the pre-touch listener is only
					// told when input is re-enabled.
					this.inputable = false;
					this.timeBeforeInputable = 0;
					// dummyAction makes the key count as handled without replacing the stored
					// action.
					actionToNotify = Action.dummyAction;
				} else {
					// Releasing any other key clears the stored action, which ends the repeated
					// sending in update.
					this.actionToDispatch = null;
				}
			}
		}

		return actionToNotify;
	}

	/**
	 * Returns true for any non-null action. dummyAction is accepted but not stored.
	 */
	public boolean dispatchAction(Action actionToDispatch) {
		boolean dispatched = false;

		if (actionToDispatch != null) {

			if (actionToDispatch != Action.dummyAction) {
				this.actionToDispatch = actionToDispatch;
			}

			dispatched = true;
		}

		return dispatched;
	}

	public void cleanInput() {
		this.actionToDispatch = null;
	}

	@Override
	public BaseThread getParentThread() {
		return parentThread;
	}

	@Override
	public boolean isInputable() {
		return inputable;
	}

	@Override
	public void setInputable(boolean inputable) {
		this.inputable = inputable;
		// Keeps the pre-touch listener's input state in step with this manager's.
		if (preTouchListener != null) {
			preTouchListener.setInputable(inputable);
		}
	}

	public IOnTouchListener getPreTouchListener() {
		return preTouchListener;
	}

	public void setPreTouchListener(IOnTouchListener preTouchListener) {
		this.preTouchListener = preTouchListener;
	}

	@Override
	public void setParentThread(BaseThread thread) {
		parentThread = thread;
	}

	public Action getActionToDispatch() {
		return actionToDispatch;
	}

	public void setActionToDispatch(Action actionToDispatch) {
		this.actionToDispatch = actionToDispatch;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setRunning(boolean running) {
		this.running = running;
		// Stopping drops the pending action, so it is not resent when the manager runs again.
		if (!running) {
			this.actionToDispatch = null;
		}
	}

}
