/*
 * Holds a playlist in memory and converts it to and from one JSON object. The object has id, name,
 * the four string maps, a tracks array and, in saved files, a timestamp. PlaylistFile wraps a load
 * or a save with a volatile state that another thread may set to CANCELLED, and the file work
 * checks it between steps. PlaylistExpander collects tracks and maps, then build hands back the
 * playlist it made.
 */
package com.Fendabex.familydevlive2019;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its id and name, four maps of strings, and its tracks. PlaylistFile reads and writes
 * it as JSON in the app's files folder, and PlaylistExpander builds one from track arrays.
 */
public class Playlist
{
	/**
	 * Immutable once built, so playlists made from a file can share Track objects.
	 */
	static class Track
	{
		final String file;
		final String title;
		final String description;
		final String trackType;

		Track( String aFile, String aTitle, String aDescription, String aTrackType )
		{
			file = aFile;
			title = aTitle;
			description = aDescription;
			trackType = aTrackType;
		}
	}

	String id;
	String name;
	Map<String, String> properties = new HashMap<>();
	Map<String, String> settings = new HashMap<>();
	Map<String, String> details = new HashMap<>();
	Map<String, String> extras = new HashMap<>();
	final List<Track> tracks = new ArrayList<>();

	/**
	 * Private: other code gets a Playlist from a loaded PlaylistFile or from PlaylistExpander.
	 */
	private Playlist( String aId, String aName )
	{
		id = aId;
		name = aName;
	}

	/**
	 * Takes the content of a loaded or given file.
	 */
	Playlist( PlaylistFile aFile, Context aContext )
	{
		this( aFile.playlist.id, aFile.playlist.name );
		// Needs a file whose load finished. It shares that playlist's maps rather than copying
		// them, and the track list is a new list holding the same Track objects.
		properties = aFile.playlist.properties;
		settings = aFile.playlist.settings;
		details = aFile.playlist.details;
		extras = aFile.playlist.extras;
		tracks.addAll( aFile.playlist.tracks );
	}

