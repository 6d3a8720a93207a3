package eu.aldevio.engine.base;

import android.content.Context;
import android.util.Log;

import eu.aldevio.engine.component.ComponentContainer;
import eu.aldevio.engine.component.IDrawableGameComponent;
import eu.aldevio.engine.component.IGameComponent;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL rendering thread. It does not draw anything itself: it drives the EGL surface and lets the registered
 * components draw through their drawGL implementation.
 */
public class BaseThread extends Thread implements IDrawableGameComponent {

	// ===========================================================
	// Statics
	// ===========================================================

	private static final String TAG = BaseThread.class.getName();

	// ===========================================================
	// Fields
	// ===========================================================

	private boolean done = false;

	/** ui view */
	private BaseView view;

	/** Renderer */
	private BaseGLRenderer glRenderer;

	/**
	 * Receives update, initGL and drawGL for every registered component.
	 */
	private ComponentContainer componentContainer;

	/** Widh of the view ( not the screen ) */
	private int width = 0;

	/** Height of the view ( not the screen ) */
	private int height = 0;

	private boolean contextLost;

	private EglHelper eglHelper;

	private boolean wipeOnExit;

	private boolean hasSurface;

	private boolean hasFocus;

	private boolean paused;

	private Runnable event;

	/**
	 * Starts at 0, so the first elapsed time is the whole clock value unless setLastTime is called
	 * first.
	 */
	private long lastTime;
	
	private boolean running;

	// ===========================================================
	// Constructors
	// ===========================================================

