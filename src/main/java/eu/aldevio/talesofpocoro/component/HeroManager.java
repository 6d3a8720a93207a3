/*
 * Owns the single hero and turns received actions into cell-to-cell moves. receiveAction only
 * stores the latest action. update either plays back the current level's solution, one step every
 * REPLAY_TIMER ms, or applies the stored action once if the hero is ready, and then advances the
 * hero. Each move turns the hero, asks CellManager for the target cell, leaves the current cell
 * and records the action if it succeeded. initComponent must run before any move, and createHero
 * before initHeroPosition or a running update, because those use previousActionList and hero
 * without null checks.
 */
package eu.aldevio.talesofpocoro.component;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.camera.CameraManager;
import eu.aldevio.engine.component.IGameComponent;
import eu.aldevio.engine.gfx.AnimatedOrientedSprite.Orientation;
import eu.aldevio.engine.gfx.ColorChanger;
import eu.aldevio.engine.gfx.ITextureAtlasHolder;
import eu.aldevio.engine.gfx.Sprite;
import eu.aldevio.engine.gfx.SpriteColor;
import eu.aldevio.engine.gfx.Texture;
import eu.aldevio.engine.gfx.TextureManager;
import eu.aldevio.talesofpocoro.bean.Action;
import eu.aldevio.talesofpocoro.bean.Cell;
import eu.aldevio.talesofpocoro.bean.Hero;
import eu.aldevio.talesofpocoro.common.IActionListener;

import java.util.ArrayList;
import java.util.HashSet;

public class HeroManager implements IGameComponent, IActionListener, ITextureAtlasHolder {

	private static final String TAG = "HeroManager";

	private static HeroManager singleton;

	private BaseThread parentThread;
	private boolean running;

	private HashSet<String> textureAtlases;

	private Hero hero;

	private Action actionToTreat;
	private ArrayList<Action> previousActionList;
	private ArrayList<Action> solution;
	private boolean replaying;
	private int replayTimer;
	private int replayIndex;
	
	/**
	 * Delay in ms between solution steps during a replay.
	 */
	private final int REPLAY_TIMER = 200;

	private final String TEXTURE_ATLAS_HERO = "atlas_charac_1";

	private final String TEXTURE_ATLAS_TOOLS = "atlas_tools_1";

	public static final String TEXTURE_HERO_DEFAULT = "people_hero_man_1";

	public static enum HeroGender {
		MAN, WOMAN;
	}

	private HeroManager(BaseThread parentThread) {
		super();
		this.parentThread = parentThread;
	}

	public static synchronized HeroManager getInstance(BaseThread parentThread) {
		if (singleton == null) {
			synchronized (HeroManager.class) {
				singleton = new HeroManager(parentThread);
			}
		} else {
			singleton.setParentThread(parentThread);
		}
		return singleton;
	}

	public static synchronized HeroManager getInstance() {
		return singleton;
	}

	@Override
	public void initComponent() {
		if (previousActionList == null) {
			previousActionList = new ArrayList<Action>();
		}
	}

	@Override
	public void update(long elapsedMilliseconds) {
		if (running) {
			// The replay only advances while the hero is ready for input, so each step waits for
			// the previous move to finish.
			if (replaying && hero.readyForInput && solution != null) {
				if (replayIndex < solution.size()) {
					// replayTimer starts at 0, so the first step is immediate. With 16 ms frames
					// the timer goes from 200 down to -8 after 13 updates, and the next step fires
					// on the 14th.
					if (replayTimer <= 0) {
						actionToTreat = solution.get(replayIndex);
						replayIndex++;
						moveHero();
						replayTimer = REPLAY_TIMER;
					} else {
						replayTimer -= elapsedMilliseconds;
					}
				} else {
					// When all solution steps are used, the replay ends and solution and
					// replayIndex are reset.
					this.setReplaying(false);
				}
			} else if (actionToTreat != null && actionToTreat.getAction() != null) {
				if (hero.readyForInput) {
					moveHero();
				}
				actionToTreat = null;
			}

			// The hero advances every running update, whichever branch ran.
			hero.update(elapsedMilliseconds);
		}
	}

