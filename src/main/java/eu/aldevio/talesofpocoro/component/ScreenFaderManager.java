package eu.aldevio.talesofpocoro.component;

import eu.aldevio.engine.action.ICallbackListener;
import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.component.IDrawableGameComponent;
import eu.aldevio.engine.gfx.AnimatedSprite;
import eu.aldevio.engine.gfx.SpriteColor;
import eu.aldevio.engine.gfx.Texture;

import java.util.ArrayList;

/**
 * Process-wide fader drawn above the scene. It fades a full-screen colour and, when a splash
 * sprite is enabled, fades the splash as a second phase on top of the opaque colour.
 */
public class ScreenFaderManager implements IDrawableGameComponent {
	private static final String TAG = "ScreenFaderManager";

	private static ScreenFaderManager singleton;

	/** Speed of the fader image in alpha point per second */
	private static final int FADER_PAINT_SPEED = 300;

	private static final int FADER_PAINT_COLOR = -1;
	private static final int FADER_PAINT_MAX = 255;
	private static final int FADER_PAINT_MIN = 0;

	private BaseThread parentThread;

	/** True when the fader system is ready */
	private boolean faderOk;

	/** Current alpha point */
	private int alpha;

	/** Set once the current fade reached its bound */
	private boolean faderFlag;

	/** Speed of the fader */
	private int faderSpeed;
	/**
	 * Step applied to alpha in the last update; its sign decides which of screenColor or the
	 * splash receives the new alpha.
	 */
	private int incr;

	/** Listeners of the fade in effect */
	private ArrayList<ICallbackListener> faderInListenerList;

	/** Listeners of the fade out effect */
	private ArrayList<ICallbackListener> faderOutListenerList;

	/** Current fader effect paint color */
	private final SpriteColor screenColor;

	/** Paint texture for the screen fader */
	private Texture baseTexture;

	private boolean showSplash;
	private AnimatedSprite spriteSplash;

	private boolean running;

	/**
	 * Accessor for the singleton used to initialize the object
	 * 
	 * @param parentThread
	 *            Parent thread
	 * @return the ScreenFaderManager singleton
	 */
	public static synchronized ScreenFaderManager getInstance(BaseThread parentThread, Texture baseTexture) {
		// Only the first call builds the instance. Later calls rebind the parent thread and ignore
		// baseTexture. After clean() the next call builds a fresh instance.
		if (singleton == null) {
			synchronized (ScreenFaderManager.class) {
				singleton = new ScreenFaderManager(parentThread, baseTexture);
			}
		} else {
			singleton.setParentThread(parentThread);
		}
		return singleton;
	}

	/**
	 * Accessor for the singleton
	 * 
	 * @return the ScreenFaderManager singleton
	 */
	public static synchronized ScreenFaderManager getInstance() {
		return singleton;
	}

	private ScreenFaderManager(BaseThread parentThread, Texture baseTexture) {
		this.parentThread = parentThread;
		this.faderOk = false;
		this.screenColor = new SpriteColor(FADER_PAINT_COLOR);
		this.baseTexture = baseTexture;
		initComponent();
	}

	@Override
	public void initComponent() {
		this.faderInListenerList = new ArrayList<ICallbackListener>();
		this.faderOutListenerList = new ArrayList<ICallbackListener>();
		// Starts fully transparent, so startFadeOut is accepted and startFadeIn is ignored until
		// something makes the screen opaque.
		this.alpha = FADER_PAINT_MIN;
		this.screenColor.alpha = alpha;
		this.faderSpeed = 0;
	}

	@Override
	public void initGL(BaseGLRenderer glRenderer) {
	}