	private JSONObject toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		for ( Track track : tracks )
		{
			array.put( new JSONObject().put( "file", track.file ).put( "title", track.title )
					.put( "description", track.description ).put( "trackType", track.trackType ));
		}
		// Each map is wrapped in a new JSONObject. The timestamp is added by save.
		return new JSONObject().put( "id", id ).put( "name", name ).put( "properties", new JSONObject( properties ))
				.put( "settings", new JSONObject( settings )).put( "details", new JSONObject( details ))
				.put( "extras", new JSONObject( extras )).put( "tracks", array );
	}

	private static Playlist fromJson( JSONObject aJson ) throws JSONException
	{
		// Every field is required. A missing key, or a non-object where an object is expected,
		// throws JSONException, which load turns into FAILED.
		Playlist playlist = new Playlist( aJson.getString( "id" ), aJson.getString( "name" ));
		playlist.properties = toMap( aJson.getJSONObject( "properties" ));
		playlist.settings = toMap( aJson.getJSONObject( "settings" ));
		playlist.details = toMap( aJson.getJSONObject( "details" ));
		playlist.extras = toMap( aJson.getJSONObject( "extras" ));
		JSONArray array = aJson.getJSONArray( "tracks" );
		for ( int i = 0; i < array.length(); i++ )
		{
			JSONObject track = array.getJSONObject( i );
			playlist.tracks.add( new Track( track.getString( "file" ), track.getString( "title" ),
					track.getString( "description" ), track.getString( "trackType" )));
		}
		return playlist;
	}

	private static Map<String, String> toMap( JSONObject aJson ) throws JSONException
	{
		Map<String, String> map = new HashMap<>();
		for ( Iterator<String> keys = aJson.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			map.put( key, aJson.getString( key ));
		}
		return map;
	}

	/**
	 * Loads or saves one playlist file. Another thread may set state to CANCELLED at any time.
	 */
	static class PlaylistFile
	{
		enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		volatile State state = State.PENDING;
		/**
		 * Milliseconds since the epoch, set from the file by load and from the clock by save.
		 */
		long timestamp; // when the file was saved
		/**
		 * Null until a load finishes, unless the file was built with a playlist.
		 */
		private Playlist playlist;

		PlaylistFile() {}

		PlaylistFile( Playlist aPlaylist )
		{
			playlist = aPlaylist;
		}

		boolean isCancelled() { return state == State.CANCELLED; }

		/**
		 * FileNotFoundException when there is no such file. Content that can't be parsed leaves
		 * state FAILED; a cancel stops the reading and leaves it CANCELLED.
		 */
		void load( Context aContext, String aName ) throws IOException
		{
			// A load cancelled before it starts does not even open the file.
			if ( isCancelled() ) return;
			state = State.RUNNING;
			// A missing file throws here with state left RUNNING.
			BufferedReader reader = new BufferedReader( new InputStreamReader( aContext.openFileInput( aName ), "UTF-8" ));
			StringBuilder text = new StringBuilder();
			try
			{
				for ( String line; !isCancelled() && ( line = reader.readLine()) != null; )
				{
					// Lines are rejoined with newlines. A cancel between lines stops the read, and
					// the partial text is never parsed.
					text.append( line ).append( '\n' );
				}
			}
			finally
			{
				reader.close();
			}
			if ( isCancelled() ) return;

			try
			{
				JSONObject json = new JSONObject( text.toString() );
				playlist = fromJson( json );
				// Without a timestamp the load ends FAILED, even though playlist was already
				// replaced.
				timestamp = json.getLong( "timestamp" );
				state = State.DONE;
			}
			catch ( JSONException e )
			{
				state = State.FAILED;
			}
		}

		/**
		 * Writes the playlist with the time now. A cancelled save throws, so that no success is
		 * reported.
		 */
		void save( Context aContext, String aName ) throws IOException
		{
			if ( isCancelled() ) throw new IOException( "Saving " + aName + " was cancelled" );
			state = State.RUNNING;
			timestamp = System.currentTimeMillis();
			byte[] content;
			try
			{
				// The whole content is built before the file is opened, so a JSON failure leaves
				// the old file untouched.
				content = playlist.toJson().put( "timestamp", timestamp ).toString().getBytes( "UTF-8" );
			}
			catch ( JSONException e )
			{
				throw new IOException( e );
			}

			OutputStream out = aContext.openFileOutput( aName, Context.MODE_PRIVATE );
			try
			{
				out.write( content );
			}
			finally
			{
				out.close();
			}
			state = State.DONE;
		}
	}

	/**
	 * Builds a playlist from arrays of track files, titles, descriptions and types.
	 */
	static class PlaylistExpander
	{
		enum State { PENDING, RUNNING, DONE, CANCELLED }

		volatile State state = State.PENDING;
		/**
		 * build copies these onto the playlist by reference, so set them before calling it.
		 */
		Map<String, String> properties = new HashMap<>();
		Map<String, String> settings = new HashMap<>();
		Map<String, String> details = new HashMap<>();
		Map<String, String> extras = new HashMap<>();
		private final Playlist playlist;
		private boolean mismatched; // the arrays differ in length

		PlaylistExpander( String aId, String aName )
		{
			playlist = new Playlist( aId, aName );
		}

		/**
		 * Adds one track per file, until cancelled.
		 */
		PlaylistExpander addTracks( String[] aFiles, String[] aTitles, String[] aDescriptions, String[] aTrackTypes )
		{
			// Example: three files and two titles set mismatched and add nothing. The flag stays
			// set, so build returns null even after a later matching call.
			if ( aTitles.length != aFiles.length || aDescriptions.length != aFiles.length || aTrackTypes.length != aFiles.length )
			{
				mismatched = true;
				return this;
			}
			// A cancel that came first keeps CANCELLED and the loop adds nothing. Otherwise tracks
			// are appended after those of earlier calls.
			if ( !isCancelled() ) state = State.RUNNING;
			for ( int i = 0; i < aFiles.length && !isCancelled(); i++ )
			{
				playlist.tracks.add( new Track( aFiles[i], aTitles[i], aDescriptions[i], aTrackTypes[i] ));
			}
			return this;
		}

		/**
		 * Null when the arrays given to addTracks differ in length.
		 */
		Playlist build()
		{
			if ( mismatched ) return null;
			playlist.properties = properties;
			playlist.settings = settings;
			playlist.details = details;
			playlist.extras = extras;
			// A cancelled expander still returns its partly filled playlist, so callers tell a
			// cancel apart with isCancelled.
			if ( !isCancelled() ) state = State.DONE;
			return playlist;
		}

		void cancel() { state = State.CANCELLED; }

		boolean isCancelled() { return state == State.CANCELLED; }
	}
}
