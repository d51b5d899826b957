/*
 * Reads the current resource configuration on every call, so results follow rotation and other
 * configuration changes.
 */
package com.Fendabex.familydevlive2019;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils
{
	/**
	 * True for large and extra large screens.
	 */
	static boolean isLargeScreen( Context aContext )
	{
		// The size constants rise from small to extra large, so a value of at least LARGE covers
		// both large and extra large.
		int size = aContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The current screen width in dp.
	 */
	static int getScreenWidth( Context aContext )
	{
		return aContext.getResources().getConfiguration().screenWidthDp;
	}
}
