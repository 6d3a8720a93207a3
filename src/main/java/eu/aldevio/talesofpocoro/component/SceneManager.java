/*
 * Draws the tile map each frame, limited to the tiles around the camera frame. update() recomputes
 * the visible tile window (lowX to topX, lowY to topY) from the current camera and the layer size,
 * and drawGL() reads that window, so update must run before drawGL. On a marker layer's decoration
 * grid, drawGL also draws cells from CellManager, beings from PeopleManager's per-cell grid and
 * the hero, interleaved cell by cell with the tiles. initComponent must run first to fetch these
 * managers, and nothing happens unless running is set.
 */
package eu.aldevio.talesofpocoro.component;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.camera.Camera;
import eu.aldevio.engine.camera.CameraManager;
import eu.aldevio.engine.component.IDrawableGameComponent;
import eu.aldevio.talesofpocoro.bean.Being;
import eu.aldevio.talesofpocoro.bean.Cell;
import eu.aldevio.talesofpocoro.bean.Hero;
import eu.aldevio.talesofpocoro.bean.Tile;
import eu.aldevio.talesofpocoro.bean.TileGrid;
import eu.aldevio.talesofpocoro.bean.TileGrid.GridType;
import eu.aldevio.talesofpocoro.bean.TileLayer;

public class SceneManager implements IDrawableGameComponent {

    @SuppressWarnings("unused") private static final String TAG = "SceneManager";
    private static SceneManager singleton;

    private Hero hero;

    private TileLayerManager tileLayerManager;
    private CellManager cellManager;
    private PeopleManager peopleManager;

    private int width;
    private int height;

    private Camera tmpCamera;

    /**
     * Grid types are drawn in this declared order within each layer, so a later type paints over
     * an earlier one.
     */
    private GridType[] gridTypes = GridType.values();

    private BaseThread parentThread;
    private boolean running;

    /**
     * Visible window in tile coordinates, written by update() and read by drawGL(). X runs from
     * lowX inclusive to topX exclusive; Y runs from topY down to lowY.
     */
    int lowX; // lower X of frame
    int lowY; // lower Y of frame
    int topX; // higher X of frame
    int topY; // higher Y of frame

    private SceneManager(BaseThread parentThread) {
        this.parentThread = parentThread;
    }

    public static synchronized SceneManager getInstance(BaseThread parentThread) {
        if (singleton == null) {
            synchronized (SceneManager.class) {
                singleton = new SceneManager(parentThread);
            }
        } else {
            singleton.setParentThread(parentThread);
        }

        return singleton;
    }

    public static synchronized SceneManager getInstance() {
        return singleton;
    }

    @Override
    public void initComponent() {
        tileLayerManager = TileLayerManager.getInstance();
        cellManager = CellManager.getInstance();
        // PeopleManager.getInstance() returns whatever instance exists at this moment, so the
        // people manager has to be created before this call or drawGL will have none.
        peopleManager = PeopleManager.getInstance();
    }

    @Override
    public void initGL(BaseGLRenderer glRenderer) {
    }

    @Override
    public void update(long gameTime) {
        if (running) {

            hero = HeroManager.getInstance().getHero();
            tmpCamera = CameraManager.getStaticCurrentCamera();

            height = tileLayerManager.getHeight();
            width = tileLayerManager.getWidth();

            // Integer division turns pixels into tile indexes, then the window is widened. For
            // example, with a tile size of 32 and a frame from x=100 to x=420, lowX = 3 - 2 = 1
            // and topX = 13 + 1 = 14.
            lowX = (tmpCamera.getFrame().left / Tile.TILE_SIZE) - 2;
            topX = (tmpCamera.getFrame().right / Tile.TILE_SIZE) + 1;

            lowY = (tmpCamera.getFrame().top / Tile.TILE_SIZE) - 2;
            topY = (tmpCamera.getFrame().bottom / Tile.TILE_SIZE);

            // Clamping keeps the window inside the map. topX is capped at width because the X loop
            // stops before it.
            lowX = lowX < 0 ? 0 : lowX;
            lowY = lowY < 0 ? 0 : lowY;

            topX = topX < width ? topX : width;
            topY = topY < height ? topY : height;

        }
    }

