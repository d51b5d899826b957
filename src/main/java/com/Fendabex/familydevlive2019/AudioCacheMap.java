/*
 * Wraps an access-ordered LinkedHashMap, so its iteration order is also eviction order. A read
 * through get moves a key to the most recent end; this includes getItem, hasFile, getFilePath and
 * getFileName. containsKey does not move the key. Every change that adds a key goes through track,
 * which evicts and calls drop to delete files and tell deleteListener. setItemState also tells
 * statusListener. write stores the items in iteration order and read tracks them in file order, so
 * a read restores the recency order.
 */
package com.Fendabex.familydevlive2019;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file by key (the source URL), least recently used first. Past its
 * size, the least recently used items that are not persistent are dropped and their files deleted.
 * Every method holds the map's lock, so the service and the loader, saver and updater threads can
 * share one map.
 */
public class AudioCacheMap
{
	interface DeleteListener
	{
		/**
		 * aDeleted is the result of File.delete. This is called only for a non-empty path whose
		 * file existed.
		 */
		void onDeleted( String aKey, String aPath, boolean aDeleted );
	}

	/**
	 * With size 0, every new key evicts all other unpersisted items, while the new key itself
	 * stays.
	 */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap( 0, null );

	/**
	 * Each listener is read into a local once before use, so another thread clearing it mid-call
	 * cannot cause a null call.
	 */
	volatile DeleteListener deleteListener;
	volatile AudioCacheApi.StatusListener statusListener;

	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>( 16, 0.75f, true ); // in access order

	AudioCacheMap( int aSize, DeleteListener aDeleteListener )
	{
		size = aSize;
		deleteListener = aDeleteListener;
	}

