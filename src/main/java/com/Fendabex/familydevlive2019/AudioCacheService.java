/*
 * Keeps an in-memory map of cached audio items keyed by source URI and drives separate downloader,
 * loader, saver and updater services, learning their results through local broadcasts. Clients
 * call the public methods through the binder or send actions to onStartCommand. queueDownload
 * raises a foreground count, and the downloader and updater receivers lower it. When the count
 * reaches zero, or the service is destroyed, the map is saved if a status change came after the
 * last completed save. Loads and saves are serialized: a load asked for during a save waits in
 * queuedFileName until the saver reports back.
 */
package com.Fendabex.familydevlive2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods below delegate to cacheMap and return neutral defaults when it is
 * null, which is the case after onDestroy has run.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi
{
//============================================== Broadcast ===============================================		
	android.support.v4.content.LocalBroadcastManager broadcastManager;
		
	/**
	 * Passed as the first constructor argument to every AudioCacheMap this class creates: the
	 * field initializer, selectCacheMap and onCreate.
	 */
	static int getDefaultCacheSize() { return 1024; }
	
	/**
	 * Set in onCreate; progress updates post through it under the same id that startForeground
	 * uses, so they replace the foreground notification instead of adding a second one.
	 */
	private NotificationManager notificationManager;
	/**
	 * Builds the builder once, on the "audio_cache" channel that onCreate creates on Android O and
	 * later, and reuses it. Callers change text and progress on the shared instance before
	 * build(), so a value set for one download stays on later notifications until it is
	 * overwritten; queueDownload resets only the text.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if ( notificationBuilder == null )
		{
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                    .setContentTitle( getString( R.string.status_downloading ))
					.setCategory( NotificationCompat.CATEGORY_SERVICE )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true )
					.setOngoing( true )
					.setShowWhen( false )
					;
		}
		
		return notificationBuilder;
	}
	
	/**
	 * Number of outstanding foreground holds; startDownloadForeground raises it and
	 * removeDownloading lowers it.
	 */
	private int activeDownloads;
	/**
	 * Clamps at zero so that surplus decrements cannot drive the count negative. For example, with
	 * a count of 2, one completion leaves 1 and the notification stays; the next brings it to 0,
	 * starts a save if the map is dirty, and removes the notification with stopForeground(true).
	 */
	private void removeDownloading()
	{
		activeDownloads--;
		if ( activeDownloads <= 0 )
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground( true );
		}
	}
		
	/**
	 * Every call passes the same notification id, so repeated calls refresh one notification while
	 * the count records how many holds are open.
	 */
	private void startDownloadForeground( Notification aNotification )
	{
		activeDownloads++;
		startForeground( R.id.audio_download_notification, aNotification );
	}
	
//============================== CacheItem management ===============================================			
	
	private static Map<String, AudioCacheMap> cacheMaps; // global static reference to all registered cache maps by file name
	
	/**
	 * Handed to every map this service adopts; it turns the map's delete result into a DELETED
	 * broadcast or an ERROR broadcast carrying the path in the message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted( String aFilename, String aPath, boolean aDeleted )
		{
			if ( aDeleted )
			{
				broadcastDeleted( aFilename, aPath );
			}
			else
			{
				broadcastErrorMessage( aFilename, getString( R.string.unable_to_delete_file, aPath ));				
			}
		}
	};
	
	/**
	 * Java runs field initializers in textual order, so deleteListener above is already set here;
	 * moving it below this line would pass null. statusListener is declared later and is attached
	 * in onCreate instead.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap( getDefaultCacheSize(), deleteListener ); // records the map for the current cache file

	/**
	 * Set by bound clients; calls are forwarded after the local broadcast. Passing null to the
	 * setter stops the forwarding.
	 */
	private AudioCacheApi.StatusListener externalStatusListener; // external client status listener

	public final void setStatusListener( AudioCacheApi.StatusListener aListener ) { externalStatusListener = aListener; }
	
	/**
	 * Each status change stamps lastChangeTime, which makes hasChanged true until a save that
	 * started later completes, then broadcasts the new state and finally informs the external
	 * listener if one is set.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public void onStatusChanged( String aFilename, CacheItem.State aState )
		{
			lastChangeTime = System.currentTimeMillis(); // mark file as dirty
			broadcastStatusChange( aFilename, aState );
			if ( externalStatusListener != null )
			{
				externalStatusListener.onStatusChanged( aFilename, aState );
			}
		}
	};

	/**
	 * The registry is static, so it is shared by every instance in the process and outlives a
	 * destroyed service. A null map removes the entry instead of storing it, because
	 * ConcurrentHashMap rejects null values. A null or empty name changes nothing.
	 */
	public static void registerCacheMap( String aFilename, AudioCacheMap aMap ) // register the cache map in the global cache map
	{
		if ( aFilename != null && aFilename.length() > 0 )
		{
			if ( cacheMaps == null )
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			
			if ( aMap != null )
				cacheMaps.put( aFilename, aMap );
			else
				cacheMaps.remove( aFilename );
		}
	}

	/**
	 * Returns null for a null or empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCacheMap( String aFilename )
	{
		if ( aFilename != null && aFilename.length() > 0 && cacheMaps != null )
		{
			return cacheMaps.get( aFilename );
		}
		else
		{
			return null;
		}
	}

	/**
	 * This and the following lookups answer from the current map; when cacheMap is null they
	 * return CacheItem.empty(), false or an empty string instead of throwing.
	 */
	public final CacheItem getCacheItem( String aKey )
	{
		return cacheMap != null ? cacheMap.getItem( aKey ) : CacheItem.empty();
	}

	public final boolean isTracked( String aKey )
	{
		return cacheMap != null ? cacheMap.isTracked( aKey ) : false;
	}

	public final boolean hasFile( String aKey )
	{
		return cacheMap != null ? cacheMap.hasFile( aKey ) : false;
	}

	public final String getFilePath( String aKey )
	{
		return cacheMap != null ? cacheMap.getFilePath( aKey ) : "";
	}

	public final String getFileName( String aKey )
	{
		return cacheMap != null ? cacheMap.getFileName( aKey ) : "";
	}

	/**
	 * Does nothing when there is no current map; the same holds for the other setters below.
	 */
	public final void setItemState( String aKey, CacheItem.State aState )
	{
		if ( cacheMap != null )
		{
			cacheMap.setItemState( aKey, aState );
		}
	}
	
	public final String getCacheDirectory() { return cacheMap != null ? cacheMap.getDirectory() : ""; }

