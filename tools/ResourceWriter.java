/*
 * Generates the five resource archives l, r, u, p and m in the directory given as the first
 * argument. loading, interfaceArchive, units, pieces and levels each build an archive as a Vector
 * of byte[] frames, and write packs the frames behind a table of offsets, so frames are addressed
 * by position and their order is part of the format. Images are drawn pixel by pixel with fill,
 * diamond and side, tinted with shade and encoded by png. Binary tables go through
 * DataOutputStream, which is big-endian, or, for ringing tones, through the bit packer Bits. level
 * refuses layouts where a foe stands on water or an object or cannot be reached.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource archives l, r, u, p and m, laid out as ResourceImages, TextTable,
 * Hero.load and Level read them. The art is placeholder: flat shapes of the sizes the game draws.
 * Run: java tools/ResourceWriter.java src/main/resources
 */
public class ResourceWriter
{
  // Cell top colours by tile kind 1-14; kind 3 is water, which cannot be entered.
  static final int[] KIND_COLORS = { 0x5a9a3c, 0x9a8a6a, 0x205a5a, 0x7a7a7a, 0xb09a50, 0x4a7a30, 0x8a5a3a,
      0x6a6a8a, 0xa0a0a0, 0x506a40, 0xc0b080, 0x705040, 0x4a4a6a, 0x90b060 };
  // One colour a class, in the order of Hero.classNames.
  static final int[] CLASS_COLORS = { 0xc0c0c0, 0x3050d0, 0x30a030, 0xd08020, 0x8030c0, 0x806040, 0x303030 };
  /**
   * Width and height of every level; the fixed cells in level, DEPLOY and FOES reach row and
   * column 7, so it must stay at least 8.
   */
  static final int LEVEL_SIZE = 8;

  public static void main(String[] args) throws IOException {
    // With no argument, it writes to src/main/resources relative to the working directory.
    File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
    dir.mkdirs();
    // Each archive is built in memory before write opens its file, so a builder that throws leaves
    // its own file untouched while the archives before it are already rewritten; levels, the one
    // that can throw, comes last.
    write(new File(dir, "l"), loading());
    write(new File(dir, "r"), interfaceArchive());
    write(new File(dir, "u"), units());
    write(new File(dir, "p"), pieces());
    write(new File(dir, "m"), levels());
  }

  // 1 byte N = frames + 1, N big-endian offsets into the data (the last is its length), the data.
  static void write(File file, Vector frames) throws IOException {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
    // writeByte keeps only the low 8 bits, so an archive holds at most 254 frames; pieces, the
    // largest, has 138. Frames of 5 and 7 bytes give count byte 3 and offsets 0, 5, 12.
    out.writeByte(frames.size() + 1);
    int offset = 0;
    // The first offset is always 0 and each later one is a running sum, so frame i spans offsets i
    // to i + 1.
    out.writeInt(0);
    for (int i = 0; i < frames.size(); i++) {
      offset += ((byte[]) frames.elementAt(i)).length;
      out.writeInt(offset);
    }
    for (int i = 0; i < frames.size(); i++) {
      out.write((byte[]) frames.elementAt(i));
    }
    out.close();
  }

  /**
   * Frame 0 is a 166 x 100 panel with a 6-pixel border, frame 1 a 12 x 12 square.
   */
  static Vector loading() throws IOException {
    Vector frames = new Vector();
    BufferedImage logo = image(166, 100);
    fill(logo, 0, 0, 166, 100, 0xff304080);
    fill(logo, 6, 6, 154, 88, 0xffd0d8f0);
    frames.addElement(png(logo));
    BufferedImage marker = image(12, 12);
    fill(marker, 0, 0, 12, 12, 0xff304080);
    frames.addElement(png(marker));
    return frames;
  }

