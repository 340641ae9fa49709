/*
 * Checks the crash rules of updateState on the paused game, with two cars placed by hand on level
 * 7's crossing. Cars from different sides crash and cars from one side do not. Same-type cars on a
 * level with a bonus row leave and count, and a type-8 car is taken away for extra time.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CollisionTest extends PausedGameTest
{
  /**
   * Level 7 in play, with two cars on the crossing. Type-7 cars stand still while centerSpawn is set,
   * so each tick tests the same two places.
   */
  @BeforeEach
  void twoCarsOnTheCrossing()
  {
    game.parseLevel(6);
    canvas.state = 7;
    canvas.centerSpawn = 1;
    canvas.blockCount = 2;
    car(0, 7, 0, canvas.centerX - 10, canvas.centerY);
    car(1, 7, 1, canvas.centerX - 10, canvas.centerY + 5);
  }

  /**
   * Builds a fresh 14-slot car: 0 and 1 hold its position, 3 its type, 4 its side, 10 marks it
   * sent, and 11 and 12 hold its lane in grid and its step along it.
   */
  static void car(int index, int type, int side, int x, int y)
  {
    int[] car = canvas.blocks[index] = new int[14];
    car[0] = x;
    car[1] = y;
    car[3] = type;
    car[4] = side;
    car[10] = 1;
    // Side 0's straight lane, at the step that puts the car at y.
    car[11] = 28;
    // Inverts the lane's linear interpolation, reading grid[29] and grid[33] as the lane's two end
    // y values and grid[30] as its step count. A y halfway between the ends gives half the steps,
    // rounded toward zero.
    car[12] = (y - canvas.grid[29]) * canvas.grid[30] / (canvas.grid[33] - canvas.grid[29]);
  }

  @Test
  void carsFromDifferentSidesCrash()
  {
    game.call("updateState");
    assertEquals(9, canvas.state);
  }

  @Test
  void carsFromTheSameSideDoNotCrash()
  {
    // Same side as car 0, so the overlap is not a crash and play goes on in state 7.
    canvas.blocks[1][4] = 0;
    game.call("updateState");
    assertEquals(7, canvas.state);
  }

  @Test
  void carsOfOneTypeMeetHarmlesslyAndCountWhenTheLevelHasABonusRow()
  {
    // A bonus row of 0 turns the meeting of the two type-7 cars into a harmless one. Both leave
    // the road, and row 0's count rises by one.
    canvas.sameTypeCrashRow = 0;
    game.call("updateState");
    assertEquals(7, canvas.state);
    assertEquals(0, canvas.blockCount);
    assertEquals(1, canvas.cellTable[0][0]);
  }

  @Test
  void aBonusCarIsTakenAwayAndAddsTime()
  {
    // The bonus car drives on along the lane, through the place of the standing car.
    car(1, 8, 1, canvas.centerX - 10, canvas.centerY - 5);
    int time = canvas.animTimer;
    game.call("updateState");
    assertEquals(7, canvas.state);
    // Only the bonus car goes, so the standing type-7 car keeps slot 0 and blockCount drops to
    // one.
    assertEquals(1, canvas.blockCount);
    assertEquals(7, canvas.blocks[0][3]);
    assertEquals(time + 200, canvas.animTimer);
    assertEquals(1, canvas.markerCount);
  }
}
