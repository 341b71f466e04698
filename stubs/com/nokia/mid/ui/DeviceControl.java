// Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl,
// written for this project: there is no backlight, so the level is only kept.
package com.nokia.mid.ui;

public class DeviceControl
{
	static int lightLevel = 100;

	private DeviceControl()
	{
	}

	public static void setLights(int num, int level)
	{
		lightLevel = level;
	}
}
