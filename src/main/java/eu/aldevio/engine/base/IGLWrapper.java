package eu.aldevio.engine.base;

import javax.microedition.khronos.opengles.GL;

/**
 * A wrapper for the {@link GL} object, used to change APIs, etc. Add it
 * to the current {@link BaseView#glWrapper}, and it will wrap the GL object.
 * 
 */
public interface IGLWrapper {
	/**
	 * Receives the current GL object and returns the one to draw with.
	 */
	GL wrap(GL gl);
}
