/*
 * Saves settings in one emulator run and starts a second on the same record store. Sound, unlock,
 * progress and score values must come back, and the measured speed must be reused with no new
 * speed test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PersistenceTest
{
  @Test
  void savedSettingsProgressUnlocksAndScoresComeBackOnTheNextStart()
  {
    GameDriver first = GameDriver.start();
    GameCanvas canvas = first.canvas;
    int speed = canvas.configValues[0];
    canvas.configValues[4] = 1;
    canvas.configValues[23] = 3;
    canvas.configValues[24] = 5;
    canvas.configValues[6] = 70000;
    canvas.configValues[16] = -2;
    // Options: sound off, then back, which saves.
    first.go(GameDriver.SELECT, 4);
    first.go('3', 18);
    // Turning sound off and leaving options writes configValues to the store before '6' exits.
    first.press(GameDriver.SELECT);
    first.go(GameDriver.SOFT_RIGHT, 4);
    first.press('6');

    GameDriver second = GameDriver.start(first.records);
    int[] loaded = second.canvas.configValues;
    // No speed test on a later start: the stored speed is used.
    assertEquals(speed, loaded[0]);
    assertEquals(0, loaded[1]);
    assertEquals(1, loaded[4]);
    assertEquals(3, loaded[23]);
    assertEquals(5, loaded[24]);
    // Values are kept as 16-bit numbers.
    assertEquals((short) 70000, loaded[6]);
    assertEquals(-2, loaded[16]);
  }
}
