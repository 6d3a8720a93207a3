package eu.aldevio.talesofpocoro.component;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.component.IGameComponent;
import eu.aldevio.engine.gfx.AnimatedOrientedSprite.Orientation;
import eu.aldevio.engine.gfx.ITextureAtlasHolder;
import eu.aldevio.engine.gfx.Texture;
import eu.aldevio.engine.gfx.TextureManager;
import eu.aldevio.talesofpocoro.bean.Being;
import eu.aldevio.talesofpocoro.bean.SurprisedBehaviour;
import eu.aldevio.talesofpocoro.bean.Tile;
import eu.aldevio.talesofpocoro.bean.TileGrid;
import eu.aldevio.talesofpocoro.bean.TileGrid.GridType;
import eu.aldevio.talesofpocoro.bean.TileLayer;
import eu.aldevio.talesofpocoro.bean.WalkAroundBehaviour;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Singleton holding every Being parsed from the level, plus a per-cell index used to draw and find
 * them by tile.
 */
public class PeopleManager implements IGameComponent, ITextureAtlasHolder {

	@SuppressWarnings("unused")
	private static final String TAG = "PeopleManager";
	private static PeopleManager singleton;

	private final String TEXTURE_ATLAS_PEOPLE = "atlas_charac_2";
	private final String TEXTURE_ATLAS_ANIMAL = "atlas_charac_animals";

	private final int BEHAVIOUR_WALK_AREA = 5;
	private final int BEHAVIOUR_WAIT_TIME = 2000;
	private final int BEHAVIOUR_WALK_TIME = 2000;

	/**
	 * Built by parseLevel; update() and checkForTouchedBeing() read it whenever running is true,
	 * so setRunning(true) must come only after a level with a people grid has been parsed.
	 */
	private Being[] beings;
	
	/**
	 * It is possible to have several beings in the same cell. The third dimension stores the
	 * beings in the same cell. The length of this third dimension is 4.
	 */
	private Being[][][] beingsGrid;
	/**
	 * Shared scratch field used by both update() and checkForTouchedBeing().
	 */
	private Being currentBeing;

	private BaseThread parentThread;
	private HashSet<String> textureAtlases;
	private boolean running;

	private PeopleManager(BaseThread parentThread) {
		this.parentThread = parentThread;
	}

	/**
	 * The first call creates the instance; later calls only rebind the parent thread and return
	 * the same instance.
	 */
	public static synchronized PeopleManager getInstance(BaseThread parentThread) {
		if (singleton == null) {
			synchronized (PeopleManager.class) {
				singleton = new PeopleManager(parentThread);
			}
		} else {
			singleton.setParentThread(parentThread);
		}

		return singleton;
	}

	public static synchronized PeopleManager getInstance() {
		return singleton;
	}

	@Override
	public void initComponent() {
		// nothing to do here - list of peoples are created in "parseLevel()"
	}

	@Override
	public void update(long gameTime) {
		if (running) {
			for (int i = 0; i < beings.length; i++) {
				currentBeing = beings[i];
				currentBeing.update(gameTime);
				
				// The grid index is refreshed only when the being reports a cell change, so
				// beingsGrid lags until then.
				if (currentBeing.isChangedCell()) {
					updateBeingInGrid(currentBeing);
				}
			}
		}
	}

	@Override
	public void clean() {
		running = false;
		parentThread = null;
		// Clearing the singleton makes the next getInstance(thread) build a fresh manager.
		singleton = null;
	}

	@Override
	public void catchException(Exception e) {
		// TODO: do something
	}

	public void initTextureAtlas(BaseGLRenderer glRenderer) {
		textureAtlases = new HashSet<String>();
		textureAtlases.add(TEXTURE_ATLAS_PEOPLE);
		textureAtlases.add(TEXTURE_ATLAS_ANIMAL);
	}

	@Override
	public HashSet<String> getTextureAtlasNeeded() {
		return textureAtlases;
	}

	/*
	 * Parse level. Check the marker tile layers to find a people grid. Create a Being for each
	 * Tile in this grid. This supposes the people spritesheet has, for each one, 4 orientations
	 * (up, down, left, right) and each of them has exactly 3 frames.
	 */
	public void parseLevel(TileLayer[] tileLayers) {
		// create a list of people
		ArrayList<Being> beingList = new ArrayList<Being>();

		TileGrid currentPeopleGrid = null;
		Tile currentTile = null;
		Being currentBeing = null;

		for (int l = 0; l < tileLayers.length; l++) {
			// we take only the marker tile layer
			if (tileLayers[l].isMarker()) {
				// The grid size comes from the last marker layer that has a people grid.
				TileGrid layerPeopleGrid = tileLayers[l].getTileGrids().get(GridType.PEOPLE);
				if (layerPeopleGrid != null) {
					currentPeopleGrid = layerPeopleGrid;
					for (int y = 0; y < currentPeopleGrid.getHeight(); y++) {
						for (int x = 0; x < currentPeopleGrid.getWidth(); x++) {
							currentTile = currentPeopleGrid.getTile(x, y);

							if (currentTile != null) {
								currentBeing = new Being("");

								beingList.add(currentBeing);

								currentBeing.setCurrentTileLayer(tileLayers[l]);
								currentBeing.setTextureName(currentTile.getTextureName());
								currentBeing.setId(currentTile.getId());
								currentBeing.setX(currentTile.getX());
								currentBeing.setY(currentTile.getY());
								currentBeing.setBehaviour(new WalkAroundBehaviour(currentBeing,
										BEHAVIOUR_WALK_AREA, BEHAVIOUR_WAIT_TIME,
										BEHAVIOUR_WALK_TIME));
							}
						}
					}
				}
			}
		}

		if (currentPeopleGrid != null) {
			beings = new Being[beingList.size()];
			for (int i = 0; i < beings.length; i++) {
				beings[i] = beingList.get(i);
			}

			// Every row and 4-slot cell array is allocated up front, all filled with null. Cells are
			// indexed [y][x].
			beingsGrid = new Being[currentPeopleGrid.getHeight()][currentPeopleGrid.getWidth()][4];

			for (int i = 0; i < beings.length; i++) {
				// Beings are placed in the grid only after beingsGrid exists, since initBeing ends
				// with updateBeingInGrid.
				initBeing(beings[i]);
			}
		} else {
			// A level with no people grid has no people, and the last level's are dropped.
			beings = new Being[0];
			beingsGrid = new Being[0][][];
		}
	}

