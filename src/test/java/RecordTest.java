/*
 * Checks saveIntArray and loadIntArray, which keep an int array under a record store name. Also
 * checks loadLevel's rule that a record without the check value in slot 29 is replaced by the
 * defaults.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RecordTest extends PausedGameTest
{
  @Test
  void valuesComeBackAsSigned16BitNumbers()
  {
    int[] values = { -1, 300, 32767, 40000, -40000 };
    game.call("saveIntArray", values, 5, "traphic");
    int[] loaded = new int[5];
    game.call("loadIntArray", loaded, 5, "traphic");
    // Each value keeps its low 16 bits, read signed: 40000 becomes -25536 and -40000 becomes
    // 25536.
    assertArrayEquals(new int[] { -1, 300, 32767, 40000 - 65536, -40000 + 65536 }, loaded);
  }

  @Test
  void aStoreWithNoRecordLoadsAsZeros()
  {
    int[] loaded = { 7, 7 };
    // A store name never written loads as zeros over whatever the array held.
    game.call("loadIntArray", loaded, 2, "empty");
    assertArrayEquals(new int[] { 0, 0 }, loaded);
  }

  @Test
  void aRecordWithoutItsCheckValueIsReplacedByTheDefaults()
  {
    int[] saved = new int[30];
    saved[24] = 7;
    saved[29] = 1234;
    game.call("saveIntArray", saved, 30, "traphic");
    // loadLevel reads the store just written, finds no check value, and puts in the defaults:
    // progress 0, sound 1, no score slot (-1) and check value 24522.
    game.call("loadLevel");
    assertEquals(0, canvas.configValues[24]);
    assertEquals(1, canvas.configValues[1]);
    assertEquals(-1, canvas.configValues[21]);
    assertEquals(24522, canvas.configValues[29]);
  }
}
