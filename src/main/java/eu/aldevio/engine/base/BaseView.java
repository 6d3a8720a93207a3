package eu.aldevio.engine.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import eu.aldevio.engine.input.IAllInputListener;
import eu.aldevio.engine.input.IOnTouchListener;
import eu.aldevio.engine.input.IOnTrackballListener;
import eu.aldevio.engine.input.ITouchListenable;

import java.util.concurrent.Semaphore;

/**
 * The base view class that handles inputs and forwards the surface events to
 * its {@link BaseThread}.
 * 
 */
public abstract class BaseView extends SurfaceView implements SurfaceHolder.Callback, ITouchListenable, IAllInputListener {
	private static String TAG = "Baseview";

	/**
	 * A shared semaphore with a single permit, used to achieve mutual
	 * exclusion.
	 */
	protected static final Semaphore eglSemaphore = new Semaphore(1);
	/**
	 * The current {@link BaseThread} used by this {@link BaseView}.
	 */
	private BaseThread thread;
	/**
	 * The current GLWrapper. May be null, if not, will wrap the current
	 * {@link GL} object.
	 */
	private IGLWrapper glWrapper;
	/**
	 * The {@link SurfaceHolder}, used by {@link BaseThread} to handle the
	 * acquisition of the {@link Surface} and {@link Canvas} items to draw in.
	 */
	private SurfaceHolder surfaceHolder;
	/**
	 * The current {@link BaseActivity}. Currently not used, but may be useful.
	 */
	private BaseActivity activity;
	/**
	 * The current {@link IOnTouchListener}. If null, the
	 * {@link #onTouchEvent(MotionEvent)} will return false, if not, will return
	 * {@link IOnTouchListener#onTouch(View, MotionEvent)} 's returned value.
	 */
	private IOnTouchListener touchListener;
	/**
	 * A field stating if the size has changed. Starts as true, and is changed
	 * through {@link #setSizeChanged(boolean)}.
	 */
	private boolean sizeChanged = true;
	/**
	 * Wether or not this {@link ITouchListenable} is inputable. If not, doesn't
	 * handle inputs.
	 */
	private boolean inputable;
	/**
	 * The current {@link IOnTrackballListener}. If null, the trackballEvent
	 * is handled by the superclass, if not, will return
	 * {@link IOnTrackballListener#onTrackball(View, MotionEvent)} 's returned
	 * value.
	 */
	private IOnTrackballListener trackballListener;

	/**
	 * The current {@link OnKeyListener}. If null, the {@link #onKeyDown} 
	 * and {@link #onKeyUp} methods are handled by the superclass, if not, will return
	 * {@link OnKeyListener#onKey(View, int, KeyEvent)} 's returned
	 * value.
	 */
	private OnKeyListener keyListener;
	
	/**
	 * The view starts with no thread. setThread must be called before the surface is created,
	 * because the surface callbacks, focus, pause and detach handlers all use the thread without a
	 * null check.
	 */
	public BaseView(BaseActivity activity, Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = activity;
		init();
	}

	public BaseView(BaseActivity activity, Context context) {
		super(context);
		this.activity = activity;
		init();
	}

