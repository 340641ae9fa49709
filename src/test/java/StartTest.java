/*
 * Checks a first start and two loading and timing helpers. A fresh start must end in state 3 with
 * loading done and the measured speed, from 6 to 10, stored in configValues[0] and used as
 * cellSize. getTimeParts must give the minute of the hour in parts[1]. The pack and sound readers
 * must return the same blocks from a stream that gives at most three bytes per read or skip as
 * from a normal one, so they have to loop on short reads and skips.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class StartTest
{
  @Test
  void firstStartLoadsRunsTheSpeedTestAndShowsTheTitle()
  {
    GameDriver game = GameDriver.start();
    GameCanvas canvas = game.canvas;
    assertEquals(23, game.get("loadProgress"));
    assertNotNull(canvas.blankImage);
    // The speed test filled its bar and stored the speed it measured.
    assertEquals(100, canvas.barWidth);
    assertTrue(canvas.configValues[0] >= 6 && canvas.configValues[0] <= 10);
    assertEquals(canvas.configValues[0], canvas.cellSize);
    assertEquals(3, canvas.state);
  }

  @Test
  void theSpeedTestClockCountsMinutesOfTheHour()
  {
    GameDriver game = GameDriver.paused();
    int[] parts = new int[4];
    long now = System.currentTimeMillis();
    game.call("getTimeParts", parts);
    // now / 60000 is whole minutes and % 60 the minute of the hour; the delta of 1 allows the
    // minute to change between reading now and the call.
    assertEquals(now / 60000 % 60, parts[1], 1);
  }

  /** The resource as a stream that, as a jar's may, gives at most three bytes a read or a skip. */
  static InputStream fewBytesAtATime(String name)
  {
    return new FilterInputStream(GameCanvas.class.getResourceAsStream(name)) {
      public int read(byte[] buffer, int offset, int length) throws IOException
      {
        // A 4-byte header then takes two reads, 3 bytes and 1, so a reader that trusts one read to
        // fill its buffer would get out of step.
        return super.read(buffer, offset, Math.min(length, 3));
      }

      public long skip(long count) throws IOException
      {
        // skip also moves at most 3 bytes a call, so skipping a longer block needs a loop on the
        // count returned.
        return super.skip(Math.min(count, 3));
      }
    };
  }

  @Test
  void packAndSoundBlocksReadWholeFromAStreamThatGivesFewBytesAtATime()
  {
    GameDriver game = GameDriver.paused();
    byte[] header = new byte[4];
    byte[] trailer = new byte[2];
    InputStream whole = GameCanvas.class.getResourceAsStream("pack.dat");
    InputStream few = fewBytesAtATime("pack.dat");
    // Both streams drop the same first block, so the reads that follow start at the same offset.
    game.call("skipBlock", whole);
    game.call("skipBlock", few);
    Object block;
    // Each reader returns null at the end of its stream, which ends the loop; each block from the
    // capped stream must match the one from the whole stream byte for byte.
    while ((block = game.call("readPackedBlock", whole, header, trailer)) != null) {
      assertArrayEquals((byte[]) block, (byte[]) game.call("readPackedBlock", few, header, trailer));
    }
    whole = GameCanvas.class.getResourceAsStream("snd.dat");
    few = fewBytesAtATime("snd.dat");
    while ((block = game.call("readChunk", whole, header)) != null) {
      assertArrayEquals((byte[]) block, (byte[]) game.call("readChunk", few, header));
    }
  }
}
