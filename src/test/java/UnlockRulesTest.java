/*
 * Calls switchScreen(8) twice for each of levels 13 and 41, the fourteenth and the last counted
 * from 0, and checks that the mode flag is set both times and that messageBuffer holds the unlock
 * message the first time and only a leading 0 the second.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UnlockRulesTest extends PausedGameTest
{
  @Test
  void clearingLevelFourteenOrTheLastUnlocksItsModeWithAMessageTheFirstTimeOnly()
  {
    // Level 14 unlocks challenge mode (configValues[4]), level 42 snake mode (configValues[5]).
    Object[][] unlocks = { { 13, 4, "encodedLabelD" }, { 41, 5, "encodedLabelE" } };
    for (Object[] unlock : unlocks) {
      byte[] message = (byte[]) game.get((String) unlock[2]);
      for (int time = 0; time < 2; time++) {
        canvas.level = (Integer) unlock[0];
        game.call("switchScreen", 8);
        assertEquals(1, canvas.configValues[(Integer) unlock[1]]);
        // Only as many bytes as expected holds are compared, so whatever lies after them in
        // messageBuffer is not checked.
        byte[] expected = time == 0 ? message : new byte[] { 0 };
        assertArrayEquals(expected, Arrays.copyOf(canvas.messageBuffer, expected.length));
      }
    }
  }
}