	/**
	 * Setups the surface to render on and registers this view as its callback.
	 */
	private void init() {
		// Set the focusable to true (avoids skipped inputs, and always get the input)
		setFocusable(true);
		// Keeps the view focusable in touch mode, so key events still reach it after the user has
		// touched the screen.
		setFocusableInTouchMode(true);
		surfaceHolder = getHolder();
		// Registers this view, so surfaceCreated, surfaceChanged and surfaceDestroyed are called
		// on it.
		surfaceHolder.addCallback(this);
		// Define the surface as a GPU surface.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	/**
	 * Gets the {@link SurfaceHolder}, used to create the render surface.
	 * 
	 * @return The current {@link SurfaceHolder}.
	 */
	public SurfaceHolder getSurfaceHolder() {
		return surfaceHolder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A finished thread is joined and replaced by a fresh one from getNewThread. A Java Thread
		// cannot be started a second time.
		if (thread.isDone()) {
			thread.requestExitAndWait();
			thread = getNewThread();
		}

		thread.surfaceCreated();
		// A thread that is still alive takes the recreated surface through surfaceCreated above;
		// only a new one is started, because Thread.start throws on a thread started before.
		try {
			if (thread.getState() == Thread.State.NEW) {
				thread.start();
			}
		} catch (IllegalThreadStateException e) {
			Log.w(TAG, e.getMessage());
			thread.requestExitAndWait();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only notifies the thread. The thread itself is stopped in onDetachedFromWindow.
		thread.surfaceDestroyed();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// w and h are the new surface size in pixels.
		thread.onWindowResize(w, h);
	}

	/**
	 * Pauses the current {@link BaseThread}.
	 * 
	 * @see BaseThread#onPause()
	 */
	public void onPause() {
		thread.onPause();
	}

	/**
	 * Resumes the current {@link BaseThread}.
	 * 
	 * @see BaseThread#onResume()
	 */
	public void onResume() {
		thread.onResume();
	}

	/**
	 * Call the {@link BaseThread}'s onWIndowFocus method with correct
	 * parameters, calling this method when focus is gained or lost for current
	 * {@link View}.
	 * 
	 * @param hasFocus
	 *            Indicates if the window now has focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// super runs first, so the View's own focus handling is kept.
		thread.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Sets the event of the current {@link BaseThread}.
	 * 
	 * @param r
	 *            The {@link Runnable} to execute on one of the
	 *            {@link BaseThread}'s loop iterations.
	 */
	public void setEvent(Runnable r) {
		thread.setEvent(r);
	}

	/**
	 * Handles the {@link BaseThread} when this {@link View} is detached from
	 * its {@link Dialog} or {@link Activity} Calls for the thread to stop when
	 * the {@link View} has been detached from its window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Blocks the calling UI thread until the render thread has exited.
		thread.requestExitAndWait();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no touch listener set, the event is reported as not consumed.
		boolean digested = false;
		if (touchListener != null)
			digested = touchListener.onTouch(this, event);

		// Throttle touch events by waiting a short time on the holder
		synchronized (surfaceHolder) {
			// wait releases the holder's monitor, so other code synchronized on surfaceHolder can
			// run during the pause. A notify on it ends the pause before 20 ms. An interrupt is
			// printed, and the result is still returned.
			try {
				surfaceHolder.wait(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return digested;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The same onKey handles both key down and key up, so the listener has to tell them apart
		// by the event's action.
		return keyListener == null ? super.onKeyDown(keyCode, event) : keyListener.onKey(this, keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		return keyListener == null ? super.onKeyUp(keyCode, event) : keyListener.onKey(this, keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		
		// With no listener set, the superclass handles the event. Otherwise the listener's result
		// is returned as is.
		return trackballListener == null ? super.onTrackballEvent(event) : trackballListener.onTrackball(this, event);
	}
	
	@Override
	public void setTouchListener(IOnTouchListener touchListener) {
		this.touchListener = touchListener;
	}

	/**
	 * Gets the pointer to the current {@link IOnTouchListener}.
	 * 
	 * @return The current IOnTouchListener.
	 */
	public IOnTouchListener getTouchListener() {
		return touchListener;
	}

	/**
	 * @return the keyListener
	 */
	public OnKeyListener getKeyListener() {
		return keyListener;
	}

	/**
	 * @param keyListener the keyListener to set
	 */
	public void setKeyListener(OnKeyListener keyListener) {
		this.keyListener = keyListener;
	}

	/**
	 * @return the trackballListener
	 */
	public IOnTrackballListener getTrackballListener() {
		return trackballListener;
	}

	/**
	 * Sets the {@link IAllInputListener} on this class, setting by this way
	 * {@link IOnTouchListener}, {@link IOnTrackballListener} and
	 * {@link OnKeyListener}.
	 * 
	 * @param allInputListener
	 */
	public void setAllInputListener(IAllInputListener allInputListener) {
		// The one object is stored as all three listeners. Passing this view installs its own
		// handlers below, which return false for every event. Key and trackball events then no
		// longer reach the superclass.
		setTouchListener(allInputListener);
		setTrackballListener(allInputListener);
		setKeyListener(allInputListener);
	}
	/**
	 * @param trackballListener the trackballListener to set
	 */
	public void setTrackballListener(IOnTrackballListener trackballListener) {
		this.trackballListener = trackballListener;
	}
	
	/**
	 * Default handlers consume nothing.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onTrackball(View view, MotionEvent event) {
		return false;
	}
		
	/**
	 *
	 * @return the {@link BaseThread}
	 */
	protected BaseThread getThread() {
		return thread;
	}

	/**
	 *
	 * @return A pointer on the sizeChanged boolean
	 */
	protected boolean isSizeChanged() {
		return sizeChanged;
	}

	/**
	 * Sets the pointer to the sizeChanged boolean.
	 * 
	 * @param sizeChanged
	 *            The sizeChanged to set
	 */
	public void setSizeChanged(boolean sizeChanged) {
		this.sizeChanged = sizeChanged;
	}

	/**
	 * Sets the {@link BaseView#surfaceHolder} attribute.
	 * 
	 * @param surfaceHolder
	 *            The {@link BaseView#surfaceHolder} to set
	 */
	protected void setSurfaceHolder(SurfaceHolder surfaceHolder) {
		// Only the field is replaced. The callback stays registered on the holder from init, and
		// onTouchEvent then waits on the new object.
		this.surfaceHolder = surfaceHolder;
	}

	/**
	 *
	 * @return A pointer to the {@link BaseView#glWrapper}.
	 */
	protected IGLWrapper getGlWrapper() {
		return glWrapper;
	}

	/**
	 * Sets the {@link BaseView#glWrapper} attribute.
	 * 
	 * @param glWrapper
	 *            The {@link BaseView#glWrapper} to set
	 */
	protected void setGlWrapper(IGLWrapper glWrapper) {
		this.glWrapper = glWrapper;
	}

	/**
	 *
	 * @return A new Thread for this class.
	 */
	public abstract BaseThread getNewThread();

	/**
	 * Sets the @link{BaseView#thread} attribute.
	 * 
	 * @param thread
	 *            The {@link BaseView#thread} to set
	 */
	protected void setThread(BaseThread thread) {
		// Must be set before the first surface callback.
		this.thread = thread;
	}

	/**
	 *
	 * @return The current {@link BaseActivity}
	 */
	public BaseActivity getActivity() {
		return activity;
	}

	/**
	 * Inherited from {@link ITouchListenable}.
	 * 
	 * @return true if inputs are taken account.
	 */
	@Override
	public boolean isInputable() {
		return inputable;
	}

	/**
	 * @param inputable if set to true, inputs will be taken account, else,
	 * inputs will not be taken account.
	 */
	@Override
	public void setInputable(boolean inputable) {
		this.inputable = inputable;
	}

	/**
	 * Sets the {@link BaseView#activity} attribute.
	 * 
	 * @param activity
	 *            The {@link BaseView#activity} to set
	 */
	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}
}
