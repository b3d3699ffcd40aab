/*
 * Plays a battle by real key presses and checks the battle's fields after each step. Every test
 * reaches the intro story or the deployment screen of round 1 through Phone and keeps the battle
 * in b. It then moves by key codes and waitFor calls on screen ids, so each helper leaves the game
 * on a known screen for the next one. Digit keys arrive as their character codes, such as 53 for
 * '5', and a cell is numbered row * 8 + col on the 8 by 8 map.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 6-13 of JOBS.md by keys. */
public class BattleJobsTest
{
  /**
   * KEEP is -1, which no class matches; deploy checks for it before pressing RIGHT.
   */
  private static final int KEEP = -1;
  private Phone phone;
  private Object b;

  @After
  public void tearDown() throws InterruptedException {
    if (phone != null) {
      phone.stop();
    }
  }

  /**
   * A numeric part of the path indexes an array, as in "heroes.0.slot".
   */
  private int n(String path) {
    return num(b, path);
  }

  /** Title, main menu, 重新开始: the intro story. */
  private void intro() throws Exception {
    phone = Phone.atStory();
    b = get(phone.game, "battle");
  }

  /** The intro skipped: the deployment screen of round 1. */
  private void newGame() throws Exception {
    phone = Phone.atDeployment();
    b = get(phone.game, "battle");
  }

  /** Hero i onto deploy cell i (reached by *), changing to class classes[i] (KEEP: none) in its details. */
  private void deploy(int... classes) throws Exception {
    for (int i = 0; i < classes.length; i++) {
      // The cursor starts on the first deploy cell; each later hero goes to the cell that * moves
      // to next.
      if (i > 0) {
        phone.keys(STAR);
      }
      // '5' on an empty deploy cell opens the team screen (22), whose cursor rests on the first
      // free hero, so the ith call shows hero i.
      phone.keys(53);
      phone.waitFor(22);
      phone.keys(POUND, SOFT_LEFT);
      // At most seven RIGHT presses, one full round of the classes, so the loop ends even if the
      // class never shows; KEEP presses nothing.
      for (int k = 0; k < 7 && classes[i] != KEEP && n("heroes." + i + ".slot") != classes[i]; k++) {
        phone.keys(RIGHT);
      }
      // The left soft key keeps the class, the right one closes the details, and '5' places the
      // hero and returns to deployment (32).
      phone.keys(SOFT_LEFT, SOFT_RIGHT, 53);
      phone.waitFor(32);
    }
  }

  /** 准备完毕 in the stage menu: the turn banner. */
  private void ready() throws Exception {
    phone.keys(SOFT_LEFT);
    phone.waitFor(21);
    phone.keys(DOWN, 53);
    phone.waitFor(64);
  }

  private void startBattle(int... classes) throws Exception {
    newGame();
    deploy(classes);
    ready();
    phone.waitFor(37);
  }

  private void cursorTo(int row, int col) throws InterruptedException {
    // '7' moves a row down, '3' a row up, '9' a column right and '1' a column left; the loops have
    // no bound, so the target must be on the board.
    while (n("selRow") != row) {
      phone.keys(n("selRow") < row ? 55 : 51);
    }
    while (n("selCol") != col) {
      phone.keys(n("selCol") < col ? 57 : 49);
    }
  }

  private String toast() {
    return (String) get(b, "toastText");
  }

  @Test
  public void newGameScrollsTheIntroThenMakesHeroesAndOpensRoundOne() throws Exception {
    intro();
    assertTrue(((String) get(phone.game, "logText")).startsWith("很久以前"));
    // frameCounter falls while the story scrolls, so a drop of more than 3 shows the text moving.
    int y = num(phone.game, "frameCounter");
    phone.until("the story scrolls", () -> num(phone.game, "frameCounter") < y - 3);
    // The right soft key skips the story; by screen 65 all eight heroes exist, unplaced (mode 0).
    phone.keys(SOFT_RIGHT);
    phone.waitFor(65);
    assertEquals(1, n("roundNo"));
    assertFalse((Boolean) get(b, "autoMode"));
    for (int i = 0; i < 8; i++) {
      assertEquals(16, n("heroes." + i + ".kind"));
      assertEquals(0, n("heroes." + i + ".mode"));
    }
    phone.waitFor(32);
  }

