package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: the image drawing with a flip that the game
 * uses.
 */
public interface DirectGraphics
{
  int FLIP_HORIZONTAL = 8192;
  int FLIP_VERTICAL = 16384;

  /**
   * Nokia's real interface declares many more methods.
   */
  void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
