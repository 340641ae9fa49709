/*
 * Checks score-table insertion on the paused game. endOf puts an end screen past its first ticks
 * and runs one select through handleKeyInput. Challenge scores go into score and one-based level
 * pairs in configValues 6 to 15, and snake scores into 16 to 20.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ScoreTableRulesTest extends PausedGameTest
{
  /** The end screen of a run, past its first ticks, takes a key. */
  static void endOf(int state)
  {
    canvas.state = state;
    canvas.frameTick = 3;
    game.set("currentSlot", GameDriver.SELECT);
    game.call("handleKeyInput");
  }

  @Test
  void aChallengeScoreGoesBelowEqualScoresAndPushesTheLastPairOut()
  {
    System.arraycopy(new int[] { 50, 5, 40, 4, 30, 3, 20, 2, 10, 1 }, 0, canvas.configValues, 6, 10);
    canvas.frameCounter = 40;
    canvas.level = 6;
    endOf(10);
    // 40 goes below the equal 40 with level 7, and the last pair, 10 and 1, drops out. Its slot,
    // 2, is kept in configValues[21], and state 20 follows.
    assertArrayEquals(new int[] { 50, 5, 40, 4, 40, 7, 30, 3, 20, 2 }, Arrays.copyOfRange(canvas.configValues, 6, 16));
    assertEquals(2, canvas.configValues[21]);
    assertEquals(20, canvas.state);
    canvas.frameCounter = 20;
    // 20 would go below the equal last score, which is past the fifth place, so no entry is made
    // and state 12 follows.
    endOf(10);
    assertEquals(12, canvas.state);
  }

  @Test
  void aSnakeScoreIsItsLengthLessTwo()
  {
    System.arraycopy(new int[] { 50, 40, 30, 20, 10 }, 0, canvas.configValues, 16, 5);
    // A length of 32 scores 30, which goes below the equal 30 in slot 3 and pushes 10 out.
    canvas.particleCount = 32;
    endOf(15);
    assertArrayEquals(new int[] { 50, 40, 30, 30, 20 }, Arrays.copyOfRange(canvas.configValues, 16, 21));
    assertEquals(3, canvas.configValues[22]);
    assertEquals(1, canvas.menuCursor);
  }
}
