// Stand-in for the outside promotion service that the launcher asks whether a promotion
// unlocks the pro edition. This stand-in never unlocks anything.
package com.pellevan.XnSketchBase;

import android.app.Activity;

public class AppturboTools
{
	public static void checkAppturbo(Activity activity)
	{
	}
}
