/*
 * Only the first path passed to execute is used. The callback must be non-null, since it is always
 * called.
 */
package com.Fendabex.familydevlive2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on it.
 */
@SuppressWarnings("deprecation")
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onResult( boolean aDeleted );
	}

	private final DeleteCallback callback;

	FileDeleteTask( DeleteCallback aCallback ) { callback = aCallback; }

	@Override
	protected Boolean doInBackground( String... aPaths )
	{
		// False when nothing was deleted, including when the file was missing.
		return new File( aPaths[0] ).delete();
	}

	@Override
	protected void onPostExecute( Boolean aDeleted )
	{
		callback.onResult( aDeleted );
	}
}
