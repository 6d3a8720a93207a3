/*
 * Tracks the board cells of the current Level: it loads cell textures, assigns them when a level
 * starts, and reacts when the hero leaves or enters a cell with sounds, animations, teleports,
 * chained moves and the win or fail outcome at the exit. Before a move, moveToCell does a dry run
 * through getCellAvailableForAction. That dry run recursively follows portals, slides and jumps
 * and lowers each normal cell it leaves, then restores those cells and the hero orientation.
 * loadTextures must run before initLevel, and initComponent before moveToCell, since they create
 * the tables those methods read. The dry-run map, step counter and temporary cell fields are
 * instance state shared by every call, so two dry runs must not overlap.
 */
package eu.aldevio.talesofpocoro.component;

import android.util.Log;

import eu.aldevio.engine.action.ICallbackAction;
import eu.aldevio.engine.action.ICallbackListener;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.component.IGameComponent;
import eu.aldevio.engine.gfx.AnimatedOrientedSprite;
import eu.aldevio.engine.gfx.Texture;
import eu.aldevio.engine.gfx.TextureManager;
import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.talesofpocoro.R;
import eu.aldevio.talesofpocoro.bean.Action;
import eu.aldevio.talesofpocoro.bean.Cell;
import eu.aldevio.talesofpocoro.bean.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Game component holding the cell rules; its update only forwards elapsed time to the level's
 * cells.
 */
public class CellManager implements IGameComponent {

    /**
     * Cell kinds. PASS_n cells lose one step per leave through getCellTypeAfterLeave until OFF.
     * getActionFromCell derives a forced next move for the slide types and JUMP. PORTAL links to
     * another cell, and EXIT ends the level.
     */
    public enum CellType {
        OFF, PASS_1, PASS_2, PASS_3, PASS_4, PASS_5, START, PORTAL, EXIT, JUMP, SLIDE, SLIDE_LEFT, SLIDE_RIGHT, SLIDE_UP, SLIDE_DOWN;
    }

    /**
     * Log tag for the warning written by getCellAfterAction.
     */
    private static final String TAG = "CellManager";
    // Max teleporter count
    public static final int TELEPORTER_MAX_COUNT = 7;
    // Steps after which a chain of slide, jump and portal cells counts as one that never ends
    public static final int CHAIN_MAX_STEPS = 100;

    // Singleton instance
    private static CellManager singleton;

    // Thread that created this logic manager
    private BaseThread parentThread;
    /**
     * Only stored and reported through isRunning and setRunning; clean resets it to false.
     */
    private boolean running;
    /**
     * Atlas name the constructor puts into textureAtlases for getTextureAtlasNeeded.
     */
    private final String TEXTURE_ATLAS_MAGIC_TILES = "atlas_magic_tiles";
    /**
     * Returned as-is by getTextureAtlasNeeded, so callers get this same set rather than a copy.
     */
    private HashSet<String> textureAtlases;

    // Cell type <-> texture
    private HashMap<CellType, Texture[]> cellTexturesIds;
    // Teleporter index <-> texture
    private ArrayList<Texture[]> cellPortalTexturesIds;
    // Cell with its type before moving (cleared cell)
    private HashMap<Cell, CellType> cellInitialStateMap;
    // Cells the current dry run has followed, up to CHAIN_MAX_STEPS
    private int chainSteps;

    /**
     * enterCell swaps these one-shot frame sets onto a slide cell of the matching kind;
     * updateCellTextures later restores the idle set from cellTexturesIds.
     */
    private Texture[] slideAnimationTextures;
    private Texture[] slideLeftAnimationTextures;
    private Texture[] slideRightAnimationTextures;
    private Texture[] slideDownAnimationTextures;
    private Texture[] slideUpAnimationTextures;
    /**
     * Steam frames played once by enterCell when the hero lands on a JUMP cell.
     */
    private Texture[] jumpAnimationTextures;
    /**
     * Played once when the hero reaches an exit on a completed level.
     */
    private Texture[] exitAnimationTextures;

    /**
     * Level in play, set by initLevel; getCell, the dry run and the start and grid getters
     * dereference it, so they throw NullPointerException before it is set.
     */
    private Level level;

    // Temporary objects
    private Cell tmpCell;
    /**
     * Loop cursor for initLevel's row scan; like tmpCell it only holds meaning during that loop.
     */
    private Cell[] tmpCellRow;
    /**
     * Portal destination looked up in enterCell; overwritten on every portal entry.
     */
    private Cell tmpTargetCell;

    // **************************************************************************
    // Singleton stuff
    private CellManager(BaseThread parentThread) {
        this.parentThread = parentThread;
        // The atlas set is filled once here; nothing else in this class adds to it.
        this.textureAtlases = new HashSet<String>();
        this.textureAtlases.add(TEXTURE_ATLAS_MAGIC_TILES);
    }

