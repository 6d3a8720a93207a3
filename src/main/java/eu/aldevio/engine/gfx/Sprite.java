/*
 * Holds one drawable: an anchor position x,y with depth z, a size taken from a texture scaled by
 * sizeFactor, a colour tint and a visibility flag. The size setters keep the half sizes in step.
 * calculateDraw turns the anchor into a top-left draw rectangle, and calculateVisible tests that
 * rectangle against a camera frame, so calculateDraw must run first after any move or resize. The
 * draw overloads pass the sprite to BaseGLRenderer only while visible is true.
 */
package eu.aldevio.engine.gfx;

import android.graphics.Rect;
import android.util.Log;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.camera.Camera;

public class Sprite implements Cloneable{
	/**
	 * Screen rectangle built only by calculateDraw. It stays empty from construction until that
	 * call, and getRectDraw returns this same object.
	 */
	protected Rect rectDraw = new Rect();
	protected int x;
	protected int y;
	protected int z;
	/**
	 * Top-left corner, derived from x and y minus the half sizes. setDrawX, setDrawY and
	 * setDrawPosition overwrite it without touching rectDraw.
	 */
	protected int drawX;
	protected int drawY;
	protected int width;
	protected int height;
	/**
	 * Half of width and height by integer division, so a width of 33 gives 16.
	 */
	protected int widthMid;
	protected int heightMid;
	protected boolean visible = true;
	/**
	 * The draw overloads here test only visible, not this flag.
	 */
	protected boolean displayed = true;
	/**
	 * Starts as opaque white, 255 in each channel, the same values resetColor restores.
	 */
	protected SpriteColor spriteColor = new SpriteColor(0xFF,0xFF,0xFF,0xFF);
	protected String id;

	// move variable
	protected boolean moving = false;
	/**
	 * The constructors set both targets to the start position. In this class, only the accessors
	 * read these movement fields.
	 */
	protected int targetX;
	protected int targetY;
	protected int targetTime;
	protected long elapsedTime;

	private Texture texture;
	private String textureName;
	protected float sizeFactor = BaseGLRenderer.ZOOM;

	public Sprite(){
	}

	public Sprite(Texture texture, int x, int y, int z){
		this();
		this.x = x;
		this.y = y;
		this.z = z;
		this.targetX = this.x;
		this.targetY = this.y;
		if(texture != null){
			useTexture(texture);
		}
	}
	
	public Sprite(Texture texture, int x, int y, int z,float sizeFactor){
		this();
		this.x = x;
		this.y = y;
		this.z = z;
		this.targetX = this.x;
		this.targetY = this.y;
		// sizeFactor is stored before useTexture, so the size is computed with it rather than with
		// ZOOM.
		this.sizeFactor = sizeFactor;
		if(texture != null){
			useTexture(texture);
		}
	}
	
	@Override
	public Sprite clone() throws CloneNotSupportedException{

		// the texture is shared, not cloned; the clone gets its own rectangle and colour
		Sprite cloneSprite = (Sprite) super.clone();
		cloneSprite.rectDraw = new Rect(rectDraw);
		cloneSprite.spriteColor = new SpriteColor(spriteColor.red, spriteColor.green, spriteColor.blue, spriteColor.alpha);
		return cloneSprite;
	}
	
	/**
	 * Width and height become the atlas size times sizeFactor plus offset, truncated. An atlas
	 * width of 16 with sizeFactor 2 and offset 0.5 gives 32.5, stored as 32 with a half-width of
	 * 16. A null texture only logs a warning and leaves the size and texture unchanged.
	 */
	public void useTexture(Texture texture, float offset){
		
		if (texture!=null) {
			setTexture(texture);
			setHeight((int) (texture.getAtlasHeight()*getSizeFactor() + offset));
			setWidth((int) (texture.getAtlasWidth()*getSizeFactor() + offset));
		}
		else
			Log.w("SPRITE", " trying to use a null texture");
	}

	public void useTexture(Texture texture) {
		useTexture(texture, 0);
	}
	
	/**
	 * Recomputes the size from the current texture, for example after setSizeFactor. It does
	 * nothing when no texture is set.
	 */
	public void useTexture(){
		if (getTexture()!=null)
			useTexture(getTexture());
		
	}
	
	
	/**
	 * Skipped while visible is false, so a sprite culled by calculateVisible is not sent to the
	 * renderer. The other overloads apply the same gate.
	 */
	public void draw(BaseGLRenderer glRenderer){
		if(visible){
			glRenderer.drawSprite(this);
		}
	}

	public void draw(BaseGLRenderer glRenderer, Camera camera){
		if(visible){
			glRenderer.drawSprite(this, camera);
		}
	}

	public void draw(BaseGLRenderer glRenderer, Camera camera, int offsetX, int offsetY){
		if(visible){
			glRenderer.drawSprite(this, camera, offsetX, offsetY);
		}
	}
	
	public void draw(BaseGLRenderer glRenderer, int offsetX, int offsetY){
		if(visible){
			glRenderer.drawSprite(this, offsetX, offsetY);
		}
	}