  /**
   * Fifteen frames in fixed order: 0 title, 1 and 2 slots, 3 icon sheet, 4 outline diamond, 5
   * pointer, 6 and 7 tinted diamonds, 8 tile data, 9 to 11 tones, 12 skill texts, 13 help texts,
   * 14 class table.
   */
  static Vector interfaceArchive() throws IOException {
    Vector frames = new Vector();
    BufferedImage title = image(176, 208);
    fill(title, 0, 0, 176, 208, 0xff182848);
    fill(title, 20, 30, 136, 60, 0xff6080c0);
    fill(title, 24, 34, 128, 52, 0xff283868);
    frames.addElement(png(title));
    frames.addElement(png(slot(0xffe0e0e0)));
    frames.addElement(png(slot(0xffffe000)));
    BufferedImage icons = image(92, 77);
    // One row of 23 x 11 cells per class in CLASS_COLORS order, shaded 100, 125, 150 and 175
    // percent across, each with a black 1-pixel border, filling the 92 x 77 sheet exactly.
    for (int row = 0; row < 7; row++) {
      for (int col = 0; col < 4; col++) {
        fill(icons, col * 23, row * 11, 23, 11, 0xff000000);
        fill(icons, col * 23 + 1, row * 11 + 1, 21, 9, 0xff000000 | shade(CLASS_COLORS[row], 100 + col * 25));
      }
    }
    frames.addElement(png(icons));
    frames.addElement(png(diamond(0x00000000, 0xffffff00)));
    BufferedImage pointer = image(12, 12);
    for (int y = 0; y < 12; y++) {
      // Row y starts at y / 2 and is 12 - 2(y / 2) wide, so the rows narrow by 2 every second row,
      // from 12 at the top to 2 at rows 10 and 11: a triangle pointing down.
      fill(pointer, y / 2, y, 12 - y / 2 * 2, 1, 0xffffff00);
    }
    frames.addElement(png(pointer));
    // Alphas 0x70 and 0x90 make these two fills translucent, while frame 4's inside is fully
    // transparent.
    frames.addElement(png(diamond(0x70ff3030, 0xffff3030)));
    frames.addElement(png(diamond(0x9040a0ff, 0xffa0d0ff)));
    frames.addElement(tileData());
    frames.addElement(ringTone(new int[] { 1, 3, 5, 8, 5, 8 }));
    frames.addElement(ringTone(new int[] { 8, 6, 4, 1 }));
    frames.addElement(ringTone(new int[] { 10, 12 }));
    frames.addElement(textTable(Texts.SKILLS));
    frames.addElement(textTable(Texts.HELP));
    frames.addElement(classTable());
    return frames;
  }

  /**
   * A 27 x 15 dark panel with a 1-pixel edge in the given colour.
   */
  static BufferedImage slot(int edge) {
    BufferedImage img = image(27, 15);
    fill(img, 0, 0, 27, 15, edge);
    fill(img, 1, 1, 25, 13, 0xff202020);
    return img;
  }

