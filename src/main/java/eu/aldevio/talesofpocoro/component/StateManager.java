package eu.aldevio.talesofpocoro.component;

public class StateManager {
	private static final String TAG = "StateManager";

	public enum StateGame {
		PLAYING, MENU, QUIT;
	}

	/** The singleton for the class StateManager */
	private static StateManager singleton;

	public boolean paused = false;

	private StateGame currentState;

	private Exception exception;

	/**
	 * Builds the instance of the class if needs be
	 */
	public static synchronized StateManager getInstance() {
		if (singleton == null) {
			synchronized (StateManager.class) {
				singleton = new StateManager();
			}
		}
		return singleton;
	}

	private StateManager() {
		// Nothing to do here
	}

	/**
	 * Freeze the whole game.
	 */
	public void pauseGame() {
		// Repeated calls do nothing, so System.gc() runs only on an actual state change.
		if (!paused) {
			paused = true;
			System.gc();
		}
	}

	/**
	 * Reverse the effect of the pause.
	 */
	public void unpauseGame() {
		if (paused) {
			System.gc();
			paused = false;
		}
	}

	/**
	 * Do anything possible to clean the handler and its dependencies
	 */
	public void clean() {
		// Nullify the singleton
		singleton = null;
	}

	public StateGame getCurrentState() {
		return currentState;
	}

	public void setCurrentState(StateGame currentUiState) {
		this.currentState = currentUiState;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

}
