/*
 * Reads frames from a resource whose header is a count byte followed by that many int offsets into
 * the data after the header. Frames can be read in order from the open stream, with seekFrame to
 * jump. Frames below the chunk index given to the constructor can instead be built from bytes held
 * in memory and kept in a use-counted cache. cursor records which frame the stream is positioned
 * at, and sequential reads depend on the two matching.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ResourceImages
{
  private char resourceName;
  public int frameCount = 0;
  private int chunkIndex = 0;
  private byte[] chunkData;
  private int[] offsets;
  public Image currentImage;
  private DataInputStream stream;
  private int cursor;
  private int cacheSize = 128;
  private Image[] cacheImages;
  private short[] cacheKeys;
  private int[] cacheUses;
  private byte[] cacheArgs; private int cacheNext = 0;

  public ResourceImages(char name, int chunk, int cacheSlots) { resourceName = name;
    chunkIndex = chunk;
    cursor = 0;
    try {
      stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(resourceName).toString()));
      frameCount = stream.readUnsignedByte();
      offsets = new int[frameCount];
      for (int i = 0; i < frameCount; ++i) {
        offsets[i] = stream.readInt();
      }
    }
    catch (Exception ignored) {
    }
    cacheSize = cacheSlots;
    loadChunk();
    // After construction, the stream sits at the start of frame chunkIndex because loadChunk
    // consumed everything before it, and cursor records that position.
    cursor = chunkIndex; }

  private void loadChunk()
  {
    if (chunkIndex <= 0) {
      return;
    }
    try
    {
      // Loads the data of all frames before chunkIndex. buildImage then uses the header offsets
      // directly as positions in chunkData.
      chunkData = new byte[offsets[chunkIndex]];
      stream.readFully(chunkData);
    }
    catch (Exception ignored)
    {
    }
    if (cacheSize > 0) {
      cacheImages = new Image[cacheSize];

      cacheKeys = new short[cacheSize];
      cacheUses = new int[cacheSize];
      cacheArgs = new byte[cacheSize];

      clearCache();
    }
  }

  public DataInputStream seekFrame(int frame) {
    closeQuietly(stream);
    try {
      stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(resourceName).toString()));
      // The header is 1 count byte plus 4 bytes per offset. For example, with 3 frames and
      // offsets[2] = 500, the stream skips 513 bytes to reach frame 2.
      stream.skipBytes((frameCount << 2) + 1 + offsets[frame]);

    }
    catch (Exception ex)
    {
      closeQuietly(stream);
    }

    cursor = frame;

    return stream;
  }

  public void close() {
    closeQuietly(stream);
    stream = null;
  }

  public static void closeQuietly(DataInputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (Exception ignored) {
      }
    }
    in = null;
  }

  public DataInputStream nextFrame() {
    ++cursor;
    return stream;
  }

  public Image readImage() {
    Image image = null;
    try {
      // Size is the gap to the next offset, so the last offset acts as an end marker and cursor
      // must stay below frameCount - 1.
      byte[] bytes = new byte[offsets[(cursor + 1)] - offsets[cursor]];
      stream.readFully(bytes);
      image = Image.createImage(bytes, 0, bytes.length);
      bytes = null;
    } catch (Exception ignored) {
    }
    ++cursor;
    return image;
  }

  public int frameSize() {
    return offsets[(cursor + 1)] - offsets[cursor];
  }

  // Returns a cached image or replaces a free or least used cache entry
  private Image getCached(int key, byte[] palette, int paletteIndex) {
    if (cacheSize > 0) {
      for (int i = 0; i < cacheSize; ++i) {
        if ((cacheKeys[i] == key) && ((palette == null) || (cacheArgs[i] == paletteIndex)))
        {
          cacheUses[i]++;
          return cacheImages[i];
        }
      }
      int fewestUses = 99999;
      int victim = 0;
      int checked = 0;
      // An entry matches on key alone when no palette is given, and on key plus palette index
      // otherwise. On a miss, the scan starts at cacheNext and wraps: the first empty entry (key
      // -1) is taken at once, otherwise the entry with the fewest uses is replaced.
      for (int j = cacheNext; checked < cacheSize; ++j) {
        if (j >= cacheSize)
          j = 0;
        if (cacheKeys[j] == -1) {
          victim = j;
          break;
        }
        if (cacheUses[j] < fewestUses) {
          fewestUses = cacheUses[j];
          victim = j;
        }
        ++checked;
      }

      cacheImages[victim] = buildImage(key, palette, paletteIndex);

      cacheUses[victim] = 1;
      cacheKeys[victim] = ((short)key);
      cacheArgs[victim] = ((byte)paletteIndex);
      return cacheImages[victim];
    }
    return buildImage(key, palette, paletteIndex);
  }

  public void clearCache() {
    currentImage = null;
    for (int i = 0; i < cacheSize; ++i) {
      cacheKeys[i] = -1;
      cacheUses[i] = 0;
      cacheImages[i] = null;
      cacheArgs[i] = -1;
    }
  }

  public void selectImage(int index) { currentImage = null;
    currentImage = getCached(index, null, -1);
  }

  public Image buildImage(int index, byte[] palette, int paletteIndex) {
    Image image = null;
    try {
      int start = offsets[index];
      int length = offsets[(index + 1)] - offsets[index];
      if (length == 0) {
        return null;
      }
      if (palette != null) {
        // Patch the chosen palette into the image data, 41 bytes after its start
        int size = palette[0] * 3 + 4;
        System.arraycopy(palette, paletteIndex * size + 1, chunkData, start + 41, size);
      }

      image = Image.createImage(chunkData, start, length);
    }
    catch (Exception ignored) {
    }
    return image;
  }
}
