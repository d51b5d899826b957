/*
 * Updates one item and writes the whole map back. It prefers the map AudioCacheService has
 * registered under that name, so the change lands in that shared map and reaches its
 * statusListener. Otherwise it reads the file into a private map, writes it, then lets it go.
 */
package com.Fendabex.familydevlive2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Started in the foreground with SET_DOWNLOADED: records a finished download in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the service's current one, and broadcasts SAVED, ERROR
 * or CANCELLED with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled; // set when the service is stopped

	public AudioCacheUpdater()
	{
		super( "AudioCacheUpdater" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		startForeground( R.id.audio_cache_updater_notification, new NotificationCompat.Builder( this, "audio_cache" )
				.setSmallIcon( android.R.drawable.stat_notify_sync ).build() );

		String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.AUDIO_CACHE_FILENAME" );
		String aKey = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.KEY" );
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap( aFilename );
			if ( map == null )
			{
				// Any read failure other than a missing file ends as ERROR.
				map = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
				try
				{
					map.read( this, aFilename );
				}
				catch ( FileNotFoundException e ) {} // no file yet: it starts empty
			}
			map.setFilePath( aKey, intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.PATH" ));
			// Marked persistent so that later evictions never drop the finished file.
			map.setPersistent( aKey, true );
			// setFilePath already tracked the key, so statusListener fires only if the state was
			// not already DOWNLOADED.
			map.setItemState( aKey, CacheItem.State.DOWNLOADED );
			map.write( this, aFilename );
			if ( cancelled )
			{
				result = "CANCELLED";
			}
		}
		catch ( IOException e )
		{
			result = "ERROR";
		}

		Intent resultIntent = new Intent( "com.Fendabex.familydevlive2019.AudioCacheUpdater.broadcast." + result );
		resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Copies every request extra, so receivers get the key, path and autoplay extras back.
		resultIntent.putExtras( intent );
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