	@Override
	public void update(long elapsedMilliseconds) {
		// Splash frames advance only for a multi-texture sprite that is currently visible.
		if (spriteSplash != null && spriteSplash.getTextures().length > 1 && spriteSplash.getAlpha() != 0) {
			spriteSplash.updateFrame(elapsedMilliseconds);
		}
		// Frames of 500 ms or more are skipped entirely, so a long stall does not jump the fade.
		// Example: speed 300 over 16 ms gives 4800 / 1000 = 4 alpha points.
		if (faderSpeed != 0 && elapsedMilliseconds < 500) {
			incr = (int) (faderSpeed * elapsedMilliseconds / 1000);
			// A step is at least one point either way, so slow speeds and short frames still reach
			// the bound.
			if (faderSpeed < 0 && incr > -1) {
				incr = -1;
			} else if (faderSpeed > 0 && incr < 1) {
				incr = 1;
			}
			alpha += incr;
			int i = 0;
			if (faderSpeed > 0 && faderOutListenerList != null) {
				for (; i<faderOutListenerList.size(); i++) {
					faderOutListenerList.get(i).onChange();
				}
				// Reaching 255 only raises faderFlag; onFinish fires on the following frame. That
				// leaves this frame free to apply 255 below or to switch to the splash phase.
				if (alpha >= FADER_PAINT_MAX) {
					alpha = FADER_PAINT_MAX;
					if (faderFlag) {
						faderSpeed = 0;
						for (i = 0; i<faderOutListenerList.size(); i++) {
							faderOutListenerList.get(i).onFinish();
						}
						return;
					} else {
						faderFlag = true;
					}
				}
			} else if (faderSpeed < 0 && faderInListenerList != null) {
				for (i = 0; i<faderInListenerList.size(); i++) {
					faderInListenerList.get(i).onChange();
				}
				if (alpha <= FADER_PAINT_MIN) {
					alpha = FADER_PAINT_MIN;
					if (faderFlag) {
						faderSpeed = 0;
						for (i = 0; i<faderInListenerList.size(); i++) {
							faderInListenerList.get(i).onFinish();
						}
						return;
					} else {
						faderFlag = true;
					}
				}
			}
			// Fade out with splash runs in two passes. Colour goes 0 to 255, then colour is pinned
			// at 255, alpha restarts at 0 and drives the splash up to 255.
			if (incr > 0) {
				if (showSplash && spriteSplash != null) {
					if (faderFlag && spriteSplash.getAlpha() == 0) {
						screenColor.alpha = FADER_PAINT_MAX;
						faderFlag = false;
						alpha = FADER_PAINT_MIN;
					}
					if (screenColor.alpha == FADER_PAINT_MAX) {
						spriteSplash.setAlpha(alpha);
					} else {
						screenColor.alpha = alpha;
					}
				} else {
					screenColor.alpha = alpha;
				}
			} else if (incr < 0) {
				// Fade in mirrors fade out. The splash goes 255 to 0 first, then alpha restarts at
				// 255 and drives the colour down to 0.
				if (showSplash && spriteSplash != null) {
					if (faderFlag && screenColor.alpha == FADER_PAINT_MAX) {
						spriteSplash.setAlpha(FADER_PAINT_MIN);
						faderFlag = false;
						alpha = FADER_PAINT_MAX;
					}
					if (spriteSplash.getAlpha() == 0) {
						screenColor.alpha = alpha;
					} else {
						spriteSplash.setAlpha(alpha);
					}
				} else {
					screenColor.alpha = alpha;
				}
			}
		}
	}

	@Override
	public void drawGL(BaseGLRenderer glRenderer) {
		// Nothing is drawn while the colour is fully transparent. The splash is drawn centred,
		// after the colour.
		if (screenColor.alpha != 0) {
			glRenderer.drawFullscreen(baseTexture, screenColor);
		}
		if (showSplash && spriteSplash != null) {
			glRenderer.drawSprite(spriteSplash, glRenderer.getCenterX(), glRenderer.getCenterY());
		}
	}

	@Override
	public void clean() {
		// Also drops the singleton, so getInstance() returns null until the two-argument
		// getInstance runs again.
		this.running = false;
		this.parentThread = null;
		if (faderInListenerList!=null) faderInListenerList.clear();
		faderInListenerList = null;
		if (faderOutListenerList!=null) faderOutListenerList.clear();
		faderOutListenerList = null;
		singleton = null;
	}

	@Override
	public void catchException(Exception e) {
	}

	/**
	 * Checks if it's possible to start a fadeIn effect and starts it at the
	 * default speed
	 */
	public void startFadeIn() {
		this.startFadeIn(FADER_PAINT_SPEED);
	}

	/**
	 * Checks if it's possible to start a fadeIn effect and starts it if fades
	 * at the given speed
	 */
	public void startFadeIn(int faderSpeed) {
		// Ignored when the screen is already clear. Speed is stored negated because the sign of
		// faderSpeed encodes the direction.
		if (screenColor.alpha > 0) {
			this.faderSpeed = -faderSpeed;
			if (spriteSplash != null) {
				spriteSplash.setAlpha(FADER_PAINT_MAX);
			}
			faderFlag = false;
			for (int i = 0; i<faderInListenerList.size(); i++) {
				faderInListenerList.get(i).onStart();
			}
		}
	}

