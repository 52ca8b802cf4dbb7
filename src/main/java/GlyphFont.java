/*
 * Draws text from a bitmap font. configure records, for each byte value, where that character's
 * cell sits in one glyph image. drawText then copies each character to the screen by clipping to a
 * single cell and drawing the whole image shifted so that cell lands at the pen position.
 * configure must run before drawText, and the uppercase, centered and rightAligned flags are read
 * anew on every draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont
{
	public Image glyphImage;
	public int[] glyphX = new int[256];
	public int[] glyphY = new int[256];
	public boolean uppercase = true;
	public boolean centered = false;
	public boolean rightAligned = false;
	/**
	 * configure sets advance to cellWidth, but it can be changed afterwards to space characters
	 * closer or wider than the cells.
	 */
	public int cellWidth = 0;
	public int cellHeight = 0;
	public int advance = 0;

	public final void configure( String glyphOrder, Image image, int cellWidth, int cellHeight, boolean uppercase)
	{
		this.glyphImage		= image;
		this.uppercase		= uppercase;
		this.cellWidth		= cellWidth;
		this.advance		= cellWidth;

		this.cellHeight		= cellHeight;

		byte[]	glyphBytes	= glyphOrder.getBytes();
		// Cells wrap to the next row once this many fit across the image width.
		int cellsPerRow		= image.getWidth() / cellWidth;

		int		charOffsetX	= 0;
		int		charOffsetY	= 0;
		int		col			= 0;
		int		c			= 0;

		// Any byte not named in glyphOrder keeps (0,0) and so draws the first cell.
		for (c = 0; c < 256; c++)
		{
			glyphX[c] = 0;
			glyphY[c] = 0;
		}

		// Glyphs are laid out in rows of cells, left to right, in the order given
		for ( int i = 0; i < glyphBytes.length; i++)
		{
			int j = glyphBytes[i];
			j &= 255;
			// A byte listed twice keeps the position of its last occurrence.
			glyphX[j] = charOffsetX;
			glyphY[j] = charOffsetY;
			col++;
			if( col >= cellsPerRow)
			{
				charOffsetX = 0;
				charOffsetY += cellHeight;
				col = 0;
			}
			else
			{
				charOffsetX += cellWidth;
			}
		}
	}

	public final void drawText( String text, int destX, int destY, Graphics g)
	{
		int originalClipX = g.getClipX();
		int originalClipY = g.getClipY();
		int originalClipW = g.getClipWidth();
		int originalClipH = g.getClipHeight();

		if( uppercase)
			text = text.toUpperCase();

		byte[] bytes = text.getBytes();

		if( centered)
			destX -= bytes.length * advance >> 1;

		if( rightAligned)
			destX -= bytes.length * advance;

		for ( int i = 0; i < bytes.length; i++)
		{
			int charId = bytes[i];
			charId &= 255;

			// setClip replaces the caller's clip, which is why it was saved above and is restored
			// after the loop.
			g.setClip(destX, destY, cellWidth, cellHeight);
			g.drawImage(glyphImage, (destX - glyphX[charId]), (destY - glyphY[charId]), Graphics.TOP | Graphics.LEFT);
			destX += advance;
		}
		
		g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
	}
}
