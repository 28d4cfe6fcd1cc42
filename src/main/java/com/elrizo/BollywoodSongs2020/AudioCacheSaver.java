/*
 * On the IntentService worker thread, looks up the map that AudioCacheService holds under the
 * intent's file name and writes it to the private file of that name, where AudioCacheLoader can
 * later read it back. Before writing, the service is moved to the foreground with a bare
 * download-icon notification on the audio_cache channel.
 */
package com.elrizo.BollywoodSongs2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file.
 * Broadcasts SAVED or ERROR with the file name. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.elrizo.BollywoodSongs2020.extra.FILENAME";
	
	public AudioCacheSaver()
	{
		super( "AudioCacheSaver" );
	}
	
	@Override protected void onHandleIntent( Intent intent )
	{
		if (intent == null)
			return;
		
		startForeground( R.id.audio_download_notification, new NotificationCompat.Builder( this, "audio_cache" )
			.setSmallIcon( android.R.drawable.stat_sys_download ).build() );
		
		String fileName = intent.getStringExtra( EXTRA_FILENAME );
		AudioCacheMap fileMap = AudioCacheService.getCacheMap( fileName );
		// ERROR is the default, so both a name with no registered map and a failed write report
		// it.
		String result = "ERROR";
		try
		{
			if (fileMap != null)
			{
				fileMap.write( this, fileName );
				result = "SAVED";
			}
		}
		catch (IOException exc)
		{
			exc.printStackTrace();
		}
		
		Intent dataIntent = new Intent( "com.elrizo.BollywoodSongs2020.AudioCacheSaver.broadcast." + result );
		dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
		dataIntent.putExtra( EXTRA_FILENAME, fileName );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( dataIntent );
	}
}
