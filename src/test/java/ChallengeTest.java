/*
 * Plays challenge mode end to end in the emulator. It is locked at first; it is unlocked through
 * configValues[4]; a level-up and a game over are forced by setting counters; and the score must
 * land at the top of the empty table.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ChallengeTest
{
  @Test
  void lockedUntilUnlockedThenPlaysLevelsUpAndEntersTheScoreTable()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    game.toModes();
    game.press(GameDriver.DOWN);
    // Selecting the still-locked mode shows state 23, and select leads back to the mode screen,
    // state 17.
    game.go(GameDriver.SELECT, 23);
    game.go(GameDriver.SELECT, 17);

    // Unlocked once level 14 has been cleared.
    canvas.configValues[4] = 1;
    game.press(GameDriver.DOWN);
    game.go(GameDriver.SELECT, 7);
    assertEquals(1, canvas.mode);
    // Nine cars have passed: the tenth brings the next level.
    canvas.rangeBounds[0] = 9;
    GameDriver.waitUntil(() -> {
      game.sendWaitingCars();
      return canvas.level == 1;
    }, 20000);
    assertEquals(12, canvas.rangeBounds[1]);
    // The time bar runs out: game over.
    canvas.animTimer = 1;
    game.waitState(10, 10000);
    // The score is frameCounter at game over. On an empty table it goes first, with level 1 stored
    // one-based as 2 beside it, and configValues[21] records its slot, 0.
    int score = canvas.frameCounter;
    game.go(GameDriver.SELECT, 20);
    assertEquals(0, canvas.menuCursor);
    assertEquals(score, canvas.configValues[6]);
    assertEquals(2, canvas.configValues[7]);
    assertEquals(0, canvas.configValues[21]);
  }
}
