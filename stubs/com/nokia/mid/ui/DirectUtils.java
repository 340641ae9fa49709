package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils: wraps a MIDP Graphics and does the flips with
 * Graphics.drawRegion and a MIDP 2 transform.
 */
public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics graphics)
  {
    return new DirectGraphics() {
      public void drawImage(Image image, int x, int y, int anchor, int manipulation)
      {
        int transform = Sprite.TRANS_NONE;
        // Any other value, both flips or a rotation included, draws unflipped here; Nokia's class
        // combines them.
        if (manipulation == FLIP_HORIZONTAL) {
          transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == FLIP_VERTICAL) {
          transform = Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
            anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
      }
    };
  }
}
