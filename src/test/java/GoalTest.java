/*
 * Checks goal counting on the paused game. count puts one sent car in slot 0 and runs
 * countConditions to see how a parsed level's goal row moves. send puts a waiting car there and
 * runs its side key through handleKeyInput to see whether the pending-sequence goal moves. The
 * last test checks the clock row ending a level and met goals clearing it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoalTest extends PausedGameTest
{
  @BeforeEach
  void play()
  {
    canvas.state = 7;
    canvas.frameTick = 10;
  }

  /** Puts a car in slot 0 of blocks, waiting at its stop line unless sent. */
  static void car(int type, int side, int lane, int sent)
  {
    // blockCount 1, so only slot 0 is looked at; slots 3 to 5 are type, side and lane, and slot 10
    // marks the car as sent.
    canvas.blockCount = 1;
    canvas.blocks[0] = new int[14];
    canvas.blocks[0][3] = type;
    canvas.blocks[0][4] = side;
    canvas.blocks[0][5] = lane;
    canvas.blocks[0][10] = sent;
  }

  static int count(int row, int type, int side, int lane)
  {
    car(type, side, lane, 1);
    // Column 0 is the row's current count, so the difference is the effect of this one car.
    int before = canvas.cellTable[row][0];
    game.call("countConditions", 0);
    return canvas.cellTable[row][0] - before;
  }

  @Test
  void aCarThatLeavesCountsTowardEveryGoalWhoseFiltersItMatchesUpToTheTarget()
  {
    // Level 4: any 4 cars, and 2 from the top.
    game.parseLevel(3);
    // Row 1 is the top-side goal with target 2, so a car from side 1 is refused.
    assertEquals(0, count(1, 0, 1, 1));
    assertEquals(1, count(1, 0, 0, 1));
    // Row 0 has no filter and took both cars, the side-1 one included.
    assertEquals(2, canvas.cellTable[0][0]);
    assertEquals(1, count(1, 0, 0, 1));
    // The third top car finds row 1 at its target of 2 and adds nothing.
    assertEquals(0, count(1, 0, 0, 1));
    // Level 6: exit 1 is the right side; a left turn from the top leaves there.
    game.parseLevel(5);
    assertEquals(1, count(0, 0, 0, 0));
    assertEquals(0, count(0, 0, 0, 1));
    // Level 2: left turns only. Level 12: only type 1.
    game.parseLevel(1);
    // A lane-2 car is refused by level 2's left-turn filter.
    assertEquals(0, count(0, 0, 2, 2));
    game.parseLevel(11);
    assertEquals(0, count(0, 0, 1, 1));
    assertEquals(1, count(0, 1, 1, 1));
    // Level 10: cars from the top drive on by themselves and never count.
    game.parseLevel(9);
    assertEquals(0, count(0, 0, 0, 1));
    assertEquals(1, count(0, 0, 1, 1));
  }

  /** Sends the waiting car by its side's key and returns how far the pending goal moved. */
  static int send(int type, int side, int lane)
  {
    car(type, side, lane, 0);
    int before = canvas.cellTable[0][0];
    // handleKeyInput takes its key from currentSlot, so setting that field runs one key press with
    // no queue or loop thread.
    game.set("currentSlot", GameDriver.SIDE_KEYS[side]);
    game.call("handleKeyInput");
    // The side key must have sent the car, whether or not the goal moved.
    assertEquals(1, canvas.blocks[0][10]);
    return canvas.cellTable[0][0] - before;
  }

  @Test
  void thePendingSequenceCountsACarOnlyWhenItMatchesTheFirstPendingEntry()
  {
    // Levels 13 to 16: kind 0 type, 1 side, 2 exit, 3 lane.
    game.parseLevel(12);
    // currentRow[2] holds the value the first pending entry wants. type == 0 ? 1 : 0 picks another
    // type, for example 1 when type 0 is wanted.
    int type = canvas.currentRow[2];
    assertEquals(0, send(type == 0 ? 1 : 0, 0, 1));
    assertEquals(1, send(type, 0, 1));
    game.parseLevel(13);
    int side = canvas.currentRow[2];
    // side ^ 1 flips the low bit, giving another side: 0 becomes 1, and 2 becomes 3.
    assertEquals(0, send(0, side ^ 1, 1));
    assertEquals(1, send(0, side, 1));
    game.parseLevel(14);
    int exit = canvas.currentRow[2];
    // In lane 1 a car crosses to the opposite side, so exit e needs a car from (exit + 2) & 3,
    // with + binding before &. For example, exit 3 needs side 1, and a car from side e itself
    // leaves elsewhere.
    assertEquals(0, send(0, exit, 1));
    assertEquals(1, send(0, exit + 2 & 3, 1));
    game.parseLevel(15);
    int lane = canvas.currentRow[2];
    // (lane + 1) % 3 is always a different lane within 0 to 2.
    assertEquals(0, send(0, 0, (lane + 1) % 3));
    assertEquals(1, send(0, 0, lane));
    // With three entries pending, taking the first moves both others up and frees the last column.
    game.call("loadPendingPiece");
    // The pending row is found through currentRow[0], and its entries sit in columns 3 to 5.
    int[] pending = canvas.cellTable[canvas.currentRow[0]];
    int third = pending[5];
    game.call("popPendingPiece");
    assertEquals(third, pending[4]);
    assertEquals(0, pending[5]);
  }

  @Test
  void theClockEndsTheLevelAndMetGoalsClearIt()
  {
    game.parseLevel(0);
    // Row 1 is level 1's clock, holding its count in column 0 and its limit in column 1. One tick
    // short, the next updateState reaches the limit, so the level ends in state 9 with
    // cursorPos[0] at centerX.
    canvas.cellTable[1][0] = canvas.cellTable[1][1] - 1;
    game.call("updateState");
    assertEquals(9, canvas.state);
    assertEquals(canvas.centerX, canvas.cursorPos[0]);
    canvas.state = 7;
    // Parsing again resets the clock, and a count of 3 in row 0 meets level 1's three-car goal, so
    // the level is cleared in state 8.
    game.parseLevel(0);
    canvas.cellTable[0][0] = 3;
    game.call("updateState");
    assertEquals(8, canvas.state);
  }
}