  @Test
  public void deploymentMovesTheCursorPlacesAndTakesBackHeroes() throws Exception {
    newGame();
    phone.keys(55, 57);
    assertEquals(1, n("selRow"));
    assertEquals(1, n("selCol"));
    phone.keys(51, 49);
    assertEquals(0, n("selRow") + n("selCol"));
    int[] cells = { 1, 8, 9, 2, 16, 0 }; // (0,1) (1,0) (1,1) (0,2) (2,0) (0,0)
    for (int i = 0; i < cells.length; i++) {
      // For example (1,1) is 1 * 8 + 1 = 9; after six presses the cursor is back on (0,0).
      phone.keys(STAR);
      assertEquals(cells[i], n("selRow") * 8 + n("selCol"));
    }
    cursorTo(3, 3);
    // (3,3) is no deploy cell, so '5' opens nothing.
    phone.keys(53);
    assertEquals("no deploy cell here", 32, phone.screen());
    cursorTo(0, 1);
    phone.keys(53);
    phone.waitFor(22);
    // Placing writes flag 16 and the hero's index into the cell, and gives the hero mode 1 and
    // facing 9.
    phone.keys(53);
    phone.waitFor(32);
    assertEquals(16, n("map.cellFlags.1"));
    assertEquals(0, n("map.objectArg.1"));
    assertEquals(1, n("heroes.0.mode"));
    assertEquals(1, n("heroes.0.row") * 8 + n("heroes.0.col"));
    assertEquals(9, n("heroes.0.facing"));
    // '5' on a placed hero takes it back and reopens the team screen.
    phone.keys(53);
    assertEquals("taken back", 0, n("heroes.0.mode"));
    assertEquals(0, n("map.cellFlags.1"));
    phone.waitFor(22);
    phone.keys(SOFT_RIGHT);
    phone.waitFor(32);
    phone.keys(SOFT_LEFT);
    phone.waitFor(21);
  }

  @Test
  public void teamScreenPlacesFreeHeroesAndChangesClasses() throws Exception {
    newGame();
    phone.keys(53);
    phone.waitFor(22);
    // The team cursor is four wide: RIGHT adds 1 and DOWN adds 4.
    phone.keys(RIGHT);
    assertEquals(1, num(phone.game, "cursor"));
    phone.keys(DOWN);
    assertEquals(5, num(phone.game, "cursor"));
    phone.keys(UP, LEFT);
    assertEquals(0, num(phone.game, "cursor"));
    int old = n("heroes.0.slot");
    phone.keys(POUND);
    assertTrue((Boolean) get(phone.game, "inUnitDetail"));
    // The left soft key starts a class change, RIGHT twice and LEFT once leave it one class on,
    // modulo 7, and the left soft key keeps it.
    phone.keys(SOFT_LEFT, RIGHT, RIGHT, LEFT, SOFT_LEFT);
    assertEquals("kept", (old + 1) % 7, n("heroes.0.slot"));
    // Cancelled by the right soft key, so the class stays as the previous step left it.
    phone.keys(SOFT_LEFT, LEFT, LEFT, SOFT_RIGHT);
    assertEquals("restored", (old + 1) % 7, n("heroes.0.slot"));
    phone.keys(SOFT_RIGHT);
    assertFalse((Boolean) get(phone.game, "inUnitDetail"));
    phone.keys(SOFT_LEFT);
    phone.waitFor(32);
    assertEquals(1, n("heroes.0.mode"));
    assertEquals(16, n("map.cellFlags.0"));
    phone.keys(STAR, 53);
    phone.waitFor(22);
    assertEquals("opens on the first free hero", 1, num(phone.game, "cursor"));
    // On a hero already placed, '5' keeps the team screen open.
    phone.keys(LEFT, 53);
    assertEquals("hero 0 is placed already", 22, phone.screen());
    phone.keys(RIGHT, SELECT);
    phone.waitFor(32);
    assertEquals(16, n("map.cellFlags.1"));
    assertEquals(1, n("map.objectArg.1"));
    phone.keys(STAR, 53);
    phone.waitFor(22);
    // Closing the team screen places no one, so cell 8 stays empty.
    phone.keys(SOFT_RIGHT);
    phone.waitFor(32);
    assertEquals(0, n("map.cellFlags.8"));
  }

  @Test
  public void stageMenuContinuesShowsHelpQuitsAndStartsTheBattle() throws Exception {
    newGame();
    phone.keys(SOFT_LEFT);
    phone.waitFor(21);
    phone.keys(53);
    phone.waitFor(32);
    phone.keys(SOFT_LEFT);
    phone.waitFor(21);
    phone.keys(DOWN, 53);
    assertEquals("no hero placed", 21, phone.screen());
    // The third entry opens help (4); the entry then reached by UP leads to the main menu (1), and
    // '5' there starts the story (17).
    phone.keys(DOWN, 53);
    phone.waitFor(4);
    phone.keys(SOFT_RIGHT);
    phone.waitFor(21);
    phone.keys(UP, 53);
    phone.waitFor(1);
    phone.keys(53);
    phone.waitFor(17);
    phone.keys(SOFT_RIGHT);
    phone.waitFor(32);
    deploy(KEEP);
    ready();
  }