//========================================= Cache management =========================================	
		
	String currentFileName = "";
	/**
	 * A load requested while a save is running is parked here; the saver receiver starts it when
	 * that save ends, and startLoader clears it once it starts.
	 */
	private String queuedFileName = "";
	/**
	 * Example: a change at t=100 and a save starting at t=200 give saveStartTime=200; a change at
	 * t=250 followed by SAVED sets lastSaveTime=200, so hasChanged is 250 > 200 and the map stays
	 * dirty.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime; // when the running save started

	/**
	 * Saves under currentFileName; while that is empty, startSaver ignores the call and nothing is
	 * written.
	 */
	private void saveIfChanged()
	{
		if ( hasChanged() )
		{
			startSaver( currentFileName, cacheMap );
		}
	}
	
	/**
	 * Dirty means a status change came after the last completed save started. lastSaveTime is only
	 * set when the saver reports SAVED, so a cancelled or failed save leaves the map dirty.
	 */
	private boolean hasChanged() { return lastChangeTime > lastSaveTime; }

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process see it; the state
	 * travels as its enum name.
	 */
	private void broadcastStatusChange( String aFilename, CacheItem.State aState )
	{
		Intent intent = new Intent();
		intent.setAction( "com.Fendabex.familydevlive2019.AudioCache.broadcast.STATUS_CHANGE" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.STATUS", aState.name() );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.FILE", aFilename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * The extras carry the source URI and the local path, matching the keys used by the download
	 * broadcasts.
	 */
	final void broadcastDeleted( String aFromUri, String aPath )
	{
		Intent intent = new Intent();
		intent.setAction( "com.Fendabex.familydevlive2019.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI", aFromUri );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.TO_PATH", aPath );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastLoaded( String aKey )
	{
		Intent intent = new Intent();
		intent.setAction( "com.Fendabex.familydevlive2019.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.FILENAME", aKey );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastCancelled( String aKey )
	{
		Intent intent = new Intent();
		intent.setAction( "com.Fendabex.familydevlive2019.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.FILENAME", aKey );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * The FILE extra is an empty string, so receivers cannot tie this error to a particular file.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction( "com.Fendabex.familydevlive2019.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.FILE", "" );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Used when a message is known; shares the ERROR action with broadcastError, so receivers tell
	 * them apart by the ERROR_MESSAGE extra.
	 */
	final void broadcastErrorMessage( String aKey, String aMessage )
	{
		Intent intent = new Intent();
		intent.setAction( "com.Fendabex.familydevlive2019.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.ERROR_MESSAGE", aMessage );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.FILE", aKey );
		broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * Stores "notfound_" plus the name as true in the private preferences file
	 * "AudioCacheService"; apply() writes asynchronously. A null or empty name writes nothing.
	 */
	private static void markNotFound( Context aContext, String aFilename )
	{
		if ( aFilename != null && aFilename.length() > 0 )
		{
			SharedPreferences prefs = aContext.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putBoolean( "notfound_" + aFilename, true ); // mark the cache file as not found
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * When no map is registered under the name, a fresh map is created, registered and handed to a
	 * loader; the previous map's items are not carried into it. Otherwise the registered map is
	 * adopted, its listeners are pointed at this service and, if aMerge is set, the current map is
	 * merged into it. Both paths make the name current.
	 */
	final void selectCacheMap( String aFilename, boolean aMerge )
	{
		AudioCacheMap map = getCacheMap( aFilename );
		if ( map == null )
		{
			cacheMap = new AudioCacheMap( getDefaultCacheSize(), deleteListener );
			cacheMap.statusListener = statusListener;
			registerCacheMap( aFilename, cacheMap );
			startLoader( aFilename );
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if ( aMerge && cacheMap != null && map != cacheMap )
			{
				map.merge( cacheMap ); // merge the service map into the new map
			}
			cacheMap = map;
		}
		currentFileName = aFilename;
	}
	
	/**
	 * Ignores a null or empty name and the name already being loaded, so a second request cannot
	 * start a duplicate load. The loader receiver clears loadingFileName when it hears back. The
	 * loader is started with startService, not as a foreground service.
	 */
	final void startLoader( String aFilename )
	{
		if ( aFilename != null && aFilename.length() > 0 && !aFilename.equals( loadingFileName ))
		{
			Intent loaderIntent = new Intent( this, AudioCacheLoader.class );
			loaderIntent.putExtra( "com.Fendabex.familydevlive2019.extra.FILENAME", aFilename );
			loadingFileName = aFilename;
			startService( loaderIntent );
			if ( aFilename.equals( queuedFileName ))
            {
                queuedFileName = "";
            }
		}
	}
	
	/**
	 * The map is registered under the name before the saver starts, so getCacheMap can return it
	 * by that name. A save for a name that is already being saved is skipped. saveStartTime feeds
	 * the dirty check once SAVED arrives.
	 */
	private void startSaver( String aFilename, AudioCacheMap aMap )
	{
		if ( aFilename != null && aFilename.length() > 0 && aMap != null && !aFilename.equals( savingFileName ))
		{
			Intent saverIntent = new Intent( this, AudioCacheSaver.class );
			registerCacheMap( aFilename, aMap );
			saverIntent.putExtra( "com.Fendabex.familydevlive2019.extra.FILENAME", aFilename );
            savingFileName = aFilename;
			saveStartTime = System.currentTimeMillis();
			android.support.v4.content.ContextCompat.startForegroundService( this, saverIntent );
		}
	}
		
	final void broadcastDownloaded( String aFromUri, String aPath )
	{
		Intent intent = new Intent();
		intent.setAction( "com.Fendabex.familydevlive2019.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI", aFromUri );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.TO_PATH", aPath );
		broadcastManager.sendBroadcast( intent );
	}

	private void broadcastAlreadyInCache( String aFromUri, String aPath )
	{
		Intent intent = new Intent();
		intent.setAction( "com.Fendabex.familydevlive2019.AudioCache.broadcast.ALREADY_IN_CACHE" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI", aFromUri );
		intent.putExtra( "com.Fendabex.familydevlive2019.extra.TO_PATH", aPath );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * A plain request: no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean downloadAudio( String aUrl )
	{
		return queueDownload( aUrl, false, false, null );
	}
	
	/**
	 * URIs with a download in flight; it is created on first use and set back to null once it
	 * empties. Membership decides whether a completion lowers the foreground count.
	 */
	private Set<String> pendingDownloads;

	private void addPendingDownload( String aUrl )
	{
		if ( pendingDownloads == null )
		{
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		
		pendingDownloads.add( aUrl ); // record the operation status (downloading)
	}
	
	final boolean isPending( String aUrl )
	{
		return pendingDownloads != null && aUrl != null && pendingDownloads.contains( aUrl );
	}

	/**
	 * A URI already pending returns true at once, without a second download or count change.
	 */
	public final boolean queueDownload( String aSourceUri, boolean aOverwriteFile, boolean aAutoplay, PendingIntent aAutoplayIntent )
	{
		if ( isPending( aSourceUri ))
		{
			return true;
		}

		// Entered before the other checks, so the ongoing notification shows from the moment a
		// download is requested. The pending test above returns first, so a repeated request for a
		// running URL does not raise the count. Each return that starts no download lowers it again.
		startDownloadForeground( getNotificationBuilder().setContentText( "" ).build() );

		// A null map or a null or empty URI skips both branches and ends at removeDownloading with
		// false.
		if ( cacheMap != null && aSourceUri != null && aSourceUri.length() > 0 )
		{
            // A cache hit needs the map entry and the file on disk; when the recorded file is
            // missing, the URI is downloaded again to a newly created path.
            if ( !aOverwriteFile && cacheMap.hasFile( aSourceUri )) // first check if the file exists in the cache
            {
                String filePath = cacheMap.getFilePath( aSourceUri );
                File localFile = new File( filePath );
                if ( localFile.exists() )
                {
                    cacheMap.setItemState( aSourceUri, CacheItem.State.READY );
                    broadcastAlreadyInCache( aSourceUri, filePath );
                    removeDownloading();
                    return true;
                }
            }

			// Without a connection nothing is queued and no state changes; the method returns
			// false.
			if ( NetworkChecker.isConnected() )
			{
				cacheMap.setItemState( aSourceUri, CacheItem.State.QUEUED );

                // The return value of mkdirs is ignored; it is false when the directory already
                // exists.
                File fileDir = new File( cacheMap.getDirectory() ); // create the cache directory if it doesn't exist
                fileDir.mkdirs();

				// The new path is stored in the map first, and TO_PATH reads it back from the map.
				String savePath = cacheMap.createFilePath( aSourceUri );
                cacheMap.setFilePath( aSourceUri, savePath );

				Intent downloadIntent = new Intent( this, FileDownloader.class );
				downloadIntent.putExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI", aSourceUri );
				downloadIntent.putExtra( "com.Fendabex.familydevlive2019.extra.TO_PATH", cacheMap.getFilePath( aSourceUri ));
				downloadIntent.putExtra( "com.Fendabex.familydevlive2019.extra.ACCEPT_HEADER", "audio/*" );
                downloadIntent.putExtra( "com.Fendabex.familydevlive2019.extra.AUTOPLAY", aAutoplay );
				// The receiver compares this name with currentFileName to decide whether the
				// result belongs to the current map (isReferenced).
				downloadIntent.putExtra( "com.Fendabex.familydevlive2019.extra.AUDIO_CACHE_FILENAME", currentFileName );

				downloadIntent.putExtra( "com.Fendabex.familydevlive2019.extra.TIMESTAMP", System.currentTimeMillis() );
				if ( aAutoplayIntent != null )
                {
                    downloadIntent.putExtra( "com.Fendabex.familydevlive2019.extra.AUTOPLAY_INTENT", aAutoplayIntent );
                }

                // aOverwriteFile only bypasses the cache-hit check above; the downloader receives
                // false here whatever the caller passed.
                downloadIntent.putExtra( "com.Fendabex.familydevlive2019.extra.OVERWRITE", false );

				ArrayList<String> invalidMimeTypes = new ArrayList<>();
				invalidMimeTypes.add( "text/html" );
				downloadIntent.putStringArrayListExtra( "com.Fendabex.familydevlive2019.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes );

                // The URI joins pendingDownloads only after the downloader is started; the raised
                // count stays until a DOWNLOADED, CANCELLED or ERROR broadcast, or an updater
                // result, lowers it.
                startService( downloadIntent );
				addPendingDownload( aSourceUri );
                return true;
			}
		}

		removeDownloading();
		return false;
	}

//================================================================================================
	
	public final boolean deleteAudio( final String aSourceUri )
	{
		// Returns true whenever the map holds a file for the URI, before any deletion has
		// finished; the outcome arrives later as a DELETED broadcast or an ERROR message. An empty
		// stored path still returns true with nothing changed.
		if ( cacheMap != null && aSourceUri != null && aSourceUri.length() > 0 && cacheMap.hasFile( aSourceUri ))
		{
			final String filePath = cacheMap.getFilePath( aSourceUri );
			if ( filePath != null && filePath.length() > 0 )
			{
				File file = new File( filePath );
				if ( file.exists() )
				{
					new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult( boolean aDeleted )
						{
							if ( aDeleted )
							{
								// Only after a successful delete is the item marked non-persistent
								// and reset to READY; a failed delete leaves the entry untouched.
								cacheMap.setPersistent( aSourceUri, false );
								cacheMap.setItemState( aSourceUri, CacheItem.State.READY );
								broadcastDeleted( aSourceUri, filePath );
							}
							else
							{
								broadcastErrorMessage( aSourceUri, getString( R.string.unable_to_delete_file, filePath ));
							}
						}
					}).execute( filePath );
				}
				else
				{
					// The file is already gone, so the entry is reset at once and no broadcast is
					// sent.
					cacheMap.setPersistent( aSourceUri, false );
					cacheMap.setItemState( aSourceUri, CacheItem.State.READY );
				}
			}
			
			return true;
		}

		return false;
	}
		
	/**
	 * Reset to an empty string in onCreate and by the loader receiver; startLoader compares
	 * against it to avoid starting a duplicate load.
	 */
	private String loadingFileName; // stores the name of the file that is currently being loaded
	/**
	 * Reset to an empty string in onCreate and by the saver receiver; while it is non-empty,
	 * LOAD_CACHE requests are queued.
	 */
	private String savingFileName; // stores the name of the file that is currently being saved
	
	@Override
	public IBinder onBind( Intent intent )
	{
		// Each bind gets its own binder wrapping this instance.
		return new ServiceBinder<>( this );
	}

//================================================================================================
	
	public final void setPersistent( String aKey, boolean aPersistent )
	{
		// Like the lookups above, this and the next two setters do nothing when the map is null.
		if ( cacheMap != null )
		{
			cacheMap.setPersistent( aKey, aPersistent );
		}
	}
	
	public final void setProgress( String aKey, int aProgress )
	{
		if ( cacheMap != null )
		{
			cacheMap.setProgress( aKey, aProgress );
		}
	}
	
	public final void updateItem( String aKey, int aProgress, CacheItem.State aState )
	{
		if ( cacheMap != null )
		{
			cacheMap.updateItem( aKey, aProgress, aState );
		}
	}
	
//================================================================================================
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * isReferenced is true when the download was queued against the cache file that is current
		 * now. Otherwise a broadcast is handled only for URIs the current map tracks, so results
		 * for other maps do not change this one.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			String aFile = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.AUDIO_CACHE_FILENAME" );
			boolean isReferenced = aFile != null && aFile.equals( currentFileName );
					
            // DOWNLOADING is tested in its own if; the else-if chain below starts at DOWNLOADED.
            // Each broadcast carries one action, so at most one branch runs.
            if ( "com.Fendabex.familydevlive2019.FileDownloader.broadcast.DOWNLOADING".equals( action ))
            {
				String fromUri = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && ( isReferenced || cacheMap.isTracked( fromUri )) )
				{
					String toPath = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.TO_PATH" );
					cacheMap.setItemState( fromUri, CacheItem.State.DOWNLOADING ); // record the operation status (downloading)
					// From here on isPending is true for the URI, so queueDownload returns early
					// for it and the completion handlers treat it as counted.
					addPendingDownload( fromUri );

					Intent statusIntent = new Intent();
					statusIntent.setAction( "com.Fendabex.familydevlive2019.AudioCache.broadcast.DOWNLOADING" );
					statusIntent.addCategory( Intent.CATEGORY_DEFAULT );
					statusIntent.putExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI", fromUri );
					statusIntent.putExtra( "com.Fendabex.familydevlive2019.extra.TO_PATH", toPath );
					broadcastManager.sendBroadcast( statusIntent );
				}
            }
            
			if ( "com.Fendabex.familydevlive2019.FileDownloader.broadcast.DOWNLOADED".equals( action ))
            {
				final String fromUri = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 )
                {
					if ( isReferenced || cacheMap.isTracked( fromUri ))
					{
						String toPath = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.TO_PATH" );
						cacheMap.setPersistent( fromUri, true );
						cacheMap.setItemState( fromUri, CacheItem.State.DOWNLOADED );
	
						// The autoplay intent is fired only after the item is marked DOWNLOADED; a
						// cancelled PendingIntent is ignored.
						boolean autoplay = intent.getBooleanExtra( "com.Fendabex.familydevlive2019.extra.AUTOPLAY", false );
						if ( autoplay )
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra( "com.Fendabex.familydevlive2019.extra.AUTOPLAY_INTENT" );
							if ( autoplayIntent != null )
							{
								try
								{
									autoplayIntent.send();
								}
								catch( PendingIntent.CanceledException e ) {}
							}
						}

						// Read before the URI is removed from pendingDownloads, because isPending
						// is false once it has been removed.
						boolean wasCounted = isReferenced || isPending( fromUri );

						if ( pendingDownloads != null ) // remove the downloading status so that we know we can finish the service foreground
						{
							pendingDownloads.remove( fromUri );
							if ( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded( fromUri, toPath );
						
						// Only a counted download lowers the foreground count; removeDownloading's
						// clamp covers any surplus.
						if ( wasCounted )
                            removeDownloading();
					}

					// This branch runs for every result queued against another cache file, even
					// when the current map also tracked the URI and the branch above has handled
					// it. In that case the URI has already left pendingDownloads, so the updater's
					// SAVED reply finds isPending false and does not lower the count a second
					// time.
					if ( !isReferenced ) // the download belongs to another cache file, so let the updater record it
					{
						String toPath = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.TO_PATH" );
						if ( aFile != null && !aFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty() )
						{
							Intent updaterIntent = new Intent( "com.Fendabex.familydevlive2019.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
							// All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied over, so the updater receiver's SAVED handling can fire
							// autoplay itself.
							updaterIntent.putExtras( intent.getExtras() );

							updaterIntent.putExtra( "com.Fendabex.familydevlive2019.extra.AUDIO_CACHE_FILENAME", aFile );
							updaterIntent.putExtra( "com.Fendabex.familydevlive2019.extra.KEY", fromUri );
							updaterIntent.putExtra( "com.Fendabex.familydevlive2019.extra.PATH", toPath );
							android.support.v4.content.ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
						}
					}
                }
            }
            else if ( "com.Fendabex.familydevlive2019.FileDownloader.broadcast.PROGRESS".equals( action ))
            {
				String fromUri = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && ( isReferenced || cacheMap.isTracked( fromUri )) )
				{
		            long progressBytes = intent.getLongExtra( "com.Fendabex.familydevlive2019.extra.PROGRESS_BYTES", 0 );
		            long totalBytes = intent.getLongExtra( "com.Fendabex.familydevlive2019.extra.TOTAL_BYTES", 0 );
		            String toPath = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.TO_PATH" );

                    // Keeps the part after the last '/' or, failing that, the last '\\'; for
                    // "/data/cache/a.mp3" the text shown is "a.mp3".
                    String fileName = "";
                    if ( toPath != null )
                    {
                        fileName = toPath;
                        int separatorPos = fileName.lastIndexOf('/');
                        if ( separatorPos < 0 )
                        {
                            separatorPos = fileName.lastIndexOf('\\');
                        }
                        if ( separatorPos >= 0 )
                        {
                            fileName = fileName.substring( separatorPos + 1 );
                        }
                    }

                    // Reuses the shared builder, so the text and progress set here stay on it for
                    // later notifications.
                    Notification notification = getNotificationBuilder()
                        .setContentText( fileName )
                        .setProgress( (int)totalBytes, (int)progressBytes, false )
                        .build();

                    notificationManager.notify( R.id.audio_download_notification, notification );
				}
            }
    		else if ( "com.Fendabex.familydevlive2019.FileDownloader.broadcast.CANCELLED".equals( action ))
            {
				// Marks the item CANCELLED and releases the foreground hold; no extra client
				// broadcast is sent here.
				final String fromUri = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( isReferenced || cacheMap.isTracked( fromUri ))
					{
						cacheMap.setItemState( fromUri, CacheItem.State.CANCELLED );

						boolean wasCounted = isReferenced || isPending( fromUri );

						if ( pendingDownloads != null ) // remove the downloading status so that we know we can finish the service foreground
						{
							pendingDownloads.remove( fromUri );
							if ( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}

						if ( wasCounted )
							removeDownloading();
                    }
                }
            }
            else if ( "com.Fendabex.familydevlive2019.FileDownloader.broadcast.ERROR".equals( action ))
            {
				// Uses the downloader's message when one is present, otherwise the generic error
				// broadcast whose FILE extra is empty.
				final String fromUri = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( isReferenced || cacheMap.isTracked( fromUri ))
					{
						cacheMap.setItemState( fromUri, CacheItem.State.ERROR );
						String errorMessage = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.ERROR_MESSAGE" );
						if ( errorMessage != null && errorMessage.length() > 0 )
						{
							broadcastErrorMessage( fromUri, errorMessage );
						}
						else
						{
							broadcastError();
						}
	
						boolean wasCounted = isReferenced || isPending( fromUri );

						if ( pendingDownloads != null ) // remove the downloading status so that we know we can finish the service foreground
						{
							pendingDownloads.remove( fromUri );
							if ( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}

						if ( wasCounted )
							removeDownloading();
                    }
                }
            }
		}
	}

	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Ignores results for any name other than savingFileName, so a late reply from an earlier save
	 * cannot clear the current one. Every accepted outcome frees the saver and starts any load
	 * waiting in queuedFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
            if ( "com.Fendabex.familydevlive2019.AudioCacheSaver.broadcast.SAVED".equals( action ))
			{
				String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FILENAME" );
				if ( aFilename != null && aFilename.equals( savingFileName ))
                {
					lastSaveTime = saveStartTime; // a change made while saving stays dirty

					Intent savedIntent = new Intent();
					savedIntent.setAction( "com.Fendabex.familydevlive2019.AudioCache.broadcast.SAVED" );
					savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					savedIntent.putExtra( "com.Fendabex.familydevlive2019.extra.FILENAME", aFilename );
					broadcastManager.sendBroadcast( savedIntent );

					savingFileName = "";
					if ( queuedFileName != null && queuedFileName.length() > 0 )
					{
						startLoader( queuedFileName );
						// startLoader clears the queue itself only when it starts the load; this
						// line also drops the request when startLoader skipped it because that
						// name is already loading.
						queuedFileName = "";
					}
                }
			}
			else if ( "com.Fendabex.familydevlive2019.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
			{
				String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FILENAME" );
				if ( aFilename != null && aFilename.equals( savingFileName ))
                {
					broadcastCancelled( aFilename );
					savingFileName = "";
					if ( queuedFileName != null && queuedFileName.length() > 0 )
					{
						startLoader( queuedFileName );
						queuedFileName = "";
					}
                }
			}
			else if ( "com.Fendabex.familydevlive2019.AudioCacheSaver.broadcast.ERROR".equals( action ))
			{
				String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FILENAME" );
				if ( aFilename != null && aFilename.equals( savingFileName ))
                {
					broadcastError();
					savingFileName = "";
					if ( queuedFileName != null && queuedFileName.length() > 0 )
					{
						startLoader( queuedFileName );
						queuedFileName = "";
					}
                }
			}
		}
	}

	/**
	 * Results for a merge-and-delete request and for an ordinary load take different paths; an
	 * ordinary LOADED for a name other than currentFileName is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
            if ( "com.Fendabex.familydevlive2019.AudioCacheLoader.broadcast.LOADED".equals( action ))
			{
				String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FILENAME" );
				if ( aFilename != null && aFilename.length() > 0 )
				{
					if ( intent.getBooleanExtra( "com.Fendabex.familydevlive2019.extra.MERGE_AND_DELETE", false ) ) // merge and delete was requested
					{
						// Merging a file into itself is skipped. Otherwise the loaded map absorbs
						// the current one, takes its place under currentFileName, and the source
						// file is deleted, flagged not found and dropped from the registry.
						if ( !aFilename.equals( currentFileName ))
						{
							AudioCacheMap map = getCacheMap( aFilename );
							if ( map != null )
							{
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								if ( map != cacheMap && cacheMap != null )
								{
									map.merge( cacheMap ); // merge the service map into the new map
								}
								cacheMap = map;
								// Registering under the current name happens before the source
								// name's entry is removed below, so the merged map stays reachable
								// through getCacheMap.
								registerCacheMap( currentFileName, cacheMap );

								File aCacheFile = getFileStreamPath( aFilename );
								final String aFilePath = aCacheFile.getAbsolutePath();
								if ( aCacheFile.exists() )
								{
									new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult( boolean aDeleted )
										{
											// nothing to do once the merged cache file is deleted
										}
									}).execute( aFilePath );
								}

								markNotFound( AudioCacheService.this, aFilename );

								if ( aFilename.length() > 0 && cacheMaps != null )
								{
									cacheMaps.remove( aFilename );
								}
		
								// the audio cache was added to the map so broadcast the updated status
								lastChangeTime = System.currentTimeMillis(); // mark file as dirty
								broadcastLoaded( aFilename );
							}
						}
					}
					else if ( aFilename.equals( currentFileName ))
	                {
						// loadingFileName is cleared only after this call, so if no map is
						// registered under the name, the startLoader call inside selectCacheMap
						// still sees the same name and does not start a second load.
						selectCacheMap( aFilename, true );
						
						if ( aFilename.equals( queuedFileName ))
						{
							queuedFileName = "";
						}
						
						// the audio cache was added to the map so broadcast the updated status
						lastChangeTime = System.currentTimeMillis(); // mark file as dirty
						broadcastLoaded( aFilename );
						loadingFileName = "";
	                }
				}
			}
			else if ( "com.Fendabex.familydevlive2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ))
			{
				String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FILENAME" );
				if ( intent.getBooleanExtra( "com.Fendabex.familydevlive2019.extra.MERGE_AND_DELETE", false ) ) // merge and delete was requested
				{
					// For a merge request, a missing file is only recorded in preferences; the
					// current load state and clients are left alone.
					markNotFound( AudioCacheService.this, aFilename );
				}
				else if ( aFilename != null && aFilename.equals( loadingFileName ))
                {
					broadcastError();
					loadingFileName = "";
                }
			}
			else if ( "com.Fendabex.familydevlive2019.AudioCacheLoader.broadcast.CANCELLED".equals( action ))
			{
				String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FILENAME" );
				if ( aFilename != null && aFilename.equals( loadingFileName ))
                {
					broadcastCancelled( aFilename );
					loadingFileName = "";
                }
			}
			else if ( "com.Fendabex.familydevlive2019.AudioCacheLoader.broadcast.ERROR".equals( action ))
			{
				String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FILENAME" );
				// Errors from merge requests are not reported to clients; only the load this
				// service is tracking clears its state and broadcasts an error.
				if ( !intent.getBooleanExtra( "com.Fendabex.familydevlive2019.extra.MERGE_AND_DELETE", false )
						&& aFilename != null && aFilename.equals( loadingFileName ))
                {
					broadcastError();
					loadingFileName = "";
                }
			}
		}
	}

	/**
	 * Replies from the updater for downloads that belonged to another cache file. SAVED completes
	 * the download for clients; CANCELLED and ERROR only release the foreground hold, and only
	 * while the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
            if ( "com.Fendabex.familydevlive2019.AudioCacheUpdater.broadcast.SAVED".equals( action ))
			{
				final String aKey = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.KEY" );
				if ( aKey != null && aKey.length() > 0 )
                {
					String aPath = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.PATH" );
					boolean autoplay = intent.getBooleanExtra( "com.Fendabex.familydevlive2019.extra.AUTOPLAY", false );
					if ( autoplay )
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra( "com.Fendabex.familydevlive2019.extra.AUTOPLAY_INTENT" );
						if ( autoplayIntent != null )
						{
							try
							{
								autoplayIntent.send();
							}
							catch( PendingIntent.CanceledException e ) {}
						}
					}
					
					// Read before the key is removed below, since afterwards isPending would
					// return false.
					boolean wasCounted = isPending( aKey );

					if ( pendingDownloads != null ) // remove the downloading status so that we know we can finish the service foreground
					{
						pendingDownloads.remove( aKey );
						if ( pendingDownloads.isEmpty() )
						{
							pendingDownloads = null;
						}
					}
					
					broadcastDownloaded( aKey, aPath );

					if ( wasCounted )
                    {
                        removeDownloading();
                    }
                }
			}
			else if ( "com.Fendabex.familydevlive2019.AudioCacheUpdater.broadcast.CANCELLED".equals( action ))
			{
				final String aKey = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.KEY" );
				if ( aKey != null && aKey.length() > 0 && isPending( aKey ))
				{
					if ( pendingDownloads != null ) // remove the downloading status so that we know we can finish the service foreground
					{
						pendingDownloads.remove( aKey );
						if ( pendingDownloads.isEmpty() )
						{
							pendingDownloads = null;
						}
					}

					removeDownloading();
                }
			}
			else if ( "com.Fendabex.familydevlive2019.AudioCacheUpdater.broadcast.ERROR".equals( action ))
			{
				final String aKey = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.KEY" );
				if ( aKey != null && aKey.length() > 0 && isPending( aKey ))
				{
					if ( pendingDownloads != null ) // remove the downloading status so that we know we can finish the service foreground
					{
						pendingDownloads.remove( aKey );
						if ( pendingDownloads.isEmpty() )
						{
							pendingDownloads = null;
						}
					}

					removeDownloading();
                }
			}
		}
	}

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * The broadcast manager is fetched first because every later step that notifies clients sends
	 * through it, and NetworkChecker gets its context here before queueDownload consults
	 * isConnected.
	 */
	@Override
	public void onCreate()
	{
        super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
		NetworkChecker.setContext( getApplicationContext() );
        notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE ); // this keeps the android notification screen updated
        
        // Notification channels exist only from Android O; the id "audio_cache" must match the one
        // given to the notification builder. The channel is low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel notificationChannel = new NotificationChannel( "audio_cache",
                    getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
            notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            notificationChannel.setShowBadge( false );
            notificationChannel.enableLights( false );
            notificationChannel.enableVibration( false );
            notificationManager.createNotificationChannel( notificationChannel );
        }

		// A map set up before onCreate is kept; only a missing map or the shared empty map is
		// replaced.
		if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP ) // do not overwrite existing cache maps
		{
			cacheMap = new AudioCacheMap( getDefaultCacheSize(), deleteListener );
		}
		cacheMap.statusListener = statusListener;

		// Each receiver is registered at most once per instance, guarded by its null field;
		// onDestroy unregisters it and sets the field back to null.
		if ( downloaderReceiver == null )
		{
			IntentFilter downloadFilter = new IntentFilter( "com.Fendabex.familydevlive2019.FileDownloader.broadcast.DOWNLOADED" );
			downloadFilter.addAction( "com.Fendabex.familydevlive2019.FileDownloader.broadcast.DOWNLOADING" );
			downloadFilter.addAction( "com.Fendabex.familydevlive2019.FileDownloader.broadcast.PROGRESS" );
			downloadFilter.addAction( "com.Fendabex.familydevlive2019.FileDownloader.broadcast.CANCELLED" );
			downloadFilter.addAction( "com.Fendabex.familydevlive2019.FileDownloader.broadcast.ERROR" );
			downloadFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver( downloaderReceiver, downloadFilter );
		}

		if ( saverReceiver == null )
		{
			IntentFilter saveFilter = new IntentFilter( "com.Fendabex.familydevlive2019.AudioCacheSaver.broadcast.SAVED" );
			saveFilter.addAction( "com.Fendabex.familydevlive2019.AudioCacheSaver.broadcast.CANCELLED" );
			saveFilter.addAction( "com.Fendabex.familydevlive2019.AudioCacheSaver.broadcast.ERROR" );
			saveFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver( saverReceiver, saveFilter );
			savingFileName = "";
		}
		
		if ( loaderReceiver == null )
        {
        	IntentFilter loadFilter = new IntentFilter( "com.Fendabex.familydevlive2019.AudioCacheLoader.broadcast.LOADED" );
			loadFilter.addAction( "com.Fendabex.familydevlive2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			loadFilter.addAction( "com.Fendabex.familydevlive2019.AudioCacheLoader.broadcast.CANCELLED" );
			loadFilter.addAction( "com.Fendabex.familydevlive2019.AudioCacheLoader.broadcast.ERROR" );
			loadFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver( loaderReceiver, loadFilter );
			loadingFileName = "";
        }
        
		if ( updaterReceiver == null )
		{
			IntentFilter updateFilter = new IntentFilter( "com.Fendabex.familydevlive2019.AudioCacheUpdater.broadcast.SAVED" );
			updateFilter.addAction( "com.Fendabex.familydevlive2019.AudioCacheUpdater.broadcast.CANCELLED" );
			updateFilter.addAction( "com.Fendabex.familydevlive2019.AudioCacheUpdater.broadcast.ERROR" );
			updateFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver( updaterReceiver, updateFilter );
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so no result handlers run against the map while it is being
		// torn down.
		if ( downloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		if ( saverReceiver != null )
		{
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFileName = "";
		}
		
        if ( loaderReceiver != null )
        {
        	broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFileName = "";
        }
        
	    if ( updaterReceiver != null )
		{
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}
	    
		// The receivers are already gone, so any reply from a save started here is not heard by
		// this instance.
		saveIfChanged();
		
		// Detaching the listeners keeps a map that stays in the static registry from calling back
		// into this destroyed service; the null map makes the API methods return their defaults.
		if ( cacheMap != null )
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// The action is read and compared with no null check on the intent or its action.
		String action = intent.getAction();
		
		if ( action.equals( "com.Fendabex.familydevlive2019.AudioCache.action.START" ))
		{
			// nothing to do, the service is only started
		}
		else if ( action.equals( "com.Fendabex.familydevlive2019.AudioCache.action.SAVE_CACHE" ) )
		{
			String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FILENAME" );
			// An empty name falls back to currentFileName; if both are empty, startSaver ignores
			// the save.
			if ( aFilename == null || aFilename.length() == 0 ) // use our file name
			{
				if ( currentFileName != null && currentFileName.length() > 0 )
				{
					aFilename = currentFileName;
				}
			}

			// With ONLY_IF_CHANGED the save runs only when hasChanged is true; without it the
			// current map is saved regardless.
			boolean onlyIfChanged = intent.getBooleanExtra( "com.Fendabex.familydevlive2019.extra.ONLY_IF_CHANGED", false );
			if ( !onlyIfChanged || hasChanged() )
			{
				saveCache( aFilename );
			}
		}
		else if ( action.equals( "com.Fendabex.familydevlive2019.AudioCache.action.LOAD_CACHE" ) )
		{
			String aFilename = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FILENAME" );
			if ( aFilename == null || aFilename.length() == 0 ) // use our file name
			{
				if ( currentFileName != null && currentFileName.length() > 0 )
				{
					aFilename = currentFileName;
				}
			}
			// While a save is running, only the latest load request is kept; an earlier queued
			// name is overwritten.
			if ( savingFileName != null && savingFileName.length() > 0 )
				queuedFileName = aFilename; // started when the running save ends
			else
				startLoader( aFilename );
		}
        else if ( action.equals( "com.Fendabex.familydevlive2019.AudioCache.action.SET_ITEM" ) )
        {
        	// not handled
        }
        else if ( action.equals( "com.Fendabex.familydevlive2019.AudioCache.action.DOWNLOAD" ))
        {
            String fromUri = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI" );
            boolean overwrite = intent.getBooleanExtra( "com.Fendabex.familydevlive2019.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.Fendabex.familydevlive2019.extra.AUTOPLAY", false );
			PendingIntent autoplayIntent = intent.getParcelableExtra( "com.Fendabex.familydevlive2019.extra.AUTOPLAY_INTENT" );

            // The boolean result is not used; clients learn the outcome through the broadcasts.
            queueDownload( fromUri, overwrite, autoplay, autoplayIntent );
        }
        else if ( action.equals( "com.Fendabex.familydevlive2019.AudioCache.action.DELETE" ))
        {
            String fromUri = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI" );
            deleteAudio( fromUri );
        }

		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// unless new intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}

	/**
	 * Saves the current map under the given name without checking hasChanged; startSaver still
	 * skips an empty name or a name that is already being saved.
	 */
	final void saveCache( String aFilename )
	{
		startSaver( aFilename, cacheMap );
	}
		
//=================================================================================================	
}
