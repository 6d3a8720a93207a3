/*
 * Holds a puzzle grid of Cell objects indexed [y][x], together with its size, start cell, clear
 * counters, solution moves and naming data, and converts it to and from XML. importLevel streams
 * the file through a SAX handler. The level element sizes and allocates the grid, each cell
 * element fills a slot, and each move element appends to the solution. The start cell and portal
 * targets are bound only after the whole file is read. exportXml writes the same names back as a
 * DOM document, and the copy constructor duplicates the cells and relinks portals to the copies.
 */
package eu.aldevio.talesofpocoro.bean;

import android.util.Log;

import eu.aldevio.engine.util.XmlUtil;
import eu.aldevio.talesofpocoro.component.CellManager;
import eu.aldevio.talesofpocoro.component.LevelManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Level {

	// XML element and attribute names
	public static final String ROOT = "root";
	public static final String LEVEL = "level";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String BACKGROUND = "background";
	public static final String DIFFICULTY = "difficulty";
	public static final String CELL_TO_CLEAR_COUNT = "cellToClearCount";
	public static final String START_CELL_X = "startcellx";
	public static final String START_CELL_Y = "startcelly";
	public static final String CELLS = "cells";
	public static final String CELL = "cell";
	public static final String X = "x";
	public static final String Y = "y";
	public static final String TYPE = "type";
	public static final String TELEPORT_CELL_X = "teleportcellx";
	public static final String TELEPORT_CELL_Y = "teleportcelly";
	public static final String SOLUTION = "solution";
	public static final String MOVE = "move";

	private final String TAG = "Level";

	private int sizeX;
	private int sizeY;
	private Cell startCell;
	private Cell[][] cells;
	private ArrayList<Action> solution = new ArrayList<Action>();
	private LevelManager.LevelDifficulty levelDifficulty;
	private int nbCellToClear;
	private int nbCellCleared;
	private String backgroundName;
	private boolean random;
	private String levelName;
	private int levelNumber;
	private boolean available;
	private boolean cheated;

	// Temporary
	private Cell tmpCell;
	/**
	 * Scratch slots shared by updateCells and the static exportXml, which writes them through its
	 * level argument; they hold only the current loop step and mean nothing between calls.
	 */
	private Cell[] tmpCellRow;

	/**
	 * Allocates a fresh grid of sizeY rows by sizeX columns and drops any cells already placed, so
	 * the sizes must be set first; if either size is zero the grid is left as it was, which for a
	 * new Level means null.
	 */
	public void initCells() {
		if ((sizeX * sizeY) != 0) {
			cells = new Cell[sizeY][sizeX];
		}
	}

	public void updateCells(long elapsedMilliseconds) {
		if (cells != null) {
			for (int yIndex = 0; yIndex < cells.length; yIndex++) {
				tmpCellRow = cells[yIndex];
				for (int xIndex = 0; xIndex < tmpCellRow.length; xIndex++) {
					tmpCell = tmpCellRow[xIndex];
					if (tmpCell != null) {
						tmpCell.update(elapsedMilliseconds);
					}
				}
			}
		}
	}

	public int getSizeX() {
		return sizeX;
	}

	public void setSizeX(int sizeX) {
		this.sizeX = sizeX;
	}

	public int getSizeY() {
		return sizeY;
	}

	public void setSizeY(int sizeY) {
		this.sizeY = sizeY;
	}

	/**
	 * Returns null for out-of-range coordinates instead of throwing; on a 5-wide grid, getCell(5,
	 * 0) fails the x < cells[y].length test. A null grid makes cells.length throw, which is caught
	 * and logged, again giving null.
	 */
	public Cell getCell(int x, int y) {
		Cell cell = null;
		try {
			if ((y >= 0) && (y < cells.length) && (x >= 0)
					&& (x < cells[y].length)) {
				cell = cells[y][x];
			}
		} catch (Exception e) {
			Log.w(TAG, "Error while getting cell : ", e);
		}
		return cell;
	}

	/**
	 * Places the cell at its own x and y with no bounds check, so coordinates outside the grid
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public void setCell(Cell cell) {
		setCell(cell, cell.getX(), cell.getY());
	}

	public void setCell(Cell cell, int x, int y) {
		cells[y][x] = cell;
	}
	
	public void removeCell(Cell cell) {
		removeCell(cell.getX(), cell.getY());
	}
	
	public void removeCell(int x, int y) {
		cells[y][x] = null;
	}

	public Cell[][] getCells() {
		return cells;
	}

	public void setCells(Cell[][] cells) {
		this.cells = cells;
	}

	public int getNbCellToClear() {
		return nbCellToClear;
	}

	public void setNbCellToClear(int nbCellToClear) {
		this.nbCellToClear = nbCellToClear;
	}

	public int getNbCellCleared() {
		return nbCellCleared;
	}

	public void setNbCellCleared(int nbCellCleared) {
		this.nbCellCleared = nbCellCleared;
	}

	public Cell getStartCell() {
		return startCell;
	}

	public void setStartCell(Cell startCell) {
		this.startCell = startCell;
	}

	/**
	 * The list itself is returned; the SAX handler below appends moves to it directly while
	 * parsing.
	 */
	public ArrayList<Action> getSolution() {
		return solution;
	}

	public void setSolution(ArrayList<Action> solution) {
		this.solution = solution;
	}

	public LevelManager.LevelDifficulty getLevelDifficulty() {
		return levelDifficulty;
	}

	public void setLevelDifficulty(LevelManager.LevelDifficulty levelDifficulty) {
		this.levelDifficulty = levelDifficulty;
	}

	public String getBackgroundName() {
		return backgroundName;
	}

	public void setBackgroundName(String backgroundName) {
		this.backgroundName = backgroundName;
	}

	public boolean isRandom() {
		return random;
	}

	public void setRandom(boolean random) {
		this.random = random;
	}

	public Level() {

	}

	/**
	 * Copies the scalar fields, but startCell and the solution list are the very objects of the
	 * source, while every cell becomes a new Cell; cheated is not copied and stays false.
	 */
	public Level(Level levelToClone) {
		this.sizeX = levelToClone.getSizeX();
		this.sizeY = levelToClone.getSizeY();
		this.startCell = levelToClone.getStartCell();
		this.nbCellCleared = levelToClone.getNbCellCleared();
		this.nbCellToClear = levelToClone.getNbCellToClear();
		this.solution = levelToClone.getSolution();
		this.levelDifficulty = levelToClone.getLevelDifficulty();
		this.backgroundName = levelToClone.getBackgroundName();
		this.random = levelToClone.isRandom();
		this.levelName = levelToClone.getLevelName();
		this.levelNumber = levelToClone.getLevelNumber();
		this.available = levelToClone.isAvailable();

		initCells();

		for (int yIndex = 0; yIndex < levelToClone.getSizeY(); yIndex++) {
			for (int xIndex = 0; xIndex < levelToClone.getSizeX(); xIndex++) {
				// Reading through the source's getCell leaves empty slots empty, and setCell puts
				// each copy at its own coordinates.
				Cell tmpCellToClone = levelToClone.getCell(xIndex, yIndex);
				if (tmpCellToClone != null) {
					Cell tmpNewCell = new Cell(tmpCellToClone);
					setCell(tmpNewCell);
				}
			}
		}

		// Rebind teleport targets to the cloned cells
		for (int yIndex = 0; yIndex < levelToClone.getSizeY(); yIndex++) {
			for (int xIndex = 0; xIndex < levelToClone.getSizeX(); xIndex++) {
				// A second pass is needed because a target may come later in row-major order than
				// its portal and not yet be copied; looking it up by coordinates in this grid
				// lands the link on the copy.
				Cell tmpCellToClone = getCell(xIndex, yIndex);
				if (tmpCellToClone != null) {
					Cell tmpTarget = tmpCellToClone.getTeleportCell();
					if (tmpTarget != null) {
						tmpCellToClone.setTeleportCell(getCell(
								tmpTarget.getX(), tmpTarget.getY()));
					}
				}
			}
		}
	}

	// XML Export
	public Document exportXml() {
		return exportXml(this);
	}
	
	/**
	 * Any exception while turning the document into text is logged and null is returned.
	 */
	public String exportXmlToString() {
		String result = null;
		try {
			result = XmlUtil.getStringFromNode(exportXml(this));
		} catch (Exception e) {
			Log.e("Level", "Error while getting level xml");
		}
		return result;
	}

	/**
	 * Builds root, then level with its attributes, then the cells and solution children.
	 * Everything runs in one try, so a null difficulty or start cell, or a portal without a
	 * teleport cell, prints a trace and returns null instead of a partial document.
	 */
	private static Document exportXml(Level level) {
		Document doc = null;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();

			// Root
			Element rootElement = doc.createElement(ROOT);
			doc.appendChild(rootElement);

			// Level
			Element levelElement = doc.createElement(LEVEL);
			rootElement.appendChild(levelElement);
			levelElement.setAttribute(WIDTH, "" + level.getSizeX());
			levelElement.setAttribute(HEIGHT, "" + level.getSizeY());
			levelElement.setAttribute(BACKGROUND, level.getBackgroundName());
			levelElement
					.setAttribute(CELL_TO_CLEAR_COUNT,
							"" + level.getNbCellToClear());
			levelElement.setAttribute(DIFFICULTY, level.getLevelDifficulty()
					.toString());
			levelElement.setAttribute(START_CELL_X, "" + level.getStartCell().getX());
			levelElement.setAttribute(START_CELL_Y, "" + level.getStartCell().getY());

			// Cells
			Element cellsElement = doc.createElement(CELLS);
			levelElement.appendChild(cellsElement);

			// Only non-null cells are written, in row-major order; each carries its own x and y,
			// so the importer does not depend on this order.
			if (level.getCells() != null) {
				for (int yIndex = 0; yIndex < level.getCells().length; yIndex++) {
					level.tmpCellRow = level.getCells()[yIndex];
					for (int xIndex = 0; xIndex < level.tmpCellRow.length; xIndex++) {
						level.tmpCell = level.tmpCellRow[xIndex];
						if (level.tmpCell != null) {
							Element cellElement = doc.createElement(CELL);
							cellsElement.appendChild(cellElement);
							cellElement.setAttribute(X, "" + level.tmpCell.getX());
							cellElement.setAttribute(Y, "" + level.tmpCell.getY());
							cellElement.setAttribute(TYPE, level.tmpCell.getType()
									.toString());
							if (CellManager.CellType.PORTAL
									.equals(level.tmpCell.getType())) {
								cellElement.setAttribute(TELEPORT_CELL_X, "" + level.tmpCell
										.getTeleportCell().getX());
								cellElement.setAttribute(TELEPORT_CELL_Y, "" + level.tmpCell
										.getTeleportCell().getY());
							}
						}
					}
				}
			}

			// Solution
			Element solutionElement = doc.createElement(SOLUTION);
			levelElement.appendChild(solutionElement);
			// Null actions are skipped; each move stores action.toString(), which the importer
			// feeds to Action.ActionType.valueOf, so that text must be an ActionType constant
			// name.
			for (Action action : level.getSolution()) {
				if (action != null) {
					Element moveElement = doc.createElement(MOVE);
					solutionElement.appendChild(moveElement);
					moveElement.setAttribute(TYPE, action.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			doc = null;
		}
		return doc;
	}

	// XML Import
	public static Level importLevel(String levelName, InputStream xmlStream) {
		LevelSAXParser parser = new LevelSAXParser(levelName);
		return parser.parseLevel(xmlStream);
	}

	private static class LevelSAXParser extends DefaultHandler {

		/**
		 * Parallel lists: entry i of each describes the same portal, keeping the cell and its
		 * target coordinates until all cells exist.
		 */
		ArrayList<Cell> teleportCellsToBind = new ArrayList<Cell>();
		ArrayList<Integer> xteleport = new ArrayList<Integer>();
		ArrayList<Integer> yteleport = new ArrayList<Integer>();

		Level level = new Level();

		int startX;
		int startY;

		String levelName;
		LevelManager.LevelDifficulty levelDifficulty;
		int levelNumber;

		/**
		 * The second underscore part is upper-cased and matched to a LevelDifficulty constant, and
		 * the third is parsed as the number, so a_b_7 asks for constant B and number 7. Fewer than
		 * three parts throws ArrayIndexOutOfBoundsException, and later parts are ignored.
		 */
		public LevelSAXParser(String levelName) {
			this.levelName = levelName;

			// Level names have the form <prefix>_<difficulty>_<number>
			String[] array = this.levelName.split("_");
			levelDifficulty = LevelManager.LevelDifficulty.valueOf(array[1].toUpperCase());
			levelNumber = Integer.parseInt(array[2]);
		}

		public Level parseLevel(InputStream xmlStream) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which startElement compares
			// against; without it localName can be empty and no element would match.
			spf.setNamespaceAware(true);
			SAXParser sp;
			try {
				sp = spf.newSAXParser();
				sp.parse(xmlStream, this);
				// Resolved after parsing so that the cell exists; if no cell sits at those
				// coordinates, the start cell is null.
				level.setStartCell(level.getCell(startX, startY));

				// Portals whose index is still null are numbered from 1 in document order. With
				// three portals where only the second already has an index, the first gets 1 and
				// the third gets 2.
				int teleportCount = 1;
				for (int i = 0; i < teleportCellsToBind.size(); i++) {
					Cell tmpCell = teleportCellsToBind.get(i);
					tmpCell.setTeleportCell(level.getCell(xteleport.get(i),
							yteleport.get(i)));
					
					if (tmpCell.getTeleportIndex() == null) {
						tmpCell.setTeleportIndex(teleportCount);
						teleportCount++;
					}
				}
				
				// The difficulty taken from the file name replaces the one read from the
				// difficulty attribute in startElement.
				level.setLevelDifficulty(levelDifficulty);
				level.setLevelName(levelName);
				level.setLevelNumber(levelNumber);
			} catch (SAXException se) {
				se.printStackTrace();
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			}

			// After a caught SAX, configuration or IO error, the partly filled level is still
			// returned, never null.
			return level;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// External entities are never loaded
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// The level element must come before any cell, because initCells here allocates the
			// grid that setCell writes into; a missing numeric attribute makes parseInt throw
			// NumberFormatException.
			if (LEVEL.equals(localName)) {
				level.setSizeY(Integer.parseInt(attributes.getValue(HEIGHT)));
				level.setSizeX(Integer.parseInt(attributes.getValue(WIDTH)));
				level.setBackgroundName(attributes.getValue(BACKGROUND));
				level.setNbCellToClear(Integer.parseInt(attributes
						.getValue(CELL_TO_CLEAR_COUNT)));
				level.setLevelDifficulty(LevelManager.LevelDifficulty.valueOf(
						attributes.getValue(DIFFICULTY)));
				startX = Integer.parseInt(attributes.getValue(START_CELL_X));
				startY = Integer.parseInt(attributes.getValue(START_CELL_Y));
				level.initCells();
			}

			// When two cells share coordinates, the later one takes the grid slot, yet an earlier
			// portal stays in the binding lists and is still bound and numbered.
			if (CELL.equals(localName)) {
				Cell newCell = new Cell();
				newCell.setX(Integer.parseInt(attributes.getValue(X)));
				newCell.setY(Integer.parseInt(attributes.getValue(Y)));
				newCell.setType(CellManager.CellType
						.valueOf(attributes.getValue(TYPE)));
				if (CellManager.CellType.PORTAL.equals(newCell.getType())) {
					teleportCellsToBind.add(newCell);
					xteleport.add(Integer.parseInt(attributes
							.getValue(TELEPORT_CELL_X)));
					yteleport.add(Integer.parseInt(attributes
							.getValue(TELEPORT_CELL_Y)));
				}
				level.setCell(newCell);
			}

			if (MOVE.equals(localName)) {
				level.getSolution().add(
						Action.getActionFromActionType(Action.ActionType.valueOf(
								attributes.getValue(TYPE))));
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {

		}

		@Override
		public void characters(char ch[], int start, int length)
				throws SAXException {

		}
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public int getLevelNumber() {
		return levelNumber;
	}

	public void setLevelNumber(int levelNumber) {
		this.levelNumber = levelNumber;
	}

	public boolean isCheated() {
		return cheated;
	}

	public void setCheated(boolean cheated) {
		this.cheated = cheated;
	}

}