  @Test
  public void turnBannerLeadsToEachSidesTurn() throws Exception {
    newGame();
    deploy(KEEP);
    ready();
    assertTrue((Boolean) get(b, "playerTurn"));
    assertEquals(1, n("turnCount"));
    phone.waitFor(37);
    assertEquals(1, n("heroes.0.mode"));
    // On the player's turn heroes on the map are in mode 1 and foes in mode 4; in the computer's
    // turn (48) the first foe switches to mode 1.
    assertEquals(4, n("foes.0.mode"));
    // 回合结束 is the battle menu's second entry, so DOWN and '5' hand the turn over through the
    // banner.
    phone.keys(SOFT_LEFT);
    phone.waitFor(20);
    phone.keys(DOWN, 53);
    phone.waitFor(64);
    assertFalse((Boolean) get(b, "playerTurn"));
    phone.waitFor(48);
    assertEquals(1, n("foes.0.mode"));
    phone.waitFor(64);
    assertEquals(2, n("turnCount"));
    phone.waitFor(37);
  }

  @Test
  public void playersTurnShowsCellsFloodsAndWalks() throws Exception {
    startBattle(KEEP, KEEP);
    cursorTo(2, 2);
    assertTrue(toast().contains("坐标:2,2"));
    // * jumps to a unit, here a hero (flag 16), and the toast shows its health.
    phone.keys(STAR);
    assertEquals(16, n("map.cellFlags." + (n("selRow") * 8 + n("selCol"))));
    assertTrue(toast().contains("体力值:"));
    cursorTo(0, 0);
    phone.keys(53);
    Class hero = phone.gameClass("unnamed.Hero");
    int slot = n("heroes.0.slot");
    // The class's entries of indexA and indexB serve as move points and jump height.
    byte[] reach = expectedReach(num(hero, "indexA." + slot), num(hero, "indexB." + slot));
    int far = 0;
    for (int i = 0; i < 64; i++) {
      assertEquals("distance of cell " + i, reach[i], n("map.distance." + i));
      // far ends on the farthest reachable empty cell, the lowest index among ties, as only a
      // greater distance replaces it.
      if (reach[i] < 127 && n("map.cellFlags." + i) == 0 && reach[i] > reach[far]) {
        far = i;
      }
    }
    cursorTo(far / 8, far % 8);
    // Screen 40 shows the walk, then the action menu (41) opens.
    phone.keys(53);
    phone.waitFor(40);
    phone.waitFor(41);
    assertEquals(far, n("heroes.0.row") * 8 + n("heroes.0.col"));
    assertEquals(16, n("map.cellFlags." + far));
    assertEquals(0, n("map.cellFlags.0"));
    // The right soft key asks for a facing (36); '9' sets facing 9 and mode 4, done for the turn.
    phone.keys(SOFT_RIGHT);
    phone.waitFor(36);
    phone.keys(57);
    phone.waitFor(37);
    assertEquals(9, n("heroes.0.facing"));
    assertEquals(4, n("heroes.0.mode"));
    phone.keys(STAR, STAR);
    assertEquals("the hero still to act", 1, n("selRow") * 8 + n("selCol"));
    phone.keys(53);
    assertNotNull(get(b, "selectedUnit"));
    // Dropping the selection resets the reach marks to 127.
    phone.keys(SOFT_RIGHT);
    assertNull(get(b, "selectedUnit"));
    assertEquals(127, n("map.distance.1"));
    phone.keys(POUND);
    assertTrue((Boolean) get(b, "infoOpen"));
    phone.keys(SOFT_RIGHT, SOFT_LEFT);
    phone.waitFor(20);
  }

  /** Shortest walks from (0,0) within move points and jump height, around water and occupied cells. */
  private byte[] expectedReach(int move, int jump) {
    byte[] d = new byte[64];
    java.util.Arrays.fill(d, (byte) 127);
    d[0] = 0;
    // Only cells reached in the previous step spread, so each cell keeps its smallest count; with
    // 3 move points none gets more than 3.
    for (int step = 1; step <= move; step++) {
      for (int c = 0; c < 64; c++) {
        // Left and right neighbours stay inside the row, so cell 8 never reaches cell 7; up and
        // down leave the range at the edges and fail the check on t.
        int[] next = { c % 8 > 0 ? c - 1 : -1, c % 8 < 7 ? c + 1 : -1, c - 8, c + 8 };
        for (int k = 0; k < 4; k++) {
          int t = next[k];
          // A neighbour is taken only if unreached, its tile kind, found through the 1-based
          // tileIndex, is not 3, the climb is at most jump, and no unit stands on it.
          if (d[c] == step - 1 && t >= 0 && t < 64 && d[t] == 127 && n("map.tileKinds." + (n("map.tileIndex." + t) - 1)) != 3
              && Math.abs(n("map.elevation." + c) - n("map.elevation." + t)) <= jump && n("map.cellFlags." + t) == 0 && n("map.objectArg." + t) == 0) {
            d[t] = (byte) step;
          }
        }
      }
    }
    return d;
  }

