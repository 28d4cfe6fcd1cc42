/*
 * Runs file downloads as an IntentService, so requests queue and are handled one at a time on its
 * worker thread. Cancel requests are caught in onStartCommand on the main thread and recorded in
 * cancelledUris. onHandleIntent opens the url, rejects error statuses and unwanted types, and
 * copies the body to the target file while checking for cancellation, broadcasting each stage.
 * Every broadcast goes through send, which copies the request's extras onto it, so receivers can
 * match it to its download.
 */
package com.elrizo.BollywoodSongs2020;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with the extras of its request. An answer of one of the
 * UNACCEPTABLE_MIME_TYPES is refused; without OVERWRITE an existing file is kept.
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.elrizo.BollywoodSongs2020.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.elrizo.BollywoodSongs2020.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.elrizo.BollywoodSongs2020.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.elrizo.BollywoodSongs2020.extra.TO_PATH";
	
	/** The uris whose download is cancelled; written on the main thread, read on the worker thread. */
	private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
	
	public FileDownloader()
	{
		super( "FileDownloader" );
	}
	
	@Override public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Cancel is handled here on the main thread, since a running download keeps the worker
		// thread busy.
		if (intent != null && ACTION_CANCEL.equals( intent.getAction() ) && intent.getStringExtra( EXTRA_FROM_URI ) != null)
			cancelledUris.add( intent.getStringExtra( EXTRA_FROM_URI ) );
		// Cancel intents are still queued here, but onHandleIntent returns on them at once.
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override protected void onHandleIntent( Intent intent )
	{
		if (intent == null || ACTION_CANCEL.equals( intent.getAction() ))
			return;
		
		String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
		File toFile = new File( intent.getStringExtra( EXTRA_TO_PATH ) );
		broadcast( "DOWNLOADING", intent );
		
		// A file already on disk is reported DOWNLOADED without opening the url.
		if (!intent.getBooleanExtra( "com.elrizo.BollywoodSongs2020.extra.OVERWRITE", false ) && toFile.exists())
		{
			broadcast( "DOWNLOADED", intent );
			return;
		}
		
		boolean cancelled = false;
		try
		{
			URLConnection connection = new URL( fromUri ).openConnection();
			// The Accept header is set before getResponseCode, because that call connects and
			// request properties can't change after the connection is made.
			String accept = intent.getStringExtra( "com.elrizo.BollywoodSongs2020.extra.ACCEPT_HEADER" );
			if (accept != null)
				connection.setRequestProperty( "Accept", accept );
			if (connection instanceof HttpURLConnection && ((HttpURLConnection)connection).getResponseCode() >= 400)
				throw new IOException( "HTTP " + ((HttpURLConnection)connection).getResponseCode() + " " + fromUri );
			
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra( "com.elrizo.BollywoodSongs2020.extra.UNACCEPTABLE_MIME_TYPES" );
			// Only the media type before any ';' counts, lowercased: 'Audio/MPEG; charset=x'
			// becomes 'audio/mpeg', so the list's entries must be lowercase.
			if (type != null && unacceptable != null && unacceptable.contains( type.split( ";" )[0].trim().toLowerCase() ))
				throw new IOException( "Unacceptable type " + type + " of " + fromUri );
			
			// This is -1 when the length is unknown, and it is sent as TOTAL_BYTES as is.
			long total = connection.getContentLengthLong();
			long progress = 0;
			long lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( toFile ))
			{
				byte[] buffer = new byte[8192];
				// Cancellation is checked before each read, so a cancel stops the copy within one
				// buffer. When read hits the end, cancelled keeps false from that same check.
				for (int n; !(cancelled = cancelledUris.contains( fromUri )) && (n = in.read( buffer )) > 0;)
				{
					out.write( buffer, 0, n );
					progress += n;
					// At most one progress broadcast is sent per 500 ms. The first chunk always
					// sends one, since lastProgressTime starts at 0.
					if (System.currentTimeMillis() - lastProgressTime >= 500)
					{
						lastProgressTime = System.currentTimeMillis();
						broadcastProgress( intent, progress, total );
					}
				}
			}
			if (!cancelled)
			{
				// The final count is sent even if the last chunk fell inside the throttle window.
				broadcastProgress( intent, progress, total );
				broadcast( "DOWNLOADED", intent );
				return;
			}
			// A cancelled download leaves no partial file.
			toFile.delete();
			broadcast( "CANCELLED", intent );
		}
		catch (IOException exc)
		{
			// Any partial or existing target file is removed before ERROR is sent with the
			// exception's message.
			toFile.delete();
			Intent dataIntent = new Intent( BROADCAST_PREFIX + "ERROR" );
			dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.ERROR_MESSAGE", String.valueOf( exc.getMessage() ) );
			send( dataIntent, intent );
		}
		finally
		{
			// Clearing the uri lets a later request for it run.
			cancelledUris.remove( fromUri );
		}
	}
	
	private void broadcastProgress( Intent request, long progress, long total )
	{
		Intent dataIntent = new Intent( BROADCAST_PREFIX + "PROGRESS" );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.PROGRESS_BYTES", progress );
		dataIntent.putExtra( "com.elrizo.BollywoodSongs2020.extra.TOTAL_BYTES", total );
		send( dataIntent, request );
	}
	
	private void broadcast( String name, Intent request )
	{
		send( new Intent( BROADCAST_PREFIX + name ), request );
	}
	
	/** Sends the broadcast with the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY. */
	private void send( Intent dataIntent, Intent request )
	{
		dataIntent.addCategory( Intent.CATEGORY_DEFAULT );
		dataIntent.putExtras( request );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( dataIntent );
	}
}
