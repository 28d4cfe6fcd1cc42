/*
 * Runs each intent on the IntentService worker thread, one at a time. The map is registered with
 * AudioCacheService only when AudioCacheMap.read succeeds, so after a failed read nothing under
 * that name is replaced. The result word chosen by the catch blocks becomes the suffix of the
 * broadcast action, and the caller's flag is passed through unchanged, defaulting to false.
 */
package com.elrizo.BollywoodSongs2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file and registers the map with AudioCacheService under the file's name.
 * Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME = "com.elrizo.BollywoodSongs2020.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.elrizo.BollywoodSongs2020.extra.MERGE_AND_DELETE";
	
	public AudioCacheLoader()
	{
		super( "AudioCacheLoader" );
	}
	
	@Override protected void onHandleIntent( Intent intent )
	{
		if (intent == null)
			return;
		
		String fileName = intent.getStringExtra( EXTRA_FILENAME );
		String result;
		try
		{
			AudioCacheService.putCacheMap( fileName, AudioCacheMap.read( this, fileName ) );
			result = "LOADED";
		}
		catch (FileNotFoundException exc)
		{
			// Caught before IOException, which it extends; a missing file is an expected case, so
			// it is not logged.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException exc)
		{
			exc.printStackTrace();
			result = "ERROR";
		}
		
		Intent dataIntent = new Intent( "com.elrizo.BollywoodSongs2020.AudioCacheLoader.broadcast." + result );
		dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
		dataIntent.putExtra( EXTRA_FILENAME, fileName );
		dataIntent.putExtra( EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false ) );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( dataIntent );
	}
}
