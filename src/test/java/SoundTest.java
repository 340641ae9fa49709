/*
 * Walks the title, menu, mode and game screens through GameDriver and checks which clip
 * currentSound names after each step. It then turns sound off with key 3 from the pause menu and
 * checks that currentSound stays -1 on every later screen, a new level included.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SoundTest
{
  @Test
  void eachScreenStartsItsClipOnlyWhileSoundIsOn()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    GameDriver.waitUntil(() -> canvas.currentSound == 8, 3000);
    game.go(GameDriver.SELECT, 4);
    assertEquals(2, canvas.currentSound);
    game.toModesFromMenu();
    game.go(GameDriver.SELECT, 16);
    assertEquals(0, canvas.currentSound);
    game.go(GameDriver.SOFT_LEFT, 6);
    assertEquals(1, canvas.currentSound);
    game.go(GameDriver.SELECT, 7);
    GameDriver.waitUntil(() -> canvas.currentSound == 3, 3000);
    game.go('*', 22);
    assertEquals(2, canvas.currentSound);

    // Sound off from the pause menu: no screen plays anything.
    game.press('3');
    // The key clears currentSound to -1 at once, before any screen change.
    assertEquals(-1, canvas.currentSound);
    game.go('1', 7);
    game.go('*', 22);
    game.go('4', 4);
    game.toModesFromMenu();
    game.skipToFirstLevel();
    GameDriver.waitUntil(() -> canvas.frameTick > 5, 3000);
    assertEquals(-1, canvas.currentSound);
  }
}
