/*
 * Runs a full-screen frame loop. Each pass repaints synchronously and then waits out the rest of a
 * 70 ms frame. paint advances the logic before drawing. While state is non-negative it steps
 * through a loading sequence; once state is negative, the owned GameScreen gets key input, updates
 * and drawing. Key events from the platform are only recorded in fields, and deliverKeys passes
 * them to the GameScreen during the next update. The class also draws the about screen and paged
 * text screens with shared frame and button helpers.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Target frame length: run waits until this many milliseconds after a frame began, so a frame
   * that runs longer gets no wait at all.
   */
  private final long frameMillis = 70L;

  private GameScreen battle;
  // 268435455 marks "no key"
  public int pressedKey;
  public int heldKey;
  public int releasedKey;
  public int heldTicks;
  private boolean stopped;
  /**
   * Non-negative values step the loading sequence in drawState through 0, 10, 1, 20 and 2. Any
   * negative value means the GameScreen runs the frame; loading ends by setting -100.
   */
  private int state;
  private Image sceneImage;
  public byte[] aboutLineLengths;
  public String aboutText;
  public TextTable pages;
  public int pageIndex;
  public int pageCount;
  public int lineCount;
  public static final Font smallFont = Font.getFont(0, 0, 8);
  public static boolean active = true;

  public GameCanvas() { state = 0;

    aboutLineLengths = new byte[] { 4, 8, 7, 7, 10, 1, 13, 16 };

    aboutText = "版本：V1.0中国大陆地区由某某游戏公司独家发行 (C) 样本工坊 2005Power by EXAMPLE";

    battle = new GameScreen(this);

    pressedKey = 268435455;
    heldKey = 268435455;
    releasedKey = 268435455;
    heldTicks = 0;

    stopped = false;
  }

  public void requestStop() {
    stopped = true;
  }

  public void run() {
    // The loop ends after requestStop or on any exception, and either way notifyDestroyed is
    // called afterward.
    try { while (!stopped) {
        idleHook();

        long deadline = System.currentTimeMillis() + frameMillis;

        repaint();
        // serviceRepaints blocks until paint has run, so this frame's update and drawing finish
        // before the wait starts.
        serviceRepaints();

        while (deadline > System.currentTimeMillis())
          Thread.yield();
      }
    }
    catch (Exception ex)
    {
    }

    Gamelet.instance.notifyDestroyed(); } 
  private void update() {
    if (state < 0) {
      battle.applyPendingState();
      deliverKeys();
      battle.updateState();
    }

    System.gc();
  }

  private void deliverKeys()
  {
    // A press is delivered once and then cleared. The held key is reported every frame, with
    // heldTicks counting the frames since the press.
    battle.handleKeyPressed(pressedKey);

    pressedKey = 268435455;

    heldTicks += 1;
    battle.onKeyHeld(heldKey, heldTicks);
    // The release is handled after the held report, so the final onKeyHeld of a press still sees
    // the key; after that both fields go back to "no key".
    if (releasedKey != 268435455) {
      battle.onKeyRelease(releasedKey);
      releasedKey = 268435455;
      heldKey = 268435455;
    }
  }

  public void paint(Graphics g)
  {
    if (battle == null) {
      return;
    }

    update();

    if (state < 0) {
      battle.paintState(g);
    }
    else
      drawState(g);
  }

  // Loading sequence shown before the game starts
  private void drawState(Graphics graphics)
  {
    switch (state)
    {
    case 0:
      // Draws the first image of the 'l' resource at (5, 25) on a white screen. It then reads the
      // next image into sceneImage for the animation states and closes the loader.
      ResourceImages loader = new ResourceImages('l', 0, 0);
      sceneImage = loader.readImage();
      battle.fillBackground(graphics, 16777215);
      loader.selectImage(0);
      graphics.drawImage(sceneImage, 5, 25, 20);
      sceneImage = null;
      sceneImage = loader.readImage();
      loader.close();
      loader.clearCache();
      loader = null;

      state = 10;

      break;
    case 10:
      battle.frameCounter = 0;
      battle.animOffset = 0;

      battle.initGame();

      state = 1;

      break;
    case 1:
      graphics.setColor(16777215);
      graphics.fillRect(0, 142, 176, 51);
      if (battle.animOffset != 0)
      {
        battle.frameCounter += 1;
        if (battle.frameCounter > 5) state = 20;

        // In the second phase the image moves left one pixel per frame from x 131, and state
        // changes to 20 once frameCounter passes 5.
        graphics.drawImage(sceneImage, 132 - battle.frameCounter, 193, 36);
      }
      else
      {
        battle.frameCounter += 1;
        if (battle.frameCounter > 5) {
          battle.animOffset = 1;
          battle.frameCounter = 0;
        }
        // In the first phase frameCounter runs 1 to 5, moving x from -12 to 132 in 36-pixel steps.
        // On the sixth frame the counter resets to 0, x becomes -48, and the second phase begins.
        graphics.drawImage(sceneImage, battle.frameCounter * 36 - 48, 193, 36);
      }

      break;
    case 20:
      battle.loadOverlays();

      state = 2;

      break;
    case 2:
      graphics.setColor(16777215);
      graphics.fillRect(0, 142, 176, 51);
      graphics.drawImage(sceneImage, 127, 193, 36);
      battle.animOffset += 1;
      // animOffset enters this state as 1, so state 2 lasts nine frames. The key fields are then
      // reset so that input from the loading screens is never delivered to the game.
      if (battle.animOffset == 10)
      {
        System.gc();
        battle.requestState(0);
        pressedKey = 268435455;
        heldKey = 268435455;
        releasedKey = 268435455;
        heldTicks = 0;

        state = -100;
      }
      break;
    }
  }

  private static void idleHook() {
  }

  public static void pause(long n) {
  }

  public static void reserved()
  {
  }

  public void drawAbout(Graphics g)
  {
    g.setColor(11574669);
    g.fillRect(0, 0, 176, 208);

    g.setColor(3287072);
    g.drawRect(1, 1, 173, 205);

    g.setColor(3287072);

    int y = 10; int offset = 0;

    // aboutLineLengths must sum to no more than aboutText.length(). Each piece goes on its own row,
    // 14 pixels lower.
    for (int i = 0; i < aboutLineLengths.length; ++i) {
      g.drawSubstring(aboutText, offset, aboutLineLengths[i], 5, y, 20);
      y += 14;
      offset += aboutLineLengths[i];
    }

    drawRightButton(g, "返回", 3287072);
  }

  public void drawLeftButton(Graphics graphics, String text, int color) {
    graphics.setColor(color);
    graphics.drawString(text, 6, 205, 36);
  }

  public void drawRightButton(Graphics graphics, String text, int color) {
    graphics.setColor(color);
    graphics.drawString(text, 170, 205, 40);
  }

  public void onEnter() {
  }

  public void drawPage(Graphics g) {
    g.setColor(11574669);
    g.fillRect(0, 0, 176, 208);

    g.setColor(3287072);
    g.drawRect(1, 1, 173, 205);
    g.setColor(3287072);

    if (pageIndex > 0) {
      g.drawLine(6, 104, 6, 98);
      g.drawLine(5, 104, 2, 101);
      g.drawLine(2, 101, 5, 98);
    }

    if (pageIndex < pageCount - 1) {
      g.drawLine(169, 104, 169, 98);
      g.drawLine(170, 104, 173, 101);
      g.drawLine(173, 101, 170, 98);
    }
    int y = 7;
    // Each page shows up to 13 entries, 14 pixels apart starting at y 7; the last page stops at
    // lineCount.
    int i = pageIndex * 13;
    for (int count = 0; (count < 13) && (i < lineCount); ++i) {
      g.drawString(pages.getEntry(i), 10, y, 20);
      y += 14;
      ++count;
    }
    g.drawString(new StringBuffer().append("- ").append(pageIndex + 1).append("/").append(pageCount).append(" -").toString(), 88, 205, 33);

    drawRightButton(g, "返回", 3287072);
  }

  public void keyPressed(int keyCode)
  {
    pressedKey = keyCode;
    heldKey = keyCode;
    // Restarts the per-press frame count passed to onKeyHeld.
    heldTicks = 0;
  }

  public void keyReleased(int keyCode) {
    releasedKey = keyCode;
  }
}
