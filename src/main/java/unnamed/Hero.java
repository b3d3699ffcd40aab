/*
 * Holds one character's stats and the static per-slot tables used to scale them. load must run
 * before any scaling, because initSlots, setSlotValue and refreshStats index its coefficient and
 * limit arrays by slot. stats[4..7] are base values, and stats[0..3] are those values scaled by
 * scaleValue to the slot's 4-bit value. refreshStats then turns stats[0..3] into maxHp, maxMp,
 * attack and defense through scaleByLevel. The packed ints slotValues and equipCodes each keep one
 * nibble per slot, and writeTo and readFrom copy the fields to and from SaveData.
 */
package unnamed;

import java.io.DataInputStream;

public class Hero
{
  public static String classNames = "见习战士骑士  弓箭手 拳法家 魔道士 盗贼  忍者  ";
  public static String skillNames = "攻击防御治疗投掷攻击护盾大剑鼓舞射击必中强弩狙击攻击骨折治疗重拳治愈还魂聚力魔法攻击盗血盗技盗命攻击飞镖瞬移暗杀";
  public static int entryCount;
  private static int scale;
  public static byte[] levelIds;
  public static byte[] indexA;
  public static byte[] indexB;
  public static byte[] indexC;
  private static byte[] slotCoeffA;
  private static byte[] slotCoeffB;
  private static byte[] slotCoeffC;
  private static byte[] slotCoeffD;
  private static byte[] slotLimitA;
  private static byte[] slotLimitB;
  private static byte[] slotLimitC;
  private static byte[] slotLimitD;
  public static byte[] tableA;
  public static byte[] tableB;
  public static byte[] tableC;
  public byte slot;
  public byte aptitude = 10; public int[] stats = new int[8];
  public short maxHp; public short maxMp;
  public short hp; public short mp;
  public short attack; public short defense;
  public byte status;
  public int equipCodes;
  public int slotValues;
  public byte facing; public byte progress; public byte row; public byte col;
  public byte frame; public byte mode; public byte kind;

  /**
   * Reads a count and the shared scale byte, then fifteen arrays in this fixed order. On a read
   * error, the arrays not yet read stay zero-filled or unallocated.
   */
  public static final void load(DataInputStream in)
  {
    try
    {
      entryCount = in.readByte();
      scale = in.readByte();

      levelIds = new byte[entryCount];
      indexA = new byte[entryCount];
      indexB = new byte[entryCount];
      indexC = new byte[entryCount];
      slotCoeffA = new byte[entryCount];
      slotCoeffB = new byte[entryCount];
      slotCoeffC = new byte[entryCount];
      slotCoeffD = new byte[entryCount];
      slotLimitA = new byte[entryCount];
      slotLimitB = new byte[entryCount];
      slotLimitC = new byte[entryCount];
      slotLimitD = new byte[entryCount];
      tableA = new byte[entryCount * 4];
      tableB = new byte[entryCount * 4];
      tableC = new byte[entryCount * 4];

      in.readFully(levelIds);
      in.readFully(indexA);
      in.readFully(indexB);
      in.readFully(indexC);
      in.readFully(slotCoeffA);
      in.readFully(slotCoeffB);
      in.readFully(slotCoeffC);
      in.readFully(slotCoeffD);
      in.readFully(slotLimitA);
      in.readFully(slotLimitB);
      in.readFully(slotLimitC);
      in.readFully(slotLimitD);
      in.readFully(tableA);
      in.readFully(tableB);
      in.readFully(tableC);
    }
    catch (Exception exception)
    {
    }
  }

  public Hero(int slotIndex, int heroKind) {
    kind = (byte)heroKind;
    slot = (byte)slotIndex;
    facing = 3;

    // All eight nibbles of this value are 1, so every slot starts at the first step of the chain
    // that upgradeSlot extends.
    equipCodes = 286331153;

    progress = 0;
  }

  // Each slot keeps a 4-bit value in slotValues
  public int getSlotValue() {
    return slotValues >> slot * 4 & 0xF;
  }

  /**
   * Mode 0 cycles frame through 0 to 7 and mode 4 pins it at 0. Modes 2, 3 and 15 leave it
   * unchanged, and any other mode alternates it between 0 and 1.
   */
  public void stepFrame() {
    switch (mode)
    {
    case 0:
      frame = (byte)(frame + 1);
      frame = (byte)(frame & 0x7);

      break;
    case 2:
    case 3:
    case 15:
      break;
    case 4:
      frame = 0;

      break;
    case 1:
    default:
      frame = (byte)(frame + 1);
      frame = (byte)(frame & 0x1);
    }
  }

  // Every 100 progress points raise the slot value by one, up to 15
  public int gainProgress(int amount) {
    int steps = 0;
    int total = progress + amount;

    while (total >= 100) {
      total -= 100;
      steps++;
    }

    progress = (byte)total;
    // Example: progress 80 plus amount 250 gives total 330, three steps and progress 30. With a
    // slot value of 14 only one step is applied and the other two are lost.
    int gained = Math.min(steps, 15 - getSlotValue());
    setSlotValue(gained + getSlotValue());
    return gained;
  }

