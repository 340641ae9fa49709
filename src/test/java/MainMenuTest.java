/*
 * Checks main-menu navigation: up and down wrap over the six items, digit 2 jumps to help and
 * opens it, and select on the options item opens state 18.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MainMenuTest
{
  @Test
  void cursorMovesAndSelectOpensTheChosenScreen()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    game.go(GameDriver.SELECT, 4);
    game.press(GameDriver.DOWN, GameDriver.DOWN);
    assertEquals(2, canvas.menuCursor);
    game.press(GameDriver.UP, GameDriver.UP, GameDriver.UP);
    // Three ups from item 2 pass item 0 and wrap to the last item, 5.
    assertEquals(5, canvas.menuCursor);
    game.press(GameDriver.DOWN);
    assertEquals(0, canvas.menuCursor);
    // Digit 2 moves the cursor to the help item and opens it.
    game.go('2', 19);
    game.go(GameDriver.SOFT_RIGHT, 4);
    assertEquals(1, canvas.menuCursor);
    // From the help item, down lands on options.
    game.press(GameDriver.DOWN);
    game.go(GameDriver.SELECT, 18);
  }
}