	/**
	 * Initialize being with textures and put him in the grid.
	 * 
	 * @param being
	 */
	public void initBeing(Being being) {
		// position it on the grid
		being.centerOnTile();

		// set other parameters & textures
		being.setMoving(false);

		TextureManager textureManager = TextureManager.getInstance();

		being.setOrientationTextures(Orientation.UP, new Texture[] {
				textureManager.getTexture(being.getTextureName() + "_up_0"),
				textureManager.getTexture(being.getTextureName() + "_up_1"),
				textureManager.getTexture(being.getTextureName() + "_up_2") });

		being.setOrientationTextures(Orientation.DOWN, new Texture[] {
				textureManager.getTexture(being.getTextureName() + "_down_0"),
				textureManager.getTexture(being.getTextureName() + "_down_1"),
				textureManager.getTexture(being.getTextureName() + "_down_2") });

		being.setOrientationTextures(Orientation.LEFT, new Texture[] {
				textureManager.getTexture(being.getTextureName() + "_left_0"),
				textureManager.getTexture(being.getTextureName() + "_left_1"),
				textureManager.getTexture(being.getTextureName() + "_left_2") });

		being.setOrientationTextures(Orientation.RIGHT, new Texture[] {
				textureManager.getTexture(being.getTextureName() + "_right_0"),
				textureManager.getTexture(being.getTextureName() + "_right_1"),
				textureManager.getTexture(being.getTextureName() + "_right_2") });

		being.setCurrentOrientation(Orientation.DOWN, true);
		// Frame 1 of the DOWN set matches the texture index 1 used next.
		being.setCurrentFrame(1);

		// texture border of 2 when zoom is above 1, none otherwise
		being.useTexture(being.getTextures()[1],
				BaseGLRenderer.ZOOM > 1.0f ? 2.0f : 0.0f);

		being.calculateDraw();

		// set animation on
		being.setAnimate(true);
		being.setLoop(true);

		updateBeingInGrid(being);
	}

	/**
	 * Add being to grid. It is possible to have more than 1 Being per cell (up to 4).
	 * @param being the Being to update.
	 */
	public void updateBeingInGrid(Being being) {
		// If the being is already in its cell, nothing changes. Otherwise it takes the lowest
		// empty slot and is removed from its previous cell. If all 4 slots are taken, it is
		// neither added nor removed from the previous cell.
		Being[] tmpBeing;
		tmpBeing = beingsGrid[being.getY()][being.getX()];

		boolean alreadyHere = false;
		// A value of tmpBeing.length means no empty slot has been seen yet.
		int freePlace = tmpBeing.length;
		int k = 0;

		for (k = 0; k < tmpBeing.length; k++) {
			if (tmpBeing[k] == null) {
				if (k < freePlace) {
					freePlace = k;
				}
			} else if (tmpBeing[k].equals(being)) {
				alreadyHere = true;
				break;
			}
		}

		if (!alreadyHere && freePlace >= 0 && freePlace < tmpBeing.length) {
			tmpBeing[freePlace] = being;

			tmpBeing = beingsGrid[being.getPreviousY()][being.getPreviousX()];

			for (k = 0; k < tmpBeing.length; k++) {
				if (being.equals(tmpBeing[k])) {
					tmpBeing[k] = null;
					break;
				}
			}
		}
	}

	public Being[] getPeopleInGrid(int x, int y) {
		// Returns the live slot array, not a copy; its slots may be null. Any coordinate outside
		// the grid gives null. The width check reads row 0.
		if (y < 0 || y >= beingsGrid.length || x < 0 || x >= beingsGrid[0].length) {
			return null;
		} else {
			return beingsGrid[y][x];
		}
	}

	/**
	 * Check if there is a being on a tile. If so, set "SurprisedBehaviour".
	 * @param tileX x position of the tile to target.
	 * @param tileY y position of the tile to target.
	 */
	public boolean checkForTouchedBeing(int tileX, int tileY) {
		// Only the first being in array order standing on the tile is changed. Its current
		// behaviour is handed to the SurprisedBehaviour.
		if (running) {
			for (int i = 0; i < beings.length; i++) {
				currentBeing = beings[i];

				if (currentBeing.getX() == tileX && currentBeing.getY() == tileY) {
					currentBeing.setBehaviour(new SurprisedBehaviour(currentBeing, currentBeing
							.getBehaviour()));

					return true;
				}
			}
		}

		return false;
	}

	public BaseThread getParentThread() {
		return parentThread;
	}

	public void setParentThread(BaseThread parentThread) {
		this.parentThread = parentThread;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public Being[] getBeings() {
		return beings;
	}

	public Being[][][] getBeingsGrid() {
		return beingsGrid;
	}
}