	/**
	 * Returns the tracked item itself, so writes to its fields change the map without telling
	 * statusListener. An untracked key gets a fresh item that is not added.
	 */
	synchronized CacheItem getItem( String aKey )
	{
		CacheItem item = items.get( aKey );
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean isTracked( String aKey ) { return items.containsKey( aKey ); }

	synchronized boolean hasFile( String aKey ) { return getFilePath( aKey ).length() > 0; }

	synchronized String getFilePath( String aKey )
	{
		CacheItem item = items.get( aKey );
		return item != null ? item.filePath : "";
	}

	synchronized String getFileName( String aKey )
	{
		String path = getFilePath( aKey );
		return path.length() > 0 ? new File( path ).getName() : "";
	}

	synchronized void setFilePath( String aKey, String aPath ) { track( aKey ).filePath = aPath; }

	synchronized void setPersistent( String aKey, boolean aPersistent ) { track( aKey ).persistent = aPersistent; }

	synchronized void setProgress( String aKey, int aProgress ) { track( aKey ).progress = aProgress; }

	synchronized void updateItem( String aKey, int aProgress, CacheItem.State aState )
	{
		setProgress( aKey, aProgress );
		setItemState( aKey, aState );
	}

	/**
	 * Tracks a new key, and tells statusListener when the key is new or its state changes.
	 */
	synchronized void setItemState( String aKey, CacheItem.State aState )
	{
		boolean tracked = items.containsKey( aKey );
		CacheItem item = track( aKey );
		// Setting DOWNLOADING on a key already DOWNLOADING calls nothing. A new key always
		// triggers the call, even with state READY. The listener runs on the caller's thread while
		// the map's lock is held.
		if ( !tracked || item.state != aState )
		{
			item.state = aState;
			AudioCacheApi.StatusListener listener = statusListener;
			if ( listener != null )
			{
				listener.onStatusChanged( aKey, aState );
			}
		}
	}

	String getDirectory() { return new File( Environment.getExternalStorageDirectory(), "AudioCache" ).getPath(); }

	/**
	 * Named after the URI's last segment, with the URI's hash in front to tell apart URIs that end
	 * alike.
	 */
	String createFilePath( String aUri )
	{
		String segment = Uri.parse( aUri ).getLastPathSegment();
		return new File( getDirectory(), Integer.toHexString( aUri.hashCode() ) + "_" + ( segment != null ? segment : "" )).getPath();
	}

	/**
	 * Adds copies of the items of aOther that this map does not track.
	 */
	void merge( AudioCacheMap aOther )
	{
		// Copying under aOther's lock, then releasing it before taking this one, means the two
		// locks are never held together.
		Map<String, CacheItem> others;
		synchronized ( aOther )
		{
			others = new LinkedHashMap<>( aOther.items );
		}
		synchronized ( this )
		{
			for ( Map.Entry<String, CacheItem> entry : others.entrySet() )
			{
				if ( !items.containsKey( entry.getKey() ))
				{
					// Each new key goes through track and may evict the least recently used
					// unpersisted item. Fields are copied one by one so the two maps never share a
					// CacheItem, and statusListener is not called.
					CacheItem item = track( entry.getKey() );
					item.state = entry.getValue().state;
					item.progress = entry.getValue().progress;
					item.filePath = entry.getValue().filePath;
					item.persistent = entry.getValue().persistent;
				}
			}
		}
	}

	/**
	 * Caller holds the lock. A new key may push the least recently used unpersisted item out.
	 */
	private CacheItem track( String aKey )
	{
		CacheItem item = items.get( aKey );
		if ( item == null )
		{
			item = new CacheItem();
			items.put( aKey, item );
			// Walks from the least recently used end and skips the new key, so it survives its own
			// insert. Example: size 2 holding persistent A and plain B, adding C removes B and
			// deletes its file, leaving A and C. If every other item is persistent, the map grows
			// past size.
			Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
			while ( items.size() > size && iterator.hasNext() )
			{
				Map.Entry<String, CacheItem> entry = iterator.next();
				if ( !entry.getValue().persistent && !entry.getKey().equals( aKey ))
				{
					iterator.remove();
					drop( entry.getKey(), entry.getValue().filePath );
				}
			}
		}
		return item;
	}

	private void drop( String aKey, String aPath )
	{
		File file = new File( aPath );
		if ( aPath.length() > 0 && file.exists() )
		{
			boolean deleted = file.delete();
			DeleteListener listener = deleteListener;
			if ( listener != null )
			{
				listener.onDeleted( aKey, aPath, deleted );
			}
		}
	}

//========================================= Cache file =========================================

	/**
	 * Writes all items, least recently used first, as a JSON array to the app's files folder.
	 */
	synchronized void write( Context aContext, String aFilename ) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
			{
				CacheItem item = entry.getValue();
				// State is stored by enum name, so renaming a State constant makes older files
				// fail to read.
				array.put( new JSONObject().put( "key", entry.getKey() ).put( "state", item.state.name() )
						.put( "progress", item.progress ).put( "path", item.filePath ).put( "persistent", item.persistent ));
			}
		}
		catch ( JSONException e )
		{
			throw new IOException( e );
		}

		// MODE_PRIVATE replaces any existing file. The JSON is built first, so a JSON failure
		// leaves the old file intact.
		OutputStream out = aContext.openFileOutput( aFilename, Context.MODE_PRIVATE );
		try
		{
			out.write( array.toString().getBytes( "UTF-8" ));
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Adds the items of a file that write made. FileNotFoundException when there is no such file,
	 * IOException when it can't be read or parsed.
	 */
	synchronized void read( Context aContext, String aFilename ) throws IOException
	{
		InputStream in = aContext.openFileInput( aFilename );
		try
		{
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for ( int count; ( count = in.read( buffer )) > 0; )
			{
				text.write( buffer, 0, count );
			}

			JSONArray array = new JSONArray( text.toString( "UTF-8" ));
			for ( int i = 0; i < array.length(); i++ )
			{
				JSONObject entry = array.getJSONObject( i );
				// Goes through track, so a key already present keeps its item and has its fields
				// overwritten. A file holding more unpersisted items than size evicts the earliest
				// ones and deletes their files.
				CacheItem item = track( entry.getString( "key" ));
				item.state = CacheItem.State.valueOf( entry.getString( "state" ));
				item.progress = entry.getInt( "progress" );
				item.filePath = entry.getString( "path" );
				item.persistent = entry.getBoolean( "persistent" );
			}
		}
		catch ( JSONException | IllegalArgumentException e )
		{
			// IllegalArgumentException comes from valueOf on an unknown state name.
			throw new IOException( e );
		}
		finally
		{
			in.close();
		}
	}
}
