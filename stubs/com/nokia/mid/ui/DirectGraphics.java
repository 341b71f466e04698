// Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics,
// written for this project; only the members the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;
	int TYPE_USHORT_4444_ARGB = 4444;
	int TYPE_USHORT_444_RGB = 444;

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
