/*
 * Plays whole rounds by keys: the battle menu, the computer's turns, victory and defeat, the stage
 * screen and its save, and continuing from a save after a restart. Helpers set up a battle with
 * one hero on cell (0,1), then rearrange foes straight in the battle's fields to force an outcome:
 * foeToHero puts a foe beside the hero, win leaves one foe at 1 HP and strikes it, and endTurn
 * hands the turn over. painted collects the strings a screen draws, so menu labels can be checked.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;


import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Jobs 14-19: battle menu, computer's turn, victory, stage screen, defeat, continue. */
public class RoundJobsTest
{
  private static final int FIVE = 53;
  private Phone phone;
  private Object b;
  private Object hero;

  @After
  public void tearDown() throws Exception {
    if (phone != null) {
      phone.stop();
    }
  }

  /** A fresh game without a save, on the main menu. */
  private void menu() throws Exception {
    Phone.clearStores();
    phone = Phone.atTitle();
    phone.key(SELECT);
    phone.waitFor(1);
    assertEquals("no save: 重新开始", 1, num(phone.game, "cursor"));
  }

  /** Main menu, 重新开始, story skipped, then a battle with one hero on (0,1). */
  private void newBattle() throws Exception {
    phone = Phone.atDeployment();
    deployAndStart();
  }

  /** From the stage intro: `*` to deploy cell (0,1), place a hero that can attack, 准备完毕. */
  private void deployAndStart() throws Exception {
    phone.waitFor(32);
    b = get(phone.game, "battle");
    // * cycles through six deploy cells, so six presses reach (0,1) from any of them.
    for (int i = 0; i < 6 && (num(b, "selRow") != 0 || num(b, "selCol") != 1); i++) {
      phone.key(STAR);
    }
    phone.key(FIVE);
    phone.waitFor(22);
    // class 4's first skill only heals: take a hero of another class
    while (num(b, "heroes." + num(phone.game, "cursor") + ".slot") == 4) {
      phone.key(RIGHT);
    }
    // The chosen hero is kept for checking its mode and HP.
    hero = get(b, "heroes." + num(phone.game, "cursor"));
    phone.key(SELECT);
    phone.waitFor(32);
    assertEquals(1, num(hero, "mode"));
    phone.key(SOFT_LEFT);
    phone.waitFor(21);
    // DOWN selects 准备完毕; waiting for 37 passes over the turn banner.
    phone.key(DOWN);
    phone.key(SELECT);
    phone.waitFor(37);
    assertEquals(1, num(b, "turnCount"));
  }

  private Object foe(int i) {
    return get(b, "foes." + i);
  }

  /** Puts foe i on a free cell next to the hero on (0,1): (0,2), (1,1) or (0,0). */
  private void foeToHero(int i) {
    byte[] flags = (byte[]) get(b, "map.cellFlags");
    byte[] arg = (byte[]) get(b, "map.objectArg");
    // 0x30 covers the hero flag 16 and the foe flag 32; the first of cells 2 and 9 holding neither
    // is taken, else cell 0 unchecked.
    int cell = (flags[2] & 0x30) == 0 ? 2 : (flags[9] & 0x30) == 0 ? 9 : 0;
    int old = num(foe(i), "row") * 8 + num(foe(i), "col");
    // The arrays are the map's own, so these writes move the foe: its old cell is cleared, the new
    // one gets the foe flag and index.
    flags[old] = 0;
    arg[old] = 0;
    flags[cell] = 32;
    arg[cell] = (byte) i;
    set(foe(i), "row", cell / 8);
    set(foe(i), "col", cell % 8);
  }

  /** Foe 0 next to the hero with 1 HP, the others down; the hero strikes it by keys. */
  private void win() throws Exception {
    foeToHero(0);
    set(foe(0), "hp", 1);
    // Mode 15 takes the other foes out, so striking foe 0 ends the round.
    for (int i = 1; i < num(b, "map.foeCount"); i++) {
      set(foe(i), "mode", 15);
    }
    // * reaches the hero; '5' twice selects it in place and opens the action menu (41).
    phone.key(STAR);
    phone.key(FIVE);
    phone.key(FIVE);
    phone.waitFor(41);
    // '2' twice aims the first skill (33); * then hovers the adjacent foe.
    phone.key(50);
    phone.key(50);
    phone.waitFor(33);
    phone.key(STAR);
    assertSame(foe(0), get(b, "hoveredUnit"));
    phone.key(FIVE);
  }

  /** Ends the turn through the battle menu's 回合结束. */
  private void endTurn() throws Exception {
    phone.key(SOFT_LEFT);
    phone.waitFor(20);
    phone.key(DOWN);
    phone.key(SELECT);
  }

