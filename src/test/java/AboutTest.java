/*
 * Digit 5 opens the about screen, state 30, from the main menu, and the right soft key must return
 * with the cursor on item 4.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AboutTest
{
  @Test
  void aboutOpensFromTheMenuAndGoesBackToIt()
  {
    GameDriver game = GameDriver.start();
    game.go(GameDriver.SELECT, 4);
    game.go('5', 30);
    game.go(GameDriver.SOFT_RIGHT, 4);
    assertEquals(4, game.canvas.menuCursor);
  }
}