  // byte T, T tile kinds; byte P, 2P object x offsets, P object y offsets
  static byte[] tileData() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Three tile kinds, 1, 2 and 3, the ones level writes.
    out.writeByte(3);
    out.write(new byte[] { 1, 2, 3 });
    out.writeByte(5);
    for (int id = 1; id <= 5; id++) {
      // Both x bytes of an object take the same value, which centres its width on the 32-pixel
      // diamond: id 1 is 12 wide, so 16 - 6 = 10.
      out.writeByte(16 - objectWidth(id) / 2);
      out.writeByte(16 - objectWidth(id) / 2);
    }
    for (int id = 1; id <= 5; id++) {
      // 12 - height is negative for every id (heights 24 to 16 give -12 to -4) and goes out as a
      // two's-complement byte.
      out.writeByte(12 - objectHeight(id));
    }
    return bytes.toByteArray();
  }

  /**
   * Shared with pieces, so the offsets in tileData match the images drawn: widths 12 to 20 and
   * heights 24 to 16 for ids 1 to 5.
   */
  static int objectWidth(int id) {
    return 10 + id * 2;
  }

  static int objectHeight(int id) {
    return 26 - id * 2;
  }

  // Hero.load: entry count, scale, twelve class arrays, then range, power and cost per skill.
  static byte[] classTable() {
    // Each row holds one value per class in class order; the loop below writes exactly 7 bytes of
    // each row, in this row order.
    byte[][] classes = {
      { 0, 1, 2, 3, 4, 5, 6 },          // levelIds
      { 4, 4, 3, 4, 3, 5, 5 },          // move points
      { 1, 1, 1, 2, 1, 2, 3 },          // jump height
      { 0, 0, 0, 0, 0, 0, 0 },          // indexC
      { 10, 8, 12, 9, 14, 11, 12 },     // growth of HP
      { 14, 14, 12, 12, 8, 12, 10 },    // growth of MP
      { 10, 8, 10, 8, 14, 10, 9 },      // growth of attack
      { 12, 10, 12, 12, 8, 10, 10 },    // growth of defense
      { 10, 20, 5, 15, 0, 5, 5 },       // HP multiplier
      { 10, 5, 10, 5, 25, 10, 15 },     // MP multiplier
      { 10, 15, 10, 15, 0, 10, 12 },    // attack multiplier
      { 10, 10, 10, 10, 25, 12, 10 },   // defense multiplier
    };
    // 28 entries, four per class in class order, so skill s of class k sits at 4k + s, the same
    // order as Texts.SKILLS.
    byte[] range = {
      0x12, -1, 0x22, 0x32, 0x12, 0x12, 0x12, 0x22, 0x43, 0x33, 0x53, 0x43, 0x12, 0x12,
      0x12, 0x12, 0x32, 0x22, -1, 0x33, 0x12, 0x12, 0x12, 0x12, 0x12, 0x32, -1, 0x12 };
    byte[] power = {
      0, 0, 50, 0, 0, 0, 60, 0, 20, 0, 60, 0, 0, 40, 50, 70, 100, 0, 0, 80, 0, 0, 0, 0, 0, 10, 0, 0 };
    // RulesTest's MP checks agree with these costs: skill 7 takes 50 to 45, and skills 17 and 23
    // take it to 42.
    byte[] cost = {
      0, 2, 4, 2, 0, 4, 4, 5, 0, 3, 4, 8, 0, 3, 4, 4, 4, 8, 0, 5, 0, 3, 2, 8, 0, 2, 4, 8 };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The entry count must match the 7 bytes written from each row.
    out.write(7);
    out.write(90);
    for (int i = 0; i < classes.length; i++) {
      out.write(classes[i], 0, 7);
    }
    out.write(range, 0, 28);
    out.write(power, 0, 28);
    out.write(cost, 0, 28);
    return out.toByteArray();
  }

  // A Nokia Smart Messaging ringing tone: one pattern of notes (1-12, C to B) at tempo 160.
  static byte[] ringTone(int[] notes) {
    Bits bits = new Bits();
    bits.put(2, 8);              // command length
    bits.put(0x25, 7);           // ringing tone programming
    bits.put(0, 1);
    bits.put(0x1d, 7);           // sound
    bits.put(1, 3);              // basic song
    bits.put(0, 4);              // no title
    bits.put(1, 8);              // one pattern
    bits.put(0, 3);              // pattern header
    bits.put(0, 2);              // pattern A
    bits.put(0, 4);              // no loop
    // The pattern length counts instructions: the tempo, style and scale ones plus one per note,
    // so six notes give 9.
    bits.put(notes.length + 3, 8);
    bits.put(4, 3);
    bits.put(17, 5);             // tempo 160
    bits.put(3, 3);
    bits.put(0, 2);              // natural style
    bits.put(2, 3);
    bits.put(2, 2);              // scale 2
    for (int i = 0; i < notes.length; i++) {
      bits.put(1, 3);
      bits.put(notes[i], 4);
      bits.put(3, 3);            // 1/8 note
      bits.put(0, 2);
    }
    // Pads with zero bits to a byte boundary before the closing zero byte; six notes make 73 + 6 x
    // 12 = 145 bits, padded to 152, so that tone is 20 bytes.
    bits.align();
    bits.put(0, 8);              // command end
    return bits.out.toByteArray();
  }

  /**
   * Packs values most significant bit first into whole bytes; current holds the bits that do not
   * yet make a byte.
   */
  static class Bits
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int current;
    int count;

    /**
     * Only the low width bits of value are taken, so a value too large for its field is cut
     * without error: put(17, 4) writes 0001.
     */
    void put(int value, int width) {
      for (int i = width - 1; i >= 0; i--) {
        current = current << 1 | (value >> i & 1);
        // A byte goes out as soon as eight bits gather; bits still in current are not in out until
        // align fills the byte.
        if (++count == 8) {
          out.write(current);
          current = 0;
          count = 0;
        }
      }
    }

    /**
     * Does nothing when already on a byte boundary.
     */
    void align() {
      while (count != 0) {
        put(0, 1);
      }
    }
  }

  // unsigned short count, count + 1 character offsets, int byte length, UTF-8 text
  static byte[] textTable(String[] entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    StringBuffer text = new StringBuffer();
    // Offsets count the UTF-16 chars of the joined text, while the length after them counts UTF-8
    // bytes: entries "ab" and "c" give count 2, offsets 0, 2, 3 and length 3, and each Chinese
    // character adds 1 to the offsets but 3 to the length. writeShort keeps 16 bits, so the joined
    // text must stay under 65536 chars; an empty array gives count 0, one offset 0 and length 0.
    out.writeShort(entries.length);
    out.writeShort(0);
    for (int i = 0; i < entries.length; i++) {
      text.append(entries[i]);
      out.writeShort(text.length());
    }
    byte[] utf8 = text.toString().getBytes("UTF-8");
    out.writeInt(utf8.length);
    out.write(utf8);
    return bytes.toByteArray();
  }

  // frame class * 12 + row * 3 + step, rows for facings 1, 3, 7, 9; frame 84 a downed unit
  static Vector units() throws IOException {
    // Seven classes of 12 frames fill frames 0 to 83 before the downed one; class 2, facing 7 (row
    // 2), step 1 is frame 24 + 6 + 1 = 31.
    Vector frames = new Vector();
    // the side of the figure each facing looks to: 1 up-left, 3 up-right, 7 down-left, 9 down-right
    int[][] marks = { { 0, 4 }, { 12, 4 }, { 0, 16 }, { 12, 16 } };
    for (int c = 0; c < 7; c++) {
      for (int row = 0; row < 4; row++) {
        for (int step = 0; step < 3; step++) {
          BufferedImage img = image(18, 28);
          // Step 1 drops head and body by 1 pixel, and the body loses that pixel in height, so it
          // still ends at row 28.
          int bob = step == 1 ? 1 : 0;
          fill(img, 5, bob, 8, 8, 0xfff0c8a0);
          fill(img, 2, 8 + bob, 14, 20 - bob, 0xff000000 | CLASS_COLORS[c]);
          fill(img, marks[row][0], marks[row][1] + bob, 6, 6, 0xffffffff);
          frames.addElement(png(img));
        }
      }
    }
    BufferedImage down = image(26, 8);
    fill(down, 0, 0, 26, 8, 0xff606060);
    frames.addElement(png(down));
    return frames;
  }

  // 0-9 objects, 10-65 cell tops (kinds 1-14), 66-137 side pieces (kinds 1-18), four variants each
  static Vector pieces() throws IOException {
    Vector frames = new Vector();
    // Object frames come first, at (id - 1) x 2 + variant.
    int[] objectColors = { 0xff207020, 0xff808080, 0xff8a5a2a, 0xffb08040, 0xffd0d0c0 };
    for (int id = 1; id <= 5; id++) {
      for (int variant = 0; variant < 2; variant++) {
        BufferedImage img = image(objectWidth(id), objectHeight(id));
        fill(img, 0, 0, objectWidth(id), objectHeight(id), 0xff000000);
        // Variant 1 adds 0x20 to each channel; no channel in objectColors exceeds 0xdf, so the sum
        // never carries into the next channel or the alpha.
        fill(img, 1, 1, objectWidth(id) - 2, objectHeight(id) - 2, objectColors[id - 1] + variant * 0x202020);
        frames.addElement(png(img));
      }
    }
    for (int kind = 1; kind <= 14; kind++) {
      for (int variant = 0; variant < 4; variant++) {
        // Cell top frame 10 + (kind - 1) x 4 + variant, shaded 100 to 136 percent in steps of 12,
        // with the edge at 70 percent of the fill.
        int color = shade(KIND_COLORS[kind - 1], 100 + variant * 12);
        frames.addElement(png(diamond(0xff000000 | color, 0xff000000 | shade(color, 70))));
      }
    }
    // kinds 1-9 face down-left, 10-18 down-right; (kind - 1) % 9 + 1 levels of 10 px high
    for (int kind = 1; kind <= 18; kind++) {
      for (int variant = 0; variant < 4; variant++) {
        // Side frame 66 + (kind - 1) x 4 + variant; right faces (kinds 10 to 18) start 15 points
        // darker than left faces.
        frames.addElement(png(side(kind <= 9, (kind - 1) % 9 + 1, shade(0x8a6a4a, (kind <= 9 ? 70 : 55) + variant * 10))));
      }
    }
    return frames;
  }

  static BufferedImage side(boolean left, int levels, int color) {
    // 8 pixels for the slant plus 10 per level: 2 levels give a 16 x 28 image.
    int height = 8 + levels * 10;
    BufferedImage img = image(16, height);
    for (int x = 0; x < 16; x++) {
      // Left faces fall from row 0 at x = 0 to row 7 at x = 15, and right faces rise from row 8 to
      // row 1; on right faces the column of 10 x levels + 1 pixels starting at row 8 runs one row
      // past the image, and fill clips it.
      int top = left ? x / 2 : 8 - x / 2;
      fill(img, x, top, 1, levels * 10 + 1, 0xff000000 | color);
    }
    return img;
  }

  // level n in frame 2n, the ending in 16, the intro story in 17
  static Vector levels() throws IOException {
    Vector frames = new Vector();
    // Every level but the last is followed by an empty frame, and the empty frame after the loop
    // is frame 15, so the ending and intro land at 16 and 17.
    for (int n = 0; n < 8; n++) {
      frames.addElement(level(n));
      if (n < 7) {
        frames.addElement(new byte[0]);
      }
    }
    frames.addElement(new byte[0]);
    frames.addElement(textTable(new String[] { Texts.ENDING }));
    frames.addElement(textTable(new String[] { Texts.INTRO }));
    return frames;
  }

  /**
   * Deploy cells as {row, col} in the top-left corner, where checkReachable's search starts.
   */
  static final int[][] DEPLOY = { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 1, 1 }, { 0, 2 }, { 2, 0 } };
  /**
   * Foe cells as {row, col}; level n uses the first FOE_COUNTS[n] of them.
   */
  static final int[][] FOES = { { 6, 6 }, { 4, 7 }, { 7, 4 }, { 5, 2 }, { 2, 6 }, { 7, 7 }, { 3, 7 }, { 6, 0 } };
  /**
   * One count per level, indexed by n, and none may exceed the 8 cells in FOES.
   */
  static final int[] FOE_COUNTS = { 3, 2, 3, 3, 4, 5, 6, 8 };

  static byte[] level(int n) throws IOException {
    int w = LEVEL_SIZE;
    int h = LEVEL_SIZE;
    byte[] tile = new byte[w * h];
    byte[] elevation = new byte[w * h];
    byte[] object = new byte[w * h];
    byte[] flags = new byte[w * h];
    for (int i = 0; i < w * h; i++) {
      // Even levels use tile kind 1, odd ones kind 2.
      tile[i] = (byte) (n % 2 == 0 ? 1 : 2);
    }
    // a pool of water, placed anew each level, away from the deploy corner and the foes
    int pr = 2 + n % 3;
    int pc = 4 + n % 2;
    tile[pr * h + pc] = 3;
    tile[(pr + 1) * h + pc] = 3;
    tile[pr * h + pc - 1] = 3;
    // raised ground in the odd rounds: a step of 1 next to a step of 2
    if (n % 2 == 1) {
      elevation[3 * h + 2] = 1;
      elevation[4 * h + 2] = 1;
      elevation[4 * h + 3] = 2;
      elevation[5 * h + 3] = 1;
    }
    else if (n > 0) {
      elevation[2 * h + 6] = 1;
      elevation[3 * h + 6] = 2;
    }
    // objects: id 1-5, variant in bit 1 of the cell flags
    int[][] objects = { { 0, 5, 1 }, { 5, 1, 2 }, { 3, 0, 3 }, { 6, 3, 4 }, { 2, 3, 5 } };
    for (int i = 0; i < objects.length; i++) {
      int cell = objects[i][0] * h + objects[i][1];
      object[cell] = (byte) objects[i][2];
      // % binds tighter than <<, so the flag is ((i + n) % 2) << 1, 0 or 2, and the variant
      // alternates between objects and between levels.
      flags[cell] = (byte) ((i + n) % 2 << 1);
    }
    int foes = FOE_COUNTS[n];
    for (int i = 0; i < foes; i++) {
      int cell = FOES[i][0] * h + FOES[i][1];
      if (tile[cell] == 3 || object[cell] != 0) {
        throw new IllegalStateException("foe " + i + " stands on water or an object");
      }
      // A foe's cell holds the foe's index in the object layer and flag 32; foe 0 leaves the
      // object at 0, so checkReachable depends on the 0x30 flag test to treat foe cells as
      // blocked.
      object[cell] = (byte) i;
      flags[cell] = 32;
    }
    checkReachable(tile, elevation, object, flags, w, h, foes);

    // back to front: each diagonal row + col in turn, a raised cell's sides before its top
    Vector entities = new Vector();
    // s runs over every diagonal r + c from 0 to 14, so cells nearer the top-left are emitted
    // first.
    for (int s = 0; s <= w + h - 2; s++) {
      for (int r = 0; r < w; r++) {
        int c = s - r;
        if (c < 0 || c >= h) {
          continue;
        }
        int e = elevation[r * h + c];
        // Each step along a row or column moves 16 px across and 8 down, and each height level
        // raises the cell 10 px to match side(): (1, 2) at height 0 sits at (16, 24), at height 2
        // at (16, 4).
        int x = (c - r) * 16;
        int y = (r + c) * 8 - e * 10;
        if (e > 0) {
          // An entity is {row, col, piece kind, variant, 0 for a top or 1 and 2 for the two sides,
          // x, y}; side kinds are e and 9 + e, so heights above 9 would call for side kinds that
          // pieces does not draw.
          entities.addElement(new int[] { r, c, e, (r + c) % 2, 1, x, y + 8 });
          entities.addElement(new int[] { r, c, 9 + e, (r + c) % 2, 2, x + 16, y + 8 });
        }
        // The top's variant rises with height and stops at 3, the last of pieces' four variants.
        entities.addElement(new int[] { r, c, tile[r * h + c], Math.min(e + (r + c) % 2, 3), 0, x, y });
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(w);
    out.writeByte(h);
    // 64 tops plus two sides per raised cell: 72 on odd levels with their four raised cells.
    out.writeShort(entities.size());
    out.write(tile);
    out.write(elevation);
    out.write(object);
    out.write(flags);
    // Field-wise: all entities' field 0, then all of field 1, up to field 4; x and y follow as
    // signed shorts, since x is negative wherever r > c.
    for (int field = 0; field < 5; field++) {
      for (int i = 0; i < entities.size(); i++) {
        out.writeByte(((int[]) entities.elementAt(i))[field]);
      }
    }
    for (int i = 0; i < entities.size(); i++) {
      int[] entity = (int[]) entities.elementAt(i);
      out.writeShort(entity[5]);
      out.writeShort(entity[6]);
    }
    out.writeByte(DEPLOY.length);
    out.writeByte(9);
    out.writeByte(foes);
    for (int i = 0; i < DEPLOY.length; i++) {
      out.writeByte(DEPLOY[i][0]);
    }
    for (int i = 0; i < DEPLOY.length; i++) {
      out.writeByte(DEPLOY[i][1]);
    }
    for (int i = 0; i < foes; i++) {
      // Each foe record is a 1 followed by the foe's row and column.
      out.writeByte(1);
      out.writeByte(FOES[i][0]);
      out.writeByte(FOES[i][1]);
    }
    return bytes.toByteArray();
  }

  // Every foe must stand next to a cell that heroes reach from the deploy cells with jump 1.
  static void checkReachable(byte[] tile, byte[] elevation, byte[] object, byte[] flags, int w, int h, int foes) {
    // Breadth-first search over orthogonal steps: a cell joins when it is on the map, not water,
    // free of objects and of hero or foe flags (0x30), and within 1 of the height of the cell it
    // is reached from; the deploy cells are seeded without these checks.
    boolean[] reached = new boolean[w * h];
    Vector queue = new Vector();
    for (int i = 0; i < DEPLOY.length; i++) {
      int cell = DEPLOY[i][0] * h + DEPLOY[i][1];
      reached[cell] = true;
      queue.addElement(Integer.valueOf(cell));
    }
    int[][] steps = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
    while (!queue.isEmpty()) {
      // The Vector serves as a first-in, first-out queue, taken from the front.
      int cell = ((Integer) queue.elementAt(0)).intValue();
      queue.removeElementAt(0);
      for (int k = 0; k < 4; k++) {
        int r = cell / h + steps[k][0];
        int c = cell % h + steps[k][1];
        int next = r * h + c;
        // Bounds are tested before reached[next], since next can lie outside the array or, for c =
        // -1 or c = h, land on the neighbouring row.
        if (r < 0 || c < 0 || r >= w || c >= h || reached[next] || tile[next] == 3 || object[next] != 0 || (flags[next] & 0x30) != 0
            || Math.abs(elevation[next] - elevation[cell]) > 1) {
          continue;
        }
        reached[next] = true;
        queue.addElement(Integer.valueOf(next));
      }
    }
    // Foe cells are blocked themselves, so each foe needs an orthogonal neighbour that was
    // reached; a foe without one throws and stops the build.
    for (int i = 0; i < foes; i++) {
      boolean near = false;
      for (int k = 0; k < 4; k++) {
        int r = FOES[i][0] + steps[k][0];
        int c = FOES[i][1] + steps[k][1];
        near |= r >= 0 && c >= 0 && r < w && c < h && reached[r * h + c];
      }
      if (!near) {
        throw new IllegalStateException("foe " + i + " cannot be reached");
      }
    }
  }

  static BufferedImage image(int w, int h) {
    return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
  }

  /**
   * Clips the rectangle to the image, so parts off the edges and negative sizes draw nothing.
   */
  static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
    for (int j = Math.max(y, 0); j < Math.min(y + h, img.getHeight()); j++) {
      for (int i = Math.max(x, 0); i < Math.min(x + w, img.getWidth()); i++) {
        img.setRGB(i, j, argb);
      }
    }
  }

  // a 32 x 16 diamond of the iso grid, with a one-pixel edge
  static BufferedImage diamond(int inside, int edge) {
    BufferedImage img = image(32, 16);
    for (int y = 0; y < 16; y++) {
      // Row y spans 4d pixels centred on x = 16, widening to the full 32 at rows 7 and 8.
      int d = y < 8 ? y + 1 : 16 - y;
      fill(img, 16 - 2 * d, y, 4 * d, 1, edge);
      // The first and last rows are all edge; the others get the inside colour 2 px in from each
      // end, e.g. row 3 has edge over x 8 to 23 and inside over x 10 to 21.
      if (y > 0 && y < 15) {
        fill(img, 16 - 2 * d + 2, y, 4 * d - 4, 1, inside);
      }
    }
    return img;
  }

  static int shade(int rgb, int percent) {
    // Scales each channel by percent and caps it at 255; alpha is dropped, so callers OR
    // 0xff000000 back in. shade(0x5a9a3c, 70) = 0x3f6b2a.
    int r = Math.min(255, (rgb >> 16 & 0xff) * percent / 100);
    int g = Math.min(255, (rgb >> 8 & 0xff) * percent / 100);
    int b = Math.min(255, (rgb & 0xff) * percent / 100);
    return r << 16 | g << 8 | b;
  }

  static byte[] png(BufferedImage img) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG keeps the alpha of the TYPE_INT_ARGB images.
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }
}