	@Override
	public void clean() {
		this.running = false;
		this.parentThread = null;
		this.hero = null;
		singleton = null;
	}

	@Override
	public void catchException(Exception e) {
	}

	@Override
	public void receiveAction(Action action) {
		this.actionToTreat = action;
	}

	public void initTextureAtlas(BaseGLRenderer glRenderer) {
		textureAtlases = new HashSet<String>();

		textureAtlases.add(TEXTURE_ATLAS_HERO);
		textureAtlases.add(TEXTURE_ATLAS_TOOLS);
	}

	@Override
	public HashSet<String> getTextureAtlasNeeded() {
		return textureAtlases;
	}

	public void createHero(HeroGender heroGender) {
		TextureManager textureManager = TextureManager.getInstance();
		// Uses the character option when it is non-empty, otherwise the default. Gender is
		// inferred from whether the resulting name contains "woman".
		String codeNameBase = "4x3_" + (OptionsManager.getInstance().getCharac() != null && OptionsManager.getInstance().getCharac().length() > 0 ? OptionsManager.getInstance().getCharac() : TEXTURE_HERO_DEFAULT);
		HeroGender gender = codeNameBase.contains("woman") ? HeroGender.WOMAN : HeroGender.MAN;
		this.hero = new Hero(gender);
		this.hero.setId("Hero");

		this.setHeroTextures();

		this.hero.setLoop(true);
		// Shows frame 1 of the current orientation's three frames.
		this.hero.useTexture(this.hero.getTextures()[1], BaseGLRenderer.ZOOM > 1 ? 2f : 0f);

		// Each arrow sprite is only created when missing.
		if (hero.arrowUp == null) {
			hero.arrowUp = new Sprite(textureManager.getTexture("arrow_up"), 0, 0, 0);
		}

		if (hero.arrowDown == null) {
			hero.arrowDown = new Sprite(textureManager.getTexture("arrow_down"), 0, 0, 0);
		}

		if (hero.arrowRight == null) {
			hero.arrowRight = new Sprite(textureManager.getTexture("arrow_right"), 0, 0, 0);
		}

		if (hero.arrowLeft == null) {
			hero.arrowLeft = new Sprite(textureManager.getTexture("arrow_left"), 0, 0, 0);
		}
	}

	/**
	 * Rereads the character option on each call, so the existing hero can be reskinned. For the
	 * default, names look like "4x3_people_hero_man_1_up_0" through "_right_2". The current
	 * orientation is kept, or DOWN if none is set.
	 */
	public void setHeroTextures() {
		TextureManager textureManager = TextureManager.getInstance();
		String codeNameBase = "4x3_" + (OptionsManager.getInstance().getCharac() != null && OptionsManager.getInstance().getCharac().length() > 0 ? OptionsManager.getInstance().getCharac() : TEXTURE_HERO_DEFAULT);
		hero.setOrientationTextures(Orientation.UP, new Texture[] { textureManager.getTexture(codeNameBase + "_up_0"), textureManager.getTexture(codeNameBase + "_up_1"), textureManager.getTexture(codeNameBase + "_up_2") });
		hero.setOrientationTextures(Orientation.DOWN, new Texture[] { textureManager.getTexture(codeNameBase + "_down_0"), textureManager.getTexture(codeNameBase + "_down_1"), textureManager.getTexture(codeNameBase + "_down_2") });
		hero.setOrientationTextures(Orientation.LEFT, new Texture[] { textureManager.getTexture(codeNameBase + "_left_0"), textureManager.getTexture(codeNameBase + "_left_1"), textureManager.getTexture(codeNameBase + "_left_2") });
		hero.setOrientationTextures(Orientation.RIGHT, new Texture[] { textureManager.getTexture(codeNameBase + "_right_0"), textureManager.getTexture(codeNameBase + "_right_1"), textureManager.getTexture(codeNameBase + "_right_2") });
		hero.setCurrentOrientation(hero.getCurrentOrientation() != null ? hero.getCurrentOrientation() : Orientation.DOWN, true);
	}

