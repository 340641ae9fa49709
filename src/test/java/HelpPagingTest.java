/*
 * Checks how the help text is split. pageTable holds a header with the section count at index 3
 * and the base of a section list at index 4. Each section's marker gives its page count, followed
 * by byte offsets into helpText of its title and page starts, and lines counts line ends between
 * two offsets.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HelpPagingTest
{
  static int lines(byte[] text, int from, int to)
  {
    // Counts carriage returns, one per line end, in the half-open byte range from..to.
    int count = 0;
    for (int k = from; k < to; k++) {
      count += text[k] == '\r' ? 1 : 0;
    }
    return count;
  }

  @Test
  void theHelpTextIsCutIntoSectionsOfSevenLinePages()
  {
    GameCanvas canvas = GameDriver.paused().canvas;
    int[] index = canvas.pageTable;
    assertEquals(5, index[3]);
    int[] pages = new int[5];
    for (int section = 0; section < 5; section++) {
      int marker = index[index[4] + section];
      pages[section] = index[marker];
      // The offset right after the marker points at the '[' that opens the section's title.
      assertEquals('[', canvas.helpText[index[marker + 1]]);
    }
    assertArrayEquals(new int[] { 1, 2, 1, 1, 1 }, pages);
    // The second section: the title line, a full page, then the rest up to the next title.
    int marker = index[index[4] + 1];
    assertEquals(1, lines(canvas.helpText, index[marker + 1], index[marker + 2]));
    assertEquals(7, lines(canvas.helpText, index[marker + 2], index[marker + 3]));
    assertEquals(3, lines(canvas.helpText, index[marker + 3], index[marker + 4]));
    // The second section's last offset is the third section's title offset, so sections follow
    // each other with no gap.
    assertEquals(index[index[index[4] + 2] + 1], index[marker + 4]);
  }
}