/**
 * Strings for the text tables: SKILLS and HELP become frames 12 and 13 of archive r, ENDING and
 * INTRO frames 16 and 17 of m. SKILLS has 28 entries, four per class in the order of classTable's
 * range, power and cost arrays; HELP's 33 lines make the 3 pages of 13 that RulesTest expects.
 */
class Texts
{
  // entry i describes skill i, as BattleScreen.applyEffect carries it out
  static final String[] SKILLS = {
    "近身攻击敌人，从背后攻击伤害加倍",
    "进入防御状态，受到的伤害减半",
    "恢复一名同伴的体力",
    "投出石块攻击远处的敌人",
    "近身攻击敌人，从背后攻击伤害加倍",
    "为同伴加上护盾，每次受伤只减1点体力",
    "挥动大剑重击敌人，威力很大",
    "鼓舞同伴，使其攻击威力加倍",
    "用弓箭射击敌人，距离越远越容易落空",
    "必定命中的一箭",
    "威力强大的弩箭，距离越远越容易落空",
    "有机会一击打倒敌人，距离越近机会越大",
    "近身攻击敌人，从背后攻击伤害加倍",
    "重击敌人的筋骨，威力较大",
    "以技术恢复一名同伴的体力",
    "威力很大的重拳",
    "以技术大量恢复同伴的体力",
    "让倒下的同伴复活，恢复一半体力",
    "凝聚精神，恢复自身的技能值",
    "以技术施放魔法攻击敌人，不论方向",
    "近身攻击敌人，从背后攻击伤害加倍",
    "吸取敌人的体力补充自己",
    "吸取敌人的技能值补充自己",
    "有机会夺走敌人全部体力并据为己有",
    "近身攻击敌人，从背后攻击伤害加倍",
    "投出飞镖攻击远处的敌人",
    "瞬间移动到地图上随机的空地",
    "有机会一击打倒敌人，距离越近机会越大",
  };

