/*
 * Deletes the given paths on a background thread and passes one combined result to the callback on
 * the main thread.
 */
package com.elrizo.BollywoodSongs2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome on the main thread.
 */
@SuppressWarnings( "deprecation" )
final class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onDeleted( boolean success );
	}
	
	private final DeleteCallback callback;
	
	FileDeleter( DeleteCallback callback )
	{
		this.callback = callback;
	}
	
	@Override protected Boolean doInBackground( String... paths )
	{
		boolean deleted = true;
		// &= does not short-circuit, so every path is still tried after a failure; with no paths
		// the result stays true.
		for (String path : paths)
			deleted &= new File( path ).delete();
		return deleted;
	}
	
	@Override protected void onPostExecute( Boolean deleted )
	{
		callback.onDeleted( deleted );
	}
}
