/*
 * Checks the title, the main menu, help, about and exit by key presses. Each test clears the
 * record stores and starts at the title, so no save exists and the main menu opens with its cursor
 * on 1. The menu's five entries run 0 to 4, with help on 2, about on 3 and exit on 4, as the key
 * counts below show.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuJobsTest
{
  private Phone phone;

  @Before
  public void startAtTitle() throws Exception {
    Phone.clearStores();
    phone = Phone.atTitle();
  }

  @After
  public void tearDown() throws Exception {
    phone.stop();
  }

  private void openMainMenu() throws Exception {
    phone.key(SELECT);
    phone.waitFor(1);
  }

  @Test
  public void startEndsOnTitleAndAKeyOpensTheMainMenu() throws Exception {
    assertNotNull("title picture", get(phone.game, "sprite.currentImage"));
    assertEquals(7, num(phone.gameClass("unnamed.Hero"), "entryCount"));
    assertNotNull("the title sound plays", get(phone.gameClass("unnamed.SoundPlayer"), "currentSound"));
    phone.key('7');
    phone.waitFor(1);
    assertNull("and stops on the main menu", get(phone.gameClass("unnamed.SoundPlayer"), "currentSound"));
    assertEquals("with no save the menu opens on 重新开始", 1, num(phone.game, "cursor"));
  }

  @Test
  public void mainMenuMovesAndWrapsAndOpensAnEntry() throws Exception {
    openMainMenu();
    // From 1, UP reaches 0 and the second UP wraps to the last entry.
    phone.keys(new int[] { UP, UP });
    assertEquals("up from the first entry wraps to 退出游戏", 4, num(phone.game, "cursor"));
    // '8' moves down and '2' up: 4 wraps to 0, then 1, 2, and back to 1.
    phone.keys(new int[] { '8', DOWN, DOWN, '2' });
    assertEquals(1, num(phone.game, "cursor"));
    phone.keys(new int[] { DOWN, SOFT_LEFT });
    phone.waitFor(4);
  }

  @Test
  public void helpTurnsPagesStopsAtTheEndsAndGoesBack() throws Exception {
    openMainMenu();
    phone.keys(new int[] { DOWN, '5' });
    phone.waitFor(4);
    int pages = num(phone.canvas, "pageCount");
    assertTrue(pages > 1);
    phone.key(LEFT);
    assertEquals("no page before the first", 0, num(phone.canvas, "pageIndex"));
    // pages + 1 presses are two more than the last page needs, so the index must stay at pages -
    // 1.
    for (int i = 0; i < pages + 1; i++) {
      phone.key(i % 2 == 0 ? RIGHT : '6');
    }
    assertEquals("no page after the last", pages - 1, num(phone.canvas, "pageIndex"));
    phone.key('4');
    assertEquals(pages - 2, num(phone.canvas, "pageIndex"));
    phone.key(SOFT_RIGHT);
    phone.waitFor(1);
  }

  @Test
  public void helpTextIsReadWholeFromAStreamThatDeliversItAByteAtATime() throws Exception {
    byte[] r = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/classes/r"));
    // frame 13 runs from the 14th offset to the 15th, counted from the end of the offsets
    java.nio.ByteBuffer offsets = java.nio.ByteBuffer.wrap(r, 1 + 13 * 4, 8);
    // r[0] counts the 4-byte offsets after it; the frame data begins right after them, and
    // ByteBuffer reads the offsets big-endian, relative to that start.
    int data = 1 + (r[0] & 0xff) * 4, start = data + offsets.getInt(), end = data + offsets.getInt();
    java.io.InputStream trickle = new java.io.ByteArrayInputStream(r, start, end - start) {
      public synchronized int read(byte[] b, int off, int len) {
        // At most one byte per read, so TextTable must keep reading until it has the whole text.
        return super.read(b, off, Math.min(len, 1));
      }
    };
    Object table = phone.gameClass("unnamed.TextTable").getConstructor(java.io.DataInputStream.class)
        .newInstance(new java.io.DataInputStream(trickle));
    Object pages = get(phone.canvas, "pages");
    for (int i = 0; i < num(pages, "entryCount"); i++) {
      // The trickled table must give the same entries as the pages the canvas loaded.
      assertEquals("line " + i, call(pages, "getEntry", i), call(table, "getEntry", i));
    }
  }

  @Test
  public void aboutShowsTheTitleAndGoesBack() throws Exception {
    openMainMenu();
    phone.keys(new int[] { DOWN, DOWN, SELECT });
    phone.waitFor(3);
    assertTrue(((String) get(phone.canvas, "aboutText")).startsWith("幻影英雄之皇家骑士团"));
    phone.key(SOFT_RIGHT);
    phone.waitFor(1);
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    openMainMenu();
    phone.keys(new int[] { UP, UP, SELECT });
    phone.until("the MIDlet ends", () -> !phone.running());
    // Once the MIDlet ends, the emulator no longer has it as current.
    assertNotSame(phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
  }
}