  public int upgradeSlot()
  {
    if (kind != 16) {
      return -1;
    }
    // Each nibble follows the chain 1, 3, 7, 15: each call shifts in one more set bit. OR is
    // enough because the new pattern contains the old one.
    int i = equipCodes >> slot * 4 & 0xF;

    if (i == 15) {
      return -1;
    }
    int j = i << 1 | 0x1;
    equipCodes |= j << slot * 4;
    int k = slot * 4;

    // Returns slot * 4 plus the new pattern's set bits minus one. For example, slot 2 going from 3
    // to 7 returns 10; a nibble outside the chain returns slot * 4 unchanged.
    switch (j)
    {
    case 3:
      k++;

      break;
    case 7:
      k += 2;

      break;
    case 15:
      k += 3;
    }

    return k;
  }

  public void initSlots(int value) {
    // Multiplying a 4-bit value by 286331153 copies it into all eight nibbles, so every slot gets
    // this value, not only this slot. The current stats are then rebuilt from base as if raised
    // from 1 to value.
    slotValues = (value & 0xF) * 286331153;

    stats[0] = scaleValue(stats[4], 1, value, slotCoeffA[slot]);
    stats[1] = scaleValue(stats[5], 1, value, slotCoeffB[slot]);
    stats[2] = scaleValue(stats[6], 1, value, slotCoeffC[slot]);
    stats[3] = scaleValue(stats[7], 1, value, slotCoeffD[slot]);

    refreshStats();
  }

  public void setSlotValue(int value) {
    int current = getSlotValue();

    stats[0] = scaleValue(stats[0], current, value, slotCoeffA[slot]);
    stats[1] = scaleValue(stats[1], current, value, slotCoeffB[slot]);
    stats[2] = scaleValue(stats[2], current, value, slotCoeffC[slot]);
    stats[3] = scaleValue(stats[3], current, value, slotCoeffD[slot]);

    // OR then subtract clears this slot's nibble. The new value must be 0 to 15, or it spills into
    // the next slot.
    slotValues |= 15 << slot * 4;
    slotValues -= (15 << slot * 4);

    slotValues |= value << slot * 4;

    refreshStats();
  }

  private void refreshStats() {
    maxHp = ((short)scaleByLevel(stats[0], slotLimitA[slot]));
    maxMp = ((short)scaleByLevel(stats[1], slotLimitB[slot]));
    attack = ((byte)scaleByLevel(stats[2], slotLimitC[slot]));
    defense = ((byte)scaleByLevel(stats[3], slotLimitD[slot]));
  }

  public void reset() {
    mode = 15;
    // Stats 4 and 5 get 1000 times a random number plus a random 0 to 999, while stats 6 and 7
    // start from 4000. The & 0xF mask keeps aptitude in 1 to 16.
    stats[4] = 1000 * GameScreen.randomInRange(28, 31);
    stats[5] = 1000 * GameScreen.randomInRange(14, 15);
    stats[6] = 4000;
    stats[7] = 4000;

    stats[4] += GameScreen.randomInRange(0, 999);
    stats[5] += GameScreen.randomInRange(0, 999);
    stats[6] += GameScreen.randomInRange(0, 999);
    stats[7] += GameScreen.randomInRange(0, 999);

    initSlots(1);

    hp = maxHp;
    mp = maxMp;

    aptitude = ((byte)((GameScreen.nextRandom() & 0xF) + 1));
  }

  public void writeTo(SaveData saveData, int index) {
    saveData.writeValue(slot, 268959745, index);

    for (int i = 0; i < 8; ++i) {
      saveData.writeValue(stats[i], 1077936137, index * 8 + i);
    }

    saveData.writeValue(maxHp, 537395465, index);
    saveData.writeValue(maxMp, 537395481, index);
    saveData.writeValue(attack, 537395497, index);
    saveData.writeValue(defense, 537395513, index);

    saveData.writeValue(equipCodes, 1074266441, index);
    saveData.writeValue(slotValues, 1074266473, index);

    saveData.writeValue(progress, 268960137, index);

    saveData.writeValue(aptitude, 268960145, index);
  }

  public void readFrom(SaveData saveData, int index) {
    slot = (byte)saveData.readValue(268959745, index);

    for (int i = 0; i < 8; ++i) {
      stats[i] = saveData.readValue(1077936137, index * 8 + i);
    }

    maxHp = ((short)saveData.readValue(537395465, index));
    // hp and mp are not saved; loading sets them to their maxima.
    hp = maxHp;
    maxMp = ((short)saveData.readValue(537395481, index));
    mp = maxMp;
    attack = ((short)saveData.readValue(537395497, index));
    defense = ((short)saveData.readValue(537395513, index));

    equipCodes = saveData.readValue(1074266441, index);
    slotValues = saveData.readValue(1074266473, index);

    progress = (byte)saveData.readValue(268960137, index);

    aptitude = (byte)saveData.readValue(268960145, index);
  }

  public static int scaleValue(int i, int j, int k, int l)
  {
    // Rescales i from level j to level k with offset l. For example, 1000 from 1 to 2 with l = 8
    // gives 1000 * 10 / 9 = 1111, since integer division truncates.
    return i * (k + l) / (j + l);
  }

  public static int scaleByLevel(int value, int coeff) {
    // Example: value 28500 with coeff 90 and scale 10 gives 28500 * 110 / 100000... with coeff 90
    // and scale 10 the factor is 100, so the result is 28500 * 100 / 100000 = 28.
    return value * (coeff + scale) / 100000;
  }
}
