/*
 * Keeps one [y][x] grid of tiles of a given GridType within a TileLayer, plus a clipping map. For
 * each cell, the map holds the 1-based row and column offset of that cell inside the texture
 * footprint of the tile covering it. calculateClippingMap must run after the tiles are set, and
 * getClippingForRow and getClippingForColumn then read the largest offsets over a range.
 */
package eu.aldevio.talesofpocoro.bean;

import eu.aldevio.engine.gfx.Texture;

public class TileGrid {

	public static enum GridType {
		MASK, BASE, OVERBASE, DECORATION_SHADOW, DECORATION, PEOPLE
	}

	// Attributes
	private int height;
	private int width;
	private final GridType gridType;
	private final TileLayer parentTileLayer;

	// Tiles
	private final Tile[][] tiles;

	// Clipping Map
	private final int[][][] clippingMap;

	public TileGrid(int height, int width, String gridType,
			TileLayer parentTileLayer) {
		// GridType.valueOf throws IllegalArgumentException for a name that matches no constant.
		this(height, width, GridType.valueOf(gridType), parentTileLayer);
	}
	
	public TileGrid(int height, int width, GridType gridType,
			TileLayer parentTileLayer) {
		this.height = height;
		this.width = width;
		this.gridType = gridType;
		this.parentTileLayer = parentTileLayer;

		// Both arrays are sized here for good; setHeight and setWidth later change only the loop
		// bounds, not the arrays.
		tiles = new Tile[height][width];
		
		// Clipping Map
		clippingMap = new int[height][width][2];
	}

	// Clipping functions
	public void calculateClippingMap() {
		// Each tile stamps {rowOffset, colOffset} over its texture's cellHeight by cellWidth
		// cells, cut off at the grid edge; a 2-high, 3-wide texture at x 1, y 4 gives cell y 5, x
		// 3 the value {2, 3}. Later tiles overwrite overlaps, and uncovered cells keep their
		// earlier values.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Tile tmpTile = getTile(x, y);
				if (tmpTile != null) {
					Texture tmpTexture = tmpTile.getTexture();
					if (tmpTexture != null) {
						for (int i = y; i < tmpTexture.getCellHeight() + y; i++) {
							for (int j = x; j < tmpTexture.getCellWidth() + x; j++) {
								if ((i < height) && (j < width)) {
									clippingMap[i][j] = new int[] { i - y + 1,
											j - x + 1 };
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * row is used as the x index; this returns the largest column offset over rows startY up to
	 * endY, limited to the height, or 0 when row is not below the width.
	 */
	public int getClippingForRow(int row, int startY, int endY) {
		int clipping = 0;
		if (row < width) {
			for (int i = startY; (i < endY) && (i < height); i++) {
				int val = clippingMap[i][row][1];
				if (clipping < val) {
					clipping = val;
				}
			}
		}
		return clipping;
	}

	/**
	 * column is used as the y index; this returns the largest row offset over columns startX up to
	 * endX, limited to the width.
	 */
	public int getClippingForColumn(int column, int startX, int endX) {
		int clipping = 0;
		if (column < height) {
			for (int i = startX; (i < endX) && (i < width); i++) {
				int val = clippingMap[column][i][0];
				if (clipping < val) {
					clipping = val;
				}
			}
		}
		return clipping;
	}

	// Getters and Setters
	public void setTile(Tile tile) {
		// No bounds check, so a tile whose coordinates lie outside the grid throws
		// ArrayIndexOutOfBoundsException.
		tiles[tile.getY()][tile.getX()] = tile;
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

	public GridType getGridType() {
		return gridType;
	}

	public TileLayer getParentTileLayer() {
		return parentTileLayer;
	}

	public Tile getTile(int x, int y) {
		// Out-of-range coordinates give null instead of throwing.
		return isInside(x, y) ? tiles[y][x] : null;
	}

	public boolean isInside(int x, int y) {
		return (y >= 0) && (y < tiles.length) && (x >= 0) && (x < tiles[y].length);
	}

	public Tile[][] getTiles() {
		return tiles;
	}

	public int[][][] getClippingMap() {
		return clippingMap;
	}

}