    @Override
    public void drawGL(BaseGLRenderer glRenderer) {
        if (running) {
            TileLayer[] tileLayers = tileLayerManager.getTileLayers();

            if (tileLayers != null) {
                TileLayer currentTileLayer;
                TileGrid currentTileGrid;
                Tile currentTile;
                GridType currentGridType;
                Cell currentCell;
                boolean lifeGrid; // true means we have a marker and this is the marker's
                                  // decoration
                                  // grid
                boolean cellGrid; // cellGrid will be true if lifeGrid is true, except that cells
                                  // must be set

                int startX;
                int endX;
                int startY;
                int endY;

                Being[] beingCell;
                Being tmpBeing;

                // Layers are visited from the last index to the first, so layer 0 is painted over
                // all the others.
                for (int iLayer = tileLayers.length - 1; iLayer > -1; iLayer--) {
                    currentTileLayer = tileLayers[iLayer];

                    for (int iGrid = 0; iGrid < gridTypes.length; iGrid++) {
                        currentGridType = gridTypes[iGrid];
                        currentTileGrid = currentTileLayer.getTileGrids().get(currentGridType);

                        // MASK and PEOPLE grids are never drawn as tiles. The PEOPLE grid only
                        // supplies the starting positions of beings when PeopleManager.parseLevel
                        // runs.
                        if (currentTileGrid != null &&
                                !GridType.MASK.equals(currentGridType) &&
                                !GridType.PEOPLE.equals(currentGridType)) {
                            // grid must be drawn

                            // disable blending if this is a base layer
                            if (GridType.BASE.equals(currentGridType)) {
                                // Base tiles are drawn without blending. Every other grid type
                                // turns blending back on before drawing.
                                glRenderer.disableBlending();
                            } else {
                                glRenderer.enableBlending();
                            }

                            startY = topY;

                            // The start column and the bottom row are pushed further out by the
                            // clipping amounts the grid reports for this window, then clamped at
                            // 0.
                            startX = lowX - currentTileGrid.getClippingForRow(lowX, lowY, topY);
                            startX = startX < 0 ? 0 : startX;

                            endY = lowY - currentTileGrid.getClippingForColumn(lowY, lowX, topX);
                            endY = endY < 0 ? 0 : endY;

                            endX = topX;

                            // lifeGrid and cellGrid differ only in that cellGrid also needs a cell
                            // manager.
                            lifeGrid = GridType.DECORATION.equals(currentGridType) &&
                                    currentTileLayer.isMarker();
                            cellGrid = GridType.DECORATION.equals(currentGridType) &&
                                    currentTileLayer.isMarker() && cellManager != null;

                            // Rows go from higher y to lower y, so rows with smaller y are painted
                            // last and overlap the rows drawn before them.
                            for (int y = startY; y >= endY; y--) {
                                for (int x = startX; x < endX; x++) {
                                    currentTile = currentTileGrid.getTile(x, y);
                                    if (currentTile != null) {
                                        currentTile.draw(glRenderer, tmpCamera);
                                    }

                                    // draw cell if any
                                    if (cellGrid) {
                                        currentCell = cellManager.getCell(x, y);
                                        if (currentCell != null) {
                                            currentCell.draw(glRenderer, tmpCamera);
                                        }
                                    }

                                    if (lifeGrid) {
                                        // we are on the marker's decoration grid, so draw people and hero
                                        beingCell = peopleManager.getPeopleInGrid(x, y);
                                        if (beingCell != null) {
                                            for (int p = 0; p < beingCell.length; p++) {
                                                tmpBeing = beingCell[p];
                                                if (tmpBeing != null
                                                        && currentTileLayer.equals(tmpBeing
                                                                .getCurrentTileLayer())) {
                                                    tmpBeing.draw(glRenderer, tmpCamera);
                                                }
                                            }
                                        }

                                        // The hero is drawn while visiting the cell one row above
                                        // its own, which comes after its own row in this downward
                                        // loop, so it covers the tiles of its own row. For
                                        // example, a hero at (5, 3) is drawn at x=5, y=2. Row 0
                                        // has no row above it, so a hero there is drawn at its own
                                        // cell.
                                        if (hero != null && ((hero.getY() == (y + 1)) ||
                                                (hero.getY() == y && y == 0)) &&
                                                hero.getX() == x) {
                                            hero.draw(glRenderer, tmpCamera);
                                        }
                                    }
                                }
                            }

                            // Arrows are drawn after all tiles of the marker decoration grid, only
                            // when the option is on and no replay is running.
                            if (lifeGrid && hero != null &&
                                    OptionsManager.getInstance().getArrows() &&
                                    !HeroManager.getInstance().isReplaying()) {
                                hero
                                        .drawArrows(glRenderer, tmpCamera);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void clean() {
        // Clearing the singleton makes the next getInstance(thread) build a new instance. The cell
        // and people manager references are not cleared here.
        running = false;

        parentThread = null;
        tileLayerManager = null;
        tmpCamera = null;
        gridTypes = null;
        singleton = null;
    }

    @Override
    public void catchException(Exception e) {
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

}
