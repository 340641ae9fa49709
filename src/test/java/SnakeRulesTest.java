/*
 * Drives single snake moves by calling updateState directly on a paused game from PausedGameTest.
 * Each test starts from an eight-entry snake whose body entries and history entries all sit at 20
 * << 2, so one collision can be staged by moving a single entry. State 13 after a move means the
 * run goes on and 14 means it ended.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SnakeRulesTest extends PausedGameTest
{
  /** A snake of eight heading up from the middle, everything else of it far away. */
  @BeforeEach
  void snake()
  {
    canvas.mode = 2;
    game.call("switchScreen", 5);
    canvas.level = 0;
    canvas.particleCount = 8;
    for (int k = 1; k < 8; k++) {
      // Positions are kept times four, so 20 << 2 = 80 stands for 20 px; the loop starts at 1, so
      // entry 0, the head, keeps the place switchScreen gave it.
      canvas.particles[k][0] = canvas.particles[k][1] = 20 << 2;
    }
    int[][] history = history();
    for (int k = 0; k < 8; k++) {
      history[k][0] = history[k][1] = 20 << 2;
    }
  }

  /** The history buffer the next move shifts the body from: the last one for any kind past 2. */
  static int[][] history()
  {
    return new int[][][] { canvas.enemyPool, canvas.itemPool, canvas.effectPool, canvas.particlePool }[Math.min(3, canvas.blocks[0][10])];
  }

  /** Puts body entry k where the head is about to go: 7 px up. */
  static void inTheWay(int k)
  {
    // History index k - 1 becomes body entry k when the move shifts it in, so this plants entry k
    // 28 units, 7 px, above the head.
    history()[k - 1][0] = canvas.particles[0][0];
    history()[k - 1][1] = canvas.particles[0][1] - 28;
  }

  @Test
  void theHeadRunningIntoTheBodyEndsTheRunButNotTheEntriesNextToIt()
  {
    // Entry 3 counts as next to the head, so the run goes on in 13; entry 5 does not, so meeting
    // it ends the run in 14.
    inTheWay(3);
    game.call("updateState");
    assertEquals(13, canvas.state);
    inTheWay(5);
    game.call("updateState");
    assertEquals(14, canvas.state);
  }

  @Test
  void reachingTheTargetGrowsTheSnakeAndTheWallEndsTheRun()
  {
    // The last entry, index particleCount - 1, serves as the thing to eat; 40 units, 10 px, ahead
    // of the upward head, the move reaches it and the count goes from 8 to 9.
    canvas.particles[7][0] = canvas.particles[0][0];
    canvas.particles[7][1] = canvas.particles[0][1] - 40;
    game.call("updateState");
    assertEquals(9, canvas.particleCount);
    assertEquals(13, canvas.state);
    // With the head put at y = 10 << 2, the next upward step meets the wall.
    canvas.particles[0][1] = 10 << 2;
    game.call("updateState");
    assertEquals(14, canvas.state);
  }
}
