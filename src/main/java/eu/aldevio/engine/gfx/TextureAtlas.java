/*
 * Holds one drawable resource's name and resource id, the textures added to it and, once callers
 * mark it loaded, its GL texture id. It only stores what it is given and makes no GL calls itself.
 */
package eu.aldevio.engine.gfx;

import java.util.ArrayList;

/**
 * One drawable resource uploaded as a GL texture, holding the textures cut from it.
 */
public class TextureAtlas {

	private final String name;
	private final int resourcesId;
	private final ArrayList<Texture> textures = new ArrayList<Texture>();
	private boolean loaded;
	/**
	 * Zero until setTextureId is called; check isLoaded before relying on it.
	 */
	private int textureId;

	public TextureAtlas(String name, int resourcesId) {
		this.name = name;
		this.resourcesId = resourcesId;
	}

	public void addTexture(Texture texture) {
		textures.add(texture);
	}

	public String getName() {
		return name;
	}

	public int getResourcesId() {
		return resourcesId;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public int getTextureId() {
		return textureId;
	}

	public void setTextureId(int textureId) {
		this.textureId = textureId;
	}
}
