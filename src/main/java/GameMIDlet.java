import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the canvas once, which shows itself, loads the data and starts its thread.
 */
public class GameMIDlet extends MIDlet
{
  private GameCanvas canvas;

  protected void startApp()
  {
    if (this.canvas == null) {
      this.canvas = new GameCanvas(this);
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }
}
