/*
 * Digit 6 on the main menu must destroy the MIDlet; the test polls for it for up to five seconds.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ExitTest
{
  @Test
  void exitFromTheMainMenuDestroysTheMidlet()
  {
    GameDriver game = GameDriver.start();
    game.go(GameDriver.SELECT, 4);
    assertFalse(game.destroyed());
    game.press('6');
    GameDriver.waitUntil(game::destroyed, 5000);
  }
}
