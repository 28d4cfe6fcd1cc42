/*
 * Ignores every intent except SET_DOWNLOADED. It prefers the map registered with AudioCacheService
 * under the given file name; if there is none, it reads that file, or starts an empty map when the
 * file is missing. It then marks the key as cached and downloaded under the path's file name and
 * writes the whole map back, so a registered map and its file stay in step.
 */
package com.elrizo.BollywoodSongs2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map file other than the open one (SET_DOWNLOADED: KEY
 * cached at PATH in AUDIO_CACHE_FILENAME) and saves that file. Broadcasts SAVED or ERROR with the
 * extras it was given. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elrizo.BollywoodSongs2020.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.elrizo.BollywoodSongs2020.extra.KEY";
	private static final String EXTRA_PATH = "com.elrizo.BollywoodSongs2020.extra.PATH";
	
	public AudioCacheUpdater()
	{
		super( "AudioCacheUpdater" );
	}
	
	@Override protected void onHandleIntent( Intent intent )
	{
		if (intent == null || !"com.elrizo.BollywoodSongs2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ))
			return;
		
		startForeground( R.id.audio_download_notification, new NotificationCompat.Builder( this, "audio_cache" )
			.setSmallIcon( android.R.drawable.stat_sys_download ).build() );
		
		String fileName = intent.getStringExtra( EXTRA_AUDIO_CACHE_FILENAME );
		String key = intent.getStringExtra( EXTRA_KEY );
		String result = "SAVED";
		try
		{
			AudioCacheMap fileMap = AudioCacheService.getCacheMap( fileName );
			if (fileMap == null)
			{
				try
				{
					// A map read here is not registered with AudioCacheService, so it exists only
					// for this one update.
					fileMap = AudioCacheMap.read( this, fileName );
				}
				catch (FileNotFoundException exc)
				{
					// A missing file is not an error: the first download recorded for a file name
					// creates it.
					fileMap = new AudioCacheMap( AudioCacheService.defaultCacheSize(), null );
				}
			}
			// Only the last path component is kept, because AudioCacheMap builds paths by joining
			// its own cache directory with the stored name; "/x/y/abc.mp3" is stored as "abc.mp3".
			fileMap.setFileName( key, new File( intent.getStringExtra( EXTRA_PATH ) ).getName() );
			fileMap.setCached( key, true );
			// For a map that was read or created here there is no status listener, so a status
			// change notifies no one.
			fileMap.setStatus( key, CacheItem.Status.DOWNLOADED );
			fileMap.write( this, fileName );
		}
		catch (IOException exc)
		{
			exc.printStackTrace();
			result = "ERROR";
		}
		
		Intent dataIntent = new Intent( "com.elrizo.BollywoodSongs2020.AudioCacheUpdater.broadcast." + result );
		dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
		dataIntent.putExtras( intent );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( dataIntent );
	}
}
