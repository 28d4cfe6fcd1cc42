/*
 * Android service that keeps a map from remote audio URIs to locally cached files for one named
 * cache file at a time, and drives the services that download files and load or save that map. It
 * starts FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater with intents,
 * then learns their results only through the local broadcasts its four receivers handle. Those
 * receivers update currentMap, pendingFiles and activeDownloads, and re-announce events as
 * AudioCache broadcasts. activeDownloads keeps the service in the foreground with a progress
 * notification until the last download ends, and the map is saved at that point if it changed. A
 * static cacheMaps registry, keyed by cache file name, is how maps are handed between this
 * service, openFile switches and merge loads.
 */
package com.elrizo.BollywoodSongs2020;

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
 * Clients reach it either by binding through onBind or by starting it with one of the action
 * intents handled in onStartCommand. The AudioCacheManager methods near the end of the class all
 * act on currentMap.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{
	/*---------- Members ----------*/
	// Locals
	private String currentFile = "";
	
	// Helpers
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Set in onCreate. Progress updates are posted under the same id that startForeground uses, so
	 * they replace the foreground notification.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and then reused, so each progress update only changes
	 * the text and the bar.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Reset to zero whenever it drops to zero or below, so an extra completion broadcast cannot
	 * leave it negative.
	 */
	private int activeDownloads;
	/**
	 * Registered in onCreate for AudioCacheUpdater results, and unregistered and nulled in
	 * onDestroy.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	// Receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	// File transfers
	private String savingFile;
	/**
	 * Name handed to AudioCacheLoader for the plain load in progress; empty when no load is
	 * running. Loader results for any other name are ignored.
	 */
	private String loadingFile;
	/**
	 * Cache file to load once the current save ends. Each saver outcome starts it, and
	 * startLoading or a matching LOADED clears it.
	 */
	private String nextFile = "";
	private long lastSaveTime;
	/**
	 * Time at which startSaving launched the save now running. It is copied into lastSaveTime only
	 * when that save reports SAVED.
	 */
	private long savingTime;
	/**
	 * Updated by every map status change and by each load that gets applied, so it marks the
	 * newest in-memory change.
	 */
	private long lastActivityTime;
	
	// Pending files
	private Set<String> pendingFiles;
	
	// Listeners
	private AudioCacheManager.StatusListener statusListener;
	
	/**
	 * Attached to each AudioCacheMap this service creates or adopts. A delete made by the map
	 * becomes either a DELETED broadcast or an error broadcast that names the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override public final void onFileDeleted( String fromUri, String toPath, boolean deleted )
		{
			if (deleted)
				broadcastDeleted( fromUri, toPath );
			else broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, toPath ) );
		}
	};
	
	/**
	 * Field initializers run before onCreate, so a map of the default size exists from
	 * construction. onCreate replaces it only if it is null or AudioCacheMap.EMPTY, and then
	 * attaches cacheListener.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap( defaultCacheSize(), mapListener );
	
	/**
	 * Set as statusListener on whichever map is current. Each status change counts as unsaved
	 * activity, is rebroadcast locally as STATUS_CHANGE with the enum name, and is passed to the
	 * optional external listener.
	 */
	private AudioCacheManager.StatusListener cacheListener = new AudioCacheManager.StatusListener()
	{
		@Override public final void onStatusChanged( String fileName, CacheItem.Status status )
		{
			// Stamping this time is what makes hasUnsavedChanges true, so the next saveIfChanged
			// writes the map.
			lastActivityTime = System.currentTimeMillis();
			
			Intent dataIntent = new Intent();
			dataIntent.setAction( "com.elrizo.BollywoodSongs2020.AudioCache.broadcast.STATUS_CHANGE" );
			dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
			dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.STATUS", status.name() );
			dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FILE", fileName );
			localBroadcastManager.sendBroadcast( dataIntent );
			
			if (statusListener != null)
				statusListener.onStatusChanged( fileName, status );
		}
	};
	
	/*---------- Inner Classes ----------*/
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/* Receiver */
		@Override public void onReceive( Context context, Intent intent )
		{
			// Handles AudioCacheUpdater results for downloads recorded into a cache file other
			// than the current one.
			String action = intent.getAction();
			
			// Once a non-empty key is present, listeners get DOWNLOADED whether or not the key was
			// pending. Only a key in pendingFiles also ends a tracked download.
			if ("com.elrizo.BollywoodSongs2020.AudioCacheUpdater.broadcast.SAVED".equals( action ))
			{
				String key = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.KEY" );
				// A missing or empty key ends handling here, with no autoplay and no broadcast.
				if (key == null || key.length() == 0)
					return;
				
				String toPath = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.PATH" );
				
				boolean isAutoPlay = intent.getBooleanExtra( "com.elrizo.BollywoodSongs2020.extra.AUTOPLAY", false );
				// The autoplay PendingIntent is fired before any bookkeeping. A cancelled
				// PendingIntent is skipped without error.
				if (isAutoPlay)
				{
					PendingIntent pendingIntent = intent.getParcelableExtra( "com.elrizo.BollywoodSongs2020.extra.AUTOPLAY_INTENT" );
					
					if (pendingIntent != null)
					{
						try
						{
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException ignore)
						{
						}
					}
				}
				// The set is dropped to null once it is empty. isPending treats null as "nothing
				// pending", and trackPending creates a new set when needed.
				if (isPending( key ))
				{
					if (pendingFiles != null)
					{
						pendingFiles.remove( key );
						if (pendingFiles.isEmpty())
							pendingFiles = null;
					}
					
					broadcastDownloaded( key, toPath );
					
					// When the count reaches zero, the map is saved if it changed.
					// stopForeground(true) also removes the progress notification.
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground( true );
					}
				}
				else broadcastDownloaded( key, toPath );

			} //-- if (SAVED)
			
			else
			if ("com.elrizo.BollywoodSongs2020.AudioCacheUpdater.broadcast.CANCELLED".equals( action ))
			{
				// CANCELLED and ERROR from the updater only release a pending key. Neither sends a
				// broadcast of its own.
				String key = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.KEY" );
				if (key != null && key.length() > 0 && isPending( key ))
				{
					if (pendingFiles != null)
					{
						pendingFiles.remove( key );
						if (pendingFiles.isEmpty())
							pendingFiles = null;
					}
					
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground( true );
					}
				}
			} //-- if (CANCELLED)
			
			else
			if ("com.elrizo.BollywoodSongs2020.AudioCacheUpdater.broadcast.ERROR".equals( action ))
			{
				String key = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.KEY" );
				if (key != null && key.length() > 0 && isPending( key ))
				{
					if (pendingFiles != null)
					{
						pendingFiles.remove( key );
						if (pendingFiles.isEmpty())
							pendingFiles = null;
					}
					
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground( true );
					}
				}
			} //-- if (ERROR)
		}
	} // Class AudioCacheUpdaterReceiver
	
	/**
	 * Handles FileDownloader broadcasts. A broadcast is acted on when its cache file name equals
	 * currentFile or when the current map already tracks its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			String audioCacheFileName = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.AUDIO_CACHE_FILENAME" );
			// Example: with currentFile "a.cache", an extra of "a.cache" gives true. An extra of
			// "b.cache" gives false, and then only a URI tracked by the current map lets the
			// branches below update it.
			boolean isCurrent = (audioCacheFileName != null && audioCacheFileName.equals( currentFile ));
			
			// DOWNLOADING marks the item in the map, adds it to pendingFiles and forwards source
			// and target as an AudioCache DOWNLOADING broadcast.
			if ("com.elrizo.BollywoodSongs2020.FileDownloader.broadcast.DOWNLOADING".equals( action ))
			{
				String fromUri = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI" );
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isTracked( fromUri )))
				{
					String toPath = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.TO_PATH" );
					
					currentMap.setStatus( fromUri, CacheItem.Status.DOWNLOADING );
					// pendingFiles is a set, so a URI already added by startDownload is not
					// counted twice.
					trackPending( fromUri );
					
					// Notify
					Intent dataIntent = new Intent();
					dataIntent.setAction( "com.elrizo.BollywoodSongs2020.AudioCache.broadcast.DOWNLOADING" );
					dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
					dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI", fromUri );
					dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.TO_PATH", toPath );
					localBroadcastManager.sendBroadcast( dataIntent );
				}
			} //-- if (DOWNLOADING)
			
			// DOWNLOADED does two separate things. It updates the current map when the download
			// belongs here, and it passes a download for another cache file on to
			// AudioCacheUpdater.
			if ("com.elrizo.BollywoodSongs2020.FileDownloader.broadcast.DOWNLOADED".equals( action ))
			{
				String fromUri = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI" );
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isTracked( fromUri )))
				{
					String toPath = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.TO_PATH" );
					
					// The cached flag is set before the status, so anything reacting to the
					// DOWNLOADED status change already sees the item as cached.
					currentMap.setCached( fromUri, true );
					currentMap.setStatus( fromUri, CacheItem.Status.DOWNLOADED );
					
					boolean isAutoPlay = intent.getBooleanExtra ( "com.elrizo.BollywoodSongs2020.extra.AUTOPLAY", false );
					if (isAutoPlay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra( "com.elrizo.BollywoodSongs2020.extra.AUTOPLAY_INTENT" );
						
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ignore)
							{
							}
						}
					}
					
					// Read before the URI is removed, because isPending would return false
					// afterwards. A download for the current file counts as pending even if it was
					// never tracked.
					boolean wasPending = (isCurrent || isPending( fromUri ));
					
					if (pendingFiles != null)
					{
						pendingFiles.remove( fromUri );
						if (pendingFiles.isEmpty())
							pendingFiles = null;
					}
					
					broadcastDownloaded( fromUri, toPath );
				
					// Only a download counted at start lowers the counter. When it reaches zero,
					// the map is saved and the service leaves the foreground.
					if (wasPending)
					{
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
				// Runs whether or not the branch above handled the broadcast. It needs the cache
				// file name, the URI and the path all to be non-empty.
				if (!isCurrent)
				{
					String toPath = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.TO_PATH" );
					
					if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
					{
						// The updater gets a copy of all the downloader's extras, including the
						// autoplay ones.
						Intent updaterIntent = new Intent( "com.elrizo.BollywoodSongs2020.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
						if (intent != null)
							updaterIntent.putExtras( intent.getExtras() );
						
						// These are put after the copied extras, so they override any values under
						// the same keys.
						updaterIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.AUDIO_CACHE_FILENAME", audioCacheFileName );
						updaterIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.KEY", fromUri );
						updaterIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.PATH", toPath );
						// ContextCompat picks startForegroundService on Android O and later, where
						// the started service must then call startForeground.
						android.support.v4.content.ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
					}
				}
			} //-- if (DOWNLOADED)
			
			else
			if ("com.elrizo.BollywoodSongs2020.FileDownloader.broadcast.PROGRESS".equals( action ))
			{
				String fromUri = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI" );
				// PROGRESS only refreshes the notification. It does not touch the map,
				// pendingFiles or the counter.
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isTracked( fromUri )))
				{
					long progress = intent.getLongExtra( "com.elrizo.BollywoodSongs2020.extra.PROGRESS_BYTES", 0 );
					long total = intent.getLongExtra( "com.elrizo.BollywoodSongs2020.extra.TOTAL_BYTES", 0 );
					
					String toPath = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.TO_PATH" );
					
					// Shows the last path segment, trying '/' first and '\\' second. Example:
					// "/data/cache/song.mp3" shows "song.mp3", a path with no separator is shown
					// whole, and a null path shows an empty text.
					String fileName = "";
					if (toPath != null)
					{
						fileName = toPath;
						int i = toPath.lastIndexOf( '/' );
						if (i < 0)
							i = toPath.lastIndexOf( '\\' );
						
						if (i >= 0)
						{
							fileName = toPath.substring( i + 1 );
						}
					}
					
					// The long byte counts are narrowed to int for setProgress. A missing extra
					// reads as 0.
					Notification notification = getNotificationBuilder()
						.setContentText( fileName )
						.setProgress( (int)total, (int)progress, false )
						.build();
					
					// Posting under the foreground id replaces the notification shown by
					// startForeground instead of adding a second one.
					notificationManager.notify( R.id.audio_download_notification, notification );
				}
			} //-- if (PROGRESS)
			
			else
			if ("com.elrizo.BollywoodSongs2020.FileDownloader.broadcast.CANCELLED".equals( action ))
			{
				String fromUri = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI" );
				
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isTracked( fromUri )))
				{
					// The status is always set to CANCELLED. Only a pending or current-file
					// download also leaves pendingFiles and lowers the counter.
					currentMap.setStatus( fromUri, CacheItem.Status.CANCELLED );
				
					boolean wasPending = (isCurrent || isPending( fromUri ));
					
					if (wasPending)
					{
						if (pendingFiles != null)
						{
							pendingFiles.remove( fromUri );
							if (pendingFiles.isEmpty())
								pendingFiles = null;
						}
						
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			} //-- if (CANCELLED)
			
			else
			if ("com.elrizo.BollywoodSongs2020.FileDownloader.broadcast.ERROR".equals( action ))
			{
				String fromUri = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI" );
				
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isTracked( fromUri )))
				{
					currentMap.setStatus( fromUri, CacheItem.Status.ERROR );
					
					boolean wasPending = (isCurrent || isPending( fromUri ));
					
					// A message from the downloader is forwarded together with the URI. Without
					// one, broadcastError sends an error whose FILE extra is empty.
					String text = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.ERROR_MESSAGE" );
					if (text != null && text.length() > 0)
					{
						Intent dataIntent = new Intent();
						dataIntent.setAction( "com.elrizo.BollywoodSongs2020.AudioCache.broadcast.ERROR" );
						dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
						dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.ERROR_MESSAGE", text );
						dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FILE", fromUri );
						localBroadcastManager.sendBroadcast( dataIntent );
					}
					else broadcastError();
					
					// Error handling ends a counted download the same way a finished one does,
					// including the save at zero.
					if (wasPending)
					{
						if (pendingFiles != null)
						{
							pendingFiles.remove( fromUri );
							if (pendingFiles.isEmpty())
								pendingFiles = null;
						}
						
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			} //-- if (ERROR)
		} // onReceive
	} // Class FileDownloaderReceiver
	
	/**
	 * Handles results for the save that startSaving launched. Every accepted outcome clears
	 * savingFile and then starts any queued nextFile load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ("com.elrizo.BollywoodSongs2020.AudioCacheSaver.broadcast.SAVED".equals( action ))
			{
				String fileName = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME" );
				if (fileName == null || !fileName.equals( savingFile ))
					return;
				
				// Only the save this service started is acknowledged; results for other files are
				// ignored. Changes made while it ran come after its start and stay unsaved.
				lastSaveTime = savingTime;
				
				// Only SAVED is re-announced with the file name as an AudioCache SAVED broadcast.
				Intent dataIntent = new Intent();
				dataIntent.setAction( "com.elrizo.BollywoodSongs2020.AudioCache.broadcast.SAVED" );
				dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
				dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME", fileName );
				localBroadcastManager.sendBroadcast( dataIntent );
				
				// Clearing savingFile lets startSaving accept this name again. Until then, any
				// further save of it is dropped.
				savingFile = "";
				if (nextFile != null && nextFile.length() > 0)
				{
					startLoading( nextFile );
					nextFile = "";
				}
			} //-- if (SAVED)
			
			else
			if ("com.elrizo.BollywoodSongs2020.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
			{
				String fileName = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME" );
				if (fileName != null && fileName.equals( savingFile ))
				{
					// lastSaveTime is left as it was, so hasUnsavedChanges still reports the
					// changes and the next saveIfChanged tries again.
					broadcastCancelled( fileName );
					
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0)
					{
						startLoading( nextFile );
						nextFile = "";
					}
				}
			} //-- if (CANCELLED)
			
			else
			if ("com.elrizo.BollywoodSongs2020.AudioCacheSaver.broadcast.ERROR".equals( action ))
			{
				String fileName = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME" );
				if (fileName != null && fileName.equals( savingFile ))
				{
					// As with cancel, a failed save keeps the changes counted as unsaved.
					broadcastError();
					
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0)
					{
						startLoading( nextFile );
						nextFile = "";
					}
				}
			} //-- if (ERROR)
		} // onReceive
	} // Class AudioCacheSaverReceiver
	
	/**
	 * Receives two kinds of load: plain loads started by startLoading, and MERGE_AND_DELETE loads
	 * that loadIfNotFound starts for another cache file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ("com.elrizo.BollywoodSongs2020.AudioCacheLoader.broadcast.LOADED".equals( action ))
			{
				String fileName = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME" );
				if (fileName == null || fileName.length() <= 0)
					return;
				
				// For a merge load, the other file's map is combined with the current one and then
				// takes its place under currentFile. The other file is then deleted, marked not
				// found and removed from cacheMaps.
				boolean doMerge = intent.getBooleanExtra( "com.elrizo.BollywoodSongs2020.extra.MERGE_AND_DELETE", false );
				if (doMerge)
				{
					boolean processed = false;
					if (fileName != null && fileName.length() > 0 && !fileName.equals( currentFile ))
					{
						// If cacheMaps holds no map under fileName, nothing changes and no LOADED
						// broadcast is sent.
						AudioCacheMap fileMap = getCacheMap( fileName );
						if (fileMap != null)
						{
							if (fileMap != null)
							{
								// The listeners move to the adopted map so its status changes and
								// deletes still reach this service.
								fileMap.deleteListener = mapListener;
								fileMap.statusListener = cacheListener;
							
								if (fileMap != currentMap && currentMap != null)
									fileMap.merge( currentMap );
							
								currentMap = fileMap;
								// Stored under currentFile, not fileName, because the combined
								// data now belongs to the current cache file.
								putCacheMap( currentFile, currentMap );
							}
						
							// The file is looked up in app-private storage by its bare name
							// through getFileStreamPath.
							File file = getFileStreamPath( fileName );
							String path = file.getAbsolutePath();
							if (file.exists())
							{
								// Delete the merged cache file in a background thread
								FileDeleter deleter = new FileDeleter( new FileDeleter.DeleteCallback()
								{
									@Override public void onDeleted( boolean success )
									{
									}
								} );
								// The callback ignores the result, so a failed delete produces no
								// broadcast.
								deleter.execute( path );
							}
						
							// Once this key is set, loadIfNotFound will skip this name, since its
							// contents now live in the current map.
							markNotFound( AudioCacheService.this, fileName );
						
							if (fileName != null &&  fileName.length() > 0 && cacheMaps != null)
								cacheMaps.remove( fileName );
							
							processed = true;
						}
					}
					
					if (processed)
					{
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded( fileName );
					}
				} //-- if (MERGE_AND_DELETE)
				
				else
				{
					// A plain LOADED is applied only if it is for currentFile. Results for a file
					// the service has since switched away from are ignored.
					if (fileName.equals( currentFile ))
					{
						// Passing true combines the in-memory current map with the loaded one. If
						// cacheMaps has no map under the name, a fresh map is made, and
						// startLoading returns at once because loadingFile still equals the name.
						switchCurrentFile( fileName, true );
						
						if (fileName.equals( nextFile ))
							nextFile = "";

						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded( fileName );
					
						// Cleared only after switchCurrentFile; this ordering is what keeps the
						// call above from starting a second load.
						loadingFile = "";
					}
				}
			} //-- if (LOADED)
			
			else
			if ("com.elrizo.BollywoodSongs2020.AudioCacheLoader.broadcast.CANCELLED".equals( action ))
			{
				String fileName = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME" );
				// Only the load currently in progress is reported as cancelled.
				if (fileName != null && fileName.equals( loadingFile ))
				{
					broadcastCancelled( fileName );
					
					loadingFile = "";
				}
			} //-- if (CANCELLED)
			
			else
			if ("com.elrizo.BollywoodSongs2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ))
			{
				String fileName = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME" );
				
				// For a merge load, a missing file is just remembered as not found so it is not
				// tried again. For a plain load that matches loadingFile, it is reported as an
				// error.
				boolean doMerge = intent.getBooleanExtra( "com.elrizo.BollywoodSongs2020.extra.MERGE_AND_DELETE", false );
				if (doMerge)
				{
					markNotFound( AudioCacheService.this, fileName );
				}
				else
				{
					if (fileName != null && fileName.equals( loadingFile ))
					{
						broadcastError();
					
						loadingFile = "";
					}
				}
			} //-- if (FILE_NOT_FOUND)
			
			else
			if ("com.elrizo.BollywoodSongs2020.AudioCacheLoader.broadcast.ERROR".equals( action ))
			{
				String fileName = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME" );
				
				boolean doMerge = intent.getBooleanExtra( "com.elrizo.BollywoodSongs2020.extra.MERGE_AND_DELETE", false );
				// Errors from merge loads are dropped with no broadcast and no preference change,
				// so loadIfNotFound may try that file again later.
				if (!doMerge)
				{
					if (fileName != null && fileName.equals( loadingFile ))
					{
						broadcastError();
					
						loadingFile = "";
					}
				}
			} //-- if (ERROR)
		} // onReceive
	} // Class AudioCacheLoaderReceiver
	
	/*---------- Static ----------*/
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Size passed to every AudioCacheMap this service creates: in the field initializer, in
	 * onCreate and in switchCurrentFile.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}
	
	/*---------- Operations ----------*/
	private void startForegroundNotification( Notification notification )
	{
		// The counter goes up before startForeground. Repeated calls replace the notification
		// under the same id.
		++activeDownloads;
		startForeground( R.id.audio_download_notification, notification );
	}
	
	/**
	 * Registry shared by all instances in the process and created lazily as a ConcurrentHashMap.
	 * An empty name is ignored.
	 */
	public static void putCacheMap( String fileName, AudioCacheMap fileMap )
	{
		if (fileName == null || fileName.length() <= 0)
			return;
		
		if (cacheMaps == null)
		{
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		
		if (cacheMaps == null)
			return;
		
		// ConcurrentHashMap rejects null values, so a null map is turned into removing the entry.
		if (fileMap != null)
			cacheMaps.put( fileName, fileMap );
		else
			cacheMaps.remove( fileName );
	}
	
	/**
	 * Returns null for an empty name, before any map was ever stored, or for a name that is not
	 * registered.
	 */
	public static AudioCacheMap getCacheMap( String fileName )
	{
		if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
			return null;
		
		return cacheMaps.get( fileName );
	}
	
	/**
	 * Writes notfound_<name> into the private "AudioCacheService" preferences, asynchronously
	 * through apply(). loadIfNotFound reads the same key.
	 */
	private static void markNotFound( Context context, String fileName )
	{
		if (fileName == null || fileName.length() <= 0)
			return;
		
		SharedPreferences sp = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
		if (sp == null)
			return;
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null)
			return;
		
		editor.putBoolean( "notfound_" + fileName, true );
		editor.apply();
	}
	
	// Load the cache map through AudioCacheLoader
	final void startLoading( String fileName )
	{
		// Returns early for an empty name or for a load already running under it, so repeated
		// requests start just one loader.
		if (fileName == null || fileName.length() <= 0 || fileName.equals( loadingFile ))
			return;
		
		Intent loaderIntent = new Intent( AudioCacheService.this, AudioCacheLoader.class );
		loaderIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME", fileName );
		// loadingFile is set before startService so that results matching it are accepted.
		loadingFile = fileName;
		startService( loaderIntent );
		if (fileName.equals( nextFile ))
			nextFile = "";
	}
	
	/**
	 * Adopts the map already registered under fileName, combining the current map into it only
	 * when loadIfNecessary is true. Otherwise it registers an empty map under the name and asks
	 * the loader to fill it. Example: openFile("b") while on "a" passes false, so a registered "b"
	 * map is used without a's items.
	 */
	private void switchCurrentFile( String fileName, boolean loadIfNecessary )
	{
		AudioCacheMap fileMap = getCacheMap( fileName );
		if (fileMap == null)
		{
			currentMap = new AudioCacheMap( defaultCacheSize(), mapListener );
			
			currentMap.statusListener = cacheListener;
			
			putCacheMap( fileName, currentMap );
			
			// Load the cache map through AudioCacheLoader
			startLoading( fileName );
		}
		else
		{
			fileMap.deleteListener = mapListener;
			fileMap.statusListener = cacheListener;
			
			if (loadIfNecessary)
			{
				if (currentMap != null && fileMap != currentMap)
					fileMap.merge( currentMap );
			}
			currentMap = fileMap;
		}
		
		// currentFile changes in both cases, so later downloads are stamped with the new name.
		currentFile = fileName;
	}
	
	/**
	 * Saves currentMap under currentFile only when there is activity newer than the last completed
	 * save. startSaving still ignores an empty currentFile or a save already running for it.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaving( currentFile, currentMap );
		}
	}
	
	/**
	 * All AudioCache broadcasts go through LocalBroadcastManager, so they reach only receivers in
	 * this process, and they carry CATEGORY_DEFAULT for filters that require it.
	 */
	final void broadcastCancelled( String fileName )
	{
		Intent dataIntent = new Intent();
		dataIntent.setAction( "com.elrizo.BollywoodSongs2020.AudioCache.broadcast.CANCELLED" );
		dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME", fileName );
		localBroadcastManager.sendBroadcast( dataIntent );
	}
	
	final void broadcastLoaded( String fileName )
	{
		Intent dataIntent = new Intent();
		dataIntent.setAction( "com.elrizo.BollywoodSongs2020.AudioCache.broadcast.LOADED" );
		dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME", fileName );
		localBroadcastManager.sendBroadcast( dataIntent );
	}
	
	/**
	 * Sent instead of DOWNLOADED when startDownload finds the cached file still on disk.
	 */
	private void broadcastAlreadyInCache( String fromUri, String toPath )
	{
		Intent dataIntent = new Intent();
		dataIntent.setAction( "com.elrizo.BollywoodSongs2020.AudioCache.broadcast.ALREADY_IN_CACHE" );
		dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI", fromUri );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.TO_PATH", toPath );
		localBroadcastManager.sendBroadcast( dataIntent );
	}
	
	private boolean hasUnsavedChanges()
	{
		// Any status change stamps lastActivityTime, and a finished save stamps lastSaveTime with
		// the time it started. For example, activity at 1000 ms and a save started at 1200 ms
		// mean no unsaved changes until the next status change.
		return (lastActivityTime > lastSaveTime);
	}
	
	/**
	 * The channel id "audio_cache" matches the channel created in onCreate. setOnlyAlertOnce stops
	 * each progress update from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
				.setContentTitle( getString( R.string.status_downloading ) )
				.setCategory( NotificationCompat.CATEGORY_SERVICE )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.setTicker( "" )
				.setOnlyAlertOnce( true )
				.setOngoing( true )
				.setShowWhen( false );
		}
		return notificationBuilder;
	}
	
	/**
	 * Unlike saveIfChanged, this saves whether or not anything changed, and under the given name
	 * rather than currentFile.
	 */
	private void saveCache( String fileName )
	{
		startSaving( fileName, currentMap );
	}

	final void broadcastDownloaded( String fromUri, String toPath )
	{
		Intent dataIntent = new Intent();
		dataIntent.setAction( "com.elrizo.BollywoodSongs2020.AudioCache.broadcast.DOWNLOADED" );
		dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI", fromUri );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.TO_PATH", toPath );
		localBroadcastManager.sendBroadcast( dataIntent );
	}

	/**
	 * The saver intent carries only the name. The map itself is first put into cacheMaps under
	 * that name.
	 */
	private void startSaving( String fileName, AudioCacheMap fileMap )
	{
		// A save for the name already being saved is dropped, not queued.
		if (fileName == null || fileName.length() == 0 || fileMap == null || fileName.equals( savingFile ))
			return;
		
		// Save the cache map through AudioCacheSaver
		Intent saverIntent = new Intent( AudioCacheService.this, AudioCacheSaver.class );
		// Registering here also keeps the outgoing map reachable by name after openFile switches
		// currentMap.
		putCacheMap( fileName, fileMap );
		saverIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME", fileName );
		savingFile = fileName;
		savingTime = System.currentTimeMillis();
		android.support.v4.content.ContextCompat.startForegroundService( AudioCacheService.this, saverIntent );
	}

	final void broadcastError()
	{
		Intent dataIntent = new Intent();
		dataIntent.setAction( "com.elrizo.BollywoodSongs2020.AudioCache.broadcast.ERROR" );
		dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FILE", "" );
		localBroadcastManager.sendBroadcast( dataIntent );
	}
	
	/**
	 * Creates the set on first use. Removal code sets it back to null when the last key goes.
	 */
	private void trackPending( String fromUri )
	{
		if (pendingFiles == null)
			pendingFiles = new android.support.v4.util.ArraySet<>();
		pendingFiles.add( fromUri );
	}
	
	final void broadcastErrorMessage( String fromUri, String text )
	{
		Intent dataIntent = new Intent();
		dataIntent.setAction( "com.elrizo.BollywoodSongs2020.AudioCache.broadcast.ERROR" );
		dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.ERROR_MESSAGE", text );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FILE", fromUri );
		localBroadcastManager.sendBroadcast( dataIntent );
	}
	
	/**
	 * Returns false for a null URI or when nothing is pending.
	 */
	final boolean isPending( String fromUri )
	{
		return (pendingFiles != null && fromUri != null && pendingFiles.contains( fromUri ));
	}
	
	/*---------- Service ----------*/
	// Interface
	@Override public IBinder onBind( Intent intent )
	{
		// Each bind creates a new ServiceBinder around this instance.
		ServiceBinder<AudioCacheService> binder = new ServiceBinder<>( this );
		return binder;
	}

	@Override public boolean onUnbind( Intent intent )
	{
		// Returning true makes the system call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}
	
	// Lifecycle
	/*-onCreate-------------------------------------------------*/
	@Override public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
		
		notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
		
		// Notification channels exist only from API 26 on. Creating a channel whose id already
		// exists only updates it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel( "audio_cache",
				getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
			notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			notificationChannel.setShowBadge( false );
			notificationChannel.enableLights( false );
			notificationChannel.enableVibration( false );
			
			notificationManager.createNotificationChannel( notificationChannel );
		}
		
		// Attaching cacheListener here means every status change on the starting map is
		// rebroadcast and counted as activity.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap = new AudioCacheMap( defaultCacheSize(), mapListener );
		
		currentMap.statusListener = cacheListener;
		
		// Register receivers
		if (downloaderReceiver == null)
		{
			// Each receiver is created and registered once, and onDestroy unregisters and nulls
			// it. Only in-process local broadcasts reach these handlers.
			IntentFilter intentFilter = new IntentFilter( "com.elrizo.BollywoodSongs2020.FileDownloader.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.elrizo.BollywoodSongs2020.FileDownloader.broadcast.DOWNLOADING" );
			intentFilter.addAction( "com.elrizo.BollywoodSongs2020.FileDownloader.broadcast.PROGRESS" );
			intentFilter.addAction( "com.elrizo.BollywoodSongs2020.FileDownloader.broadcast.CANCELLED" );
			intentFilter.addAction( "com.elrizo.BollywoodSongs2020.FileDownloader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver( downloaderReceiver, intentFilter );
		}
		
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter( "com.elrizo.BollywoodSongs2020.AudioCacheSaver.broadcast.SAVED" );
			intentFilter.addAction( "com.elrizo.BollywoodSongs2020.AudioCacheSaver.broadcast.CANCELLED" );
			intentFilter.addAction( "com.elrizo.BollywoodSongs2020.AudioCacheSaver.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver( saverReceiver, intentFilter );
				// Starting with an empty savingFile means no save counts as running, so the first
				// startSaving is accepted.
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter( "com.elrizo.BollywoodSongs2020.AudioCacheLoader.broadcast.LOADED" );
			intentFilter.addAction( "com.elrizo.BollywoodSongs2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			intentFilter.addAction( "com.elrizo.BollywoodSongs2020.AudioCacheLoader.broadcast.CANCELLED" );
			intentFilter.addAction( "com.elrizo.BollywoodSongs2020.AudioCacheLoader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver( loaderReceiver, intentFilter );
				loadingFile = "";
			}
		}
		
		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter( "com.elrizo.BollywoodSongs2020.AudioCacheUpdater.broadcast.SAVED" );
			intentFilter.addAction( "com.elrizo.BollywoodSongs2020.AudioCacheUpdater.broadcast.CANCELLED" );
			intentFilter.addAction( "com.elrizo.BollywoodSongs2020.AudioCacheUpdater.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver( updaterReceiver, intentFilter );
		}
	} // onCreate
	
	/*-onStartCommand-------------------------------------------*/
	@Override public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Requires a non-null intent with an action. With START_NOT_STICKY, the system does not
		// restart the service with a null intent after killing it.
		String action = intent.getAction();
		
		// START and SET_ITEM do nothing beyond creating and starting the service.
		if (action.equals( "com.elrizo.BollywoodSongs2020.AudioCache.action.START" ))
		{
		} //-- if (START)
		
		else
		if (action.equals( "com.elrizo.BollywoodSongs2020.AudioCache.action.SAVE_CACHE" ))
		{
			String fileName = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME" );
			// A missing name falls back to currentFile. If both are empty, startSaving receives an
			// empty name and ignores it.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			
			// ONLY_IF_CHANGED limits the save to times when hasUnsavedChanges is true. Without it,
			// the map is saved unconditionally.
			boolean onlyIfChanged = intent.getBooleanExtra( "com.elrizo.BollywoodSongs2020.extra.ONLY_IF_CHANGED", false );
			if (!onlyIfChanged || hasUnsavedChanges())
				saveCache( fileName );
		} //-- if (SAVE_CACHE)
		
		else
		if (action.equals( "com.elrizo.BollywoodSongs2020.AudioCache.action.LOAD_CACHE" ))
		{
			String fileName = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME" );
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			
			startLoading( fileName );
		} //-- if (LOAD_CACHE)
		
		else
		if (action.equals( "com.elrizo.BollywoodSongs2020.AudioCache.action.SET_ITEM" ))
		{
		} //-- if (SET_ITEM)
		
		else
		if (action.equals( "com.elrizo.BollywoodSongs2020.AudioCache.action.DOWNLOAD" ))
		{
			startDownload( intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI" ),
				intent.getBooleanExtra( "com.elrizo.BollywoodSongs2020.extra.OVERWRITE", false ),
				intent.getBooleanExtra( "com.elrizo.BollywoodSongs2020.extra.AUTOPLAY", false ),
				intent.getParcelableExtra( "com.elrizo.BollywoodSongs2020.extra.AUTOPLAY_INTENT" ) );
		} //-- if (DOWNLOAD)
		
		else
		if (action.equals( "com.elrizo.BollywoodSongs2020.AudioCache.action.DELETE" ))
		{
			deleteCachedFile( intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI" ) );
		} //-- if (DELETE)
		
		return START_NOT_STICKY;
	} // onStartCommand
	
	/*-onDestroy------------------------------------------------*/
	@Override public void onDestroy()
	{
		// Receivers are removed first, so no late result changes state during teardown. The final
		// save's outcome is no longer received here.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFile = "";
		}
		
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFile = "";
		}
		
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}
		
		// savingFile was just cleared above, so this save is not blocked by a save that was still
		// running.
		saveIfChanged();
		
		if (currentMap != null)
		{
			// Listeners are detached because the map may still be held in the static cacheMaps and
			// must not call back into this destroyed service.
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		
		super.onDestroy();
	} // onDestroy
	
	/*-onLowMemory----------------------------------------------*/
	@Override public void onLowMemory()
	{
		super.onLowMemory();
	} // onLowMemory
	
	/*-onTaskRemoved--------------------------------------------*/
	@Override public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	} // onTaskRemoved
	
	/*---------- Interface ----------*/
	// Item Operations
	public final boolean downloadFile( String fromUri )
	{
		return startDownload( fromUri, false, false, null );
	}
	
	/**
	 * Returns true when the URI is already pending, when a cached file still exists, or when a
	 * download was started. Returns false for a null map, an empty URI or unwritable storage.
	 */
	public final boolean startDownload( String fromUri, boolean overwrite, boolean autoPlay, PendingIntent afterDownloadedIntent )
	{
		if (isPending( fromUri ))
			return true;
		
		if (currentMap == null || fromUri == null || fromUri.length() <= 0)
			return false;
		
		// A cached entry whose file has vanished from disk falls through and is downloaded again.
		if (!overwrite && currentMap.isCached( fromUri ))
		{
			String filePath = currentMap.getFilePath( fromUri );
			
			File file = new File( filePath );
			if (file.exists())
			{
				currentMap.setStatus( fromUri, CacheItem.Status.READY );
				
				broadcastAlreadyInCache( fromUri, filePath );
				
				return true;
			}
		}
		
		if (StorageUtils.isStorageWritable())
		{
			// QUEUED is set first; it stamps activity and lets cancelDownload act before the
			// downloader reports DOWNLOADING.
			currentMap.setStatus( fromUri, CacheItem.Status.QUEUED );
			
			File cacheDir = new File( currentMap.getCacheDirectory() );
			if (cacheDir != null)
			{
				// The result of mkdirs is not checked; an existing directory simply stays as it
				// is.
				cacheDir.mkdirs();
			}
			
			// The generated name is stored before getFilePath is called, so TO_PATH below is built
			// from it.
			String cacheFileName = currentMap.generateFileName( fromUri );
			currentMap.setFileName( fromUri, cacheFileName );
			
			Intent downloaderIntent = new Intent( AudioCacheService.this, FileDownloader.class );
			downloaderIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI", fromUri );
			downloaderIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.TO_PATH", currentMap.getFilePath( fromUri ) );
			downloaderIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.ACCEPT_HEADER", "audio/*" );
			downloaderIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.AUTOPLAY", autoPlay );
			// Stamping currentFile lets the receivers tell whether results belong to the current
			// cache file. After openFile switches away, DOWNLOADED is routed to AudioCacheUpdater
			// instead.
			downloaderIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.AUDIO_CACHE_FILENAME", currentFile );

			// Timestamp
			downloaderIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.TIMESTAMP", System.currentTimeMillis() );

			if (afterDownloadedIntent != null)
				downloaderIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.AUTOPLAY_INTENT", afterDownloadedIntent );
			
			// The overwrite argument only bypasses the cached-file check above. The downloader
			// always receives false here.
			downloaderIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.OVERWRITE", false );
			// The downloader receives text/html as an unacceptable content type.
			ArrayList<String> unacceptableMimes = new ArrayList<>();
			unacceptableMimes.add( "text/html" );
			downloaderIntent.putStringArrayListExtra( "com.elrizo.BollywoodSongs2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes );
			
			// Each download started raises activeDownloads by one; every finished, cancelled or
			// failed download lowers it, and at zero the map is saved and the foreground
			// notification is removed.
			startForegroundNotification( getNotificationBuilder().setContentText( "" ).build() );
			
			startService( downloaderIntent );
			
			// Tracking the URI makes the isPending check at the top return true for repeat
			// requests of the same URI.
			trackPending( fromUri );
			
			return true;
		}
		
		return false;
	} // startDownload
	
	public final String getCacheDirectory()
	{
		return ((currentMap != null) ? currentMap.getCacheDirectory() : "");
	}
	
	/**
	 * Needs a map and a non-empty URI. The CANCEL request carries the current cache file name,
	 * like the original download.
	 */
	public final void cancelDownload( String fromUri )
	{
		if (currentMap == null || fromUri == null || fromUri.length() <= 0)
			return;
		CacheItem.Status status = currentMap.getStatus( fromUri );
		// Items in any other status are ignored without a broadcast.
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
		{
			Intent intent = new Intent( "com.elrizo.BollywoodSongs2020.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
			intent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI", fromUri );
			intent.putExtra( "com.elrizo.BollywoodSongs2020.extra.TIMESTAMP", System.currentTimeMillis() );
			intent.putExtra( "com.elrizo.BollywoodSongs2020.extra.AUDIO_CACHE_FILENAME", currentFile );
			startService( intent );
		}
	}
	
	/**
	 * Returns true once a delete is started or the entry is cleared, even though removing the file
	 * finishes asynchronously. Returns false when the URI is not cached or storage is not
	 * writable.
	 */
	public final boolean deleteCachedFile( final String fromUri )
	{
		if (currentMap == null || fromUri == null || fromUri.length() <= 0 || !StorageUtils.isStorageWritable() || !currentMap.isCached( fromUri ))
			return false;
		
		final String path = currentMap.getFilePath( fromUri );
		if (path != null && path.length() > 0)
		{
			// The file is deleted in the background; the map is updated and DELETED is sent only
			// after the deleter reports success.
			if (new File( path ).exists())
			{
				// Delete file in a background thread
				FileDeleter deleter = new FileDeleter( new FileDeleter.DeleteCallback()
				{
					@Override public void onDeleted( boolean success )
					{
						if (success)
						{
							currentMap.setCached( fromUri, false );
							currentMap.setStatus( fromUri, CacheItem.Status.READY );
							broadcastDeleted( fromUri, path );
						}
						else
							broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, path ) );
					}
				} );
				deleter.execute( path );
			}
			else
			{
				// A file already gone from disk just clears the entry, without a DELETED
				// broadcast.
				currentMap.setCached( fromUri, false );
				currentMap.setStatus( fromUri, CacheItem.Status.READY );
			}
		}
		return true;
	} // deleteCachedFile
	
	// File Operations
	public final void openFile( String fileName )
	{
		// fileName must be non-null. Reopening currentFile does nothing. With no current file, the
		// in-memory map is combined into the new file's map. Otherwise the old map is registered
		// and saved under its own name before switching without combining.
		if (fileName.length() <= 0)
			return;
		
		if (currentMap != null)
		{
			if (fileName.equals( currentFile ))
				return;
			
			if (currentFile == null || currentFile.length() <= 0)
			{
				switchCurrentFile( fileName, true );
				return;
			}
			
			putCacheMap( currentFile, currentMap );
			// This saves even when there are no unsaved changes.
			saveCache( currentFile );
		}
		
		switchCurrentFile( fileName, false );
	}
	
	/**
	 * fileName must be non-null. Starts a MERGE_AND_DELETE load for another cache file unless that
	 * file was marked not found or is currentFile.
	 */
	public final void loadIfNotFound( String fileName )
	{
		if (fileName.length() <= 0)
			return;
		
		boolean isNotFound  = false;
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences sp = getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
			if (sp != null)
			{
				isNotFound = sp.getBoolean( "notfound_" + fileName, false );
			}
		}
		
		// The load itself is handled by the loader receiver, which combines the file into the
		// current map.
		if (!isNotFound && !fileName.equals( currentFile ))
		{
			Intent loaderIntent = new Intent( AudioCacheService.this, AudioCacheLoader.class );
			loaderIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FILENAME", fileName );
			loaderIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.MERGE_AND_DELETE", true );
			startService( loaderIntent );
		}
	}
	
	// Support Functions
	public final String getFileName( String fromUri )
	{
		// This and the accessors below delegate to currentMap. They return an empty value or false
		// when no map exists, as after onDestroy.
		return ((currentMap != null) ? currentMap.getFileName( fromUri ) : "");
	}
	
	public final String getFilePath( String fromUri )
	{
		return ((currentMap != null) ? currentMap.getFilePath( fromUri ) : "");
	}
	
	public final boolean isCached( String fromUri )
	{
		return ((currentMap != null) ? currentMap.isCached( fromUri ) : false);
	}
	
	public final boolean isTracked( String fromUri )
	{
		return ((currentMap != null) ? currentMap.isTracked( fromUri ) : false);
	}
	
	public final CacheItem getCacheItem( String fromUri )
	{
		return ((currentMap != null) ? currentMap.getItem( fromUri ) : CacheItem.empty());
	}
	
	/**
	 * Sets only the cached flag; no file is touched.
	 */
	public final void setItemFlag( String fromUri, boolean flag )
	{
		if (currentMap != null)
			currentMap.setCached( fromUri, flag );
	}
	
	public final void setItemState( String fromUri, CacheItem.Status status )
	{
		if (currentMap != null)
			currentMap.setStatus( fromUri, status );
	}

	public final void setItemProgressState( String fromUri, int progress, CacheItem.Status status )
	{
		if (currentMap != null)
			currentMap.setProgressAndStatus( fromUri, progress, status );
	}

	public final void setItemProgress( String fromUri, int progress )
	{
		if (currentMap != null)
			currentMap.setProgress( fromUri, progress );
	}

	/**
	 * Used both by the map's delete listener and by the callback in deleteCachedFile.
	 */
	final void broadcastDeleted( String fromUri, String toPath )
	{
		Intent dataIntent = new Intent();
		dataIntent.setAction( "com.elrizo.BollywoodSongs2020.AudioCache.broadcast.DELETED" );
		dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.FROM_URI", fromUri );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.TO_PATH", toPath );
		localBroadcastManager.sendBroadcast( dataIntent );
	}
} // Class AudioCacheService
