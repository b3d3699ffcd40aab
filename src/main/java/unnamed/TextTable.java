/*
 * Holds strings read from one stream block: an unsigned count, count + 1 start offsets, then a
 * length-prefixed UTF-8 text. Entry i is the text between offsets i and i + 1, and an out-of-range
 * index gives an empty string. splitLines separately breaks a string into lines that fit a pixel
 * width.
 */
package unnamed;

import java.io.DataInputStream;

public class TextTable
{
  public int entryCount;
  private String text;
  private short[] offsets;

  public TextTable(DataInputStream in)
  {
    try
    {
      entryCount = in.readUnsignedShort();
      offsets = new short[entryCount + 1];

      for (int i = 0; i <= entryCount; ++i) {
        offsets[i] = in.readShort();
      }

      int length = in.readInt();
      byte[] bytes = new byte[length];
      in.readFully(bytes, 0, length);
      text = new String(bytes, 0, length, "UTF-8");
    }
    catch (Exception ignored) {
    }
    System.gc();
  }

  public String getEntry(int index) {
    if ((index >= 0) && (index < entryCount)) {
      return text.substring(offsets[index], offsets[(index + 1)]);
    }
    return "";
  }

  // Result[0] holds the line count, the following entries the length of each line
  public static byte[] splitLines(String text, int maxWidth, int minChars) {
    int length = text.length();
    int count = minChars;
    int start = 0;
    int lines = 0;
    byte[] result = new byte[length / minChars + 2];
    while (true) {
      if (length <= start + count) {
        lines++;
        result[lines] = (byte)(length - start);
        result[0] = (byte)lines;
        return result;
      }
      // Greedy wrap: each line grows one character at a time from minChars until one more
      // character would exceed maxWidth in the small font. The last line takes whatever text
      // remains.
      if (GameCanvas.smallFont.substringWidth(text, start, count + 1) > maxWidth)
      {
        lines++;
        result[lines] = (byte)count;
        start += count;
        count = minChars;
        continue;
      }
      count++;
    }
  }
}
