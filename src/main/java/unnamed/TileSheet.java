/*
 * Splits one image into a grid of equal tiles and draws a chosen tile by copying its source
 * rectangle through GameScreen.drawImageClipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet
{
  public Image image;
  public int columns;
  public int rows;
  public int tileWidth;
  public int tileHeight;

  public TileSheet(Image source, int tileWidth, int tileHeight)
  {
    try
    {
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.image = source;
      // Integer division drops partial tiles at the right and bottom edges; a null image or zero
      // size throws here, is swallowed, and leaves columns and rows at 0.
      this.columns = (this.image.getWidth() / this.tileWidth);
      this.rows = (this.image.getHeight() / this.tileHeight);
    }
    catch (Exception ignored)
    {
    }
  }

  public void drawTile(Graphics graphics, int x, int y, int col, int row)
  {
    // E.g. col 2, row 1 with 16x16 tiles copies from (32, 16).
    GameScreen.drawImageClipped(graphics, this.image, x, y, col * this.tileWidth, row * this.tileHeight, this.tileWidth, this.tileHeight);
  }
}
