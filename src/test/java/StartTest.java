import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest
{
  @Test
  void firstStartLoadsRunsTheSpeedTestAndShowsTheTitle()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    assertEquals(23, game.get("loadProgress"));
    assertNotNull(canvas.blankImage);
    // The speed test filled its bar and stored the speed it measured.
    assertEquals(100, canvas.barWidth);
    assertTrue(canvas.configValues[0] >= 6 && canvas.configValues[0] <= 10);
    assertEquals(canvas.configValues[0], canvas.cellSize);
    assertEquals(3, canvas.state);
  }

  @Test
  void theSpeedTestClockCountsMinutesOfTheHour()
  {
    GameDriver game = GameDriver.paused();
    int[] parts = new int[4];
    long now = System.currentTimeMillis();
    game.call("getTimeParts", parts);
    assertEquals(now / 60000 % 60, parts[1], 1);
  }
}
