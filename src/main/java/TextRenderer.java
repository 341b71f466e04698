/*
 * Draws text in an indexed style, using either a bitmap font built from resources or a system font
 * from GameCanvas.fonts. The static block turns the four fontMetrics values of each system font
 * into two heights. loadFont then fills lineHeight, maxHeight and charSpacing for one index, and
 * for a bitmap font it also cuts glyph sprites out of a sheet. drawString draws through Graphics
 * with the system font chosen by fontStyles, placed by its anchor and lineHeight.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	// Maintains what might be considered a font atlas used for drawing some
	// game text

	private static int[] ascentOffset = new int[GameCanvas.fonts.length];
	private static int[] descentOffset = new int[GameCanvas.fonts.length];
	/**
	 * One entry per font index; a bitmap font stays null until loadFont has built it.
	 */
	private static Sprite[][] glyphSets = new Sprite[2][];
	private static char[][] glyphChars = new char[2][];
	private static int[] rowHeight = new int[2];
	public static int[] charSpacing = new int[2];

	public static int[] lineHeight = new int[2];
	public static int[] maxHeight = new int[2];

	static
	{
		// Precomputes metrics

		for(int i = 0; i < GameCanvas.fonts.length; ++i)
		{
			int offset = i * 4;

			int ascent  = GameCanvas.fontMetrics[offset + 0];
			int leading = GameCanvas.fontMetrics[offset + 1];

			int descent = GameCanvas.fontMetrics[offset + 3];
			int padding = GameCanvas.fontMetrics[offset + 2];

			// Font 0 (9,3,2,0) gives ascentOffset 9-0+2=11 and descentOffset 9-0+3+1=13; font 1
			// (12,3,2,0) gives 14 and 16.
			ascentOffset[i]  = (ascent - descent) + padding;
			descentOffset[i] = (ascent - descent) + leading + 1;
		}
	}

	public TextRenderer()
	{
	}

	public static void loadFont(int fontIndex)
	{
		// A bitmap font is built once; a later call returns early.
		if(GameCanvas.fontEnabled[fontIndex] == 0)
		{
			if(glyphSets[fontIndex] != null)
				return;

			try
			{
				// Bitmap font: metrics and glyph rectangles come from one
				// resource, the glyph sheet from another

				int resourceIndex = GameCanvas.fontMap[(fontIndex << 1) + 0];
				byte[] mapData = ResourceLoader.loadResource(GameCanvas.fontResourceIds[(resourceIndex << 1) + 1]);
				DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(mapData));

				// The map holds five signed bytes (row height, spacing, line height, extra height,
				// count), a UTF string of characters, count widths, then count x,y short pairs.
				rowHeight[fontIndex] = inputStream.readByte();
				charSpacing[fontIndex] = inputStream.readByte();
				TextRenderer.lineHeight[fontIndex] = inputStream.readByte();
				byte extraHeight = inputStream.readByte();
				maxHeight[fontIndex] = TextRenderer.lineHeight[fontIndex] + extraHeight;
				// Counts over 127 read as negative, so the arrays below throw, the catch swallows
				// it and no glyphs are stored.
				byte charCount = inputStream.readByte();

				String charString = inputStream.readUTF();
				glyphChars[fontIndex] = charString.toCharArray();

				byte[] widths = new byte[charCount];
				short[] coords = new short[charCount * 2];

				for(int i = 0; i < charCount; ++i)
					widths[i] = inputStream.readByte();

				for(int i = 0; i < charCount * 2; ++i)
					coords[i] = inputStream.readShort();

				byte[] imageData = ResourceLoader.loadResource(GameCanvas.fontResourceIds[resourceIndex << 1]);
				Sprite source;
				int paletteId;

				// With no palette the sheet is decoded as is; otherwise sheet and palette go
				// through AppContext.mergePalette first.
				if((paletteId = GameCanvas.fontMap[(fontIndex << 1) + 1]) == -1)
				{
					source = new Sprite(imageData, "font " + fontIndex);
				}
				else
				{
					byte[] paletteData = ResourceLoader.loadResource(paletteId);
					source = new Sprite(AppContext.mergePalette(imageData, paletteData), "font " + fontIndex + " plt " + paletteId);
				}

				Sprite[] glyphs = new Sprite[charCount];
				for(int i = 0; i < glyphs.length; ++i)
				{
					byte width  = widths[i];
					short sx = coords[i << 1];
					short sy = coords[(i << 1) + 1];
					// Each glyph is widths[i] wide and lineHeight tall, copied as opaque (444).
					glyphs[i] = new Sprite(source, sx, sy, width, lineHeight[fontIndex], false);
				}

				// Set only once every glyph is built, so a failure leaves the entry null and a
				// later call tries again.
				glyphSets[fontIndex] = glyphs;
				inputStream.close();
			}
			catch(Exception ex)
			{
			}
		}
		else
		{
			// System font: metrics come from the precomputed tables

			int fontFace = GameCanvas.fontStyles[fontIndex << 1];
			// Style 0 gives fontStyles[0]=1, font face 1, so lineHeight 14 and maxHeight 16;
			// charSpacing is the width of 'W'.
			lineHeight[fontIndex] = ascentOffset[fontFace];
			maxHeight[fontIndex]  = descentOffset[fontFace];
			charSpacing[fontIndex] = GameCanvas.fonts[fontFace].charWidth('W');
		}
	}

	public static int stringWidth(int styleIndex, String text)
	{
		if(GameCanvas.fontEnabled[styleIndex] == -1)
			return Font.getDefaultFont().stringWidth(text);
		else
			return GameCanvas.fonts[GameCanvas.fontStyles[styleIndex << 1]].stringWidth(text);
	}

	public static void drawString(int styleIndex, Graphics graphics, String text, int x, int y, int anchor)
	{
		if(GameCanvas.fontEnabled[styleIndex] == -1)
			return;

		if(text == null)
			text = "null";

		// Style 0 sets 0xffffff; style 1 has -1, so the current color stays.
		int color = GameCanvas.fontStyles[(styleIndex << 1) + 1];
		if(color != -1)
			graphics.setColor(color);

		int fontFace = GameCanvas.fontStyles[styleIndex << 1];
		Font font = GameCanvas.fonts[fontFace];

		// HCENTER wins over RIGHT; text 40 wide at x=100 starts at 80 when centered, or at 61 with
		// RIGHT, so its last pixel lands on x.
		if((anchor & Graphics.HCENTER) > 0)
			x -= stringWidth(styleIndex, text) >> 1;
		else if((anchor & Graphics.RIGHT) > 0)
			x = x - stringWidth(styleIndex, text) + 1;

		// BASELINE lifts the text by lineHeight, BOTTOM by lineHeight+2; VCENTER is applied on top
		// of either.
		if((anchor & Graphics.BASELINE) > 0)
			y -= lineHeight[styleIndex];
		else if((anchor & Graphics.BOTTOM) > 0)
			y -= lineHeight[styleIndex] + 2;

		if((anchor & Graphics.VCENTER) > 0)
			y -= lineHeight[styleIndex] >> 1;

		graphics.setFont(font);
		// Always drawn TOP|LEFT after the manual shifts, raised by the font's descent metric,
		// which is 0 for both fonts here.
		graphics.drawString(text, x, y - GameCanvas.fontMetrics[fontFace * 4 + 3], Graphics.TOP | Graphics.LEFT);
	}

}
