import javax.microedition.lcdui.Image;

/**
 * One image from pack.dat with its anchor offsets: frame is subtracted from x and speed from y
 * when the image is drawn.
 */
public class Sprite
{
  Image image;
  int frame;
  int speed;
}