	public void initHeroPosition(Cell cell) {
		hero.setVisible(true);
		hero.centerOnCell(cell);
		hero.reset();
		// Puts the hero on the topmost of the tile layers.
		hero.setCurrentTileLayer(TileLayerManager.getInstance().getTileLayers()[TileLayerManager.getInstance().getTileLayers().length - 1]);
		hero.readyForInput = true;

		CellManager.getInstance().enterCell(cell, null);

		hero.testArrows();

		// Requires a current camera; the view then follows and centers on the hero.
		CameraManager.getStaticCurrentCamera().setTrackedSprite(hero);
		CameraManager.getStaticCurrentCamera().centerOnSprite();
	}

	private void moveHero() {
		moveHero(actionToTreat);
	}

	public boolean moveHero(Action action) {
		boolean moved = false;

		// The orientation changes even when the move is refused, so a blocked direction still
		// turns the hero.
		if (action == Action.moveDownAction) {
			hero.setCurrentOrientation(Orientation.DOWN);
		} else if (action == Action.moveUpAction) {
			hero.setCurrentOrientation(Orientation.UP);
		} else if (action == Action.moveLeftAction) {
			hero.setCurrentOrientation(Orientation.LEFT);
		} else if (action == Action.moveRightAction) {
			hero.setCurrentOrientation(Orientation.RIGHT);
		}

		Cell targetCell = CellManager.getInstance().moveToCell(hero.getX(), hero.getY(), action);

		// A null target means the move is not possible. Nothing is left, targeted or recorded.
		if (targetCell != null) {
			CellManager.getInstance().leaveCell(hero.getCurrentCell());
			hero.setTargetCell(targetCell);
			moved = true;
		}

		if (moved) {
			saveAction(action);
		}

		return moved;
	}

	private void saveAction(Action action) {
		previousActionList.add(action);
	}

	/**
	 * Requires at least one recorded action; an empty list throws IndexOutOfBoundsException here
	 * and in getLastAction.
	 */
	public void removeLastAction() {
		previousActionList.remove(previousActionList.size() - 1);
	}

	public Action getLastAction() {
		return previousActionList.get(previousActionList.size() - 1);
	}

	/**
	 * Get a color transformer designed for hero appearance
	 * 
	 * @return a color transformer
	 */
	public ColorChanger getAppearingColorChanger() {
		// Runs over 500 ms, from a tint (one for female heroes, another otherwise) to all
		// components at 255.
		ColorChanger colorChanger = new ColorChanger(getHero(), 500L);
		if (getHero().isFemale()) {
			colorChanger.addChainedSpriteColor(new SpriteColor(50, 0, 50, 200));
		} else {
			colorChanger.addChainedSpriteColor(new SpriteColor(0, 0, 50, 200));
		}
		colorChanger.addChainedSpriteColor(new SpriteColor(255, 255, 255, 255));
		return colorChanger;
	}

	/**
	 * Get a color transformer designed for hero disappearance
	 * 
	 * @return a color transformer
	 */
	public ColorChanger getDisappearingColorChanger() {
		ColorChanger colorChanger = new ColorChanger(getHero(), 500L);
		// Fades to all components at 0 over 500 ms.
		colorChanger.addChainedSpriteColor(new SpriteColor(0, 0, 0, 0));
		return colorChanger;
	}

	@Override
	public BaseThread getParentThread() {
		return parentThread;
	}

	@Override
	public void setParentThread(BaseThread thread) {
		parentThread = thread;
	}

	public Hero getHero() {
		return hero;
	}

	public void setHero(Hero hero) {
		this.hero = hero;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setRunning(boolean running) {
		this.running = running;
	}

	public ArrayList<Action> getPreviousActionList() {
		return previousActionList;
	}

	public void setPreviousActionList(ArrayList<Action> previousActionList) {
		this.previousActionList = previousActionList;
	}

	public boolean isReplaying() {
		return replaying;
	}

	public void setReplaying(boolean replaying) {
		// Both directions reset replayIndex. replayTimer keeps its leftover value, so the first
		// step of a new replay waits for what remains of it.
		this.replaying = replaying;
		if (replaying) {
			replayIndex = 0;
			// Requires a current level. Its solution list is used as it is, without copying.
			solution = LevelManager.getInstance().getCurrentLevel().getSolution();
		} else {
			replayIndex = 0;
			solution = null;
		}
	}

}
