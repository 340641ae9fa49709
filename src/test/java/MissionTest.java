/*
 * Plays mission mode in the emulator. It skips the first story and sends level 1's cars one at a
 * time until the level is cleared and progress saved. Through the pause menu it returns to the
 * menu, picks level 7, and sends every side at once until a crash leads to the retry screen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MissionTest
{
  @Test
  void storyThenLevelOneIsClearedAndACrashOffersATryAgain()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    game.toModes();
    // With no level reached, mission mode goes straight to the first story.
    game.go(GameDriver.SELECT, 16);
    // Waits until the story is running with actors before skipping it.
    GameDriver.waitUntil(() -> canvas.stateVars[6] == 6 && canvas.actorCount > 0, 5000);
    game.go(GameDriver.SOFT_LEFT, 6);
    assertEquals(0, canvas.level);
    game.go(GameDriver.SELECT, 7);
    GameDriver.waitUntil(() -> canvas.blockCount == 1 && canvas.blocks[0][6] == 0, 5000);
    game.press(GameDriver.SIDE_KEYS[canvas.blocks[0][4]]);
    assertEquals(1, canvas.blocks[0][10]);
    // frameCounter counts cars that have left; this first one must also count toward row 0.
    GameDriver.waitUntil(() -> canvas.frameCounter == 1, 8000);
    assertEquals(1, canvas.cellTable[0][0]);
    game.playUntil(8, 30000);
    assertEquals(1, canvas.level);
    // Clearing level 1 moves on to level index 1 and records it as reached in configValues[24].
    assertEquals(1, canvas.configValues[24]);

    // Level 7 sends every car straight on: two crossing sides sent together crash.
    canvas.configValues[24] = 6;
    game.go(GameDriver.SELECT, 6);
    game.go(GameDriver.SELECT, 7);
    // '*' pauses, state 22, and '4' quits to the main menu.
    game.go('*', 22);
    game.go('4', 4);
    game.toModesFromMenu();
    game.go(GameDriver.SELECT, 25);
    // Five rights from level 0 reach index 6, level 7, which the raised progress now offers.
    game.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
    assertEquals(6, canvas.level);
    game.go(GameDriver.SELECT, 6);
    game.go(GameDriver.SELECT, 7);
    // Every waiting car is sent at once, wave after wave, until two of them meet.
    GameDriver.waitUntil(() -> {
      for (int side = 0; side < 4; side++) {
        game.press(GameDriver.SIDE_KEYS[side]);
      }
      return canvas.state == 9;
    }, 30000);
    // After the crash comes state 11, and select there leads on to state 12.
    game.waitState(11, 8000);
    game.go(GameDriver.SELECT, 12);
  }
}
