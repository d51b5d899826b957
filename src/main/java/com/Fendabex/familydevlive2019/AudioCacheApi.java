/*
 * Declares what a bound client can do with the audio cache. It can read and change one cache item
 * at a time by key: its file path, whether it is persistent, its progress and its state. It can
 * also request, queue or delete downloads by source URI. The key is the item's source URL, as in
 * AudioCacheMap.
 */
package com.Fendabex.familydevlive2019;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService through ServiceBinder can ask of it.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		/**
		 * AudioCacheMap.setItemState passes the item's key as aFilename.
		 */
		void onStatusChanged( String aFilename, CacheItem.State aState );
	}

	void setStatusListener( StatusListener aListener );

	CacheItem getCacheItem( String aKey );
	boolean isTracked( String aKey );
	boolean hasFile( String aKey );
	String getFilePath( String aKey );
	String getFileName( String aKey );
	void setItemState( String aKey, CacheItem.State aState );
	void setPersistent( String aKey, boolean aPersistent );
	void setProgress( String aKey, int aProgress );
	void updateItem( String aKey, int aProgress, CacheItem.State aState );
	String getCacheDirectory();

	boolean downloadAudio( String aUrl );
	boolean queueDownload( String aSourceUri, boolean aOverwriteFile, boolean aAutoplay, PendingIntent aAutoplayIntent );
	boolean deleteAudio( String aSourceUri );
}