	public void update(long elapsedMilliseconds){
		
	}

	/**
	 * Turns the anchor into the draw rectangle: x = 100 with width 33 (half 16) gives drawX 84 and
	 * a rectangle from 84 to 117. Call after changing position or size, and before
	 * calculateVisible.
	 */
	public void calculateDraw(){
		drawX = x - widthMid;
		drawY = y - heightMid;
		rectDraw.set(drawX, drawY,
				drawX + width, drawY + height);
	}
	
	/**
	 * Uses rectDraw as it stands, so a rectangle not rebuilt since the last move gives a stale
	 * answer.
	 */
	public void calculateVisible(Camera camera){
		visible = Rect.intersects(camera.getFrame(), getRectDraw());
	}

	/**
	 * The renderer writes the centred coordinates, then calculateDraw rebuilds the rectangle from
	 * them. The X-only and Y-only variants follow the same two steps.
	 */
	public void centerOnScreen(BaseGLRenderer glRenderer){
		glRenderer.setCoordsToDrawCentered(this);
		calculateDraw();
	}
	
	public void centerXOnScreen(BaseGLRenderer glRenderer){
		glRenderer.setCoordsXToDrawCentered(this);
		calculateDraw();
	}

	public void centerYOnScreen(BaseGLRenderer glRenderer){
		glRenderer.setCoordsYToDrawCentered(this);
		calculateDraw();
	}

	/**
	 * Returns the new x. The draw rectangle changes only at the next calculateDraw.
	 */
	public int addX(int addX){
		x += addX;
		return x;
	}

	public int addY(int addY){
		y += addY;
		return y;
	}

	public int addZ(int addZ){
		z += addZ;
		return z;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;

	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;

	}

	public int getZ() {
		return z;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getRed() {
		return spriteColor.red;
	}

	public void setRed(int red) {
		this.spriteColor.red = red;
	}

	public int getGreen() {
		return spriteColor.green;
	}

	public void setGreen(int green) {
		this.spriteColor.green = green;
	}


	public int getBlue() {
		return spriteColor.blue;
	}

	public void setBlue(int blue) {
		this.spriteColor.blue = blue;
	}

	public int getAlpha() {
		return spriteColor.alpha;
	}

	public void setAlpha(int alpha) {
		this.spriteColor.alpha = alpha;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Also sets widthMid to width / 2. Calling setWidthMid alone breaks that link.
	 */
	public void setWidth(int width) {
		this.width = width;
		setWidthMid(this.width/2);
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
		setHeightMid(this.height/2);
	}

	public void setZ(int z) {
		this.z = z;
	}

	public int getDrawX() {
		return drawX;
	}

	public int getDrawY() {
		return drawY;
	}

	public void setDrawPosition(int drawX, int drawY) {
		this.drawX = drawX;
		this.drawY = drawY;
	}

	public void setDrawX(int drawX) {
		this.drawX = drawX;
	}

	public void setDrawY(int drawY) {
		this.drawY = drawY;
	}

	public Rect getRectDraw() {
		return rectDraw;
	}

	public boolean isDisplayed() {
		return displayed;
	}

	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}

	public void setColor(int color){
		spriteColor.setColor(color);
	}

	public void setColor(SpriteColor color){
		spriteColor.setColor(color);
	}

	public void resetColor(){
		setRed(255);
		setGreen(255);
		setBlue(255);
		setAlpha(255);
	}
	
	public Texture getTexture() {
		return texture;
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	
	public float getTargetX() {
		return targetX;
	}

	public void setTargetX(int targetX) {
		this.targetX = targetX;
	}

	public float getTargetY() {
		return targetY;
	}

	public void setTargetY(int targetY) {
		this.targetY = targetY;
	}

	public boolean isMoving() {
		return moving;
	}

	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public float getTargetTime() {
		return targetTime;
	}

	public void setTargetTime(int targetTime) {
		this.targetTime = targetTime;
	}


	public int getWidthMid() {
		return widthMid;
	}


	public void setWidthMid(int widthMid) {
		this.widthMid = widthMid;
	}


	public int getHeightMid() {
		return heightMid;
	}


	public void setHeightMid(int heightMid) {
		this.heightMid = heightMid;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}
	

	@Override
	public boolean equals(Object object){
		boolean result = false;
		if(object instanceof Sprite){
			Sprite compareTo = (Sprite) object;
			try{
				result = this.getTexture().equals(compareTo.getTexture());
			}catch(NullPointerException e){
				result = super.equals(object);
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Equal sprites share a texture, or are the same sprite when this one has none.
		return getTexture() != null ? getTexture().hashCode() : super.hashCode();
	}

	public String getTextureName() {
		return textureName;
	}

	public void setTextureName(String textureName) {
		this.textureName = textureName;
	}

	public SpriteColor getSpriteColor() {
		return spriteColor;
	}

	public float getSizeFactor() {
		return sizeFactor;
	}

	public void setSizeFactor(float sizeFactor) {
		this.sizeFactor = sizeFactor;
	}

	

	

}