  /** The texts the game paints for the current screen. */
  private String painted() {
    final StringBuilder sb = new StringBuilder();
    // Every drawing call is ignored except strings, which are recorded and separated by '|'.
    Graphics g = new Graphics() {
      public void setColor(int c) {}
      public void setFont(Font f) {}
      public void setClip(int x, int y, int w, int h) {}
      public void fillRect(int x, int y, int w, int h) {}
      public void drawRect(int x, int y, int w, int h) {}
      public void drawLine(int x, int y, int w, int h) {}
      public void drawImage(Image i, int x, int y, int a) {}
      public void drawString(String s, int x, int y, int a) {
        sb.append(s).append('|');
      }
      public void drawSubstring(String s, int o, int l, int x, int y, int a) {
        // Only the part from o to o + l is recorded.
        sb.append(s, o, o + l).append('|');
      }
    };
    call(phone.game, "paintState", g);
    return sb.toString();
  }

  private int volume() throws Exception {
    // 255 with sound on, 0 with it off.
    return num(phone.gameClass("unnamed.SoundPlayer"), "volume");
  }

  private boolean playerTurn() {
    return ((Boolean) get(b, "playerTurn")).booleanValue();
  }

  private void waitPlayerTurn(int turn) throws Exception {
    // The side, turn number and screen 37 must all agree, so the banner has passed.
    phone.until("player's turn " + turn, () -> playerTurn() && num(b, "turnCount") == turn && phone.screen() == 37);
  }

  @Test
  public void battleMenuResumesSwitchesSoundAndEndsTheTurn() throws Exception {
    newBattle();
    phone.key(SOFT_LEFT);
    phone.waitFor(20);
    assertEquals(0, num(phone.game, "cursor"));
    phone.key(SELECT);
    phone.waitFor(37);
    phone.key(SOFT_LEFT);
    phone.waitFor(20);
    // The third entry opens help (4); the right soft key returns to the battle menu.
    phone.keys(new int[] { DOWN, DOWN, SELECT });
    phone.waitFor(4);
    phone.key(SOFT_RIGHT);
    phone.waitFor(20);
    phone.keys(new int[] { DOWN, DOWN, DOWN });
    assertTrue(painted().contains("音效 开"));
    // SELECT on the fourth entry toggles sound, seen in both the volume and the label.
    phone.key(SELECT);
    assertEquals(0, volume());
    assertTrue(painted().contains("音效 关"));
    phone.key(SELECT);
    assertEquals(255, volume());
    assertTrue(painted().contains("音效 开"));
    // Two UPs from the fourth entry reach the second, 回合结束.
    phone.keys(new int[] { UP, UP });
    phone.key(SELECT);
    assertFalse("回合结束 hands the turn over", playerTurn());
    waitPlayerTurn(2);
    phone.key(SOFT_LEFT);
    phone.waitFor(20);
    phone.key(UP);
    phone.key(SELECT);
    phone.waitFor(1);
  }

  /** Every standing foe faces 1, 3, 7 or 9. */
  private void assertFacings() {
    for (int i = 0; i < num(b, "map.foeCount"); i++) {
      int facing = num(foe(i), "facing");
      // '0' + facing is the facing's digit; foes in mode 15 are down and skipped.
      assertTrue("foe " + i + " faces " + facing, num(foe(i), "mode") == 15 || "1379".indexOf('0' + facing) >= 0);
    }
  }

  @Test
  public void computerTurnActsPassesBackAndDefeatsWhenNoHeroStands() throws Exception {
    newBattle();
    for (int turn = 2; turn <= 3; turn++) {
      endTurn();
      assertFalse(playerTurn());
      waitPlayerTurn(turn);
      assertFacings();
    }
    foeToHero(0);
    set(foe(0), "slot", 0);
    int hp = num(hero, "hp");
    endTurn();
    waitPlayerTurn(4);
    assertTrue("the foe struck the hero", num(hero, "hp") < hp);
    assertFacings();
    set(hero, "hp", 1);
    endTurn();
    phone.waitFor(19);
    assertEquals(15, num(hero, "mode"));
  }

  @Test
  public void victoryLeadsToStageScreenAndAfterRound7ToEndingThenMenu() throws Exception {
    newBattle();
    win();
    phone.waitFor(18);
    // Victory already raises roundNo; SELECT then opens the stage screen (23).
    assertEquals(2, num(b, "roundNo"));
    phone.key(SELECT);
    phone.waitFor(23);
    set(b, "roundNo", 7);
    phone.key(SELECT);
    deployAndStart();
    assertEquals(8, num(b, "map.foeCount"));
    win();
    // Winning the last round leads to the ending (24) instead of 18.
    phone.waitFor(24);
    assertTrue(((String) get(phone.game, "logText")).contains("全剧终"));
    phone.until("the ending scrolls", () -> num(phone.game, "frameCounter") < 200);
    phone.key(SOFT_RIGHT); // skips the rest of the scroll, as the story's skip does
    phone.waitFor(1);
  }

