package eu.aldevio.engine.gfx;

import java.util.HashSet;

/**
 * Each returned string identifies a texture atlas the holder needs before drawing; a set collapses
 * duplicates.
 */
public interface ITextureAtlasHolder {
	
	/**
	 * Get texture atlas needed to draw
	 */
	public HashSet<String> getTextureAtlasNeeded();
	
}
