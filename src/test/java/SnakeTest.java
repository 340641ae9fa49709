/*
 * Plays snake mode in real time through GameDriver. It first reaches the snake entry while it is
 * locked, then sets configValues[5] and starts it, feeds the snake from length 2 to 6, turns it
 * once and lets it run into the wall. It ends by checking that the screen after the crash opens on
 * cursor 1 and that configValues[16] holds the length less 2.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SnakeTest
{
  @Test
  void lockedUntilUnlockedThenTurnsGrowsCrashesAndEntersTableTwo()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    game.toModes();
    game.press(GameDriver.UP);
    game.go(GameDriver.SELECT, 24);
    game.go(GameDriver.SELECT, 17);

    // Unlocked once the last level has been cleared.
    canvas.configValues[5] = 1;
    game.press(GameDriver.UP);
    game.go(GameDriver.SELECT, 13);
    GameDriver.waitUntil(() -> canvas.level <= 0, 6000);
    // Each time something to eat lies just ahead of the head, the snake grows by one.
    for (int length = 2; length < 6; length++) {
      // A copy is needed because the lambda may only capture an effectively final variable, and
      // length changes each pass.
      int eaten = length;
      canvas.particles[eaten - 1][0] = canvas.particles[0][0];
      // Putting entry length - 1, the last one, 10 px ahead grows the count to length + 1; for
      // example at length 2, entry 1 is placed and the count becomes 3.
      canvas.particles[eaten - 1][1] = canvas.particles[0][1] - 40;
      GameDriver.waitUntil(() -> canvas.particleCount == eaten + 1, 3000);
    }
    // One press of the right key turns the head by one heading; it then goes straight, into the wall.
    assertEquals(0, canvas.particles[0][2]);
    game.press(GameDriver.RIGHT);
    GameDriver.waitUntil(() -> canvas.particles[0][2] != 0, 2000);
    assertEquals(1, canvas.particles[0][2]);
    int turned = canvas.frameTick;
    // Allows three frames, or fewer if the run ends first, to show that the heading holds with no
    // further key.
    GameDriver.waitUntil(() -> canvas.frameTick >= turned + 3 || canvas.state != 13, 2000);
    assertEquals(1, canvas.particles[0][2]);
    game.waitState(14, 10000);
    game.waitState(15, 10000);
    game.go(GameDriver.SELECT, 20);
    assertEquals(1, canvas.menuCursor);
    // The snake started at 2, so this is the number eaten, 4 after the loop above.
    assertEquals(canvas.particleCount - 2, canvas.configValues[16]);
  }
}
