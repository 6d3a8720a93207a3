/*
 * Describes one named region of a texture atlas in atlas pixels. It also holds a four-value crop
 * array derived from that region, and cell counts that TextureManager fills in from a tile size.
 */
package eu.aldevio.engine.gfx;

/**
 * Textures order by name length, then by name. A null name throws in compareTo. TextureManager
 * relies on this order to sort animation frames.
 */
public class Texture implements Comparable<Texture>{

	private String name;
	private TextureAtlas atlas;
	private int atlasX;
	private int atlasY;
	private int atlasWidth;
	private int atlasHeight;
	/**
	 * Holds x, y plus height, width and negative height, in that order.
	 */
	private float[] textureRect;
	private int cellWidth;
	private int cellHeight;
 
	public Texture(){};

	public Texture(String name, TextureAtlas atlas, int atlasX, int atlasY, int atlasWidth, int atlasHeight){
		this.name = name;
		this.atlas = atlas;
		this.atlasX = atlasX;
		this.atlasY = atlasY;
		this.atlasWidth = atlasWidth;
		this.atlasHeight = atlasHeight;

		calculateRect();
	}

	public int getCellHeight() {
		return cellHeight;
	}

	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}

	public int getCellWidth() {
		return cellWidth;
	}

	public void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}

	/**
	 * Flips the region vertically: atlasX 32, atlasY 64 and a 16 by 16 size give {32, 80, 16,
	 * -16}. The atlas setters do not call this, so rerun it after changing them. The no-argument
	 * constructor leaves the array null until then.
	 */
	public void calculateRect(){
		if(textureRect == null){
			textureRect = new float[4];
		}
		textureRect[0] = atlasX;
		textureRect[1] = atlasY + atlasHeight;
		textureRect[2] = atlasWidth;
		textureRect[3] = -atlasHeight;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TextureAtlas getAtlas() {
		return atlas;
	}

	public void setAtlas(TextureAtlas atlas) {
		this.atlas = atlas;
	}

	public int getAtlasX() {
		return atlasX;
	}

	public void setAtlasX(int atlasX) {
		this.atlasX = atlasX;
	}

	public int getAtlasY() {
		return atlasY;
	}

	public void setAtlasY(int atlasY) {
		this.atlasY = atlasY;
	}

	public int getAtlasWidth() {
		return atlasWidth;
	}

	public void setAtlasWidth(int atlasWidth) {
		this.atlasWidth = atlasWidth;
	}

	public int getAtlasHeight() {
		return atlasHeight;
	}

	public void setAtlasHeight(int atlasHeight) {
		this.atlasHeight = atlasHeight;
	}

	public float[] getTextureRect() {
		return textureRect;
	}

	public void setTextureRect(float[] textureRect) {
		this.textureRect = textureRect;
	}
	
	/**
	 * TextureManager collects first-frame names through this, and they become the keys of its
	 * animation map.
	 */
	@Override
	public String toString(){
		return getName();
	}

	/**
	 * Equality is not overridden, so two distinct textures with the same name compare as 0 yet are
	 * not equal.
	 */
	@Override
	public int compareTo(Texture otherTexture) {
		// A shorter name comes first, then the comparison is lexicographic, so "_frame2" sorts
		// before "_frame10".
		int byLength = this.name.length() - otherTexture.getName().length();
		return byLength != 0 ? byLength : this.name.compareTo(otherTexture.getName());
	}

	
}
