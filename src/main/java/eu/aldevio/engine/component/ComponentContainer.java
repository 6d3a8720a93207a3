package eu.aldevio.engine.component;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.base.BaseThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Every component lives in gameComponents in insertion order; drawable ones are also kept, in
 * drawing order, in drawableGameComponents. Both lists are changed only under the lock on this.
 */
public class ComponentContainer implements IDrawableGameComponent {

	private boolean running;
	private BaseThread parentThread;
	private List<IGameComponent> gameComponents;
	private List<IDrawableGameComponent> drawableGameComponents;

	/**
	 * Constructor for a ComponentContainer
	 * 
	 * @param parentThread
	 *            The parent thread the container is hosted by to give an easy access to the base-engine stuff
	 */
	public ComponentContainer(BaseThread parentThread) {
		super();
		this.parentThread = parentThread;
		this.gameComponents = new ArrayList<IGameComponent>();
		this.drawableGameComponents = new ArrayList<IDrawableGameComponent>();
	}

	/*
	 * (non-Javadoc)
	 * @see eu.aldevio.engine.component.IGameComponent#clean()
	 */
	@Override
	public synchronized void clean() {
		// A drawable component sits in both lists, so its clean() runs once from each loop.
		// Implementations should tolerate being cleaned twice.
		for (int i = 0; i < gameComponents.size(); i++) {
			gameComponents.get(i).clean();
		}
		for (int i = 0; i < drawableGameComponents.size(); i++) {
			drawableGameComponents.get(i).clean();
		}
		// The lists are emptied only after every component has been cleaned, so a reused container
		// starts with no components.
		gameComponents.clear();
		drawableGameComponents.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see eu.aldevio.engine.component.IGameComponent#catchException(java.lang.Exception)
	 */
	@Override
	public void catchException(Exception e) {
	}

	/**
	 * Set the given thread as parent thread of every game-component in the container
	 * 
	 * @param thread
	 *            The new parent thread
	 */
	public void updateThreadInComponents(BaseThread thread) {
		// Only gameComponents is walked because it already holds every drawable component.
		for (int i = 0; i < gameComponents.size(); i++) {
			gameComponents.get(i).setParentThread(thread);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see eu.aldevio.engine.component.IGameComponent#initComponent()
	 */
	@Override
	public void initComponent() {
		for (int i = 0; i < gameComponents.size(); i++) {
			gameComponents.get(i).initComponent();
		}
	}

	/**
	 * Add a game-component to the container to be drawn and updated during the game
	 * 
	 * @param gameComponent
	 *            The game-component to be added
	 */
	public void addGameComponent(IGameComponent gameComponent) {
		synchronized (this) {
			// Adding a component that is already present (by equals) does nothing, so neither list
			// gets duplicates.
			if (!gameComponents.contains(gameComponent)) {
				gameComponents.add(gameComponent);
				if (gameComponent instanceof IDrawableGameComponent) {
					drawableGameComponents.add((IDrawableGameComponent) gameComponent);
				}
			}
		}
	}

	/**
	 * Add a game-component to the container before another game-component, or at the end if that one is not found
	 * 
	 * @param gameComponentToAdd
	 *            The game-component to add before the other game-component
	 * @param beforeGameComponent
	 *            The game-component before which the new game-component is inserted
	 */
	public void addGameComponentBefore(IGameComponent gameComponentToAdd, IGameComponent beforeGameComponent) {
		synchronized (this) {
			if (!gameComponents.contains(gameComponentToAdd)) {
				// This is a linear search by equals. If beforeGameComponent is absent or null,
				// index ends at size() and the new component is appended.
				int index = 0;
				while (index < gameComponents.size()) {
					if (!gameComponents.get(index).equals(beforeGameComponent)) {
						index++;
					}
					else {
						break;
					}
				}
				if (index < gameComponents.size()) {
					gameComponents.add(index, gameComponentToAdd);
				}
				else {
					gameComponents.add(gameComponentToAdd);
				}
				if (gameComponentToAdd instanceof IDrawableGameComponent) {
					// The search is repeated because positions in the drawable list differ from
					// those in gameComponents. If beforeGameComponent is not drawable, it is not
					// found here and the new component is drawn last.
					index = 0;
					while (index < drawableGameComponents.size()) {
						if (!drawableGameComponents.get(index).equals(beforeGameComponent)) {
							index++;
						}
						else {
							break;
						}
					}

					if (index < drawableGameComponents.size()) {
						drawableGameComponents.add(index, (IDrawableGameComponent) gameComponentToAdd);
					}
					else {
						drawableGameComponents.add((IDrawableGameComponent) gameComponentToAdd);
					}
				}
			}
		}
	}

	/**
	 * Remove a game-component from the container. It will not be drawn or updated anymore after that but it will not be
	 * removed from memory
	 * 
	 * @param gameComponent
	 *            The game-component to remove
	 */
	public void removeGameComponent(IGameComponent gameComponent) {
		synchronized (this) {
			if (gameComponents.contains(gameComponent)) {
				gameComponents.remove(gameComponent);
				if (gameComponent instanceof IDrawableGameComponent) {
					// The instanceof check keeps the cast-free lookup limited to components that
					// can be in the drawable list.
					if (drawableGameComponents.contains(gameComponent)) {
						drawableGameComponents.remove(gameComponent);
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see eu.aldevio.engine.component.IGameComponent#getParentThread()
	 */
	@Override
	public BaseThread getParentThread() {
		return parentThread;
	}

	/*
	 * (non-Javadoc)
	 * @see eu.aldevio.engine.component.IGameComponent#setParentThread()
	 */
	@Override
	public void setParentThread(BaseThread parentThread) {
		this.parentThread = parentThread;
	}

	/**
	 * Get a list of all game-component in the container ! remember that it will not return objects that should be
	 * removed or never have been added !
	 * 
	 * @return The game-component in the container
	 */
	public List<IGameComponent> getGameComponents() {
		// This returns the live list, not a copy. Changes made through it skip the duplicate check
		// and the drawable list.
		return gameComponents;
	}

	/**
	 * Get a list of all drawable game-component in the container ! remember that it will not return objects that should
	 * be removed or never have been added !
	 * 
	 * @return The drawable game-component in the container
	 */
	public List<IDrawableGameComponent> getDrawableGameComponents() {
		return drawableGameComponents;
	}

	/*
	 * (non-Javadoc)
	 * @see eu.aldevio.engine.component.IGameComponent#isRunning()
	 */
	@Override
	public boolean isRunning() {
		return running;
	}

	/*
	 * (non-Javadoc)
	 * @see eu.aldevio.engine.component.IGameComponent#setRunning()
	 */
	@Override
	public void setRunning(boolean running) {
		this.running = running;
	}

	/*
	 * (non-Javadoc)
	 * @see eu.aldevio.engine.component.IDrawableGameComponent#initGL()
	 */
	@Override
	public void initGL(BaseGLRenderer glRenderer) {
		// GL init follows gameComponents order and filters drawables, so its order can differ from
		// drawing order.
		for (int i = 0; i < gameComponents.size(); i++) {
			IGameComponent tmpComponent = gameComponents.get(i);
			if (tmpComponent instanceof IDrawableGameComponent) {
				((IDrawableGameComponent) tmpComponent).initGL(glRenderer);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see eu.aldevio.engine.component.IDrawableGameComponent#drawGL()
	 */
	@Override
	public synchronized void drawGL(BaseGLRenderer glRenderer) {
		// Drawing order is drawableGameComponents order, which addGameComponentBefore controls.
		for (int i = 0; i < drawableGameComponents.size(); i++) {
			drawableGameComponents.get(i).drawGL(glRenderer);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see eu.aldevio.engine.component.IGameComponent#update()
	 */
	@Override
	public void update(long elapsedMilliseconds) {
		// Every component is updated here, drawables included.
		for (int i = 0; i < gameComponents.size(); i++) {
			gameComponents.get(i).update(elapsedMilliseconds);
		}
	}
}
