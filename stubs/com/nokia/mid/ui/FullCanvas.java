// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas,
// written for this project so it builds and runs without the Nokia SDK.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas
extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
