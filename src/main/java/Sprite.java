/*
 * Holds one drawable image with the offsets used to place it; it has no behaviour of its own.
 */
import javax.microedition.lcdui.Image;

/**
 * One image from pack.dat with its anchor offsets: anchorX is subtracted from x and anchorY from y
 * when the image is drawn.
 */
public class Sprite
{
  Image image;
  int anchorX;
  int anchorY;
}
