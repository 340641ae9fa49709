/*
 * Starts the game by building one GameCanvas on the first startApp, after an empty Form is made
 * current; the canvas then runs itself, and pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the canvas once, which shows itself, loads the data and starts its thread.
 */
public class GameMIDlet extends MIDlet
{
  private GameCanvas canvas;

  protected void startApp()
  {
    // Only the first start builds the canvas, so a startApp after a pause keeps the running one.
    if (this.canvas == null) {
      // MicroEmulator runs showNotify before it makes a screen current, and the canvas's
      // showNotify services repaints, which there need a current screen: an empty one comes first.
      Display.getDisplay(this).setCurrent(new Form(null));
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
