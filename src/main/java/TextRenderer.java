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
			int size = i * 4;

			int font_ascent  = GameCanvas.fontMetrics[size + 0];
			int font_leading = GameCanvas.fontMetrics[size + 1];

			int font_descent = GameCanvas.fontMetrics[size + 3];
			int font_padding = GameCanvas.fontMetrics[size + 2];

			ascentOffset[i]  = (font_ascent - font_descent) + font_padding;
			descentOffset[i] = (font_ascent - font_descent) + font_leading + 1;
		}
	}

	public TextRenderer()
	{
	}

	public static void loadFont(int fontIndex)
	{
		if(GameCanvas.fontEnabled[fontIndex] == 0)
		{
			if(glyphSets[fontIndex] != null)
				return;

			try
			{
				// Bitmap font: metrics and glyph rectangles come from one
				// resource, the glyph sheet from another

				int size = GameCanvas.fontMap[(fontIndex << 1) + 0];
				byte[] mapData = ResourceLoader.loadResource(GameCanvas.emptyInts[(size << 1) + 1]);
				DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(mapData));

				rowHeight[fontIndex] = inputStream.readByte();
				charSpacing[fontIndex] = inputStream.readByte();
				TextRenderer.lineHeight[fontIndex] = inputStream.readByte();
				byte extraHeight = inputStream.readByte();
				maxHeight[fontIndex] = TextRenderer.lineHeight[fontIndex] + extraHeight;
				byte charCount = inputStream.readByte();

				String charString = inputStream.readUTF();
				glyphChars[fontIndex] = charString.toCharArray();

				byte[] widths = new byte[charCount];
				short[] coords = new short[charCount * 2];

				for(int i = 0; i < charCount; ++i)
					widths[i] = inputStream.readByte();

				for(int i = 0; i < charCount * 2; ++i)
					coords[i] = inputStream.readShort();

				byte[] imageData = ResourceLoader.loadResource(GameCanvas.emptyInts[size << 1]);
				Sprite source;
				int paletteId;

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
					glyphs[i] = new Sprite(source, sx, sy, width, lineHeight[fontIndex], false);
				}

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

			int fontStyle = GameCanvas.fontStyles[fontIndex << 1];
			lineHeight[fontIndex] = ascentOffset[fontStyle];
			maxHeight[fontIndex]  = descentOffset[fontStyle];
			charSpacing[fontIndex] = GameCanvas.fonts[fontStyle].charWidth('W');
		}
	}

	public static int stringWidth(int styleIndex, String text)
	{
		if(GameCanvas.fontEnabled[styleIndex] == -1)
			return Font.getDefaultFont().stringWidth(text);
		else
			return GameCanvas.fonts[GameCanvas.fontStyles[styleIndex << 1]].stringWidth(text);
	}

	public static void drawString(int styleIndex, Graphics graphics, String text, int fontIndex, int anchor, int fontSize)
	{
		if(GameCanvas.fontEnabled[styleIndex] == -1)
			return;

		if(text == null)
			text = "null";

		int fontStyle = GameCanvas.fontStyles[(styleIndex << 1) + 1];
		if(fontStyle != -1)
			graphics.setColor(fontStyle);

		int fontFace = GameCanvas.fontStyles[styleIndex << 1];
		Font font = GameCanvas.fonts[fontFace];

		if((fontSize & Graphics.HCENTER) > 0)
			fontIndex -= stringWidth(styleIndex, text) >> 1;
		else if((fontSize & Graphics.RIGHT) > 0)
			fontIndex = fontIndex - stringWidth(styleIndex, text) + 1;

		if((fontSize & Graphics.BASELINE) > 0)
			anchor -= lineHeight[styleIndex];
		else if((fontSize & Graphics.BOTTOM) > 0)
			anchor -= lineHeight[styleIndex] + 2;

		if((fontSize & Graphics.VCENTER) > 0)
			anchor -= lineHeight[styleIndex] >> 1;

		graphics.setFont(font);
		graphics.drawString(text, fontIndex, anchor - GameCanvas.fontMetrics[fontFace * 4 + 3], Graphics.TOP | Graphics.LEFT);
	}

}
