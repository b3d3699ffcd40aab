/*
 * Drives the game's battle rules by reflection against one game instance that startBattle launches
 * for the whole class, reading and writing its private fields by name through Phone's statically
 * imported helpers. level and unit build a fixed 8 x 8 ground and standard fighters, so each test
 * can trace movement, range marks, skill effects, levelling and saving down to exact numbers. The
 * game loop keeps running alongside the tests, so tests that change battle state wrap their work
 * in freeze and, in a finally block, thaw. Every test must leave phone, battle and the screen as
 * it found them, since the next test reuses them.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
  /**
   * Shared by all tests and stopped only in stop, so a screen change one test makes is what the
   * next test starts from.
   */
  private static Phone phone;
  /**
   * The game's battle object, fetched once; several tests overwrite its fields (heroes, roundNo,
   * selection, action type) and put them back afterwards.
   */
  private static Object battle;
  /**
   * Takes the class first, as the class names in the test comments show; the second argument is 16
   * for a hero or 32 for a foe, the same values level() puts in the cell flags.
   */
  private static Constructor hero;
  /**
   * Int fields that mirror stats[0..3]; stat writes both, so the refresh an action makes from
   * stats leaves the value unchanged.
   */
  private static final String[] SHORTS = { "maxHp", "maxMp", "attack", "defense" };

  // randomInRange(0, n) gives next % (n + 1)
  static class Roll extends Random
  {
    /**
     * The value every nextInt() call returns; tests set it before an action to force a roll.
     */
    int next;

    /**
     * Only the no-argument nextInt() is overridden; other Random methods still draw from the real
     * generator.
     */
    public int nextInt() {
      return next;
    }
  }

  /**
   * Runs once: the game is started at the deployment screen and kept for every test.
   */
  @BeforeClass
  public static void startBattle() throws Exception {
    phone = Phone.atDeployment();
    battle = get(phone.game, "battle");
    hero = phone.gameClass("unnamed.Hero").getConstructor(int.class, int.class);
  }

  /**
   * Guards against a failed start, where phone is still null, and clears Phone's stores either
   * way.
   */
  @AfterClass
  public static void stop() throws Exception {
    if (phone != null) {
      phone.stop();
    }
    Phone.clearStores();
  }

  /**
   * Takes name/value pairs, e.g. sets(h, "hp", 100, "mp", 50); an odd count fails with
   * ArrayIndexOutOfBoundsException at the last name.
   */
  private static void sets(Object target, Object... pairs) {
    for (int i = 0; i < pairs.length; i += 2) {
      set(target, (String) pairs[i], pairs[i + 1]);
    }
  }

  /**
   * The field name is also the assertion message, so a failure names the field.
   */
  private static void is(int want, Object o, String field) {
    assertEquals(field, want, num(o, field));
  }

  /**
   * invokeWithArguments unboxes the Integer arguments for int parameters and, unlike
   * Constructor.newInstance, throws the constructor's own exception rather than wrapping it.
   */
  private static Object make(Constructor c, Object... args) throws Throwable {
    return MethodHandles.lookup().unreflectConstructor(c).invokeWithArguments(args);
  }

  // In an unknown loading state the game loop idles.
  private static void freeze() throws InterruptedException {
    set(phone.canvas, "state", 1000);
    // The pause gives the game thread time to see the new state before the test starts changing
    // battle fields.
    Thread.sleep(250);
  }

  /**
   * Clears the selection, swaps the fixed Roll back for a fresh Random and cancels any pending
   * screen, and only then resets the canvas state, so the loop resumes after everything else is
   * back.
   */
  private static void thaw() throws Exception {
    sets(battle, "selectedUnit", null, "hoveredUnit", null);
    set(phone.gameClass("unnamed.GameScreen"), "random", new Random());
    set(phone.game, "pendingScreen", -1);
    set(phone.canvas, "state", -100);
  }

  /**
   * Cell index in an 8-wide grid, with x as the row: c(4, 5) = 37, while c(4, 7) = 39 and c(5, 0)
   * = 40 sit side by side in the arrays but not on the map.
   */
  private static int c(int x, int y) {
    return x * 8 + y;
  }

  // 8 x 8 round (4,4): water (4,5), object (4,3), hero (3,4), foe (5,2), height 1 (5,4), 3 (6,4)
  private static Object level() throws Throwable {
    // The Level is built for the live battle, then every layer is replaced, so the layout does not
    // depend on any loaded level; tileKinds still comes from the battle's map.
    Object level = make(phone.gameClass("unnamed.Level").getConstructor(battle.getClass()), battle);
    byte[] tile = new byte[64], elev = new byte[64], obj = new byte[64], flags = new byte[64];
    java.util.Arrays.fill(tile, (byte) 1);
    tile[c(4, 5)] = 3;
    obj[c(4, 3)] = 1;
    // Flag 16 marks the hero's cell and 32 the foe's, the values that flood and walk must steer
    // around.
    flags[c(3, 4)] = 16;
    obj[c(3, 4)] = 2;
    flags[c(5, 2)] = 32;
    elev[c(5, 4)] = 1;
    elev[c(6, 4)] = 3;
    // distance and rangeMask start as zero arrays that floodFrom and markRange fill, so the tests
    // read results back from these same arrays.
    sets(level, "width", 8, "height", 8, "cellCount", 64, "tileKinds", get(battle, "map.tileKinds"), "tileIndex", tile,
        "elevation", elev, "objectArg", obj, "cellFlags", flags, "distance", new byte[64], "rangeMask", new byte[64]);
    return level;
  }

  private static void cells(byte[] layer, int... xyv) {
    for (int i = 0; i < xyv.length; i += 3) {
      assertEquals(xyv[i] + "," + xyv[i + 1], xyv[i + 2], layer[c(xyv[i], xyv[i + 1])]);
    }
  }

  /**
   * floodFrom(class, x, y) writes each cell's move cost into distance, with 127 where it is not
   * reached; nextStep returns the next cell towards a target, or -1 when there is none.
   */
  @Test
  public void floodHonoursMoveJumpTilesObjectsUnitsAndTheWalkFollowsIt() throws Throwable {
    Object level = level();
    call(level, "floodFrom", 0, 4, 4); // 见习战士: move 4, jump 1
    byte[] d = (byte[]) get(level, "distance");
    // start, height 1, 3, water, object, hero, foe, round the water, 4 steps, 5
    cells(d, 4, 4, 0, 5, 4, 1, 6, 4, 127, 4, 5, 127, 4, 3, 127, 3, 4, 127, 5, 2, 127, 4, 6, 4, 7, 3, 4, 7, 2, 127);
    // (4,5) is water and (3,4) the hero, so the only way to (4,6) within 4 goes east round the
    // water through height 1 at (5,4).
    int[] path = { c(5, 4), c(5, 5), c(5, 6), c(4, 6) };
    int at = c(4, 4);
    for (int i = 0; i < path.length; i++) {
      // Each call is fed its own result and moves one cell, so four calls reach the target.
      at = (Integer) call(level, "nextStep", at, at, c(4, 6), 1);
      assertEquals("step " + i, path[i], at);
    }
    // Water keeps distance 127, so no step leads there.
    assertEquals("not reached", -1, call(level, "nextStep", c(4, 4), c(4, 4), c(4, 5), 1));
    // Overwrites the same array: with jump 3 the climb from height 1 at (5,4) to height 3 at (6,4)
    // is allowed, giving (6,4) distance 2, and move 5 now reaches (7,2).
    call(level, "floodFrom", 6, 4, 4); // 忍者: move 5, jump 3
    cells(d, 6, 4, 2, 7, 2, 5, 4, 5, 127, 4, 6, 4);
    assertEquals(c(5, 4), call(level, "nextStep", c(4, 4), c(4, 4), c(6, 4), 3));
    // nextStep checks the jump it is given, not the class that was flooded: for jump 1 it refuses
    // the climb from 1 to 3 even though (6,4) holds distance 2.
    assertEquals("jump 1", -1, call(level, "nextStep", c(4, 4), c(4, 4), c(6, 4), 1));
    // the last cell of row 4 and the first of row 5 are no neighbours, whatever their distances
    java.util.Arrays.fill(d, (byte) 127);
    // Hand-made distances where the target is one index away, so only the row check can refuse the
    // step.
    d[c(4, 7)] = 0;
    d[c(5, 0)] = 1;
    assertEquals("row end", -1, call(level, "nextStep", c(4, 7), c(4, 7), c(5, 0), 1));
    d[c(4, 7)] = 1;
    d[c(5, 0)] = 0;
    assertEquals("row start", -1, call(level, "nextStep", c(5, 0), c(5, 0), c(4, 7), 1));
  }

  /**
   * Counts the cells markRange set to 64; the rest hold 127, as the cells checks show.
   */
  private static int marked(byte[] mask) {
    int n = 0;
    for (int i = 0; i < mask.length; i++) {
      n += mask[i] == 64 ? 1 : 0;
    }
    return n;
  }

  @Test
  public void markRangeKeepsManhattanRangeHeightLimitAndTheCentre() throws Throwable {
    Object level = level();
    byte[] m = (byte[]) get(level, "rangeMask");
    // markRange(range, height limit, x, y). Unlike the flood, it keeps the hero, object and water
    // cells; only distance and height count.
    call(level, "markRange", 2, 1, 4, 4);
    // centre, height 1, 3, hero, object, water, distance 2, 3 (foe)
    cells(m, 4, 4, 64, 5, 4, 64, 6, 4, 127, 3, 4, 64, 4, 3, 64, 4, 5, 64, 4, 6, 64, 5, 5, 64, 2, 4, 64, 4, 7, 127, 6, 5, 127,
        5, 2, 127);
    // The 13 cells within Manhattan distance 2 of (4,4), less (6,4), which stands 3 above the
    // centre against a limit of 1.
    assertEquals("13 less the cliff", 12, marked(m));
    // From height 1 at (5,4) every neighbour differs by at least 1 ((4,4), (5,3) and (5,5) at 0,
    // (6,4) at 3), so limit 0 leaves only the centre; the drop from 12 to 1 also shows each call
    // clears the earlier marks.
    call(level, "markRange", 1, 0, 5, 4);
    assertEquals("limit 0 on height 1: the centre", 1, marked(m));
    cells(m, 5, 4, 64);
    // Only cells with both coordinates at least 0 and x + y at most 2 remain: 1 + 2 + 3 = 6.
    call(level, "markRange", 2, 9, 0, 0);
    assertEquals("clipped at the corner", 6, marked(m));
    cells(m, 2, 0, 64, 1, 1, 64, 0, 2, 64);
  }

  // An action refreshes caps, attack, technique from stats (class 0: / 1000)
  private static void stat(Object h, int k, int value) {
    ((int[]) get(h, "stats"))[k] = value * 1000;
    set(h, SHORTS[k], value);
  }

  /**
   * Caps of 100 HP and 100 MP, attack 30 and stat 3 (the defense field, which the comments call
   * technique) at 20; slotValues 0x11111111 puts every class at level 1.
   */
  private static Object unit(int kind, int col) throws Throwable {
    Object h = make(hero, 0, kind);
    for (int k = 0; k < 4; k++) {
      stat(h, k, k < 2 ? 100 : k == 2 ? 30 : 20);
    }
    sets(h, "hp", 100, "slotValues", 0x11111111, "col", col, "facing", 3, "aptitude", 0); // no new skill
    return h;
  }

  /**
   * Progress and MP go to 0 and 50 before each action, so every expected MP is 50 less one skill
   * cost.
   */
  private static void act(int type, Object actor, Object target) throws Throwable {
    sets(actor, "progress", 0, "mp", 50);
    sets(battle, "actionType", type, "selectedUnit", actor, "hoveredUnit", target);
    call(battle, "applyEffect");
  }

  /**
   * Damage as HP lost from 100; a miss gives 0.
   */
  private static int hit(int type, Object actor, Object target) throws Throwable {
    set(target, "hp", 100);
    act(type, actor, target);
    return 100 - num(target, "hp");
  }

  @Test
  public void applyAttackCarriesOutEveryEffect() throws Throwable {
    freeze();
    try {
      // Goes into the static GameScreen.random, so the game's rolls follow roll.next until thaw
      // puts a fresh Random back.
      Roll roll = new Roll();
      set(phone.gameClass("unnamed.GameScreen"), "random", roll);
      Object a = unit(16, 0), t = unit(32, 1);
      int[] status = { 1, 5, 7 };
      for (int i = 0; i < 3; i++) {
        act(status[i], a, t);
        is(status[i], t, "status");
      }
      is(45, a, "mp"); // cost of 鼓舞
      is(4, a, "mode");

      set(t, "hp", 10);
      int[] heals = { 16, 50, 2, 80, 14, 100 }; // technique 20: +200%, +150%, +150% capped
      // Technique 20 and the percentages give 10 + 40 = 50, 50 + 30 = 80, and 80 + 30 cut to the
      // cap of 100.
      for (int i = 0; i < 6; i += 2) {
        act(heals[i], a, t);
        is(heals[i + 1], t, "hp");
      }

      // type, actor status, target status, facing (actor 3), column (actor 0), roll, damage
      int[][] hits = { { 0, 0, 0, 3, 1, 0, 60 }, // from behind
          { 0, 0, 0, 7, 1, 0, 30 }, { 6, 0, 0, 7, 1, 0, 48 }, { 0, 0, 0, 1, 1, 0, 45 }, // front, power 60, side
          { 0, 7, 0, 1, 1, 0, 90 }, { 0, 0, 1, 1, 1, 0, 22 }, { 0, 0, 5, 1, 1, 0, 1 }, { 10, 0, 5, 1, 1, 0, 1 },
          { 8, 0, 0, 3, 1, 0, 72 }, { 19, 0, 0, 3, 1, 0, 36 }, { 10, 0, 0, 7, 1, 0, 48 }, // ranged, magic
          { 10, 0, 0, 7, 3, 2, 0 }, { 8, 0, 0, 7, 3, 1, 36 }, // at 3: roll > 1 misses
          // kill if roll < (level + technique 110 - its level) / distance
          { 11, 0, 0, 7, 2, 60, 0 }, { 27, 0, 0, 7, 2, 60, 0 }, { 27, 0, 0, 7, 2, 54, 100 }, { 11, 0, 0, 7, 1, 100, 100 } };
      // Attack 30 deals 30 from the front, 45 from the side and 60 from behind; power 60 gives 30
      // x 160 / 100 = 48, actor status 7 doubles 45 to 90, target status 1 halves it to 22, and
      // status 5 leaves 1.
      for (int i = 0; i < hits.length; i++) {
        int[] h = hits[i];
        // Kill skills 11 and 27 run with technique 110, all others with 20; at distance 2 the
        // chance is (1 + 110 - 1) / 2 = 55, so roll 54 kills and roll 60 does not.
        stat(a, 3, h[0] == 11 || h[0] == 27 ? 110 : 20);
        set(a, "status", h[1]);
        sets(t, "status", h[2], "facing", h[3], "col", h[4], "mode", 4);
        roll.next = h[5];
        assertEquals("hit " + i, h[6], hit(h[0], a, t));
      }
      stat(a, 3, 20);
      // A downed target (mode 15) with an odd cap: revive gives 81 / 2 = 40 and mode 4 again, and
      // the actor's MP drops to 50 - 8 = 42.
      sets(t, "hp", 0, "mode", 15, "maxHp", 81);
      act(17, a, t);
      is(40, t, "hp"); // 还魂: half the cap
      is(4, t, "mode");
      is(42, a, "mp");
      set(t, "mp", 2);
      act(18, a, t);
      is(22, t, "mp"); // 聚力

      set(a, "hp", 30);
      set(t, "hp", 100);
      act(21, a, t);
      is(50, a, "hp"); // 盗血
      is(10, a, "progress"); // no kill
      is(80, t, "hp");
      // stat also sets maxMp, so the drain below meets a cap of 60.
      stat(a, 1, 60);
      set(t, "mp", 50);
      act(22, a, t);
      is(58, a, "mp"); // 盗技: 50 + 20, cap 60, cost 2
      is(30, t, "mp");

      stat(a, 3, 0);
      roll.next = 0;
      set(t, "hp", 30);
      act(23, a, t);
      is(30, t, "hp"); // 盗命, no chance
      is(42, a, "mp"); // cost paid anyway
      stat(a, 3, 110);
      roll.next = 100;
      act(23, a, t);
      is(80, a, "hp"); // 盗命 takes all
      is(0, t, "hp");
      is(15, t, "mode"); // down

      // slotValues 0x11111113 puts the target at level 3 against the actor's 1; the hit from
      // behind for 60 overshoots its 25 HP.
      sets(t, "facing", 3, "col", 1, "mode", 4, "progress", 33, "slotValues", 0x11111113, "hp", 25);
      act(0, a, t);
      is(0, t, "hp"); // no HP below 0
      is(15, t, "mode");
      is(0, t, "progress");
      is(59, a, "progress"); // kill: 49 + 2 levels * 5
    }
    finally {
      thaw();
    }
  }

  /**
   * gainProgress adds to progress, turns each full 100 into a level of the hero's own class,
   * returns the number of levels and keeps the remainder.
   */
  @Test
  public void progressRaisesTheLevelAndRescalesTheStatsUpTo15() throws Throwable {
    Object h = make(hero, 1, 16); // 骑士: growth 8 14 8 10, multipliers 20 5 15 10
    int[] stats = (int[]) get(h, "stats");
    // stats is read before the calls and checked after, so gainProgress must rescale this same
    // array in place.
    System.arraycopy(new int[] { 28000, 14000, 40000, 40000 }, 0, stats, 0, 4);
    sets(h, "slotValues", 0x11111111, "progress", 80);
    // 80 + 250 = 330 makes three levels, 30 left over.
    assertEquals(3, call(h, "gainProgress", 250));
    is(30, h, "progress");
    is(0x11111141, h, "slotValues"); // its own class only
    // copyOf takes only the four rescaled entries; later entries of stats are not checked.
    assertArrayEquals(new int[] { 37333, 16800, 53333, 50909 }, java.util.Arrays.copyOf(stats, 4));
    for (int k = 0; k < 4; k++) {
      is(new int[] { 41, 15, 55, 50 }[k], h, SHORTS[k]);
    }
    assertEquals(0, call(h, "gainProgress", 60));
    is(90, h, "progress");
    set(h, "slotValues", 0x111111e1);
    // 90 + 250 = 340 would make three levels, but level 14 (0xe) can only rise to 15 (0xf), so the
    // call returns 1 and progress is 340 % 100 = 40.
    assertEquals("up to 15", 1, call(h, "gainProgress", 250));
    is(0x111111f1, h, "slotValues");
    is(40, h, "progress"); // the rest is kept

    for (int i = 0; i < 4; i++) {
      // Each call sets one more bit of class 1's nibble of equipCodes (0x3, 0x7, 0xf) and returns
      // 5, 6, 7, skills of class 1 in the four-per-class skill order; with the nibble full it
      // returns -1 and changes nothing.
      assertEquals(new int[] { 5, 6, 7, -1 }[i], call(h, "upgradeSlot"));
      is(new int[] { 0x11111131, 0x11111171, 0x111111f1, 0x111111f1 }[i], h, "equipCodes");
    }
    // Kind 32 with the same class: equipCodes stays at 0x11111111.
    Object foe = make(hero, 1, 32);
    assertEquals("only heroes learn", -1, call(foe, "upgradeSlot"));
    is(0x11111111, foe, "equipCodes");
  }

  @Test
  public void saveAndLoadKeepTheRoundAndEveryHeroField() throws Throwable {
    freeze();
    // The live heroes and round are restored in finally, since battle is shared with the other
    // tests.
    Object kept = get(battle, "heroes");
    int round = num(battle, "roundNo");
    try {
      // An array of Hero's own type, so the battle field can hold it.
      Object[] heroes = (Object[]) java.lang.reflect.Array.newInstance(hero.getDeclaringClass(), 8);
      for (int i = 0; i < 8; i++) {
        heroes[i] = make(hero, i % 7, 16);
        int[] stats = (int[]) get(heroes[i], "stats");
        for (int k = 0; k < 8; k++) {
          // Values above 16 bits (steps of 70001) and, at k = 7, negative ones, so a store that
          // cut bits or lost the sign would fail.
          stats[k] = (i + 1) * 70001 + k * 3 - (k == 7 ? 1000000 : 0);
        }
        // A negative attack and equipCodes with the top bit set do the same for single fields;
        // classes i % 7 make heroes 0 and 7 both class 0.
        sets(heroes[i], "maxHp", 300 + i, "maxMp", 40 + i, "attack", -3 - i, "defense", 200 + i, "equipCodes", 0xf3571111 + i,
            "slotValues", 0x12345678 + (i << 8), "progress", 90 + i, "aptitude", 9 + i);
      }
      sets(battle, "heroes", heroes, "roundNo", 5);
      Constructor store = phone.gameClass("unnamed.SaveData").getConstructor();
      // Loading from a second, new SaveData shows the data went through the store rather than
      // staying in one object.
      call(battle, "saveState", make(store));
      sets(battle, "heroes", null, "roundNo", 0);
      call(battle, "loadState", make(store)); // read anew
      is(5, battle, "roundNo");
      String[] same = { "slot", "maxHp", "maxMp", "attack", "defense", "equipCodes", "slotValues", "progress", "aptitude" };
      for (int i = 0; i < 8; i++) {
        Object h = get(battle, "heroes." + i);
        assertArrayEquals((int[]) get(heroes[i], "stats"), (int[]) get(h, "stats"));
        for (int f = 0; f < same.length; f++) {
          assertEquals(same[f] + " of " + i, num(heroes[i], same[f]), num(h, same[f]));
        }
        // hp and mp are not compared with the saved heroes: the loaded heroes come back with them
        // at maxHp and maxMp.
        is(300 + i, h, "hp");
        is(40 + i, h, "mp");
      }
    }
    finally {
      sets(battle, "heroes", kept, "roundNo", round);
      thaw();
    }
  }

  /**
   * Presses the keys one at a time and checks the field after each.
   */
  private static void press(int[] keys, int[] want, Object o, String field) throws Exception {
    for (int i = 0; i < keys.length; i++) {
      phone.key(keys[i]);
      assertEquals(field + " " + i, want[i], num(o, field));
    }
  }

  @Test
  public void menusWrapWhilePagesAndTeamCursorStopAtTheEnds() throws Exception {
    phone.key(SOFT_LEFT);
    phone.waitFor(21);
    // Four entries: UP at 0 wraps to 3, and DOWN from 3 wraps back to 0.
    press(new int[] { UP, DOWN, DOWN, DOWN }, new int[] { 3, 0, 1, 2 }, phone.game, "cursor"); // stage menu wraps
    phone.key(SELECT);
    phone.waitFor(4);
    // 33 help lines at 13 a page round up to 3 pages.
    is(3, phone.canvas, "pageCount"); // 33 lines, 13 a page
    // The page index stops at the ends instead of wrapping: LEFT at 0 stays 0 and the third RIGHT
    // stays at 2.
    press(new int[] { LEFT, RIGHT, RIGHT, RIGHT, LEFT }, new int[] { 0, 1, 2, 2, 1 }, phone.canvas, "pageIndex");
    phone.key(SOFT_RIGHT);
    phone.waitFor(21);
    phone.key(SOFT_RIGHT);
    phone.waitFor(32);

    sets(battle, "selRow", 0, "selCol", 0);
    // 53 is MIDP's KEY_NUM5, the select key of the help text.
    phone.key(53); // a free deploy cell
    phone.waitFor(22);
    // 4 columns by 2 rows: DOWN adds 4 and UP takes 4 away, while LEFT at 0 and RIGHT at 7 stay
    // put.
    int[] keys = { LEFT, RIGHT, RIGHT, RIGHT, DOWN, RIGHT, UP, DOWN, LEFT };
    press(keys, new int[] { 0, 1, 2, 3, 7, 7, 3, 7, 6 }, phone.game, "cursor");
    // Ends back on screen 32, where the test stood before opening the team list.
    phone.key(SOFT_RIGHT);
    phone.waitFor(32);
  }
}