  @Test
  public void stageScreenNextRoundPracticeSaveAndExit() throws Exception {
    newBattle();
    win();
    phone.waitFor(18);
    phone.key(SOFT_LEFT);
    phone.waitFor(23);
    // The third entry saves; its label appears only once SELECT has written the save.
    phone.keys(new int[] { DOWN, DOWN });
    assertFalse(painted().contains("** 记录完毕 **"));
    phone.key(SELECT);
    assertTrue(painted().contains("** 记录完毕 **"));
    // The save's first byte holds the round to continue with.
    assertEquals(2, ((byte[]) get(phone.game, "saveStore.data"))[0]);
    // The fourth entry leaves for the main menu, where SELECT loads the save (23).
    phone.key(DOWN);
    phone.key(SELECT);
    phone.waitFor(1);
    phone.key(SELECT);
    phone.waitFor(23);
    call(get(b, "heroes.3"), "setSlotValue", 9);
    // The second entry starts a practice round.
    phone.keys(new int[] { DOWN, SELECT });
    phone.waitFor(32);
    // foe 0's slot value must be the heroes' mean by integer division, e.g. a sum of 45 gives 5.
    int sum = 0;
    for (int i = 0; i < 8; i++) {
      sum += (Integer) call(get(b, "heroes." + i), "getSlotValue");
    }
    // level 0, whose cell (3,6) is flat; in level 2 it is raised by 2
    assertTrue(((Boolean) get(b, "autoMode")).booleanValue());
    // Cell 30 is (3,6), 3 * 8 + 6.
    assertEquals(0, ((byte[]) get(b, "map.elevation"))[30]);
    assertEquals(sum / 8, ((Integer) call(foe(0), "getSlotValue")).intValue());
    phone.key(SOFT_LEFT);
    phone.waitFor(21);
    phone.keys(new int[] { UP, SELECT });
    phone.waitFor(1);
    phone.key(SELECT);
    phone.waitFor(23);
    // The first entry starts round 2 itself, with its own terrain and foe 0 at slot value 4.
    phone.key(SELECT);
    phone.waitFor(32);
    assertFalse(((Boolean) get(b, "autoMode")).booleanValue());
    assertEquals(2, num(b, "roundNo"));
    assertEquals(2, ((byte[]) get(b, "map.elevation"))[30]);
    assertEquals(4, ((Integer) call(foe(0), "getSlotValue")).intValue());
  }

  @Test
  public void defeatKeyGoesToMainMenu() throws Exception {
    newBattle();
    foeToHero(0);
    set(foe(0), "slot", 0);
    set(hero, "hp", 1);
    endTurn();
    phone.waitFor(19);
    phone.key(SELECT);
    phone.waitFor(1);
  }

  @Test
  public void continueLoadsTheSaveAfterARestartAndDoesNothingWithout() throws Exception {
    menu();
    // Without a save, 继续游戏 neither changes the screen nor schedules one.
    phone.key(UP);
    phone.key(SELECT);
    assertEquals("no save: 继续游戏 does nothing", 1, phone.screen());
    assertEquals(-1, num(phone.game, "pendingScreen"));
    phone.keys(new int[] { DOWN, SELECT });
    phone.waitFor(17);
    phone.key(SOFT_RIGHT);
    deployAndStart();
    win();
    phone.waitFor(18);
    phone.key(SELECT);
    phone.waitFor(23);
    phone.keys(new int[] { DOWN, DOWN, SELECT });
    // These hero objects stay reachable after stop, for comparing with the loaded ones.
    Object[] saved = (Object[]) get(b, "heroes");
    phone.stop();
    // atTitle keeps the stores, so the save remains and the menu opens on 继续游戏.
    phone = Phone.atTitle();
    phone.key(SELECT);
    phone.waitFor(1);
    assertEquals("a save: 继续游戏", 0, num(phone.game, "cursor"));
    phone.key(SELECT);
    phone.waitFor(23);
    // The restart made a new battle, so it is fetched again.
    b = get(phone.game, "battle");
    assertEquals(2, num(b, "roundNo"));
    for (int i = 0; i < 8; i++) {
      Object h = get(b, "heroes." + i);
      for (String f : new String[] { "slot", "maxHp", "maxMp", "attack", "defense", "equipCodes", "slotValues", "progress", "aptitude", "stats.0", "stats.7" }) {
        assertEquals(f, num(saved[i], f), num(h, f));
      }
    }
  }
}
