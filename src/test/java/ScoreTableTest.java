/*
 * Checks with simulated key presses through GameDriver that on the screen reached by SELECT then
 * key 4, RIGHT moves menuCursor from 0 to 1 only once configValues[5] is set, LEFT moves it back,
 * and SOFT_RIGHT leaves with menuCursor at 3.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ScoreTableTest
{
  @Test
  void tableTwoOpensOnlyOnceUnlocked()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    game.go(GameDriver.SELECT, 4);
    game.go('4', 20);
    assertEquals(0, canvas.menuCursor);
    game.press(GameDriver.RIGHT);
    assertEquals(0, canvas.menuCursor);
    canvas.configValues[5] = 1;
    game.press(GameDriver.RIGHT);
    assertEquals(1, canvas.menuCursor);
    game.press(GameDriver.LEFT);
    assertEquals(0, canvas.menuCursor);
    game.go(GameDriver.SOFT_RIGHT, 4);
    assertEquals(3, canvas.menuCursor);
  }
}
