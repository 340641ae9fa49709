/*
 * Drives the help screen, state 19, by key. Left and right move menuCursor between the five
 * sections and stop at both ends. Up and down move pageTable[2] within the section, and a new
 * section starts at its page 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HelpTest
{
  @Test
  void leftAndRightChangeSectionUpAndDownChangePage()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    game.go(GameDriver.SELECT, 4);
    game.go('2', 19);
    // The first section has one page: down stays on it.
    game.press(GameDriver.DOWN, GameDriver.LEFT);
    assertEquals(0, canvas.pageTable[2]);
    assertEquals(0, canvas.menuCursor);
    game.press(GameDriver.RIGHT, GameDriver.DOWN, GameDriver.DOWN);
    assertEquals(1, canvas.menuCursor);
    assertEquals(1, canvas.pageTable[2]);
    game.press(GameDriver.UP);
    assertEquals(0, canvas.pageTable[2]);
    game.press(GameDriver.DOWN, GameDriver.RIGHT);
    assertEquals(2, canvas.menuCursor);
    assertEquals(0, canvas.pageTable[2]);
    // Three rights from section 2 stop at the last one, 4, with no wrap.
    game.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
    assertEquals(4, canvas.menuCursor);
    // Leaving help puts the menu cursor on the help item, 1.
    game.go(GameDriver.SOFT_RIGHT, 4);
    assertEquals(1, canvas.menuCursor);
  }
}
