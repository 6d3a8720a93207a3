/*
 * Sets up OpenGL ES 1.x state and draws textured rectangles with the draw-texture extension
 * (glDrawTexfOES) for either a 2D orthographic or a 3D perspective scene. The GL thread builds it
 * with a null GL handle, hands the real one over through setGl after each surface creation, then
 * calls initGL, resize when the viewport size differs, and drawGL every frame. Bitmap resources
 * become textures through loadBitmap, and sprites pick their region of a shared atlas through a
 * crop rectangle. The bindTexture and setColor methods cache the last atlas, texture and color to
 * skip redundant GL calls, and any path that changes the binding behind them clears that cache.
 */
package eu.aldevio.engine.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;

import eu.aldevio.engine.camera.Camera;
import eu.aldevio.engine.component.IDrawableGameComponent;
import eu.aldevio.engine.gfx.Sprite;
import eu.aldevio.engine.gfx.SpriteColor;
import eu.aldevio.engine.gfx.Texture;
import eu.aldevio.engine.gfx.TextureAtlas;

import java.io.InputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class BaseGLRenderer implements IDrawableGameComponent {
	private static final String TAG = "BaseGLRenderer";
	public static int HD_MIN_HEIGHT = 960;
	public static int HD_MAX_HEIGHT = 1280;
	/**
	 * Static, so every renderer shares it and the last one constructed sets the value.
	 */
	public static float DENSITY;
	/**
	 * Set to 1.6 by each resize and read by drawSimpleTexture when zoom is requested;
	 * BaseThread.onDie sets it back to 0.
	 */
	public static float ZOOM;
	public static float ZOOM_UI;
	private boolean running;
	private BaseThread thread;
	private GL10 gl;
	private Rect frame;
	// Texture loading
	private int[] textureNameWorkspace;
	/**
	 * Crop rectangle in the order u, v, w, h, passed to GL by loadBitmap; the constructor
	 * allocates it again.
	 */
	private int [] cropWorkspace = new int[4];
	/**
	 * Held as a field, so the finally block in loadBitmap closes whichever stream was opened last.
	 */
	InputStream is;
	private int height;
	private int width;

	public enum RenderingType {
		FULL_2D, FULL_3D, MIXED_2D_3D
	};

	private RenderingType renderingType;

	/**
	 * Tracks only changes made through enableBlending and disableBlending; resize and the 3D
	 * branch of initGL enable blending without touching it.
	 */
	private boolean blendingEnabled = false;

	/**
	 * Filled by setGl from GL_MAX_TEXTURE_UNITS.
	 */
	int maxCountTexture;
	int countTexture = 0;
	/**
	 * Cache of the texture whose crop rectangle is currently set.
	 */
	private Texture lastBoundTexture;
	private TextureAtlas lastBoundTextureAtlas;
	/**
	 * Last color sent to glColor4f, compared by equals in setColor.
	 */
	private SpriteColor lastColor;

	/**
	 * Starts with a 0 x 0 size; setGl or resize supply the real one.
	 */
	public BaseGLRenderer(BaseThread thread, GL10 gl, RenderingType renderingType) {
		this(thread, gl, renderingType, 0, 0);
	}

	/**
	 * RGB_565 has no alpha channel, so bitmaps decoded with these options load as opaque textures.
	 */
	private BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

	// ===========================================================
	// Constructor
	// ===========================================================

	public BaseGLRenderer(BaseThread thread, GL10 gl, RenderingType renderingType, int width, int height) {
		this.thread = thread;
		this.gl = gl;
		// Requires the thread to already have a view, since the density comes from its display
		// metrics.
		DENSITY = thread.getView().getResources().getDisplayMetrics().density;
		this.renderingType = renderingType;

		frame = new Rect(0, 0, width, height);

		this.width = width;
		this.height = height;
		this.textureNameWorkspace = new int[1];
		this.cropWorkspace = new int[4];

		// default config for bitmap loading
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// please initialize other components
		this.initComponent();
	}

	@Override
	public void initComponent() {

	}

	@Override
	public void initGL(BaseGLRenderer glRenderer) {
		// Only FULL_2D takes this branch; FULL_3D and MIXED_2D_3D both get the depth-tested 3D
		// setup below.
		if (RenderingType.FULL_2D.equals(renderingType)) {
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			// Clear to grey
			gl.glClearColor(0.5f, 0.5f, 0.5f, 1);

			// Some rendering options.
			gl.glShadeModel(GL10.GL_FLAT);
			// With depth testing off, later draws cover earlier ones whatever their z.
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glClearDepthf(1.0f);

			// Issues the GL calls only if the flag is still false.
			this.enableBlending();

			gl.glDisable(GL10.GL_DITHER);
			gl.glDisable(GL10.GL_LIGHTING);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		} else {
			// Depth buffer settings
			gl.glClearDepthf(1.0f);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glDepthFunc(GL10.GL_LEQUAL);

			// Enable Blending
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

			// Enable Texture Mapping
			gl.glEnable(GL10.GL_TEXTURE_2D);

			// set alpha texture
			gl.glEnable(GL10.GL_ALPHA_TEST);
			// Discards fragments whose alpha is 0.01 or less, such as fully transparent texels.
			gl.glAlphaFunc(GL10.GL_GREATER, 0.01f);

			// Enable smooth shading
			gl.glShadeModel(GL10.GL_SMOOTH);

			// Enables Culling
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glFrontFace(GL10.GL_CCW);
			// Front faces are counter-clockwise and front faces are culled, so only
			// clockwise-wound faces are drawn.
			gl.glCullFace(GL10.GL_FRONT);

			// Really Nice Perspective Calculations
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
			gl.glDisable(GL10.GL_DITHER);
			gl.glDisable(GL10.GL_LIGHTING);
		}

		// Builds the projection from the size last stored by setGl or a previous resize.
		this.resize(getWidth(), getHeight());
	}

	// ===========================================================
	// Method
	// ===========================================================

	public void shutdown(GL10 gl) {

	}

	@Override
	public void update(long elapsedMilliseconds) {

	}

	@Override
	public void drawGL(BaseGLRenderer glRenderer) {
		// Clears with the color set before this call; on the first 2D frame that is still the grey
		// from initGL, and black only from the next frame on.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		// Resets the current color at the start of each frame so components start from the simple
		// sprite color.
		this.setColor(SpriteColor.SPRITE_COLOR_SIMPLE);
	}

	/**
	 * Drops the GL handle and thread, so any later draw or load on this renderer throws a
	 * NullPointerException.
	 */
	@Override
	public void clean(){
		bitmapOptions = null;
		frame = null;
		gl = null;
		lastBoundTexture = null;
		lastBoundTextureAtlas = null;
		renderingType = null;
		thread = null;
	}

	// ===========================================================
	// Open Gl implementation
	// ===========================================================

	public int[] getConfigSpec() {
		// Asks EGL for a config with no depth bits; the list must end with EGL_NONE.
		return new int[] { EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
	}

	/**
	 * Load texture from raw resources directory into OpenGLES texture storage.
	 * 
	 * @param resourcesId
	 *            - Resource Identifier for a raw directory texture.
	 * @param linearFilter
	 *            - use linear filtering instead of nearest
	 * @return the texture name, or -1 on failure.
	 */

	public int loadTexture(int resourcesId, boolean linearFilter) {

		return loadBitmap(resourcesId, linearFilter);
	}

	/**
	 * Load texture from a bitmap resource.
	 * 
	 * @param resourcesId
	 *            - Resource Identifier for a bitmap texture.
	 * @param linearFilter
	 *            - use linear filtering instead of nearest
	 * @return the texture name, or -1 on failure.
	 */
	public int loadBitmap(int resourcesId, boolean linearFilter) {
		// Stays -1 if opening, decoding or uploading throws, because the exception is only logged.
		int textureId = -1;
		Bitmap bitmap = null;
		try {
			is = this.getParentThread().getContext().getResources().openRawResource(resourcesId);

			bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);

			textureId = loadBitmap(bitmap, linearFilter);
		} catch (Exception e) {
			Log.w(TAG, "Error while loading bitmap", e);
		} finally {
			if (bitmap != null) {
				// Safe to free here, since texImage2D has already copied the pixels into GL.
				bitmap.recycle();
			}
			try {
				is.close();
			} catch (Exception e) {
				Log.e(TAG, "Error while closing stream", e);
			}
		}

		return textureId;
	}

	/**
	 * Leaves the new texture bound and clears the atlas cache, so the next sprite binds its atlas
	 * again. Throws if GL reported an error.
	 */
	public int loadBitmap(Bitmap bitmap, boolean linearFilter) throws Exception {

		// Writes the new texture name into the single-slot workspace array.
		gl.glGenTextures(1, textureNameWorkspace, 0);

		int textureName = textureNameWorkspace[0];

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
		// The new texture is now bound, so both caches are stale and the next sprite must rebind
		// its atlas.
		lastBoundTextureAtlas = null;
		lastBoundTexture = null;

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				(linearFilter == true ? GL10.GL_LINEAR : GL10.GL_NEAREST));

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				(linearFilter == true ? GL10.GL_LINEAR : GL10.GL_NEAREST));

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		// Uploads level 0 only, with no mipmaps, which is why both filters are plain nearest or
		// linear.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		cropWorkspace[0] = 0; // u
		// The crop starts at the bottom row with a negative height, flipping rows; a 256 x 128
		// bitmap gives {0, 128, 256, -128}.
		cropWorkspace[1] = bitmap.getHeight(); // v
		cropWorkspace[2] = bitmap.getWidth(); // w
		cropWorkspace[3] = -bitmap.getHeight(); // h

		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropWorkspace, 0);

		// Only the first pending error is reported, and any error becomes an exception that
		// loadBitmap(int, boolean) turns into -1.
		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			throw new Exception("Texture Load GLError: " + error);
		}

		return textureName;
	}

	public int getCenterX() {
		// Integer division, so a width of 1081 gives 540.
		return width / 2;
	}

	public int getCenterY() {
		return height / 2;
	}

	public void setCoordsToDrawCentered(Sprite sprite) {
		setCoordsXToDrawCentered(sprite);
		setCoordsYToDrawCentered(sprite);
	}

	public void setCoordsXToDrawCentered(Sprite sprite) {
		sprite.setX(width / 2);
	}

	public void setCoordsYToDrawCentered(Sprite sprite) {
		sprite.setY(height / 2);
	}

	public void drawSprite(Sprite sprite) {
		drawSprite(sprite, 0, 0);
	}

	public void drawSprite(Sprite sprite, Camera camera, int translateX, int translateY) {
		// The camera position is subtracted: with the camera at x 100 and translateX 20, a sprite
		// whose rectangle starts at 300 is drawn at 220.
		drawSprite(sprite, -camera.getX() + translateX, -camera.getY() + translateY);
	}

	public void drawSprite(Sprite sprite, Camera camera) {
		drawSprite(sprite, -camera.getX(), -camera.getY());
	}

	/**
	 * Draws in window coordinates with the origin at the bottom left, as glDrawTexfOES defines
	 * them.
	 */
	public void drawSprite(Sprite sprite, int translateX, int translateY) {

		this.bindTexture(sprite.getTexture());
		this.setColor(sprite.getSpriteColor());

		// x, y, z, width, height
		((GL11Ext) gl).glDrawTexfOES(sprite.getRectDraw().left + translateX, sprite.getRectDraw().top + translateY,
				sprite.getZ(), sprite.getWidth(), sprite.getHeight());
	}

	public void drawSimpleTexture(Texture texture, Camera camera, int x, int y, int z) {
		this.drawSimpleTexture(texture, camera, x, y, z, false);
	}

	public void drawSimpleTexture(Texture texture, Camera camera, int x, int y, int z, boolean isUseZoom) {
		this.drawSimpleTexture(texture, camera, x, y, z, isUseZoom, SpriteColor.SPRITE_COLOR_SIMPLE);
	}

	public void drawSimpleTexture(Texture texture, Camera camera, int x, int y, int z, boolean isUseZoom,
			SpriteColor spriteColor) {
		this.bindTexture(texture);
		this.setColor(spriteColor);
		// Scales the drawn size by ZOOM, so a 100 pixel wide atlas region is drawn 160 pixels wide
		// after a resize.
		if (isUseZoom) {
			((GL11Ext) gl).glDrawTexfOES(x - camera.getX(), y - camera.getY(), z, texture.getAtlasWidth() * ZOOM,
					texture.getAtlasHeight() * ZOOM);
		} else {
			((GL11Ext) gl).glDrawTexfOES(x - camera.getX(), y - camera.getY(), z, texture.getAtlasWidth(),
					texture.getAtlasHeight());
		}
	}

	/**
	 * A null texture leaves the previous binding in place. Textures sharing one atlas cost one
	 * bind and then only a crop update each.
	 */
	private void bindTexture(Texture texture) {
		if (texture == null)
			return;

		if (!texture.equals(lastBoundTexture)) {
			if (!texture.getAtlas().equals(lastBoundTextureAtlas)) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getAtlas().getTextureId());
				gl.glActiveTexture(GL10.GL_TEXTURE0);

				lastBoundTextureAtlas = texture.getAtlas();
			}
			((GL11Ext) gl).glTexParameterfv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
					texture.getTextureRect(), 0);

			lastBoundTexture = texture;
		}

	}

	private void setColor(SpriteColor spriteColor) {
		// spriteColor must not be null, since equals is called on it.
		if (!spriteColor.equals(lastColor)) {
			// Components run from 0 to 255, so an alpha of 128 becomes about 0.502.
			gl.glColor4f(spriteColor.red / 255.0f, spriteColor.green / 255.0f, spriteColor.blue / 255.0f,
					spriteColor.alpha / 255.0f);

			lastColor = spriteColor;
		}

	}

	public void drawRect(Rect rect, Texture texture, SpriteColor spriteColor) {
		// A null texture falls back to the untextured rectangle.
		if (texture == null) {
			this.drawRect(rect, spriteColor);
		} else {
			this.bindTexture(texture);
			this.setColor(spriteColor);
			((GL11Ext) gl).glDrawTexfOES(rect.left, rect.top, 1.0f, rect.width(), rect.height());
		}

	}

	public void drawFullscreen(Texture texture, SpriteColor spriteColor) {
		this.bindTexture(texture);
		this.setColor(spriteColor);
		((GL11Ext) gl).glDrawTexfOES(-30, -30, 1.0f, this.width + 30, this.height + 30);
	}

	public void drawRect(Rect rect, SpriteColor spriteColor) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, -1);

		this.setColor(spriteColor);
		((GL11Ext) gl).glDrawTexfOES(rect.left, rect.top, 1.0f, rect.width(), rect.height());

		// The binding was changed outside bindTexture, so the caches are cleared and the next
		// textured draw binds again.
		lastBoundTexture = null;
		lastBoundTextureAtlas = null;

	}

	public void resize(int w, int h) {

		Log.d(TAG, "resize to height :" + h + " and witdh:" + w + (h > w ? "   - portrait" : "   - paysage"));

		// init window size
		if (RenderingType.FULL_2D.equals(renderingType)) {
			gl.glViewport(0, 0, w, h);

			// BaseThread compares its size with these values to decide whether to call resize;
			// only this branch stores them.
			this.heightViewPort = h;
			this.widthViewPort = w;

			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();

			// One unit equals one pixel, with y growing upward from the bottom edge.
			gl.glOrthof(0.0f, w, 0.0f, h, 0.0f, 1.0f);

			gl.glShadeModel(GL10.GL_FLAT);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			// 0x10000 is 1.0 in 16.16 fixed point, giving opaque white.
			gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
			gl.glEnable(GL10.GL_TEXTURE_2D);

		} else {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glViewport(0, 0, w, h);
			// Aspect ratio is width over height, about 1.667 for 800 x 480.
			GLU.gluPerspective(gl, 45.0f, ((float) w) / h, 1.0f, 1000000);
		}

		this.height = h;
		this.width = w;

		this.frame.top = 0;
		this.frame.left = 0;
		this.frame.bottom = h;
		this.frame.right = w;

		// Reset to the same fixed values on every resize.
		ZOOM = 1.6f;
		ZOOM_UI = 2f;
		
	}

	public float invertYCoordinates(float y) {
		// Converts between top-down and bottom-up y: with height 480, y 100 becomes 380.
		return this.height - y;
	}

	// ===========================================================
	// Getters and setters
	// ===========================================================

	public BaseThread getThread() {
		return thread;
	}

	public void setThread(BaseThread thread) {
		this.thread = thread;
	}

	public GL10 getGl() {
		return gl;
	}

	/**
	 * Called by the GL thread after each surface creation and before initGL and resize, so the
	 * size read from the view is ready for them.
	 */
	public void setGl(GL10 gl) {
		this.gl = gl;

		// load config of opengl info for the current device
		IntBuffer buf = IntBuffer.allocate(16);
		// Only the first of the 16 slots is read.
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, buf);

		this.maxCountTexture = buf.get(0);

		this.width = getParentThread().getView().getWidth();
		this.height = getParentThread().getView().getHeight();

		frame = new Rect(0, 0, width, height);
	}

	public void enableBlending() {
		if (!this.blendingEnabled) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			this.blendingEnabled = true;
		}
	}

	public void disableBlending() {
		if (this.blendingEnabled) {
			gl.glDisable(GL10.GL_BLEND);
			this.blendingEnabled = false;
		}
	}

	@Override
	public BaseThread getParentThread() {
		return thread;
	}

	@Override
	public void setParentThread(BaseThread thread) {
		this.thread = thread;
	}

	@Override
	public void catchException(Exception exception) {

	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public Rect getFrame() {
		return frame;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * The only shown code that touches the counter sets it back to zero.
	 */
	public void resetCountTexture() {
		countTexture = 0;
	}

	private int widthViewPort;
	private int heightViewPort;

	public int getHeightViewPort() {
		return heightViewPort;
	}

	public void setHeightViewPort(int heightViewPort) {
		this.heightViewPort = heightViewPort;
	}

	public int getWidthViewPort() {
		return widthViewPort;
	}

	public void setWidthViewPort(int widthViewPort) {
		this.widthViewPort = widthViewPort;
	}
}
