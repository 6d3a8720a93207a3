/*
 * A sprite placed on the grid in tile units, with static helpers that convert between tile indices
 * and pixel draw coordinates using TILE_SIZE.
 */
package eu.aldevio.talesofpocoro.bean;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.gfx.Sprite;
import eu.aldevio.engine.gfx.Texture;

public class Tile extends Sprite {

	public static final int BASE_TILE_SIZE = 32;
	/**
	 * Computed once when the class is initialised, from the ZOOM value at that moment.
	 */
	public static int TILE_SIZE = (int)(BASE_TILE_SIZE * BaseGLRenderer.ZOOM);
	
	public Tile() {
		super();
	}
	
	public Tile(Texture texture, int xPos, int yPos, int zOrder) {
		super(texture, xPos, yPos, zOrder);
	}

	public static int calculateTileDrawX(int x) {
		return x * TILE_SIZE;
	}

	/**
	 * The integer math gives the pixel at the tile centre: with TILE_SIZE 32 and x 2, 32 * 2500 /
	 * 1000 = 80, which is 64 + 16.
	 */
	public static int calculateTileDrawCenterX(int x) {
		return TILE_SIZE * (x * 1000 + 500) / 1000;
	}

	public static int calculateTileDrawY(int y) {
		return y * TILE_SIZE;
	}

	public static int calculateTileDrawCenterY(int y) {
		return TILE_SIZE * (y * 1000 + 500) / 1000;
	}

	public static int calculateTileXFromDrawX(int drawX) {
		return drawX / TILE_SIZE;
	}

	/**
	 * Unlike the X conversion, this adds 1: drawY 70 with TILE_SIZE 32 gives 2 + 1 = 3.
	 */
	public static int calculateTileYFromDrawY(int drawY) {
		return (drawY / TILE_SIZE) + 1;
	}

	/**
	 * The draw rectangle takes its size from the sprite's width and height, not from TILE_SIZE.
	 */
	@Override
	public void calculateDraw() {
		setDrawX(getX() * TILE_SIZE);
		setDrawY(getY() * TILE_SIZE);
		super.getRectDraw().set(getDrawX(), getDrawY(), getDrawX()
				+ getWidth(), getDrawY() + getHeight());
	}
	
}
