package eu.aldevio.engine.component;

import eu.aldevio.engine.base.BaseGLRenderer;

/**
 * Implement this interface for a component to be drawn and updated during the game
 * 
 */
public interface IDrawableGameComponent extends IGameComponent {
	
	/**
	 * Function to be overwritten to initialise the OpenGL resources of the component
	 * 
	 */
	public void initGL(BaseGLRenderer glRenderer);
	
	/**
	 * Function to be overwritten to draw the drawable component to the screen after a correct initialisation
	 * <b>must</b> be used after initComponent() function
	 * @see #initComponent()
	 */
	public void drawGL(BaseGLRenderer glRenderer);
}
