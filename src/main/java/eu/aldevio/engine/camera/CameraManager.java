package eu.aldevio.engine.camera;

import android.graphics.Rect;
import android.view.View;

import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.component.IGameComponent;

import java.util.ArrayList;

/**
 * The singleton {@link Camera} manager of the engine. To use it, use :
 * CameraManager.getInstance().getNewCamera(View, boundaries); for a
 * 2D {@link Camera}, or
 * CameraManager.getInstance().getNewCamera3D(View, boundaries, positionX,
 * positionY, positionZ); for a 3D
 * {@link Camera3D}.
 * 
 */
public class CameraManager implements IGameComponent {
	@SuppressWarnings("unused")
	private static final String TAG = "CameraManager";
	/**
	 * The static, singleton {@link CameraManager} object that is uniquely
	 * instanciated. It will be returned by the {@link #getInstance()} method.
	 */
	private static CameraManager singleton;
	/**
	 * A pointer to the parent {@link BaseThread} for this
	 * {@link IGameComponent}.
	 */
	private BaseThread parentThread;
	/**
	 * All the {@link Camera}s created by this manager.
	 */
	private ArrayList<Camera> cameras;
	/**
	 * A pointer to the current {@link Camera}.
	 */
	private Camera currentCamera;

	/**
	 * Tells wether the current {@link CameraManager} is running.
	 */
	private boolean running;

	/**
	 * Gets the singleton {@link CameraManager}, but needs to specifie a parent
	 * thread, and should be only used at the beginning to get the
	 * {@link CameraManager} and inject the parent thread. Otherwise, you may
	 * prefere using {@link #getInstance()} to only get the already existing
	 * instance of {@link CameraManager}.
	 * 
	 * @param parentThread
	 *            {@link BaseThread} parent thread.
	 * @return The singleton {@link CameraManager} instance.
	 */
	public static synchronized CameraManager getInstance(BaseThread parentThread) {
		// First call creates the manager. Later calls only replace its parent thread. The
		// method-level lock already serializes creation.
		if (singleton == null)
			synchronized (CameraManager.class) {
				singleton = new CameraManager(parentThread);
			}
		else
			singleton.setParentThread(parentThread);
		return singleton;
	}

	/**
	 * Gets the existing singleton {@link CameraManager}. Should be used more in
	 * the code than {@link #getInstance(BaseThread)} which should only be used
	 * to get the first instance and inject things into it.
	 * 
	 * @return The singleton {@link CameraManager} instance. May be null if not
	 *         created.
	 */
	public static synchronized CameraManager getInstance() {
		return singleton;
	}

	private CameraManager(BaseThread parentThread) {
		this.parentThread = parentThread;
		cameras = new ArrayList<Camera>();
	}

	/**
	 * Called on quiting the application
	 */
	public void clean() {
		// Clears the singleton, so getInstance() returns null until getInstance(BaseThread) builds
		// a new manager. References held to the old manager keep working, with a null camera list.
		running = false;
		parentThread = null;
		cameras = null;
		currentCamera = null;
		singleton = null;
	}

	/**
	 * @return : Gets a new {@link Camera} object.
	 */
	public Camera getNewCamera(View view, Rect boundaries) {
		Camera newCam = new Camera(view, boundaries);
		// The list may be null after clean. It is recreated here.
		if (cameras == null)
			cameras = new ArrayList<Camera>();
		// Cameras are only ever added to this list, never removed. Only the current camera is
		// updated.
		cameras.add(newCam);

		return newCam;
	}

	/**
	 * @return : Gets a new 3D {@link Camera} object.
	 */
	public Camera3D getNewCamera3D(View view, Rect boundaries, int positionX,
			int positionY, int positionZ) {
		Camera3D newCam = new Camera3D(view, boundaries, positionX, positionY,
				positionZ);
		if (cameras == null)
			cameras = new ArrayList<Camera>();
		cameras.add(newCam);

		return newCam;
	}

	/**
	 * @return : the currentCamera of type Camera
	 */
	public static Camera getStaticCurrentCamera() {
		// Requires an existing instance. After clean, or before the first getInstance(BaseThread),
		// singleton is null.
		return singleton.currentCamera;
	}

	/**
	 * @return : Gets the CurrentCamera3D of type Camera3D.
	 */
	public static Camera3D getStaticCurrentCamera3D() {
		// Throws ClassCastException when the current camera is a plain Camera. A null camera is
		// returned as null.
		return (Camera3D) singleton.currentCamera;
	}

	/**
	 * Sets the current {@link Camera}.
	 * 
	 * @param currentCamera
	 *            The camera to update.
	 */
	public void setCurrentCamera(Camera currentCamera) {
		this.currentCamera = currentCamera;
	}

	/**
	 * Updates the components of this class (mainly, updates current
	 * {@link Camera}).
	 */
	public void update(long elapsedMilliseconds) {
		// running starts false, so nothing is updated until setRunning(true) is called.
		if (running)
			if (currentCamera != null)
				currentCamera.update(elapsedMilliseconds);
	}

	/**
	 * Ignores the given exception.
	 */
	public void catchException(Exception e) {
	}

	/**
	 * Does nothing.
	 */
	public void initComponent() {
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see eu.aldevio.engine.component.IGameComponent#getParentThread()
	 */
	public BaseThread getParentThread() {
		return parentThread;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see eu.aldevio.engine.component.IGameComponent#setParentThread(eu.aldevio.engine.base.BaseThread)
	 */
	public void setParentThread(BaseThread thread) {
		this.parentThread = thread;
	}

	/**
	 * @return the running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * @param running
	 *            the running to set
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}
}
