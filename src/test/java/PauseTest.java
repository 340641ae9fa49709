/*
 * Checks pausing during level 1. '*' opens the pause menu, state 22, and '1' resumes; hideNotify
 * freezes frameTick and showNotify opens the pause menu. Then '2' opens help, '3' turns sound off,
 * '4' quits to the menu, and '5' in a later pause destroys the MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PauseTest
{
  @Test
  void playPausesByKeyAndWhenHiddenAndEachPauseItemWorks()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    game.toFirstLevel();
    game.go('*', 22);
    game.go('1', 7);
    // Hidden during play, the game stands still; shown again, it opens the pause menu.
    canvas.hideNotify();
    int tick = canvas.frameTick;
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    assertEquals(tick, canvas.frameTick);
    canvas.showNotify();
    assertEquals(22, canvas.state);
    game.go('2', 19);
    // Leaving help returns to the pause menu with its cursor on the help item, 1.
    game.go(GameDriver.SOFT_RIGHT, 22);
    assertEquals(1, canvas.menuCursor);
    game.press('3');
    assertEquals(0, canvas.configValues[1]);
    game.go('4', 4);
    // Sound goes back on before a fresh run of level 1, for the last pause.
    canvas.configValues[1] = 1;
    game.toModesFromMenu();
    game.skipToFirstLevel();
    // The left soft key also pauses during play.
    game.go(GameDriver.SOFT_LEFT, 22);
    game.press('5');
    GameDriver.waitUntil(game::destroyed, 5000);
    assertTrue(game.destroyed());
  }
}
