/*
 * Parses the shipped level scripts on the paused game and checks the tables they fill. Goal rows
 * go into cellTable with their icons in gridCells, the clock row is named by activeCell[0], and
 * other opcodes set flags and lists. The last test parses all 42 mission levels and draws each
 * one.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LevelScriptTest extends PausedGameTest
{
  @Test
  void countedGoalRowsShowTheirFiltersInOrder()
  {
    // Level 1: three cars, 60 seconds.
    game.parseLevel(0);
    assertEquals(1, canvas.allowedMask);
    assertArrayEquals(new int[] { 0, 3, 0, -129, 0, 0, 0 }, canvas.cellTable[0]);
    assertArrayEquals(new int[] { 0, -1, -1, -1, -1 }, canvas.gridCells[0]);
    // The clock row's limit is 60 seconds counted in ticks, cellSize ticks to a second.
    assertArrayEquals(new int[] { 0, 60 * canvas.cellSize, 0, 12, 0, 0, 0 }, canvas.cellTable[1]);
    assertEquals(1, canvas.activeCell[0]);
    assertEquals(2, canvas.rowCount);
    // Level 4: a side filter, level 6 an exit filter, level 2 a lane filter, level 12 a type.
    game.parseLevel(3);
    assertEquals(2, canvas.pieceCount);
    assertArrayEquals(new int[] { 1, -1, 0, -1, -1 }, canvas.gridCells[1]);
    // Filters in column 4 are stored as value plus an offset for their kind, as the sums show: 1
    // for side, 5 for exit and 9 for lane. So exit 1 is stored as 6.
    assertEquals(0 + 1, canvas.cellTable[1][4]);
    game.parseLevel(5);
    assertEquals(1 + 5, canvas.cellTable[0][4]);
    game.parseLevel(1);
    assertEquals(0 + 9, canvas.cellTable[0][4]);
    game.parseLevel(11);
    assertEquals(-9 * 9 - 4, canvas.cellTable[0][3]);
  }

  @Test
  void eachOtherOpcodeSetsItsRowOrFlag()
  {
    game.parseLevel(12);
    // Level 13 points currentRow at row 0, whose target is 4.
    assertEquals(0, canvas.currentRow[0]);
    assertEquals(0, canvas.currentRow[1]);
    assertEquals(4, canvas.cellTable[0][1]);
    // Two pending entries are drawn at the start.
    assertEquals(2, canvas.pendingCount);
    assertTrue(canvas.cellTable[0][3] < 0 && canvas.cellTable[0][4] < 0);
    game.parseLevel(16);
    assertArrayEquals(new int[] { 0, 2, 1 }, canvas.links[0]);
    assertArrayEquals(new int[] { 0, 2, 0, 14, -6 * 9 - 4, 0, 0 }, canvas.cellTable[0]);
    game.parseLevel(10);
    assertEquals(1, canvas.displayMode);
    game.parseLevel(4);
    assertEquals(1, canvas.reverseKeys);
    // A flag opcode takes no row: the goal after it is row 0.
    assertEquals(8, canvas.cellTable[0][1]);
    game.parseLevel(9);
    assertArrayEquals(new int[] { 1, 0 }, new int[] { canvas.levelList[0], canvas.levelList[1] });
    game.parseLevel(6);
    assertEquals(1, canvas.straightOnly);
    game.parseLevel(17);
    assertEquals(0, canvas.sameTypeCrashRow);
    game.parseLevel(18);
    assertArrayEquals(new int[] { 0, 3 }, canvas.blockerTypes);
    assertEquals(-4 * 9 - 4, canvas.cellTable[0][4]);
    game.parseLevel(19);
    assertEquals(1, canvas.centerSpawn);
    // Only bits 6 and 7 are left in the low byte of the mask.
    assertEquals(0xC0, canvas.allowedMask & 0xFF);
  }

  @Test
  void everyShippedLevelParsesWithinTheTablesAndHasAGoalBesideTheClock()
  {
    // Play state, so drawScreen(7) draws each level as in play and loads every icon its rows use.
    canvas.state = 7;
    for (int level = 0; level < 42; level++) {
      game.parseLevel(level);
      // Its goal rows draw, every icon loaded.
      game.call("drawScreen", 7);
      assertTrue(canvas.rowCount > 0 && canvas.rowCount < 10, "level " + level);
      assertTrue(canvas.pieceCount <= 5 && canvas.levelList[0] <= 4, "level " + level);
      // Besides the clock row, when there is one, at least one goal row must exist.
      assertTrue(canvas.rowCount > (canvas.activeCell[0] >= 0 ? 1 : 0), "level " + level);
      // Its clock's limit, read signed, lies ahead.
      assertTrue(canvas.cellTable[canvas.activeCell[0]][1] > 0, "level " + level);
    }
  }
}
