/*
 * Starts the game when the phone launches it: puts a GameCanvas on the display, runs it on a new
 * thread, and asks it to stop on destroy.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet the phone starts: shows the game's canvas and runs its loop on a thread of its own.
 */
public class Gamelet extends MIDlet
{
  public static Gamelet instance;

  private GameCanvas canvas;

  public Gamelet() {
    instance = this;
  }

  protected void startApp() {
    // startApp can run again after a pause, and pauseApp does nothing, so the existing canvas and
    // its thread are kept rather than started twice.
    if (canvas != null) {
      return;
    }
    canvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    new Thread(canvas).start();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    canvas.requestStop();
  }
}
