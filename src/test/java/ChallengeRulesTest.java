/*
 * Runs challenge-mode rules straight on the paused game. Each test starts from a freshly
 * initialised mode 1, level 0, in play state 7, then calls updateState or spawnVehicle by
 * reflection to check level-up, the bonus car type and the draining time bar.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChallengeRulesTest extends PausedGameTest
{
  @BeforeEach
  void challenge()
  {
    canvas.mode = 1;
    canvas.level = 0;
    game.call("initLevel");
    canvas.state = 7;
    canvas.frameTick = 1;
  }

  @Test
  void enoughPassedCarsBringTheNextLevelWithMoreTypesAndAHigherTarget()
  {
    canvas.level = 2;
    // Eleven passed cars is enough at level 2. The level rises to 3, the passed count restarts at
    // 1, the target becomes 12, the mask allows four types, and levelUpTimer gets cellSize, the
    // ticks in one second as these tests use it.
    canvas.rangeBounds[0] = 11;
    game.call("updateState");
    assertEquals(3, canvas.level);
    assertEquals(1, canvas.rangeBounds[0]);
    assertEquals(12, canvas.rangeBounds[1]);
    assertEquals(0x0F, canvas.allowedMask);
    assertEquals(canvas.cellSize, canvas.levelUpTimer);
  }

  @Test
  void theBonusCarTypeJoinsThePoolAndIsTheNextToCome()
  {
    // With bonusCarTimer at zero, updateState appends type 8 to typePool. On an emptied road,
    // spawnVehicle(-1, -1) then gives that type to slot 0.
    canvas.bonusCarTimer = 0;
    game.call("updateState");
    assertEquals(8, canvas.typePool[canvas.typeCount - 1]);
    canvas.blockCount = 0;
    game.call("spawnVehicle", -1, -1);
    assertEquals(8, canvas.blocks[0][3]);
  }

  @Test
  void theTimeBarDrainsEachSecondAndEndsTheRunWhenEmpty()
  {
    canvas.level = 5;
    // One tick short of a whole second, so this updateState is the one that drains the bar. The
    // expectation assumes initLevel filled it to 1000 and level 5 takes 20 plus 25.
    canvas.frameTick = canvas.cellSize - 1;
    game.call("updateState");
    assertEquals(1000 - 20 - 25, canvas.animTimer);
    canvas.animTimer = 30;
    canvas.frameTick = canvas.cellSize - 1;
    game.call("updateState");
    assertEquals(9, canvas.state);
  }
}
