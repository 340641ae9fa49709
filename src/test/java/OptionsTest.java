/*
 * Checks the options screen, state 18. Select on the first item toggles sound in configValues[1].
 * On the second it cycles configValues[3] and cellSize through speed - 2, speed + 2 and back to
 * speed. Reset asks in state 21 before wiping progress and returning to the title.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OptionsTest
{
  @Test
  void soundTogglesSpeedCyclesAndResetAsksThenWipes()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    int speed = canvas.configValues[0];
    canvas.configValues[24] = 5;
    game.go(GameDriver.SELECT, 4);
    game.go('3', 18);
    game.press(GameDriver.SELECT);
    assertEquals(0, canvas.configValues[1]);
    game.press(GameDriver.SELECT);
    assertEquals(1, canvas.configValues[1]);

    game.press(GameDriver.DOWN, GameDriver.SELECT);
    assertEquals(1, canvas.configValues[3]);
    assertEquals(speed - 2, canvas.cellSize);
    game.press(GameDriver.SELECT);
    assertEquals(speed + 2, canvas.cellSize);
    game.press(GameDriver.SELECT);
    assertEquals(speed, canvas.cellSize);

    // Reset asks first; "no" keeps everything.
    game.press(GameDriver.DOWN);
    // Select on reset opens the question; select again answers no and returns to options with
    // progress kept.
    game.go(GameDriver.SELECT, 21);
    game.go(GameDriver.SELECT, 18);
    assertEquals(5, canvas.configValues[24]);
    game.go(GameDriver.SELECT, 21);
    // '1' answers yes: progress drops to 0 and the check value is written again, then the game
    // passes through state 1 back to the title, state 3.
    game.go('1', 1);
    assertEquals(0, canvas.configValues[24]);
    assertEquals(24522, canvas.configValues[29]);
    game.waitState(3, 10000);
  }
}