	public BaseThread(BaseView view) {
		super();
		this.view = view;
		this.setName("GLThread");
		this.componentContainer = new ComponentContainer(this);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public void run() {
		try {
			// The semaphore is static in BaseView, so only one GL thread drives EGL at a time.
			BaseView.eglSemaphore.acquire();
		} catch (InterruptedException e) {
			Log.w(TAG, e);
			return;
		}
		try {
			guardedRun();
		} catch (InterruptedException e) {
			Log.w(TAG, e);
		} finally {
			BaseView.eglSemaphore.release();
		}
	}

	private void guardedRun() throws InterruptedException {
		GL10 gl = null;
		boolean initGlRenderer = true;

		// gl is still null here; setGl supplies the real interface once a surface exists.
		glRenderer = new BaseGLRenderer(this, gl, BaseGLRenderer.RenderingType.FULL_2D);
		eglHelper = new EglHelper();

		/** Init the eglhelper */
		int[] configSpec = glRenderer.getConfigSpec();
		eglHelper.start(configSpec);

		// Main loop here
		while (!done) {
			boolean lostEglContext = false;
			boolean createGlInterface;
			int w;
			int h;

			// Update the asynchronous state (surface, context, sizes, ...)
			synchronized (this) {

				// The event runs on every pass while this monitor is held, so the synchronized
				// callbacks block until it returns.
				if (event != null) {
					event.run();
				}

				/** thread is on pause */
				if (paused) {
					// The user went away, stop rendering ASAP
					eglHelper.finish();
					lostEglContext = true;
				}

				// The wait is re-checked after every notify. onPause does not notify, because a
				// thread that is rendering sees paused on its next pass.
				if (needToWait()) {
					while (needToWait()) {
						wait();
					}
				}
				
				// Checked after waking so an exit request made during the wait stops the loop
				// without drawing.
				if (done) {
					break;
				}
				
				/** need to refresh all component or component size is not the same */
				createGlInterface = this.view.isSizeChanged();
				// Copied under the lock so the rest of the frame uses one consistent size.
				w = this.width;
				h = this.height;

				this.view.setSizeChanged(false);
			}

			// The eglHelper stop the eglSurface and eglContext
			if (lostEglContext) {
				// The old context and everything loaded into it are gone, so the renderer and the
				// components are initialized again.
				eglHelper.start(configSpec);
				initGlRenderer = true;
				createGlInterface = true;
			}

			/** We need to create gl interface */
			if (createGlInterface || gl == null) {
				/** create OpenGL instance for the egl context */
				gl = (GL10) eglHelper.createSurface(this.view.getSurfaceHolder(), this.view.getGlWrapper());
				// Replaces the renderer's size and frame with the view's current ones.
				glRenderer.setGl(gl);
			}

			boolean sizeChanged;
			if (this.width != glRenderer.getWidthViewPort() || this.height != glRenderer.getHeightViewPort()) {
				sizeChanged = true;
			}else{
				sizeChanged = false;
			}

			/** need to init render */
			if (initGlRenderer) {
				// Renderer state is set first so components initialize against a ready GL setup.
				glRenderer.initGL(glRenderer);
				initGlRenderer = false;
				this.initGL(glRenderer);
			}

			if (sizeChanged) {
				glRenderer.resize(w, h);
			}

			/** draw OpenGL if size of view is not empty */
			if (w > 0 && h > 0) {
				this.update();
				this.glRenderer.drawGL(this.glRenderer);
				// The renderer clears the buffer before the components draw.
				this.drawGL(this.glRenderer);

				/** display OpenGL buffer */
				eglHelper.swap();

			}

		}

		if (gl != null && glRenderer != null) {
			try {

				glRenderer.shutdown(gl);

				eglHelper.finish();
			} catch (Exception exception) {
				Log.w(TAG, "Error while shutting down gl");
			}
		} else {
			eglHelper.finish();
		}
	}

	private boolean needToWait() {
		// done overrides every other condition so an exit request is never blocked by the wait.
		return (paused || !hasFocus || !hasSurface || contextLost) && !done;
	}

	public void surfaceCreated() {
		// Notify the GLThread that the surface has been created.
		synchronized (this) {
			hasSurface = true;
			contextLost = false;
			notify();
		}
	}

	public void surfaceDestroyed() {
		// Notify the GLThread that the surface is about to be destroyed.
		synchronized (this) {
			hasSurface = false;
			notify();
		}
	}

	public void onPause() {
		synchronized (this) {
			paused = true;
		}
	}

	public void onResume() {
		synchronized (this) {
			paused = false;
			notify();
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		synchronized (this) {
			this.hasFocus = hasFocus;
			// Only gaining focus wakes the thread; losing focus is noticed on the next pass.
			if (this.hasFocus == true) {
				notify();
			}
		}
	}

	public void onWindowResize(int w, int h) {
		synchronized (this) {
			this.width = w;
			this.height = h;

			// The size is flagged as changed only when the view reports a different size.
			if (this.view.getHeight() != h || this.view.getWidth() != w) {
				this.view.setSizeChanged(true);
			}
		}

	}

	/**
	 * Ask the GL thread to stop, wait for it to finish, then run onDie.
	 */
	public void requestExitAndWait() {
		// don't call this from GLThread thread or it is a guaranteed
		// deadlock!
		if (Thread.currentThread() == this) {
			Log.e(TAG, "Cannot call requestExitAndWait from the GL thread.");
			throw new RuntimeException("Cannot call requestExitAndWait from the GL thread.");
		}
		synchronized (this) {
			done = true;
			notify();
		}

		try {
			join();
		} catch (InterruptedException ex) {
			// The interrupt is restored, and onDie still runs.
			Thread.currentThread().interrupt();
		}

		onDie();
	}

	protected void onDie() {
		// The activity's onDestroy is left to the system, which calls it once.
		BaseGLRenderer.ZOOM = 0f;
		if (this.isWipeOnExit()) {
			System.exit(0);
		}
	}

	/**
	 * Set an "event" to be run on the GL rendering thread at every frame until it is cleared.
	 * 
	 * @param r
	 *            the runnable to be run on the GL rendering thread.
	 */
	public void setEvent(Runnable r) {
		// The runnable repeats on every frame until clearEvent is called; it is not a one-shot
		// task.
		synchronized (this) {
			event = r;
		}
	}

	/** Remove the event from tne thread */
	public void clearEvent() {
		synchronized (this) {
			this.event = null;
		}
	}

	@Override
	public void clean() {
		this.done = true;
		
		if (this.componentContainer != null) {
			this.componentContainer.clean();
		}
	}

	/**
	 * init Gl elements to display
	 */
	@Override
	public void initGL(BaseGLRenderer glRenderer) {
		this.componentContainer.initGL(glRenderer);
	}

	/**
	 * draw Gl elements to display, all the drawing methods have to be here */
	@Override
	public void drawGL(BaseGLRenderer glRenderer) {
		this.componentContainer.drawGL(glRenderer);
	}

	/**
	 * update every component of the Thread
	 */
	private void update() {
		// calculate elapsed time in milliseconds
		long elapsedMilliseconds = System.currentTimeMillis() - lastTime;
		lastTime = System.currentTimeMillis();

		// never pass a negative elapsed time (clock changes)
		if (elapsedMilliseconds < 0) {
			// A clock set backwards would otherwise give a negative time step.
			elapsedMilliseconds = 0;
		}

		// call update
		this.update(elapsedMilliseconds);
	}

	@Override
	public void catchException(Exception exception) {

	}

	@Override
	public void update(long elapsedMilliseconds) {
		this.componentContainer.update(elapsedMilliseconds);

	}

	public void updateThreadInComponents() {
		this.componentContainer.updateThreadInComponents(this);
	}

	public void addGameComponent(IGameComponent component) {
		this.componentContainer.addGameComponent(component);
	}

	public void addGameComponentBefore(IGameComponent componentToAdd, IGameComponent beforeComponent) {
		this.componentContainer.addGameComponentBefore(componentToAdd, beforeComponent);
	}

	public void removeGameComponent(IGameComponent component) {
		this.componentContainer.removeGameComponent(component);
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public Context getContext() {
		return (this.view != null ? this.view.getContext() : null);
	}

	@Override
	public BaseThread getParentThread() {
		// The thread is the root of the component tree, so it has no parent.
		return null;
	}

	@Override
	public void setParentThread(BaseThread parentThread) {

	}

	@Override
	public void initComponent() {
		Log.d(TAG, "init Component");
		if (this.componentContainer != null) {
			this.componentContainer.initComponent();
		}
	}

	public ComponentContainer getComponentContainer() {
		return this.componentContainer;
	}

	public void setComponentContainer(ComponentContainer componentContainer) {
		this.componentContainer = componentContainer;
	}

	public BaseView getView() {
		return view;
	}

	public BaseGLRenderer getGlRenderer() {
		return glRenderer;
	}

	public void setGlRenderer(BaseGLRenderer glRenderer) {
		this.glRenderer = glRenderer;
	}

	public BaseActivity getActivity() {
		return (this.view != null ? this.view.getActivity() : null);
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isDone() {
		return done;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isWipeOnExit() {
		return wipeOnExit;
	}

	public void setWipeOnExit(boolean wipeOnExit) {
		this.wipeOnExit = wipeOnExit;
	}
}
