// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils,
// written for this project. MicroEmulator's mutable images are opaque, so the
// ARGB pixels of each image made by createImage are remembered beside it.
// The image behind a Graphics is found through MicroEmulator's
// DisplayGraphics.getImage(), called by reflection: the MIDlet class loader
// holds its own copy of that interface, so a cast or instanceof fails.
package com.nokia.mid.ui;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	private static final Map argbOfImage = new WeakHashMap();

	private DirectUtils()
	{
	}

	public static Image createImage(byte[] data, int offset, int length)
	{
		Image decoded = Image.createImage(data, offset, length);
		int width = decoded.getWidth();
		int height = decoded.getHeight();
		int[] argb = new int[width * height];
		decoded.getRGB(argb, 0, width, 0, 0, width, height);

		Image image = Image.createImage(width, height);
		image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);

		synchronized(argbOfImage)
		{
			argbOfImage.put(image, argb);
		}
		return image;
	}

	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new Direct(g);
	}

	static Image imageOf(Graphics g)
	{
		try
		{
			Method getImage = g.getClass().getMethod("getImage", new Class[0]);
			return (Image)getImage.invoke(g, new Object[0]);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	static int[] argbOf(Image image)
	{
		int[] argb;
		synchronized(argbOfImage)
		{
			argb = (int[])argbOfImage.get(image);
		}

		if(argb == null)
		{
			argb = new int[image.getWidth() * image.getHeight()];
			image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		}
		return argb;
	}

	private static final class Direct
	implements DirectGraphics
	{
		private final Graphics g;

		Direct(Graphics g)
		{
			this.g = g;
		}

		public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
		{
			Image image = imageOf(g);
			if(image == null)
				throw new IllegalArgumentException("not an image graphics");

			int[] argb = argbOf(image);
			int imageWidth = image.getWidth();

			for(int row = 0; row < height; ++row)
			{
				for(int col = 0; col < width; ++col)
				{
					int c = argb[(y + row) * imageWidth + x + col];
					int p = ((c >> 12) & 0xf00) | ((c >> 8) & 0xf0) | ((c >> 4) & 0xf);
					if(format == TYPE_USHORT_4444_ARGB)
						p |= (c >>> 16) & 0xf000;
					pixels[offset + row * scanlength + col] = (short)p;
				}
			}
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
		{
			boolean alpha = format == TYPE_USHORT_4444_ARGB && transparency;
			int rotation = manipulation & 0x1ff;
			int turns = rotation == ROTATE_90 ? 1 : rotation == ROTATE_180 ? 2 : rotation == ROTATE_270 ? 3 : 0;
			boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
			boolean flipV = (manipulation & FLIP_VERTICAL) != 0;

			int outWidth = (turns & 1) != 0 ? height : width;
			int outHeight = (turns & 1) != 0 ? width : height;
			int[] out = new int[outWidth * outHeight];

			for(int row = 0; row < height; ++row)
			{
				for(int col = 0; col < width; ++col)
				{
					int p = pixels[offset + row * scanlength + col] & 0xffff;
					int a = alpha ? (p >> 12) & 0xf : 0xf;
					int c = (a << 28) | (a << 24)
						| ((p & 0xf00) << 12) | ((p & 0xf00) << 8)
						| ((p & 0xf0) << 8) | ((p & 0xf0) << 4)
						| ((p & 0xf) << 4) | (p & 0xf);

					// Flips first, then the counter-clockwise rotation

					int sx = flipH ? width - 1 - col : col;
					int sy = flipV ? height - 1 - row : row;
					int dx;
					int dy;

					switch(turns)
					{
						case 1:
							dx = sy;
							dy = width - 1 - sx;
							break;
						case 2:
							dx = width - 1 - sx;
							dy = height - 1 - sy;
							break;
						case 3:
							dx = height - 1 - sy;
							dy = sx;
							break;
						default:
							dx = sx;
							dy = sy;
							break;
					}
					out[dy * outWidth + dx] = c;
				}
			}

			// MicroEmulator's drawRGB ignores alpha, translate and clip, so
			// the pixels go through an image and drawImage instead

			Image image = Image.createRGBImage(out, outWidth, outHeight, alpha);
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
