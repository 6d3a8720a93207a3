package eu.aldevio.engine.component;

import eu.aldevio.engine.base.BaseThread;

/**
 * Implement this interface for a component to be updated during the game
 * 
 */
public interface IGameComponent {

	/**
	 * Function to be overwritten to init the game-component <b>must</b> be called before drawGL() is called
	 * @see IDrawableGameComponent#drawGL(eu.aldevio.engine.base.BaseGLRenderer)
	 */
	public void initComponent();

	/**
	 * Function to be overwritten to release every resource
	 * 
	 */
	public void clean();

	/**
	 * Function to be overwritten to update the game-component, it will be called continuously
	 * 
	 */
	public void update(long elapsedMilliseconds);

	/**
	 * Function to be overwritten to catch any exception thrown by the component, in order to not stop the program
	 * abruptly
	 * 
	 * @param e
	 *            The exception to catch
	 */
	public void catchException(Exception e);

	/**
	 * Get the running boolean summarising the "game-loop" status of the component (running or not)
	 * 
	 * @return true if running; false if not running
	 */
	public boolean isRunning();

	/**
	 * Set the running state of the component
	 * 
	 * @param isRunning
	 *            Set the running status of the component
	 */
	public void setRunning(boolean isRunning);

	/**
	 * Get the parent thread hosting the component
	 * 
	 * @return parentThread The parent thread
	 */
	public BaseThread getParentThread();

	/**
	 * Set the parent thread hosting the component
	 * 
	 * @param parentThread
	 *            Set the parent thread
	 */
	public void setParentThread(BaseThread parentThread);
	
}
