package com.Fendabex.familydevlive2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created.
 */
final class NetworkChecker
{
	private static Context context;

	static void setContext( Context aContext ) { context = aContext; }

	@SuppressWarnings("deprecation")
	static boolean isConnected()
	{
		ConnectivityManager manager = context != null ? (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE ) : null;
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		// Either no context or no active network gives false.
		return info != null && info.isConnected();
	}
}
