/*
 * A named container that maps each GridType to at most one TileGrid, with a marker flag that
 * starts false.
 */
package eu.aldevio.talesofpocoro.bean;

import java.util.HashMap;

public class TileLayer {

	private final String name;
	private final HashMap<TileGrid.GridType, TileGrid> tileGrids;
	private boolean marker;
	
	public TileLayer(String name) {
		this.name = name;
		tileGrids = new HashMap<TileGrid.GridType, TileGrid>();
		marker = false;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Returns the map itself, so changes made through it alter this layer.
	 */
	public HashMap<TileGrid.GridType, TileGrid> getTileGrids() {
		return tileGrids;
	}

	public boolean isMarker() {
		return marker;
	}

	public void setMarker(boolean marker) {
		this.marker = marker;
	}
}
