/*
 * Runs the story screen, state 16, one update at a time on a paused game. story() resets the game
 * for a story number and level and enters state 16 at frameTick 0, tickUntil calls updateState
 * until a condition holds, and key() feeds one key through currentSlot and handleKeyInput. The
 * tests follow a page of text filling and turning, a skip to the fade-out that ends in the level,
 * and the ending returning to the title.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class StoryTest extends PausedGameTest
{
  static void story(int number, int level)
  {
    canvas.level = level;
    canvas.mode = 0;
    canvas.stateVars[0] = number;
    // state and frameTick are set after the reset, so whatever it leaves in them is replaced.
    game.call("resetGameState");
    canvas.state = 16;
    canvas.frameTick = 0;
  }

  static void tickUntil(BooleanSupplier condition)
  {
    for (int tick = 0; !condition.getAsBoolean(); tick++) {
      // At most 2000 updates, so a story that never reaches the condition fails instead of looping
      // forever.
      assertTrue(tick < 2000, "the story did not get there");
      game.call("updateState");
    }
  }

  static void key(int key)
  {
    // handleKeyInput takes the key from currentSlot.
    game.set("currentSlot", key);
    game.call("handleKeyInput");
  }

  @Test
  void anActorEntersAndTheirTextFillsPageAfterPage()
  {
    story(0, 0);
    tickUntil(() -> canvas.stateVars[6] == 6);
    assertEquals(1, canvas.stateVars[2]);
    assertEquals(3, canvas.stateVars[3]);
    // Slot 1, 48 left of the centre, then a slide of 10 toward it.
    assertArrayEquals(new int[] { canvas.centerX - 38, canvas.centerY + 98, 3, 0 }, canvas.actors[0]);
    // The page is fully shown once progress[0] reaches actorCount; stateVars[8] then reads 1.
    tickUntil(() -> canvas.progress[0] == canvas.actorCount);
    assertEquals(4, canvas.actorCount);
    assertEquals(1, canvas.stateVars[8]);
    // One SELECT and one update turn the page, after which actorCount is 8 instead of 4.
    key(GameDriver.SELECT);
    game.call("updateState");
    assertEquals(8, canvas.actorCount);
  }

  @Test
  void skippingAPartGoesToItsFadeOutAndTheStoryEndsInTheLevel()
  {
    story(0, 0);
    tickUntil(() -> canvas.stateVars[6] == 6);
    // The skip points stateVars[1] at a script entry of 3, and the next update puts stateVars[6]
    // at 3, the fade-out.
    key(GameDriver.SOFT_RIGHT);
    assertEquals(3, canvas.storyScripts[0][canvas.stateVars[1]]);
    game.call("updateState");
    assertEquals(3, canvas.stateVars[6]);
    tickUntil(() -> canvas.state != 16);
    // The story leaves for state 6, with cellTable[0][1] at 3.
    assertEquals(6, canvas.state);
    assertEquals(3, canvas.cellTable[0][1]);
  }

  @Test
  void theEndingWaitsForAKeyThenGoesBackToTheTitle()
  {
    // Story 6 at level 42 is the ending.
    story(6, 42);
    // Each page of text waits for a key once it is all shown.
    tickUntil(() -> {
      if (canvas.stateVars[6] == 6 && canvas.progress[0] == canvas.actorCount) {
        key(GameDriver.SELECT);
      }
      return canvas.stateVars[6] == 10;
    });
    key(GameDriver.SELECT);
    // The first SELECT at the end sets stateVars[5]; the second comes at frameTick 101, and the
    // update after it returns to state 3 with level and configValues[23] both 0.
    assertEquals(1, canvas.stateVars[5]);
    canvas.frameTick = 101;
    key(GameDriver.SELECT);
    game.call("updateState");
    assertEquals(3, canvas.state);
    assertEquals(0, canvas.level);
    assertEquals(0, canvas.configValues[23]);
  }
}
