/*
 * Loads a level's tile layers from an XML stream, binds textures to their tiles and advances
 * animated tiles on each update. parseLevel runs the inner SAX handler, which builds layers, grids
 * and tiles, records the atlas ids the level needs and writes them into the singleton.
 * bindTexturesToTiles then fetches textures from TextureManager and collects the animated tiles
 * that update steps. One instance is shared through getInstance, and initComponent has to run
 * before parseLevel because it creates the atlas set the parser fills. clean drops all state and
 * the singleton, so the next getInstance(thread) builds a fresh manager.
 */
package eu.aldevio.talesofpocoro.component;

import android.util.Log;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.component.IGameComponent;
import eu.aldevio.engine.gfx.ITextureAtlasHolder;
import eu.aldevio.engine.gfx.TextureManager;
import eu.aldevio.talesofpocoro.bean.AnimatedTile;
import eu.aldevio.talesofpocoro.bean.MaskTile;
import eu.aldevio.talesofpocoro.bean.MaskTile.MaskType;
import eu.aldevio.talesofpocoro.bean.Tile;
import eu.aldevio.talesofpocoro.bean.TileGrid;
import eu.aldevio.talesofpocoro.bean.TileGrid.GridType;
import eu.aldevio.talesofpocoro.bean.TileLayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TileLayerManager implements ITextureAtlasHolder, IGameComponent {
	
	private static final String TAG = "TileLayerManager";
	
	/**
	 * Shared instance; null before the first getInstance(thread) and again after clean.
	 */
	private static TileLayerManager singleton;
	
	private BaseThread parentThread;
	
	/**
	 * Level size from the level element's attributes, used to size each TileGrid the parser
	 * creates.
	 */
	private int height;
	private int width;
	private boolean running;
	
	private TileLayer[] tileLayers;
	/** tile reserved for animation */
	private AnimatedTile[] animatedTiles;
	
	/** atlas linked to this level */
	private HashSet<String> textureAtlases;
	
	/**
	 * Creates the instance on the first call; later calls keep it and only swap in the given
	 * parent thread.
	 */
	public static synchronized TileLayerManager getInstance(BaseThread parentThread) {
		if (singleton == null) {
			synchronized(TileLayerManager.class) {
				singleton = new TileLayerManager(parentThread);
			}
		} else {
			singleton.setParentThread(parentThread);
		}
		return singleton;
	}
	/**
	 * Returns null until the one-argument overload has run, or after clean.
	 */
	public static synchronized TileLayerManager getInstance() {
		return singleton;
	}
	
	private TileLayerManager(BaseThread parentThread) {
		this.parentThread = parentThread;
	}

	@Override
	public void initComponent() {
		if (textureAtlases == null) {
			textureAtlases = new HashSet<String>();
		}
	}
	
	/**
	 * Steps each animated tile collected by bindTexturesToTiles; does nothing before the first
	 * binding.
	 */
	@Override
	public void update(long elapsedMilliseconds) {
		if (animatedTiles != null) {
			for (int i = 0; i < animatedTiles.length; i++) {
				animatedTiles[i].updateFrame(elapsedMilliseconds);
			}
		}
	}

	/**
	 * Drops layers, atlases and the parent thread and clears the singleton, so the next
	 * getInstance(thread) creates a new manager.
	 */
	@Override
	public void clean() {
		running = false;
		if (textureAtlases != null) {
			textureAtlases.clear();
		}
		textureAtlases = null;
		tileLayers = null;
		parentThread = null;
		singleton = null;
	};
	
	
	@Override
	public void catchException(Exception e) {
		
	}
	
	/**
	 * Atlas ids read from the last parsed level, excluding atlas_mask; null before initComponent
	 * and after clean.
	 */
	@Override
	public HashSet<String> getTextureAtlasNeeded() {
		return textureAtlases;
	}
	
	/**
	 * Parsing fills tileLayers before binding walks them; if parsing fails, binding runs on
	 * whatever layers were set before.
	 */
	public void parseLevel(InputStream xmlLevelStream) {
		TileLayerSAXParser parser = new TileLayerSAXParser();
		parser.parseDocument(xmlLevelStream);
		bindTexturesToTiles();
	}
	
	/**
	 * Walks every layer and every grid type, gives each unbound tile its texture by name, computes
	 * each grid's clipping map and rebuilds the animated tile list from the tiles bound in this
	 * pass.
	 */
	public void bindTexturesToTiles() {
		Log.d(TAG, "binding textures to tiles");
		TextureManager textureManager = TextureManager.getInstance();
		GridType[] gridTypes = GridType.values();
		TileLayer currentTileLayer;
		TileGrid currentTileGrid;
		GridType currentGridType;
		Tile currentTile;
		ArrayList<AnimatedTile> listAnimatedTiles = new ArrayList<AnimatedTile>();

		
		for (int iLayer = 0 ; iLayer < tileLayers.length; iLayer++) {
			currentTileLayer = tileLayers[iLayer];
			for (int iGrid = 0; iGrid < gridTypes.length; iGrid++) {
				currentGridType = gridTypes[iGrid];
				currentTileGrid = currentTileLayer.getTileGrids().get(currentGridType);
				if (currentTileGrid != null) {
					// Mask and people grids are left as parsed: no textures are bound and no
					// clipping map is computed for them.
					if (!GridType.MASK.equals(currentGridType) && !GridType.PEOPLE.equals(currentGridType)) {
						for (int xGrid = 0; xGrid < currentTileGrid.getWidth(); xGrid++) {
							for (int yGrid = 0; yGrid < currentTileGrid.getHeight(); yGrid++) {
								currentTile = currentTileGrid.getTile(xGrid, yGrid);
								// Tiles that already hold a texture are skipped, so a second call
								// does not reload them.
								if (currentTile != null && currentTile.getTexture() == null && currentTile.getTextureName() != null) {
									// Animated tiles get all frames for their name, start at frame
									// 0 and are kept for update.
									if (currentTile instanceof AnimatedTile) {
										((AnimatedTile)currentTile).setTextures(textureManager.getAnimatedTextures(currentTile.getTextureName()));
										((AnimatedTile)currentTile).setCurrentFrame(0);
										((AnimatedTile)currentTile).updateTexture();
										((AnimatedTile)currentTile).useTexture(((AnimatedTile)currentTile).getTextures()[0], BaseGLRenderer.ZOOM > 1 ? 2 : 0);
										listAnimatedTiles.add(((AnimatedTile)currentTile));
									} else {
										if (currentTile.getTextureName() != null && (currentTile.getTexture() == null || !currentTile.getTextureName().equals(currentTile.getTexture().getName()))) {
											// The second argument is 2 when BaseGLRenderer.ZOOM is
											// above 1 and 0 otherwise, the same choice as for
											// animated tiles.
											currentTile.useTexture(textureManager.getTexture(currentTile.getTextureName()), BaseGLRenderer.ZOOM > 1 ? 2 : 0);
										}
									}
								}
							}
						}
						// Computed only after every tile of the grid has been bound.
						currentTileGrid.calculateClippingMap();
					}
				}
			}
		}
		// Replaces the previous array; with no animated tiles it becomes empty rather than null.
		this.animatedTiles = listAnimatedTiles.toArray(new AnimatedTile[listAnimatedTiles.size()]);
	}
	
	

	@Override
	public BaseThread getParentThread() {
		return parentThread;
	}
	@Override
	public void setParentThread(BaseThread thread) {
		this.parentThread = thread;
	}
	
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public TileLayer[] getTileLayers() {
		return tileLayers;
	}
	/**
	 * Linear search returning the first layer whose name matches, or null; tileLayers must already
	 * be set.
	 */
	public TileLayer getTileLayer(String tileLayerName) {
		for (int i = 0; i < tileLayers.length; i++) {
			if (tileLayers[i].getName().equals(tileLayerName)) {
				return tileLayers[i];
			}
		}
		return null;
	}
	public void setTileLayers(TileLayer[] tileLayers) {
		this.tileLayers = tileLayers;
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
	 * SAX handler for the level XML: startElement builds objects as tags open, tracking the
	 * current layer, grid and tile, and parseDocument copies the results into the manager once the
	 * whole stream has parsed.
	 */
	public class TileLayerSAXParser extends DefaultHandler {
		
		private final String LAYER = "layer";
		private final String LAYER_ATT_MARKER = "marker";
		private final String GRID = "grid";
		private final String TYPE = "type";
		private final String ASSET = "asset";
		private final String ATLAS = "atlas";
		private final String ID = "id";
		private final String LEVEL = "level";
		private final String X = "x";
		private final String Y = "y";
		private final String TILE = "tile";
		private final String WIDTH = "width";
		private final String HEIGHT = "height";
		private final String TILE_FRAME1 = "_frame1";
		private final String TARGET = "target";
		private final String TARGETX = "targetx";
		private final String TARGETY = "targety";
		
		ArrayList<String> listTextureAtlas = new ArrayList<String>();
		/**
		 * Taken from the singleton rather than the enclosing instance, so getInstance(thread) must
		 * have been called before this handler is created.
		 */
		TileLayerManager tileLayerManager = TileLayerManager.getInstance();
		
		TileGrid currentTileGrid;
		TileLayer currentTileLayer;
		Tile currentTile;
		List<TileLayer> tileLayerList = new ArrayList<TileLayer>();

		
		/**
		 * On success the atlas set is cleared and refilled and tileLayers is replaced in document
		 * order; SAX, configuration or I/O errors are only printed and leave both as they were.
		 */
		private void parseDocument(InputStream xmlStream) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			try {
				SAXParser sp = spf.newSAXParser();
				sp.parse(xmlStream, this);
				tileLayerManager.textureAtlases.clear();
				for (int i = 0; i < listTextureAtlas.size(); i++) {
					tileLayerManager.textureAtlases.add(listTextureAtlas.get(i));
				}
				tileLayerManager.tileLayers = new TileLayer[tileLayerList.size()];
				for (int i = 0; i < tileLayerList.size(); i++) {
					tileLayerManager.tileLayers[i] = tileLayerList.get(i);
				}
				/* if there is only one TileLayer then it is the marker layer */
				if (tileLayerManager.tileLayers.length == 1) {
					tileLayerManager.tileLayers[0].setMarker(true);
				}
			} catch (SAXException se) {
				se.printStackTrace();
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}		
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Width and height must appear before any grid, since each grid is sized from them
			// when it is created.
			if (LEVEL.equals(localName)) {
				tileLayerManager.setHeight(Integer.parseInt(attributes.getValue(HEIGHT)));
				tileLayerManager.setWidth(Integer.parseInt(attributes.getValue(WIDTH)));
			} else if (ATLAS.equals(localName)) {
				/* exclude atlas_mask from the list of atlas to load */
				if (!"atlas_mask".equals(attributes.getValue(ID))) { 
					listTextureAtlas.add(attributes.getValue(ID));
				}
			} else if (LAYER.equals(localName)) {
				// Layers are appended in document order; grids and tiles that follow attach to
				// this latest layer.
				currentTileLayer = new TileLayer(attributes.getValue(ID));
				// Only the exact value "true" marks the layer; a missing attribute gives false.
				currentTileLayer.setMarker(attributes.getValue(LAYER_ATT_MARKER) != null && "true".equals(attributes.getValue(LAYER_ATT_MARKER)));
				tileLayerList.add(currentTileLayer);
			} else if (GRID.equals(localName)) {
				// Needs an enclosing layer element earlier in the document; the grid is stored in
				// that layer under its parsed grid type.
				currentTileGrid = new TileGrid(tileLayerManager.height, tileLayerManager.width, attributes.getValue(TYPE), currentTileLayer);
				currentTileLayer.getTileGrids().put(currentTileGrid.getGridType(), currentTileGrid);
			} else if (TILE.equals(localName)) {
				// Mask tiles take their mask type from the asset attribute and carry no texture
				// name.
				if (currentTileGrid.getGridType().equals(GridType.MASK)) {
					currentTile = new MaskTile();
					((MaskTile)currentTile).setMaskType(attributes.getValue(ASSET));
					// Passage tiles also need target, targetx and targety attributes, and the
					// coordinates must parse as integers.
					if (((MaskTile)currentTile).getMaskType().equals(MaskType.PASSAGE)) {
						((MaskTile)currentTile).setTargetLevel(attributes.getValue(TARGET));
						((MaskTile)currentTile).setTargetLevelX(Integer.parseInt(attributes.getValue(TARGETX)));
						((MaskTile)currentTile).setTargetLevelY(Integer.parseInt(attributes.getValue(TARGETY)));
					}
				} else {
					// An asset ending in _frame1, such as water_frame1, becomes an animated tile;
					// any other asset becomes a plain tile.
					if (attributes.getValue(ASSET).endsWith(TILE_FRAME1)) {
						currentTile = new AnimatedTile();
					} else {
						currentTile = new Tile();
					}
					currentTile.setTextureName(attributes.getValue(ASSET));
				}
				
				// Position comes from x and y, and calculateDraw runs before the tile is placed in
				// the grid.
				currentTile.setX(Integer.parseInt(attributes.getValue(X)));
				currentTile.setY(Integer.parseInt(attributes.getValue(Y)));
				currentTile.calculateDraw();
				currentTileGrid.setTile(currentTile);
			}
		}

		/**
		 * Text content is ignored; all level data is in attributes.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Clears the current tile when its element closes.
			if (TILE.equals(localName)) {
				currentTile = null;
			}
		}
		
	}

}