    /**
     * Creates the instance on the first call. Later calls keep the existing one and only adopt the
     * given thread if clean or setParentThread left it null. After clean, the next call builds a
     * fresh instance whose maps stay null until initComponent and loadTextures run again.
     */
    public static synchronized CellManager getInstance(BaseThread parentThread) {
        if (CellManager.singleton == null) {
            synchronized (CellManager.class) {
                CellManager.singleton = new CellManager(parentThread);
            }
        } else {
            if (CellManager.singleton.parentThread == null) {
                CellManager.singleton.setParentThread(parentThread);
            }
        }
        return CellManager.singleton;
    }

    /**
     * Returns null until the other getInstance has created the instance, and again after clean.
     */
    public static synchronized CellManager getInstance() {
        return CellManager.singleton;
    }

    // **************************************************************************
    // Component methods

    @Override
    public void initComponent() {
        // Set collections
        cellInitialStateMap = new HashMap<Cell, CellType>();
    }

    /**
     * Does nothing before initLevel; afterwards the level advances its cells' animations by the
     * elapsed time.
     */
    @Override
    public void update(long elapsedTime) {
        if (level != null) {
            level.updateCells(elapsedTime);
        }
    }

    /**
     * Exceptions reported to this component are ignored.
     */
    @Override
	public void catchException(Exception ex) {
	}

    /**
     * Drops the thread and the shared instance reference, but leaves level, textures and maps
     * untouched on this object.
     */
    @Override
    public void clean() {
        running = false;
        parentThread = null;
        singleton = null;
    }

    /**
     * Ignores the given actions.
     */
    public void receiveActions(ArrayList<Action> nextActions) {
    }

    public HashSet<String> getTextureAtlasNeeded() {
        return textureAtlases;
    }

