/*
 * With level 3 reached, the picker, state 25, steps through levels 0 to 2 with right and left and
 * wraps at both ends. Select then starts the chosen level through state 6.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LevelPickerTest
{
  @Test
  void pickerOffersTheReachedLevelsAndStartsTheChosenOne()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    // Saved progress: level 3 reached.
    canvas.configValues[24] = 2;
    game.toModes();
    game.go(GameDriver.SELECT, 25);
    assertEquals(0, canvas.level);
    game.press(GameDriver.RIGHT, GameDriver.RIGHT);
    assertEquals(2, canvas.level);
    game.press(GameDriver.RIGHT);
    assertEquals(0, canvas.level);
    game.press(GameDriver.LEFT);
    assertEquals(2, canvas.level);
    game.go(GameDriver.SELECT, 6);
    assertEquals(2, canvas.level);
  }
}
