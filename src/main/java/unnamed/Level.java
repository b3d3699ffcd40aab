/*
 * Holds one battle map as flat per-cell arrays indexed as second coordinate plus first times
 * height, plus a list of entities with stored screen positions. loadLevel reads the grid, the
 * entities and then, through loadObjects, the deployment cells and foes, which are written into
 * the same cell arrays. loadTileKinds must have filled tileKinds and the overlay offsets before
 * floodFrom or object drawing use them. floodFrom fills distance, which nextStep walks and
 * findTarget reads, while markRange fills rangeMask; both use 127 as unset. draw paints entities
 * shifted by offsetX and offsetY, which centerOn sets.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Level
{
  /**
   * Source of level data; loadLevel reads frame levelIndex*2 from it and closes it afterwards.
   */
  public ResourceImages archive;
  /**
   * Images for entities and cell objects, picked with selectImage and then drawn through
   * currentImage.
   */
  public ResourceImages imageArchive;
  public int width;
  public int height;
  private int entityCount;
  private byte[] entityRow;
  private byte[] entityCol;
  private byte[] entityKind;
  private byte[] entityVariant;
  /**
   * 0 draws the image block from 10 plus cell contents, 1 and 2 the block from 66 only, 3 cell
   * contents only.
   */
  private byte[] entityMode;
  /**
   * Screen positions of entities before offsetX and offsetY are added.
   */
  public short[] entityX;
  public short[] entityY;
  /**
   * width times height; every per-cell array has this length.
   */
  public int cellCount;
  public byte[] tileIndex;
  /**
   * Each elevation level lifts the drawn position 10 pixels, and movement and range compare
   * elevation differences with a tolerance.
   */
  public byte[] elevation;
  public byte[] objectArg;
  public byte[] cellFlags;
  /**
   * Step count from the last floodFrom origin, 1 on deployment cells after loading, 127 where
   * unset.
   */
  public byte[] distance;
  /**
   * 64 on cells marked by markRange, 127 elsewhere.
   */
  public byte[] rangeMask;
  private int pairCount;
  /**
   * Two x offsets per object id, one per variant, while overlayDy holds one y offset per id.
   */
  public byte[] overlayDx;
  public byte[] overlayDy;
  public int offsetX;
  public int offsetY;
  private BattleScreen game;
  private int tileKindCount;
  public byte[] tileKinds;
  /**
   * Bits of what drawEntity paints: 1 selection marker, 2 objects, 4 foes, 8 heroes, 16 distance
   * and range highlights; 255 enables all.
   */
  public int layerFlags;
  public int deployCount;
  public int extra;
  public int foeCount;
  public byte[] deployRows;
  public byte[] deployCols;
  /**
   * Limits of the current flood: most steps allowed and largest elevation change per step.
   */
  private int maxCost;
  private int tolerance;

  public Level(BattleScreen owner)
  {
    this.layerFlags = 255;
    this.game = owner;
    this.offsetX = 0;
    this.offsetY = 0;
  }

  /**
   * Reads a byte count and that many tile kinds, then a pair count, pairCount*2 x offsets and
   * pairCount y offsets; a read error is swallowed, leaving later arrays null or partly read.
   */
  public void loadTileKinds(DataInputStream stream)
  {
    try
    {
      this.tileKindCount = stream.readByte();
      this.tileKinds = new byte[this.tileKindCount];
      stream.readFully(this.tileKinds);
      this.pairCount = stream.readByte();
      this.overlayDx = new byte[this.pairCount << 1];
      this.overlayDy = new byte[this.pairCount];
      stream.readFully(this.overlayDx);
      stream.readFully(this.overlayDy);
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Moves the view so the projected point of cell (x, y), raised by its elevation, lands at (72,
   * 104); e.g. x 2, y 5, elevation 1 gives isoX 48 and isoY 46, so offsetX 24 and offsetY 58.
   */
  public void centerOn(int x, int y)
  {
    int isoXValue = isoX(x, y);
    int isoYValue = isoY(x, y, this.elevation[(x * this.height + y)]);
    this.offsetX = (72 - isoXValue);
    this.offsetY = (104 - isoYValue);
  }

  public void loadLevel(int levelIndex)
  {
    this.entityRow = null;
    this.entityCol = null;
    this.entityKind = null;
    this.entityVariant = null;
    this.entityMode = null;
    this.entityX = null;
    this.entityY = null;
    this.tileIndex = null;
    this.elevation = null;
    this.objectArg = null;
    this.cellFlags = null;
    this.distance = null;
    this.rangeMask = null;
    DataInputStream stream = this.archive.seekFrame((levelIndex * 2 + 0));
    try
    {
      // Width and height are signed bytes, so each is at most 127.
      this.width = stream.readByte();
      this.height = stream.readByte();
      this.cellCount = (this.width * this.height);
      this.tileIndex = new byte[this.cellCount];
      this.elevation = new byte[this.cellCount];
      this.objectArg = new byte[this.cellCount];
      this.cellFlags = new byte[this.cellCount];
      this.entityCount = stream.readShort();
      this.entityRow = new byte[this.entityCount];
      this.entityCol = new byte[this.entityCount];
      this.entityKind = new byte[this.entityCount];
      this.entityVariant = new byte[this.entityCount];
      this.entityMode = new byte[this.entityCount];
      this.entityX = new short[this.entityCount];
      this.entityY = new short[this.entityCount];
      // After the counts come four cell arrays, five entity byte arrays, then an x and a y short
      // for each entity in turn.
      stream.readFully(this.tileIndex);
      stream.readFully(this.elevation);
      stream.readFully(this.objectArg);
      stream.readFully(this.cellFlags);
      stream.readFully(this.entityRow);
      stream.readFully(this.entityCol);
      stream.readFully(this.entityKind);
      stream.readFully(this.entityVariant);
      stream.readFully(this.entityMode);
      int i = 0;
      while (i < this.entityCount)
      {
        this.entityX[i] = stream.readShort();
        this.entityY[i] = stream.readShort();
        ++i;
      }
      // Reset to 127 here so that loadObjects can then write deployment marks into distance.
      this.distance = new byte[this.cellCount];
      this.rangeMask = new byte[this.cellCount];
      resetDistances();
    }
    catch (Exception ignored)
    {
    }
    // loadObjects continues on the same stream, so it must follow the level body; it runs even if
    // that read failed, and the archive is closed only after it.
    loadObjects(stream);
    this.archive.close();
  }

  /**
   * Paints what sits on an entity's cell at that entity's position: highlights, then the selection
   * marker, then the occupant, each gated by a layerFlags bit.
   */
  private void drawEntity(Graphics graphics, int entity)
  {
    byte row = this.entityRow[entity];
    byte col = this.entityCol[entity];
    int cell = col + row * this.height;
    int x = this.entityX[entity] + this.offsetX;
    int y = this.entityY[entity] + this.offsetY;
    if ((this.layerFlags & 16) != 0)
    {
      // Any value other than 127, including the 1 set on deployment cells, shows the border
      // highlight.
      if (this.distance[cell] != 127)
        graphics.drawImage(this.game.borderImage, x, y, 20);
      if (this.rangeMask[cell] != 127)
        graphics.drawImage(this.game.tileImage, x, y, 20);
    }
    if (((this.layerFlags & 1) != 0) && (row == this.game.selRow) && (col == this.game.selCol))
    {
      graphics.drawImage(this.game.panelImage, x, y, 20);
      graphics.drawImage(this.game.frameImage, x + 10, y - 40 + this.game.animFrame, 20);
    }
    byte objValue = this.objectArg[cell];
    byte cellFlag = this.cellFlags[cell];
    // Bits 0x30 of cellFlags select the occupant: 0 means a 1-based object id (0 is empty), 16 an
    // index into heroes, 32 one into foes.
    switch (0x30 & cellFlag)
    {
    case 0:
      if ((objValue > 0) && ((this.layerFlags & 2) != 0))
      {
        // Two images per object id plus variant; e.g. objValue 3 with cellFlag 2 selects image 5,
        // overlayDx[5] and overlayDy[2].
        this.imageArchive.selectImage((0 + (objValue - 1) * 2 + (cellFlag >> 1)));
        graphics.drawImage(this.imageArchive.currentImage, x + this.overlayDx[((objValue << 1) - 2 + (cellFlag >> 1))], y + this.overlayDy[(objValue - 1)], 20);
      }
      break;
    case 16:
      if ((this.layerFlags & 8) != 0)
        this.game.drawUnit(graphics, this.game.heroes[objValue], x, y);
      break;
    case 32:
      if ((this.layerFlags & 4) != 0)
        this.game.drawUnit(graphics, this.game.foes[objValue], x, y);
      break;
    default:
    }
  }

  /**
   * Draws entities in stored order, so later ones cover earlier ones; positions at or beyond x 176
   * or y 208 are skipped, and modes 0 to 2 also skip entities whose 32x15 or 16x17 box lies wholly
   * left of or above the origin.
   */
  public void draw(Graphics graphics)
  {
    int entity = 0;
    while (entity < this.entityCount)
    {
      int x = this.entityX[entity] + this.offsetX;
      int y = this.entityY[entity] + this.offsetY;
      if ((x < 176) && (y < 208))
      {
        switch (this.entityMode[entity])
        {
        case 0:
          if (!((x + 32 <= 0) || (y + 15 <= 0)))
          {
            // Four variants per kind, kind counted from 1; e.g. kind 2, variant 3 selects image
            // 17.
            this.imageArchive.selectImage((10 + (this.entityKind[entity] - 1) * 4 + this.entityVariant[entity]));
            if (this.imageArchive.currentImage != null)
              graphics.drawImage(this.imageArchive.currentImage, x, y, 20);
            drawEntity(graphics, entity);
          }
          break;
        case 1:
        case 2:
          if (!((x + 16 <= 0) || (y + 17 <= 0)))
          {
            this.imageArchive.selectImage((66 + (this.entityKind[entity] - 1) * 4 + this.entityVariant[entity]));
            if (this.imageArchive.currentImage != null)
              graphics.drawImage(this.imageArchive.currentImage, x, y, 20);
          }
          break;
        // Mode 3 gets no left or top culling.
        case 3:
          drawEntity(graphics, entity);
        }
      }
      ++entity;
    }
  }

  /**
   * Reads the deployment count, a byte kept in extra and the foe count, then deployment rows and
   * columns, giving each deployment cell distance 1. Each foe then gets a random kind, its stored
   * facing and position, and is entered into cellFlags and objectArg. Read errors are swallowed,
   * keeping what was read so far.
   */
  private void loadObjects(DataInputStream stream)
  {
    this.deployRows = null;
    this.deployCols = null;
    try
    {
      this.deployCount = stream.readByte();
      this.extra = stream.readByte();
      this.foeCount = stream.readByte();
      this.deployRows = new byte[this.deployCount];
      this.deployCols = new byte[this.deployCount];
      stream.readFully(this.deployRows);
      stream.readFully(this.deployCols);
      int i = 0;
      while (i < this.deployCount)
      {
        this.distance[(this.deployCols[i] + this.deployRows[i] * this.height)] = 1;
        ++i;
      }
      this.game.foes = null;
      this.game.foes = new Hero[this.foeCount];
      i = 0;
      while (i < this.foeCount)
      {
        // Every level replaces the whole foe array.
        this.game.foes[i] = new Hero(GameScreen.randomInRange(0, Hero.entryCount - 1), 32);
        // Each foe record is three bytes: facing, row, col; reset runs only after the position is
        // set.
        this.game.foes[i].facing = stream.readByte();
        this.game.foes[i].row = stream.readByte();
        this.game.foes[i].col = stream.readByte();
        this.game.foes[i].reset();
        // Flag 32 marks a foe; objectArg then holds its index into foes rather than
        // an object id.
        this.cellFlags[(this.game.foes[i].col + (this.game.foes[i].row * this.height))] = 32;
        this.objectArg[(this.game.foes[i].col + (this.game.foes[i].row * this.height))] = (byte)i;
        ++i;
      }
      return;
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * 127 means unset: drawEntity shows no highlight there, findTarget skips such cells, and
   * relaxCell accepts any lower cost.
   */
  public void resetDistances()
  {
    int i = 0;
    while (i < this.cellCount)
    {
      this.distance[i] = 127;
      this.rangeMask[i] = 127;
      ++i;
    }
  }

  /**
   * Computes movement from cell (x, y): Hero.indexA gives the most steps and Hero.indexB the
   * largest climb per step, and each reachable cell receives its step count. rangeMask and
   * deployment marks are cleared too.
   */
  public void floodFrom(int heroIndex, int x, int y)
  {
    resetDistances();
    int cell = y + x * this.height;
    this.maxCost = Hero.indexA[heroIndex];
    this.tolerance = Hero.indexB[heroIndex];
    this.distance[cell] = 0;
    floodStep(x, y, (byte)0);
  }

  /**
   * Relaxes all four neighbours to cost+1 before entering any, then expands each that improved. A
   * cell reached again by a shorter path is expanded again; costs only fall and never pass
   * maxCost, so recursion is at most maxCost deep.
   */
  private void floodStep(int x, int y, byte cost)
  {
    byte here = this.elevation[(y + x * this.height)];
    byte left = relaxCell(x - 1, y, here, cost);
    byte right = relaxCell(x + 1, y, here, cost);
    byte up = relaxCell(x, y - 1, here, cost);
    byte down = relaxCell(x, y + 1, here, cost);
    if (left > 0)
      floodStep(x - 1, y, left);
    if (right > 0)
      floodStep(x + 1, y, right);
    if (up > 0)
      floodStep(x, y - 1, up);
    if (down > 0)
      floodStep(x, y + 1, down);
  }

  /**
   * Returns the new cost if the neighbour can be entered and improves, otherwise -1. Cells off the
   * grid, tiles of kind 3, climbs above tolerance and cells with an object, hero or foe are
   * refused; flag value 48 passes.
   */
  private byte relaxCell(int x, int y, int originElevation, byte cost)
  {
    if (x < 0)
      return -1;
    if (y < 0)
      return -1;
    if (x >= this.width)
      return -1;
    if (y >= this.height)
      return -1;
    int cell = y + x * this.height;
    // tileIndex counts from 1 into tileKinds.
    int kindIndex = this.tileIndex[cell] - 1;
    if (this.tileKinds[kindIndex] == 3)
      return -1;
    if (Math.abs(originElevation - this.elevation[cell]) > tolerance)
      return -1;
    byte cellFlag = this.cellFlags[cell];
    byte objValue = this.objectArg[cell];
    switch (0x30 & cellFlag)
    {
    case 0:
      if (objValue > 0)
        return -1;
      break;
    case 16:
    case 32:
      return -1;
    default:
    }
    byte nextCost = (byte)(cost + 1);
    // E.g. with maxCost 3, a step from cost 3 gives 4 and is refused, as is one that only equals
    // the stored distance.
    if ((this.maxCost >= nextCost) && (this.distance[cell] > nextCost))
    {
      this.distance[cell] = nextCost;
      return nextCost;
    }
    return -1;
  }

  /**
   * Follows the distance field from floodFrom: called with from equal to to at the start cell, it
   * returns the start's neighbour from which cells whose distance rises by one per step, within
   * the climb tolerance, reach target; -1 if none. Inner calls return the cell they step into, so
   * callers test only its sign. E.g. start 0, a 1, target 2: the call for a finds target, so the
   * top call returns a.
   */
  public int nextStep(int from, int to, int target, int tolerance)
  {
    if (from != to)
    {
      byte distFrom = this.distance[from];
      byte elevFrom = this.elevation[from];
      byte distTo = this.distance[to];
      byte elevTo = this.elevation[to];
      if (distFrom + 1 != distTo)
        return -1;
      if (Math.abs(elevFrom - elevTo) > tolerance)
        return -1;
      if (to == target)
        return target;
    }
    // ±1 steps along y within the row and ±height along x; distance rises each step, so the
    // recursion ends.
    if ((to % this.height > 0) && (nextStep(to, to - 1, target, tolerance) >= 0))
      return to - 1;
    if (((to + 1) % this.height > 0) && (nextStep(to, to + 1, target, tolerance) >= 0))
      return to + 1;
    if ((to + this.height < this.cellCount) && (nextStep(to, to + this.height, target, tolerance) >= 0))
      return to + this.height;
    if ((to >= this.height) && (nextStep(to, to - this.height, target, tolerance) >= 0))
      return to - this.height;
    return -1;
  }

  /**
   * Marks with 64 each cell within Manhattan distance range of (x, y) whose elevation is within
   * tolerance of the origin's, scanning only the clamped square around it; distance is cleared as
   * well.
   */
  public void markRange(int range, int tolerance, int x, int y)
  {
    resetDistances();
    int cell = y + x * this.height;
    byte baseElev = this.elevation[cell];
    int x0 = Math.max(x - range, 0);
    int x1 = Math.min(x + range, this.width - 1);
    int y0 = Math.max(y - range, 0);
    int y1 = Math.min(y + range, this.height - 1);
    for (int cx = x0; cx <= x1; cx++)
    {
      for (int cy = y0; cy <= y1; cy++)
      {
        if (((Math.abs(cx - x) + Math.abs(cy - y)) <= range) && (Math.abs(baseElev - this.elevation[cy + cx * this.height]) <= tolerance))
          this.rangeMask[(cy + cx * this.height)] = 64;
      }
    }
    // The origin is marked whatever the checks gave.
    this.rangeMask[(y + x * this.height)] = 64;
  }

  /**
   * Hero.tableA packs range in the high nibble and tolerance in the low one, so 0x32 gives range 3
   * and tolerance 2. Returns the first cell, scanning x then y upward, that has a distance set,
   * holds no object, no hero and no foe except at allowedCell, lies within range but not on the
   * origin, and is within tolerance of the origin's elevation.
   */
  public int findTarget(int heroIndex, int allowedCell, int x, int y)
  {
    int range = Hero.tableA[heroIndex] >> 4;
    int tol = Hero.tableA[heroIndex] & 0xF;
    int cell = y + x * this.height;
    byte baseElev = this.elevation[cell];
    int x0 = Math.max(x - range, 0);
    int x1 = Math.min(x + range, this.width - 1);
    int y0 = Math.max(y - range, 0);
    int y1 = Math.min(y + range, this.height - 1);
    for (int cx = x0; cx <= x1; cx++)
    {
      for (int cy = y0; cy <= y1; cy++)
      {
        int candidate = cy + cx * this.height;
        if (this.distance[candidate] == 127)
          continue;
        byte objValue = this.objectArg[candidate];
        switch (this.cellFlags[candidate] & 0x30)
        {
        case 0:
          if (objValue > 0)
            continue;
          break;
        case 16:
          continue;
        case 32:
          if (candidate != allowedCell)
            continue;
          break;
        default:
        }
        int dist = Math.abs(cx - x) + Math.abs(cy - y);
        if ((dist <= range) && (dist != 0) && (Math.abs(baseElev - this.elevation[candidate]) <= tol))
          return cy << 8 | cx;
      }
    }
    return -1;
  }

  /**
   * Each step in x or y moves 8 pixels down, each elevation level 10 pixels up.
   */
  public static int isoY(int x, int y, int elevation)
  {
    return (x + y) * 8 - elevation * 10;
  }

  /**
   * A step in y moves 16 pixels right, a step in x 16 pixels left.
   */
  public static int isoX(int x, int y)
  {
    return (y - x) * 16;
  }
}
