/*
 * Each request runs on the IntentService worker thread. An existing target without OVERWRITE ends
 * at once as DOWNLOADED. Otherwise one HTTP connection is opened, its status and content type are
 * checked, and transfer streams the body to the file. Every broadcast copies the request's extras,
 * so receivers match results to requests by them. onDestroy raises the cancelled flag, which the
 * transfer loop checks before every read.
 */
package com.Fendabex.familydevlive2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. Each step is broadcast locally with the
 * request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or
 * CANCELLED. A failed or cancelled transfer leaves no partial file.
 */
public class FileDownloader extends IntentService
{
	private volatile boolean cancelled; // set when the service is stopped

	public FileDownloader()
	{
		super( "FileDownloader" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		File toFile = new File( intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.TO_PATH" ));
		if ( !intent.getBooleanExtra( "com.Fendabex.familydevlive2019.extra.OVERWRITE", false ) && toFile.exists() )
		{
			// Whatever file already exists is reported as downloaded as it is, with no DOWNLOADING
			// or PROGRESS broadcast first.
			broadcast( result( intent, "DOWNLOADED" ));
			return;
		}

		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL( intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.FROM_URI" )).openConnection();
			String accept = intent.getStringExtra( "com.Fendabex.familydevlive2019.extra.ACCEPT_HEADER" );
			if ( accept != null )
			{
				connection.setRequestProperty( "Accept", accept );
			}

			int status = connection.getResponseCode();
			// Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" gives "audio/mpeg",
			// and no header gives an empty string.
			String mimeType = connection.getContentType() != null ? connection.getContentType().split( ";" )[0].trim().toLowerCase( Locale.US ) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra( "com.Fendabex.familydevlive2019.extra.UNACCEPTABLE_MIME_TYPES" );
			// Any status outside 200 to 299 is reported with its code and reason phrase, and no
			// file is written.
			if ( status < 200 || status > 299 )
			{
				broadcastError( intent, "HTTP " + status + " " + connection.getResponseMessage() );
			}
			else if ( unacceptable != null && unacceptable.contains( mimeType ))
			{
				broadcastError( intent, "Unacceptable content type " + mimeType );
			}
			else
			{
				transfer( intent, connection, toFile );
			}
		}
		catch ( IOException e )
		{
			// Also catches the short-transfer exception thrown by transfer. The message is the
			// exception's toString.
			broadcastError( intent, e.toString() );
		}
		finally
		{
			if ( connection != null )
			{
				connection.disconnect();
			}
		}
	}

	private void transfer( Intent intent, HttpURLConnection aConnection, File aFile ) throws IOException
	{
		broadcast( result( intent, "DOWNLOADING" ));
		// -1 when the length is unknown, which turns off the short-transfer check below.
		long totalBytes = aConnection.getContentLength();
		long progressBytes = 0;
		boolean complete = false;
		InputStream in = aConnection.getInputStream();
		OutputStream out = new FileOutputStream( aFile );
		try
		{
			byte[] buffer = new byte[8192];
			for ( int count; !cancelled && ( count = in.read( buffer )) > 0; )
			{
				out.write( buffer, 0, count );
				progressBytes += count;
				Intent progress = result( intent, "PROGRESS" );
				progress.putExtra( "com.Fendabex.familydevlive2019.extra.PROGRESS_BYTES", progressBytes );
				progress.putExtra( "com.Fendabex.familydevlive2019.extra.TOTAL_BYTES", totalBytes );
				broadcast( progress );
			}
			// Example: totalBytes 10000 and progressBytes 8192 throws. With totalBytes -1, nothing
			// is checked.
			if ( !cancelled && totalBytes > progressBytes )
			{
				throw new IOException( "The transfer ended after " + progressBytes + " of " + totalBytes + " bytes" );
			}
			complete = !cancelled;
		}
		finally
		{
			out.close();
			in.close();
			// Deletes the file after a short transfer, a cancel, or a failed read or write, since
			// complete is set only at the very end.
			if ( !complete )
			{
				aFile.delete();
			}
		}
		// Not reached when the check above throws; onHandleIntent broadcasts that case as ERROR.
		broadcast( result( intent, complete ? "DOWNLOADED" : "CANCELLED" ));
	}

	private Intent result( Intent aRequest, String aResult )
	{
		Intent intent = new Intent( "com.Fendabex.familydevlive2019.FileDownloader.broadcast." + aResult );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		return intent.putExtras( aRequest );
	}

	private void broadcastError( Intent aRequest, String aMessage )
	{
		broadcast( result( aRequest, "ERROR" ).putExtra( "com.Fendabex.familydevlive2019.extra.ERROR_MESSAGE", aMessage ));
	}

	private void broadcast( Intent aIntent )
	{
		LocalBroadcastManager.getInstance( this ).sendBroadcast( aIntent );
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
