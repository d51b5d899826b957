/*
 * Runs each request on the IntentService worker thread while a foreground notification is shown,
 * and removes the notification once the result is broadcast. The write holds the map's own lock,
 * so the map can go on changing between requests.
 */
package com.Fendabex.familydevlive2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started in the foreground: writes the map that AudioCacheService registered under FILENAME to
 * that file and broadcasts SAVED, ERROR or CANCELLED, with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean cancelled; // set when the service is stopped

	public AudioCacheSaver()
	{
		super( "AudioCacheSaver" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		startForeground( R.id.audio_cache_saver_notification, new NotificationCompat.Builder( this, "audio_cache" )
				.setSmallIcon( android.R.drawable.stat_notify_sync ).build() );

		String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FILENAME" );
		AudioCacheMap map = AudioCacheService.getCacheMap( aFilename );
		String result = "ERROR";
		// A null map from getCacheMap, or a write that throws, leaves the result ERROR.
		if ( map != null )
		{
			try
			{
				map.write( this, aFilename );
				// The stop is checked only after writing, so CANCELLED can follow a fully written
				// file.
				result = cancelled ? "CANCELLED" : "SAVED";
			}
			catch ( IOException e ) {}
		}

		Intent resultIntent = new Intent( "com.Fendabex.familydevlive2019.AudioCacheSaver.broadcast." + result );
		resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
		resultIntent.putExtra( "com.Fendabex.familydevlive2019.extra.FILENAME", aFilename );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( resultIntent );
		stopForeground( true );
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