	/**
	 * Checks if it's possible to start a fadeOut effect and starts it at the
	 * default speed
	 */
	public void startFadeOut() {
		this.startFadeOut(FADER_PAINT_SPEED);
	}

	/**
	 * Checks if it's possible to start a fadeOut effect and starts it at the
	 * given speed
	 */
	public void startFadeOut(int faderSpeed) {
		// Ignored when the screen is already opaque. The splash is hidden so the colour pass runs
		// first.
		if (screenColor.alpha < FADER_PAINT_MAX) {
			this.faderSpeed = faderSpeed;
			if (spriteSplash != null) {
				spriteSplash.setAlpha(FADER_PAINT_MIN);
			}
			faderFlag = false;
			for (int i = 0; i<faderOutListenerList.size(); i++) {
				faderOutListenerList.get(i).onStart();
			}
		}
	}

	public boolean addFadeInListener(ICallbackListener fadeInListener) {
		if (faderInListenerList == null) {
			faderInListenerList = new ArrayList<ICallbackListener>();
		}
		return faderInListenerList.add(fadeInListener);
	}

	public boolean removeFadeInListener(ICallbackListener fadeInListener) {
		if (faderInListenerList != null && fadeInListener != null) {
			return faderInListenerList.remove(fadeInListener);
		}
		return false;
	}

	public boolean addFadeOutListener(ICallbackListener fadeOutListener) {
		if (faderOutListenerList == null) {
			faderOutListenerList = new ArrayList<ICallbackListener>();
		}
		return faderOutListenerList.add(fadeOutListener);
	}

	public boolean removeFadeOutListener(ICallbackListener fadeOutListener) {
		if (faderOutListenerList != null && fadeOutListener != null) {
			return faderOutListenerList.remove(fadeOutListener);
		}
		return false;
	}

	/**
	 * Set the screen to a full opaque state
	 */
	public void setToOpaque() {
		// The fade counter starts from the same value, so a fade in begins at opaque.
		alpha = FADER_PAINT_MAX;
		screenColor.alpha = FADER_PAINT_MAX;
		if (spriteSplash != null) {
			spriteSplash.setAlpha(FADER_PAINT_MAX);
		}
	}

	/**
	 * Set the screen to a full transparent state
	 */
	public void setToClear() {
		alpha = FADER_PAINT_MIN;
		screenColor.alpha = FADER_PAINT_MIN;
		if (spriteSplash != null) {
			spriteSplash.setAlpha(FADER_PAINT_MIN);
		}
	}

	@Override
	public BaseThread getParentThread() {
		return parentThread;
	}

	@Override
	public void setParentThread(BaseThread parentThread) {
		this.parentThread = parentThread;
	}

	public boolean isFaderOk() {
		return faderOk;
	}

	public void setFaderOk(boolean faderOk) {
		this.faderOk = faderOk;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setRunning(boolean running) {
		this.running = running;
	}

	public SpriteColor getSpriteColor() {
		return screenColor;
	}

	public Texture getBaseTexture() {
		return baseTexture;
	}

	public void setBaseTexture(Texture baseTexture) {
		this.baseTexture = baseTexture;
	}

	public boolean isShowSplash() {
		return showSplash;
	}

	public void setShowSplash(boolean showSplash) {
		this.showSplash = showSplash;
	}

	public void setTextureSplash(Texture[] textureSplash, float ratio) {
		if(spriteSplash==null)
			spriteSplash = new AnimatedSprite();
		spriteSplash.setTextures(textureSplash);
		// textureSplash must hold at least one texture. An existing sprite is reused and its size
		// scaled again.
		spriteSplash.useTexture(textureSplash[0]);
		spriteSplash.setAnimate(true);
		spriteSplash.setLoop(true);
		spriteSplash.setTimeBetweenFrame(160);
		// Size is scaled and truncated. Example: height 200 with ratio 1.5 gives 300.
		spriteSplash.setHeight( (int) (spriteSplash.getHeight() * ratio));
		spriteSplash.setWidth( (int) (spriteSplash.getWidth() * ratio));
		spriteSplash.calculateDraw();
	}
}
