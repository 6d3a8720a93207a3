/*
 * Checks that a level exported to XML and imported back keeps its size, background, difficulty,
 * cells to clear, start cell, cell types, two-way portal links and solution. The level number
 * comes from the name given to importLevel.
 */
package eu.aldevio.talesofpocoro.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import eu.aldevio.talesofpocoro.component.CellManager.CellType;
import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelXmlTest {

	/**
	 * Builds a cell at x, y with the given type and places it in the level, which must already
	 * have run initCells.
	 */
	private static Cell cell(Level level, int x, int y, CellType type) {
		Cell cell = new Cell();
		cell.setX(x);
		cell.setY(y);
		cell.setType(type);
		level.setCell(cell);
		return cell;
	}

	@Test
	public void exportedLevelImportsBackTheSame() {
		Level level = new Level();
		level.setSizeX(4);
		level.setSizeY(2);
		level.initCells();
		level.setBackgroundName("background_normal_3");
		level.setLevelDifficulty(LevelDifficulty.NORMAL);
		level.setNbCellToClear(2);
		level.setStartCell(cell(level, 0, 0, CellType.START));
		cell(level, 1, 0, CellType.PASS_2);
		Cell portalA = cell(level, 2, 0, CellType.PORTAL);
		Cell portalB = cell(level, 3, 1, CellType.PORTAL);
		// The two portals point at each other. After import, each link must resolve to the cell
		// object at the other position, not just to a cell of equal type.
		portalA.setTeleportCell(portalB);
		portalB.setTeleportCell(portalA);
		cell(level, 2, 1, CellType.EXIT);
		level.getSolution().add(Action.moveRightAction);
		level.getSolution().add(Action.moveRightAction);
		level.getSolution().add(Action.moveLeftAction);

		String xml = level.exportXmlToString();
		Level read = Level.importLevel("level_normal_012",
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		assertEquals(4, read.getSizeX());
		assertEquals(2, read.getSizeY());
		assertEquals("background_normal_3", read.getBackgroundName());
		assertEquals(LevelDifficulty.NORMAL, read.getLevelDifficulty());
		// The built level never sets a number, so 12 can come only from "level_normal_012".
		assertEquals(12, read.getLevelNumber());
		assertEquals(2, read.getNbCellToClear());
		assertSame(read.getCell(0, 0), read.getStartCell());
		assertEquals(CellType.PASS_2, read.getCell(1, 0).getType());
		assertEquals(CellType.EXIT, read.getCell(2, 1).getType());
		assertSame(read.getCell(3, 1), read.getCell(2, 0).getTeleportCell());
		assertSame(read.getCell(2, 0), read.getCell(3, 1).getTeleportCell());
		// Cell (0,1) is never placed, so it stays null after the round trip.
		assertEquals(null, read.getCell(0, 1));
		assertEquals(level.getSolution(), read.getSolution());
	}
}
