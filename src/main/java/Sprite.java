/*
 * Holds an image as 16-bit pixels read through the Nokia DirectGraphics API and draws them with
 * drawPixels, moved by offsetX and offsetY and using the manipulation in rotation. A sprite comes
 * from decoded image bytes, from a rectangle cut out of another sprite (splitGrid, splitByWidth),
 * or from another sprite's pixel array shared under a transform. applyTransform shifts the draw
 * offsets to fit that transform.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
implements Palette
{
	// Sprite pixel data with drawing offsets and a transform

	private short[] pixels;
	public short width;
	public short height;
	/**
	 * Passed as the manipulation argument to drawPixels; 0 draws untransformed, else one of the
	 * transforms values.
	 */
	public int rotation;
	public byte offsetX;
	public byte offsetY;
	/**
	 * Used only by the horizontal-flip case of applyTransform.
	 */
	public byte flipAxis;
	public byte pad;
	/**
	 * Format code for drawPixels: 4444 keeps the alpha nibble, 444 ignores it and is set for
	 * opaque cut-outs.
	 */
	private int pixelFormat;
	private static final int[] transforms;

	public Sprite(int resourceId, String path)
	{
		pixelFormat = 4444;
		byte[] imageData = ResourceLoader.loadResource(resourceId);
		loadImage(imageData);
	}

	public Sprite(byte[] imageData, String name)
	{
		pixelFormat = 4444;
		loadImage(imageData);
	}

	private void loadImage(byte[] imageData)
	{
		// Any failure is swallowed; if decoding fails, the sprite keeps zero size and null pixels.
		try
		{
			// Decode the image and read its pixels in 4444 ARGB format

			Image image = DirectUtils.createImage(imageData, 0, imageData.length);

			width  = (short)image.getWidth();
			height = (short)image.getHeight();

			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
			// Row-major, width shorts per row, which is also the scan length given to getPixels.
			pixels = new short[width * height];
			directGraphics.getPixels(pixels, 0, width, 0, 0, width, height, 4444);
		}
		catch(Exception _ex)
		{
		}
	}

	public Sprite(Sprite sourceSprite, int sourceLeft, int sourceTop, int srcWidth, int srcHeight, boolean hasTransparency)
	{
		pixelFormat = 4444;
		width  = (short)srcWidth;
		height = (short)srcHeight;

		pixels = new short[srcWidth * srcHeight];

		for(int row = 0; row < srcHeight; ++row)
			System.arraycopy(sourceSprite.pixels, (row + sourceTop) * sourceSprite.width + sourceLeft, pixels, row * srcWidth, srcWidth);

		// Opaque cut-outs use 444, so their alpha bits are ignored when drawn.
		if(!hasTransparency)
			pixelFormat = 444;
	}

	public Sprite(Sprite source, int transformIndex)
	{
		pixelFormat = 4444;
		width      = source.width;
		height     = source.height;
		offsetX    = source.offsetX;
		offsetY    = source.offsetY;
		flipAxis   = source.flipAxis;
		pad        = source.pad;
		// transformIndex counts from 1: 1 is horizontal flip, up to 5 for 270 degrees, and 0
		// throws. The pixel array is shared with the source, not copied.
		rotation   = transforms[transformIndex - 1];
		this.pixels = source.pixels;
	}

	private Sprite[] splitGrid(int cellWidth, int cellHeight)
	{
		int columns = width / cellWidth;
		int rows;
		// Integer division drops partial cells: a 50-wide sheet with 16-wide cells gives 3
		// columns.
		Sprite[] result = new Sprite[(rows = height / cellHeight) * columns];
		int i = 0;

		for(int row = 0; row < rows; ++row)
		{
			for(int col = 0; col < columns; ++col)
				result[i++] = new Sprite(this, col * cellWidth, row * cellHeight, cellWidth, cellHeight, true);
		}

		return result;
	}

	public final Sprite[] splitByWidth(int frameCount)
	{
		// A 96-wide strip with 4 frames gives four 24-wide sprites, all marked transparent.
		return splitGrid(width / frameCount, height);
	}

	public final void draw(Graphics graphics, int destX, int destY)
	{
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		// draw, drawCopy and drawOverlay issue the same call.
		directGraphics.drawPixels(pixels, true, 0, width, destX + offsetX, destY + offsetY, width, height, rotation, pixelFormat);
	}

	public final void drawCopy(Graphics graphics, int destX, int destY)
	{
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		directGraphics.drawPixels(pixels, true, 0, width, destX + offsetX, destY + offsetY, width, height, rotation, pixelFormat);
	}

	public final void drawOverlay(Graphics graphics, int destX, int destY)
	{
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		directGraphics.drawPixels(pixels, true, 0, width, destX + offsetX, destY + offsetY, width, height, rotation, pixelFormat);
	}

	public final void drawAnchored(Graphics graphics, int destX, int destY, int anchor)
	{
		// Anchor shifts come before the offsets: a 20-wide sprite with HCENTER at x=100 starts at
		// 90 plus offsetX.
		if((anchor & Graphics.RIGHT) != 0)
			destX -= width;
		else if((anchor & Graphics.HCENTER) != 0)
			destX -= width >> 1;

		if((anchor & Graphics.BOTTOM) != 0)
			destY -= height;
		else if((anchor & Graphics.VCENTER) != 0)
			destY -= height >> 1;

		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		directGraphics.drawPixels(pixels, true, 0, width, destX + offsetX, destY + offsetY, width, height, rotation, pixelFormat);
	}

	public final void applyTransform()
	{
		// Changes the offsets in place, so each call applies the shift again. Example for 180:
		// width 16, offsetX 2 becomes 13.
		switch(rotation)
		{
			case 8192:
				offsetX = (byte)(flipAxis - (width + offsetX));
				break;
			case 16384:
				offsetY = (byte)(-offsetY);
				break;
			case 90:
				byte oldX = offsetX;
				offsetX = offsetY;
				offsetY = oldX;
				break;
			case 180:
				offsetX = (byte)(width - offsetX - 1);
				offsetY = (byte)(height - offsetY - 1);
				break;
			case 270:
				byte oldY = offsetY;
				offsetY = (byte)(height - offsetX - 1);
				offsetX = (byte)(width - oldY - 1);
				break;
		}
	}

	static
	{
		// Horizontal flip, vertical flip, and 90, 180, 270 degree rotations

		transforms = new int[]{ 8192, 16384, 90, 180, 270 };
	}

}