    /**
     * Binds the level and prepares every non-null cell: textures by type, draw geometry via
     * calculateDraw, and the start cell. Needs loadTextures first, since cellTexturesIds is read
     * here. A null level changes nothing; a level with a null grid is still bound. With several
     * START cells, the last one scanned row by row becomes the start.
     */
    public void initLevel(Level level) {
        if (level != null) {
            this.level = level;

            Cell[][] cells = this.level.getCells();
            if (cells != null) {
                for (int i = 0; i < cells.length; i++) {
                    this.tmpCellRow = cells[i];
                    for (int j = 0; j < this.tmpCellRow.length; j++) {
                        this.tmpCell = this.tmpCellRow[j];
                        if (this.tmpCell != null) {
                            // PORTAL has no entry in cellTexturesIds, so portals get null here
                            // until updateCellTextures below picks their per-index set.
                            this.tmpCell.setTextures(cellTexturesIds.get(this.tmpCell.getType()));

                            this.tmpCell.calculateDraw();

                            if (CellType.START.equals(this.tmpCell.getType())) {
                                this.level.setStartCell(this.tmpCell);
                            }

                            // Applies the final, portal-aware texture set and resets the frame to
                            // 0.
                            updateCellTextures(this.tmpCell);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds every texture table from TextureManager. It must run before initLevel or any texture
     * refresh; calling it again replaces the tables with new ones.
     */
    public void loadTextures() {
        TextureManager textureManager = TextureManager.getInstance();
        // Init textures for a new level
        cellTexturesIds = new HashMap<CellType, Texture[]>();
        // Frames 1,2,3,4,3,2 run the exit image forward and back within the six-entry set.
        cellTexturesIds.put(CellType.EXIT, new Texture[] { textureManager.getTexture("tile_goal_frame1"), textureManager.getTexture("tile_goal_frame2"), textureManager.getTexture("tile_goal_frame3"),
                textureManager.getTexture("tile_goal_frame4"), textureManager.getTexture("tile_goal_frame3"), textureManager.getTexture("tile_goal_frame2") });
        // Pass 1 = Explode
        cellTexturesIds.put(CellType.PASS_1, new Texture[] { textureManager.getTexture("tile_1_0_frame1"), textureManager.getTexture("tile_1_0_frame2"),
                textureManager.getTexture("tile_1_0_frame3"), textureManager.getTexture("tile_1_0_frame4"), textureManager.getTexture("tile_1_0_frame5"),
                textureManager.getTexture("tile_1_0_frame6"), textureManager.getTexture("base_fumerolle_1"), textureManager.getTexture("base_fumerolle_2"),
                textureManager.getTexture("base_fumerolle_3"), textureManager.getTexture("base_fumerolle_4") });
        // Pass 2 = 1 Pass before
        cellTexturesIds.put(CellType.PASS_2, new Texture[] { textureManager.getTexture("tile_2_1_frame1"), textureManager.getTexture("tile_2_1_frame2"),
                textureManager.getTexture("tile_2_1_frame3"), textureManager.getTexture("tile_2_1_frame4"), textureManager.getTexture("tile_2_1_frame5"),
                textureManager.getTexture("tile_2_1_frame6") });
        // Pass 3 = 2 Pass before
        cellTexturesIds.put(CellType.PASS_3, new Texture[] { textureManager.getTexture("tile_3_2_frame1"), textureManager.getTexture("tile_3_2_frame2"),
                textureManager.getTexture("tile_3_2_frame3"), textureManager.getTexture("tile_3_2_frame4"), textureManager.getTexture("tile_3_2_frame5"),
                textureManager.getTexture("tile_3_2_frame6") });
        // Pass 4 = 3 Pass before
        cellTexturesIds.put(CellType.PASS_4, new Texture[] { textureManager.getTexture("tile_4_3_frame1"), textureManager.getTexture("tile_4_3_frame2"),
                textureManager.getTexture("tile_4_3_frame3"), textureManager.getTexture("tile_4_3_frame4"), textureManager.getTexture("tile_4_3_frame5"),
                textureManager.getTexture("tile_4_3_frame6") });
        // Pass 5 = 4 Pass before
        cellTexturesIds.put(CellType.PASS_5, new Texture[] { textureManager.getTexture("tile_5_4_frame1"), textureManager.getTexture("tile_5_4_frame2"),
                textureManager.getTexture("tile_5_4_frame3"), textureManager.getTexture("tile_5_4_frame4"), textureManager.getTexture("tile_5_4_frame5"),
                textureManager.getTexture("tile_5_4_frame6") });
        // START shares its last six entries with the PASS_1 set, so both end on the same frames.
        cellTexturesIds.put(CellType.START, new Texture[] { textureManager.getTexture("tile_checkpoint_frame1"), textureManager.getTexture("tile_checkpoint_frame2"),
                textureManager.getTexture("tile_checkpoint_frame3"), textureManager.getTexture("tile_checkpoint_frame4"), textureManager.getTexture("tile_1_0_frame5"),
                textureManager.getTexture("tile_1_0_frame6"), textureManager.getTexture("base_fumerolle_1"), textureManager.getTexture("base_fumerolle_2"),
                textureManager.getTexture("base_fumerolle_3"), textureManager.getTexture("base_fumerolle_4") });
        // Idle set for JUMP; enterCell swaps in jumpAnimationTextures when the hero lands.
        cellTexturesIds.put(CellType.JUMP, new Texture[] { textureManager.getTexture("tile_steam_frame1"), textureManager.getTexture("tile_steam_frame1"),
                textureManager.getTexture("tile_steam_frame2"), textureManager.getTexture("tile_steam_frame2"), textureManager.getTexture("tile_steam_frame1"),
                textureManager.getTexture("tile_steam_frame2"), textureManager.getTexture("tile_steam_frame2"), textureManager.getTexture("tile_steam_frame3"),
                textureManager.getTexture("tile_steam_frame3"), textureManager.getTexture("tile_steam_frame4") });
        // Need to set default texture on init if not the cell is transparent
        cellTexturesIds.put(CellType.SLIDE, new Texture[] { textureManager.getTexture("tile_ball_frame1") });
        cellTexturesIds.put(CellType.SLIDE_LEFT, new Texture[] { textureManager.getTexture("tile_ball_left_frame1") });
        cellTexturesIds.put(CellType.SLIDE_RIGHT, new Texture[] { textureManager.getTexture("tile_ball_right_frame1") });
        cellTexturesIds.put(CellType.SLIDE_UP, new Texture[] { textureManager.getTexture("tile_ball_up_frame1") });
        cellTexturesIds.put(CellType.SLIDE_DOWN, new Texture[] { textureManager.getTexture("tile_ball_down_frame1") });
        // Need null first element because teleporter index start from 1
        cellPortalTexturesIds = new ArrayList<Texture[]>(TELEPORTER_MAX_COUNT);
        cellPortalTexturesIds.add(null);
        // Adds sets for indices 1 to TELEPORTER_MAX_COUNT, so the list holds 8 elements. An index
        // above 7 makes ArrayList.get throw in updateCellTextures; for example, teleport index 3
        // reads the tile_teleport3 set.
        for (int i = 1; i <= TELEPORTER_MAX_COUNT; i++) {
            cellPortalTexturesIds.add(new Texture[] { textureManager.getTexture("tile_teleport" + (i) + "_frame1"), textureManager.getTexture("tile_teleport" + (i) + "_frame2"),
                    textureManager.getTexture("tile_teleport" + (i) + "_frame3"), textureManager.getTexture("tile_teleport" + (i) + "_frame4"),
                    textureManager.getTexture("tile_teleport" + (i) + "_frame3"), textureManager.getTexture("tile_teleport" + (i) + "_frame2") });
        }

        // Frames 2 to 4 played twice in one pass, when the hero lands on a plain SLIDE cell.
        slideAnimationTextures = new Texture[] { textureManager.getTexture("tile_ball_frame2"), textureManager.getTexture("tile_ball_frame3"),
                textureManager.getTexture("tile_ball_frame4"), textureManager.getTexture("tile_ball_frame2"), textureManager.getTexture("tile_ball_frame3"),
                textureManager.getTexture("tile_ball_frame4") };
        slideLeftAnimationTextures = new Texture[] { textureManager.getTexture("tile_ball_left_frame2"), textureManager.getTexture("tile_ball_left_frame3"),
                textureManager.getTexture("tile_ball_left_frame4"), textureManager.getTexture("tile_ball_left_frame2"), textureManager.getTexture("tile_ball_left_frame3"),
                textureManager.getTexture("tile_ball_left_frame4") };
        slideRightAnimationTextures = new Texture[] { textureManager.getTexture("tile_ball_right_frame2"), textureManager.getTexture("tile_ball_right_frame3"),
                textureManager.getTexture("tile_ball_right_frame4"), textureManager.getTexture("tile_ball_right_frame2"), textureManager.getTexture("tile_ball_right_frame3"),
                textureManager.getTexture("tile_ball_right_frame4") };
        slideDownAnimationTextures = new Texture[] { textureManager.getTexture("tile_ball_down_frame2"), textureManager.getTexture("tile_ball_down_frame3"),
                textureManager.getTexture("tile_ball_down_frame4"), textureManager.getTexture("tile_ball_down_frame2"), textureManager.getTexture("tile_ball_down_frame3"),
                textureManager.getTexture("tile_ball_down_frame4") };
        slideUpAnimationTextures = new Texture[] { textureManager.getTexture("tile_ball_up_frame2"), textureManager.getTexture("tile_ball_up_frame3"),
                textureManager.getTexture("tile_ball_up_frame4"), textureManager.getTexture("tile_ball_up_frame2"), textureManager.getTexture("tile_ball_up_frame3"),
                textureManager.getTexture("tile_ball_up_frame4") };
        jumpAnimationTextures = new Texture[] { textureManager.getTexture("tile_steam_frame5"), textureManager.getTexture("tile_steam_frame6"),
                textureManager.getTexture("tile_steam_frame7"), textureManager.getTexture("tile_steam_frame8"), textureManager.getTexture("tile_steam_frame5"),
                textureManager.getTexture("tile_steam_frame6"), textureManager.getTexture("tile_steam_frame7"), textureManager.getTexture("tile_steam_frame8"),
                textureManager.getTexture("tile_steam_frame5"), textureManager.getTexture("tile_steam_frame6"), textureManager.getTexture("tile_steam_frame7"),
                textureManager.getTexture("tile_steam_frame8") };
        // Goal frames followed by the same tail as the START set, played once without looping.
        exitAnimationTextures = new Texture[] { textureManager.getTexture("tile_goal_frame1"), textureManager.getTexture("tile_goal_frame2"),
                textureManager.getTexture("tile_goal_frame1"), textureManager.getTexture("tile_goal_frame1"), textureManager.getTexture("tile_goal_frame2"),
                textureManager.getTexture("tile_goal_frame3"), textureManager.getTexture("tile_goal_frame4"), textureManager.getTexture("tile_goal_frame5"),
                textureManager.getTexture("tile_goal_frame6"), textureManager.getTexture("tile_goal_frame7"), textureManager.getTexture("tile_goal_frame8"),
                textureManager.getTexture("tile_checkpoint_frame1"), textureManager.getTexture("tile_checkpoint_frame2"), textureManager.getTexture("tile_checkpoint_frame3"),
                textureManager.getTexture("tile_checkpoint_frame4"), textureManager.getTexture("tile_1_0_frame5"), textureManager.getTexture("tile_1_0_frame6"),
                textureManager.getTexture("base_fumerolle_1"), textureManager.getTexture("base_fumerolle_2"), textureManager.getTexture("base_fumerolle_3"), textureManager.getTexture("base_fumerolle_4") };
    }

    /**
     * Refreshes a cell's textures after its type changed. Portals pick their set by teleport
     * index, and other cells by type. Types with no entry, such as OFF or a portal with index 0,
     * get null textures, and updateTexture is skipped for them. The frame is reset to 0 in every
     * case, so the new set starts from its first image.
     */
    public void updateCellTextures(Cell cell) {
        if (cell.getType().equals(CellType.PORTAL)) {
            cell.setTextures(cellPortalTexturesIds.get(cell.getTeleportIndex()));
        } else {
            cell.setTextures(cellTexturesIds.get(cell.getType()));
        }
        if (cell.getTextures() != null) {
            cell.updateTexture();
        }
        cell.setCurrentFrame(0);
    }

    /**
     * Off-board coordinates are handled by Level.getCell; any null it returns is passed straight
     * back.
     */
    public Cell getCell(int x, int y) {
        return level.getCell(x, y);
    }

    /**
     * Resolves the coordinates first; if the level returns null there, the dry run throws on the
     * null starting cell.
     */
    public Cell moveToCell(int x, int y, Action action) {
        return moveToCell(getCell(x, y), action);
    }

    /**
     * Answers where the hero would end up without changing the board. The dry run may lower cells
     * and turn the hero, so each touched cell gets its original type and textures back and the
     * saved orientation is restored. Returns null when the move is blocked. Example: moving right
     * from a PASS_2 cell onto a plain cell, the dry run sets the start cell to PASS_1, finds the
     * target, then restores PASS_2.
     */
    public Cell moveToCell(Cell currentCell, Action action) {
        // Both are reset per call, so each dry run starts with an empty record and a fresh budget
        // of CHAIN_MAX_STEPS.
        cellInitialStateMap.clear();
        chainSteps = 0;
        // We save the hero orientation because it might change during the process but we don't want to affect the actual hero orientation
        AnimatedOrientedSprite.Orientation orientation = HeroManager.getInstance().getHero().getCurrentOrientation();
        Cell targetCell = getCellAvailableForAction(level, currentCell, action);
        // Reset initial cells state
        for (Cell cell : cellInitialStateMap.keySet()) {
            // Only the first type seen was recorded for each cell, so a cell passed several times
            // in one chain still returns to its true starting type.
            level.getCell(cell.getX(), cell.getY()).setType(cellInitialStateMap.get(cell));
            updateCellTextures(cell);
        }
        HeroManager.getInstance().getHero().setCurrentOrientation(orientation);
        return targetCell;
    }

    /**
     * Boolean form of the recursive check, used for portal and chain continuations; it shares
     * cellInitialStateMap and chainSteps with the caller's dry run.
     */
    private boolean isCellAvailableForAction(Level level, Cell currentCell, Action action) {
        return getCellAvailableForAction(level, currentCell, action) != null;
    }

    /**
     * Recursive core of the dry run. It first lowers a normal starting cell as leaving it would,
     * then finds the neighbour for the action. It accepts that neighbour, rejects it, or follows a
     * portal or chaining cell onward. The returned cell is the first target, not where a chain
     * finally stops; continuations only decide whether that target is reachable.
     */
    private Cell getCellAvailableForAction(Level level, Cell currentCell, Action action) {
        if (currentCell.isCellNormal()) {
            if (!cellInitialStateMap.containsKey(currentCell)) {
                cellInitialStateMap.put(currentCell, currentCell.getType());
            }
            // Lowering here lets a chain that loops back over this cell see it one step weaker;
            // for example, PASS_1 becomes OFF.
            currentCell.setType(getCellTypeAfterLeave(currentCell.getType()));
        }
        Cell targetCell = getCellAfterAction(level, currentCell, action);
        // Check if possible, we cannot jump on disabled cells nor into a chain that never ends
        if (targetCell == null || targetCell.isDisabled() || ++chainSteps >= CHAIN_MAX_STEPS) {
            // An off-board or unknown target, a disabled cell and an endless chain block the move.
            targetCell = null;
        } else {
            // EXIT is accepted before any portal or chain test, even when the level is not yet
            // complete; enterCell decides between win and fail.
            if (CellType.EXIT.equals(targetCell.getType())) {
                // Exit cell can always be accessed
            } else {
                if (targetCell.isCellPortal()) {
                    // Check if target teleporter is available
                    if (!isCellAvailableForAction(level, targetCell.getTeleportCell(), getActionFromCell(targetCell, action))) {
                        targetCell = null;
                    }
                } else if (targetCell.isCellChaining()) {
                    // Check if the chained action only allows one direction
                    if ((CellType.SLIDE_DOWN.equals(targetCell.getType()) && action == Action.moveUpAction) || (CellType.SLIDE_UP.equals(targetCell.getType()) && action == Action.moveDownAction)
                            || (CellType.SLIDE_RIGHT.equals(targetCell.getType()) && action == Action.moveLeftAction) || (CellType.SLIDE_LEFT.equals(targetCell.getType()) && action == Action.moveRightAction)) {
                        // A one-way slide refuses entry against its arrow; for example, moving up
                        // into a SLIDE_DOWN cell is blocked.
                        targetCell = null;
                    } else {
                        // If it is possible to continue chain action try it, else cell cannot be reached
                        if (!isCellAvailableForAction(level, targetCell, getActionFromCell(targetCell, action))) {
                            // The continuation starts from the chaining cell with the action it
                            // forces. Directional slides also turn the hero here, and later SLIDE
                            // and JUMP cells in the chain read that turned orientation.
                            targetCell = null;
                        }
                    }
                }
            }
        }
        // Null means blocked: off the board, disabled, over the step budget, or a portal or chain
        // continuation that failed.
        return targetCell;
    }

    public void leaveCell(int x, int y) {
        leaveCell(getCell(x, y));
    }

    /**
     * Effects of the hero stepping off a cell. Input is locked until enterCell runs on the next
     * cell. The type is not lowered here; a PASS_1 cell is instead disabled at once and counted as
     * cleared, so the dry run's isDisabled check rejects it from then on.
     */
    public void leaveCell(Cell cell) {
        if (cell != null) {
            HeroManager.getInstance().getHero().readyForInput = false;
            // Only normal cells react when left
            if (cell.isCellNormal()) {
                // PASS_1 gets its own sound because this leave clears it.
                if (CellType.PASS_1.equals(cell.getType())) {
                    SoundMusicManager.getInstance(getParentThread()).play(R.raw.sound_down2);
                } else {
                    SoundMusicManager.getInstance(getParentThread()).play(R.raw.sound_down);
                }
                cell.setAnimate(true);
                // A cell left on its last pass gets disabled
                if (CellType.PASS_1.equals(cell.getType())) {
                    cell.setDisabled(true);
                    level.setNbCellCleared(level.getNbCellCleared() + 1);
                }
            }
        }
    }

    /**
     * Uses the hero's last action as the entering direction.
     */
    public void enterCell(Cell cell) {
        enterCell(cell, HeroManager.getInstance().getLastAction());
    }

    /**
     * Effects of the hero landing on a cell. It first clears the sliding and jumping flags and
     * unlocks input; the portal and chaining branches then lock input again while the hero keeps
     * moving. The second block picks a one-shot animation from the type read on entry, so it runs
     * after every branch above, chained moves included.
     */
    public void enterCell(final Cell cell, final Action actionEnteringCell) {
        if (cell != null) {
            CellType cellType = cell.getType();
            HeroManager.getInstance().getHero().sliding = false;
            HeroManager.getInstance().getHero().jumping = false;
            HeroManager.getInstance().getHero().readyForInput = true;
            // Reaching EXIT always stops the hero; the outcome depends on whether the level counts
            // as complete.
            if (CellType.EXIT.equals(cellType)) {
                HeroManager.getInstance().setRunning(false);
                if (LevelManager.getInstance().isLevelComplete(level)) {
                    // Input stays off after a win, the exit animation plays once and the hero is
                    // hidden.
                    ActionManager.getInstance().setInputable(false);
                    cell.setTextures(exitAnimationTextures);
                    cell.updateTexture();
                    cell.setAnimate(true);
                    cell.setLoop(false);
                    HeroManager.getInstance().getHero().setVisible(false);

                    DialogManager.getInstance().showToast(R.drawable.icon_buff01, R.string.messageWin, true, true);
                    SoundMusicManager.getInstance(getParentThread()).play(R.raw.sound_win);
                } else {
                    DialogManager.getInstance().showToast(R.drawable.icon_death01, R.string.messageFail, true, true);
                    SoundMusicManager.getInstance(getParentThread()).play(R.raw.sound_fail);
                    // A premature exit restarts the level right after the fail toast and sound.
                    LevelManager.getInstance().restartLevel();
                }
            } else if (cell.isCellPortal()) {
                // Portal entry keeps input locked; if the portal has no linked cell, the hero is
                // not moved.
                HeroManager.getInstance().getHero().readyForInput = false;
                tmpTargetCell = cell.getTeleportCell();
                if (tmpTargetCell != null) {
                    SoundMusicManager.getInstance(getParentThread()).play(R.raw.sound_telport);
                    // The hero turns invisible, is placed on the linked cell, and the appearing
                    // color changer fades it back in; the onward move waits for that fade.
                    HeroManager.getInstance().getHero().getSpriteColor().alpha = 0;
                    HeroManager.getInstance().getHero().updateShadow();
                    HeroManager.getInstance().getHero().centerOnCell(tmpTargetCell);
                    HeroManager.getInstance().getHero().setColorChanger(HeroManager.getInstance().getAppearingColorChanger());
                    HeroManager.getInstance().getHero().getColorChanger().addCallbackListener(new ICallbackListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish() {
                            // Once visible again, the hero moves on in the entry direction with
                            // jumps turned into plain moves; for example, jumpLeftAction becomes
                            // moveLeftAction.
                            HeroManager.getInstance().moveHero(CellManager.getActionFromCell(cell, CellManager.getActionOutOfTeleporter(actionEnteringCell)));
                        }

                        @Override
                        public void onPause() {
                        }

                        @Override
                        public void onStop() {
                        }

                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onChange() {
                        }

                        @Override
                        public ICallbackAction getCallbackAction() {
                            return null;
                        }
                    });
                    // Starts the fade; moveHero only runs from onFinish above.
                    HeroManager.getInstance().getHero().getColorChanger().start();
                }
            } else if (cell.isCellChaining()) {
                // Don't want player to jump while sliding
                HeroManager.getInstance().getHero().readyForInput = false;
                // Continue the chained movement
                HeroManager.getInstance().moveHero(getActionFromCell(cell, actionEnteringCell));
            } else if (cell.isCellNormal() && cell.isAnimate()) {
                // Re-entering a normal cell whose leave animation is still running hands that
                // animation to updateOnFinishedAnimation at once.
                cell.updateOnFinishedAnimation();
            }

            // Check if cell will be animated after being entered
            if (CellType.JUMP.equals(cellType)) {
                // JUMP swaps to the one-shot steam set from frame 0; updateCellAfterAnimation puts
                // back the idle set and looping.
                cell.setTextures(jumpAnimationTextures);
                cell.updateTexture();
                cell.setCurrentFrame(0);
                cell.setAnimate(true);
                cell.setLoop(false);
                SoundMusicManager.getInstance(getParentThread()).play(R.raw.sound_steam);
            } else if (cell.isCellSliding()) {
                // Each slide kind gets its own one-shot set; a sliding type with no match here
                // keeps its current textures.
                if (CellType.SLIDE.equals(cellType)) {
                    cell.setTextures(slideAnimationTextures);
                } else if (CellType.SLIDE_DOWN.equals(cellType)) {
                    cell.setTextures(slideDownAnimationTextures);
                } else if (CellType.SLIDE_LEFT.equals(cellType)) {
                    cell.setTextures(slideLeftAnimationTextures);
                } else if (CellType.SLIDE_RIGHT.equals(cellType)) {
                    cell.setTextures(slideRightAnimationTextures);
                } else if (CellType.SLIDE_UP.equals(cellType)) {
                    cell.setTextures(slideUpAnimationTextures);
                }
                cell.updateTexture();
                cell.setCurrentFrame(0);
                cell.setAnimate(true);
                cell.setLoop(false);
                SoundMusicManager.getInstance(getParentThread()).play(R.raw.sound_boing);
            }
        }
    }

    /**
     * Completes a cell's change after its animation. It lowers a pass cell one step (PASS_1 and
     * START become OFF) and reloads textures for the new type. Jump and slide cells keep their
     * type through getCellTypeAfterLeave, so looping is turned back on for their idle animation.
     */
    public void updateCellAfterAnimation(Cell cell) {
        cell.setType(getCellTypeAfterLeave(cell.getType()));
        updateCellTextures(cell);
        // Check if the new cell will be animated after being cleared
        if (cell.isCellJumping() || cell.isCellSliding()) {
            cell.setAnimate(true);
            cell.setLoop(true);
        }
    }

    /**
     * PASS_5 steps down to PASS_4 and so on to PASS_1, then PASS_1 or START becomes OFF. Every
     * other type, OFF included, is returned unchanged. Example: applied twice to PASS_3, it gives
     * PASS_2 and then PASS_1.
     */
    public CellType getCellTypeAfterLeave(CellType cellType) {
        if (CellType.PASS_5.equals(cellType)) {
            cellType = CellType.PASS_4;
        } else if (CellType.PASS_4.equals(cellType)) {
            cellType = CellType.PASS_3;
        } else if (CellType.PASS_3.equals(cellType)) {
            cellType = CellType.PASS_2;
        } else if (CellType.PASS_2.equals(cellType)) {
            cellType = CellType.PASS_1;
        } else if (CellType.PASS_1.equals(cellType) || CellType.START.equals(cellType)) {
            cellType = CellType.OFF;
        }
        return cellType;
    }

    /**
     * Finds the neighbour for an action on the level grid: moves go one cell, jumps two, up is y+1
     * and down is y-1. Any other action yields null, and an exception from the level lookup is
     * logged and also yields null. Example: from (3,4), jumpLeftAction asks for (1,4).
     */
    public static Cell getCellAfterAction(Level level, Cell currentCell, Action action) {
        Cell targetCell = null;
        try {
            if (action == Action.moveDownAction) {
                targetCell = level.getCell(currentCell.getX(), currentCell.getY() - 1);
            } else if (action == Action.moveUpAction) {
                targetCell = level.getCell(currentCell.getX(), currentCell.getY() + 1);
            } else if (action == Action.moveLeftAction) {
                targetCell = level.getCell(currentCell.getX() - 1, currentCell.getY());
            } else if (action == Action.moveRightAction) {
                targetCell = level.getCell(currentCell.getX() + 1, currentCell.getY());
            } else if (action == Action.jumpDownAction) {
                targetCell = level.getCell(currentCell.getX(), currentCell.getY() - 2);
            } else if (action == Action.jumpUpAction) {
                targetCell = level.getCell(currentCell.getX(), currentCell.getY() + 2);
            } else if (action == Action.jumpLeftAction) {
                targetCell = level.getCell(currentCell.getX() - 2, currentCell.getY());
            } else if (action == Action.jumpRightAction) {
                targetCell = level.getCell(currentCell.getX() + 2, currentCell.getY());
            }
        } catch (Exception ex) {
            Log.w(TAG, "Error while getting cell", ex);
        }
        return targetCell;
    }

    /**
     * Returns the action the cell forces on a hero who entered with the given action. Portals turn
     * jumps into moves. Directional slides force their direction and turn the hero to match, while
     * SLIDE and JUMP move or jump along the hero's current orientation. Other cells return the
     * entering action unchanged. Writing the hero's orientation here is why moveToCell saves and
     * restores it around a dry run.
     */
    public static Action getActionFromCell(Cell cell, Action actionEnteringCell) {
        Action nextAction = actionEnteringCell;
        // Work out the action the cell forces on the hero
        if (cell.isCellPortal()) {
            nextAction = getActionOutOfTeleporter(actionEnteringCell);
        } else if (CellType.SLIDE_UP.equals(cell.getType())) {
            nextAction = Action.moveUpAction;
            HeroManager.getInstance().getHero().setCurrentOrientation(AnimatedOrientedSprite.Orientation.UP);
        } else if (CellType.SLIDE_DOWN.equals(cell.getType())) {
            nextAction = Action.moveDownAction;
            HeroManager.getInstance().getHero().setCurrentOrientation(AnimatedOrientedSprite.Orientation.DOWN);
        } else if (CellType.SLIDE_LEFT.equals(cell.getType())) {
            nextAction = Action.moveLeftAction;
            HeroManager.getInstance().getHero().setCurrentOrientation(AnimatedOrientedSprite.Orientation.LEFT);
        } else if (CellType.SLIDE_RIGHT.equals(cell.getType())) {
            nextAction = Action.moveRightAction;
            HeroManager.getInstance().getHero().setCurrentOrientation(AnimatedOrientedSprite.Orientation.RIGHT);
        } else if (CellType.SLIDE.equals(cell.getType())) {
            // Need to do this because hero orientation is changed during the process
            AnimatedOrientedSprite.Orientation orientation = HeroManager.getInstance().getHero().getCurrentOrientation();
            if (AnimatedOrientedSprite.Orientation.UP.equals(orientation)) {
                nextAction = Action.moveUpAction;
            } else if (AnimatedOrientedSprite.Orientation.DOWN.equals(orientation)) {
                nextAction = Action.moveDownAction;
            } else if (AnimatedOrientedSprite.Orientation.RIGHT.equals(orientation)) {
                nextAction = Action.moveRightAction;
            } else if (AnimatedOrientedSprite.Orientation.LEFT.equals(orientation)) {
                nextAction = Action.moveLeftAction;
            }
        } else if (CellType.JUMP.equals(cell.getType())) {
            // Need to do this because hero orientation is changed during the process
            AnimatedOrientedSprite.Orientation orientation = HeroManager.getInstance().getHero().getCurrentOrientation();
            if (AnimatedOrientedSprite.Orientation.UP.equals(orientation)) {
                nextAction = Action.jumpUpAction;
            } else if (AnimatedOrientedSprite.Orientation.DOWN.equals(orientation)) {
                nextAction = Action.jumpDownAction;
            } else if (AnimatedOrientedSprite.Orientation.RIGHT.equals(orientation)) {
                nextAction = Action.jumpRightAction;
            } else if (AnimatedOrientedSprite.Orientation.LEFT.equals(orientation)) {
                nextAction = Action.jumpLeftAction;
            }
        }
        return nextAction;
    }

    /**
     * Maps a jump to the plain move in the same direction by comparing getAction() values; moves
     * and other actions pass through. Example: jumpUpAction entering a portal comes out as
     * moveUpAction, so the hero steps one cell out.
     */
    public static Action getActionOutOfTeleporter(Action actionEnterPortal) {
        Action actionOutPortal = actionEnterPortal;
        // Don't care about jump or move, the result is the same
        if (actionEnterPortal.getAction().equals(Action.jumpDownAction.getAction())) {
            actionOutPortal = Action.moveDownAction;
        } else if (actionEnterPortal.getAction().equals(Action.jumpUpAction.getAction())) {
            actionOutPortal = Action.moveUpAction;
        } else if (actionEnterPortal.getAction().equals(Action.jumpLeftAction.getAction())) {
            actionOutPortal = Action.moveLeftAction;
        } else if (actionEnterPortal.getAction().equals(Action.jumpRightAction.getAction())) {
            actionOutPortal = Action.moveRightAction;
        }
        return actionOutPortal;
    }

    /**
     * True when every cell in the 3 by 3 block centred on the coordinate, centre included, is
     * either absent or equal to excludedCell. It returns false at the first other cell found.
     * Example: (5,5) checks x 4 to 6 and y 4 to 6, and a cell at (6,4) gives false unless it is
     * excludedCell.
     */
    public static boolean isCellCoordSurroundingIsClear(int xCoord, int yCoord, Cell excludedCell, Level level) {
        for (int i = -1; i < 2; i++) {
            for (int j = -1; j < 2; j++) {
                Cell currentCell = level.getCell(i + xCoord, j + yCoord);
                if (currentCell == null || currentCell.equals(excludedCell)) {
                    continue;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    // **************************************************************************
    // Getters - Setters

    @Override
    public BaseThread getParentThread() {
        return parentThread;
    }

    @Override
    public void setParentThread(BaseThread parentThread) {
        this.parentThread = parentThread;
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
     * These accessors delegate to the level and so need initLevel to have run first.
     */
    public Cell getStartCell() {
        return level.getStartCell();
    }

    public void setStartCell(Cell startCell) {
        level.setStartCell(startCell);
    }

    public Cell[][] getCells() {
        return level.getCells();
    }

    public Level getLevel() {
        return level;
    }

}
