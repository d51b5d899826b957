/*
 * Runs on the IntentService worker thread, one request at a time. It builds a map sized by the
 * service's default and fills it from the file. The map goes to AudioCacheService only when no
 * stop came in meanwhile. Every outcome, including failure, ends in exactly one local broadcast
 * whose action ends in the result word.
 */
package com.Fendabex.familydevlive2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new map, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, with FILENAME and MERGE_AND_DELETE as
 * they came.
 */
public class AudioCacheLoader extends IntentService
{
	private volatile boolean cancelled; // set when the service is stopped

	public AudioCacheLoader()
	{
		super( "AudioCacheLoader" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FILENAME" );
		String result = "LOADED";
		try
		{
			// With a null delete listener, items evicted while reading (those past the default
			// size) have their files deleted and nobody is told.
			AudioCacheMap map = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
			map.read( this, aFilename );
			// Checked only after the whole file has been read, so a stop during reading still
			// costs the full read.
			if ( cancelled )
				result = "CANCELLED";
			else
				AudioCacheService.registerCacheMap( aFilename, map );
		}
		catch ( FileNotFoundException e )
		{
			result = "FILE_NOT_FOUND";
		}
		catch ( IOException e )
		{
			result = "ERROR";
		}

		Intent resultIntent = new Intent( "com.Fendabex.familydevlive2019.AudioCacheLoader.broadcast." + result );
		resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
		resultIntent.putExtra( "com.Fendabex.familydevlive2019.extra.FILENAME", aFilename );
		resultIntent.putExtra( "com.Fendabex.familydevlive2019.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra( "com.Fendabex.familydevlive2019.extra.MERGE_AND_DELETE", false ));
		LocalBroadcastManager.getInstance( this ).sendBroadcast( resultIntent );
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