  // one entry a line, 13 lines a page
  static final String[] HELP = {
    "【按键】",
    "2/4/6/8或方向键选择",
    "5键或确认键执行",
    "左软键打开菜单",
    "右软键返回或取消",
    "1/3/7/9键移动光标",
    "*键跳到下一个目标",
    "#键查看人物状态",
    "【布阵】",
    "光标移到蓝色格子上",
    "按5键选择出战人物",
    "再按5键可以撤下人物",
    "菜单中选准备完毕开战",
    "【回合】",
    "选中人物后显示移动范围",
    "按5键移动到蓝色格子",
    "在原地按5键不移动",
    "按2/4/6/8选择技能",
    "同一键再按一次使用",
    "红色格子为技能范围",
    "使用技能消耗技能值",
    "右软键结束行动",
    "再按1/3/7/9决定面向",
    "【方向】",
    "从背后攻击伤害加倍",
    "从侧面攻击伤害增加一半",
    "正面攻击伤害最小",
    "高差太大无法移动和攻击",
    "【胜负】",
    "打倒全部敌人即获胜",
    "我方全灭则挑战失败",
    "胜利后可以存储进度",
    "共有七关等你挑战",
  };

  /**
   * A single string, so it becomes a one-entry table whose characters count 1 each in textTable's
   * offsets and 3 bytes each in its UTF-8 length.
   */
  static final String INTRO = "很久以前，王国的边境平静而安宁。一天，一支来历不明的军队越过了山脉，"
      + "烧毁村庄，直逼王都。国王召集了八名年轻的勇士，组成皇家骑士团，命令他们击退入侵者。"
      + "勇士们告别家人，踏上了征途。前方的道路充满危险，只有齐心协力才能取得胜利。";

  /**
   * Written as frame 16 of m, just ahead of INTRO at 17.
   */
  static final String ENDING = "经过七场艰苦的战斗，骑士团终于击败了入侵者的首领。"
      + "边境重新恢复了和平，村民们回到了家园。国王在王都为勇士们举行了盛大的庆典，"
      + "他们的名字被刻在城门之上，永远流传。全剧终，感谢您的游玩。";
}