  @Test
  public void skillsActOnTheUserAtOnceOrMarkTheirRange() throws Exception {
    startBattle(0, KEEP, KEEP);
    set(b, "heroes.0.equipCodes", 0x11111113); // 防御 learned
    cursorTo(0, 1);
    // '5' twice selects hero 1 and keeps it on its cell, opening the action menu; '3' then gives
    // facing 3.
    phone.keys(53, 53);
    phone.waitFor(41);
    phone.keys(SOFT_RIGHT);
    phone.waitFor(36);
    phone.keys(51);
    phone.waitFor(37);
    assertEquals(3, n("heroes.1.facing"));
    assertEquals(4, n("heroes.1.mode"));
    cursorTo(0, 0);
    phone.keys(53, 53);
    phone.waitFor(41);
    // The first press of a skill key shows its toast; the second takes it into targeting (33).
    phone.keys(50);
    assertTrue(toast(), toast().contains("消耗技能值:0 距离:1 高差:2"));
    phone.keys(50);
    phone.waitFor(33);
    // A range of 1 from (0,0) marks cells 0, 1 and 8 with 64, occupied cell 1 included.
    for (int i = 0; i < 64; i++) {
      assertEquals("range mark of cell " + i, i == 0 || i == 1 || i == 8 ? 64 : 127, n("map.rangeMask." + i));
    }
    phone.keys(SOFT_RIGHT);
    phone.waitFor(41);
    phone.keys(54, 54);
    assertEquals("a skill not learned is not used", 41, phone.screen());
    int mp = n("heroes.0.mp");
    set(b, "heroes.0.mp", 1);
    // With 1 MP and a cost of 2, the second press of '4' leaves the menu open.
    phone.keys(52);
    assertTrue(toast(), toast().contains("对自身使用"));
    phone.keys(52);
    assertEquals("MP 1 of 2: not used", 41, phone.screen());
    set(b, "heroes.0.mp", mp);
    phone.keys(52);
    phone.waitFor(39);
    phone.waitFor(37);
    assertEquals("defending", 1, n("heroes.0.status"));
    assertEquals(mp - 2, n("heroes.0.mp"));
    assertEquals(4, n("heroes.0.mode"));
  }

  @Test
  public void targetingHitsAFoeAndPaysTheCost() throws Exception {
    newGame();
    deploy(6, KEEP);
    set(b, "heroes.0.equipCodes", 0x13111111); // 飞镖 learned
    // the foes stand 6 or more cells away; the first is brought within the 3 cells of 飞镖
    call(b, "moveUnit", get(b, "foes.0"), 0, 3);
    ready();
    phone.waitFor(37);
    cursorTo(0, 0);
    phone.keys(53, 53);
    phone.waitFor(41);
    phone.keys(52, 52);
    phone.waitFor(33);
    phone.keys(SOFT_RIGHT);
    phone.waitFor(41);
    // After the cancel, one press of '4' may already enter targeting, so the second is made only
    // when needed.
    phone.keys(52);
    if (phone.screen() != 33) {
      phone.keys(52);
    }
    phone.waitFor(33);
    phone.keys(53);
    assertEquals("no foe on the hero's own cell", 33, phone.screen());
    phone.keys(STAR);
    assertEquals(3, n("selRow") * 8 + n("selCol"));
    int hp = n("foes.0.hp");
    int mp = n("heroes.0.mp");
    // Integer division: attack 25 gives 2750 / 100 = 27.
    int damage = n("heroes.0.attack") * 110 / 100;
    phone.keys(53);
    phone.waitFor(38);
    phone.waitFor(39);
    phone.waitFor(37);
    assertEquals("facing the foe", 9, n("heroes.0.facing"));
    // HP stops at 0.
    assertEquals(Math.max(hp - damage, 0), n("foes.0.hp"));
    assertEquals(mp - 2, n("heroes.0.mp"));
    assertEquals(4, n("heroes.0.mode"));
  }
}
