/*
 * Tracks per-uri download state in an access-ordered LinkedHashMap, so every get or put moves an
 * entry to the end and the first entry is always the least recently used. Setters create missing
 * entries through item, which evicts past capacity and deletes the files of evicted cached items;
 * getters never create entries. Most methods lock on the map itself: setStatus calls the status
 * listener after leaving the lock, while the delete listener runs inside it during eviction. read
 * and write round-trip the items as a JSON array in the app's private files, in recency order.
 */
package com.elrizo.BollywoodSongs2020;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each audio uri to its CacheItem, keeping at most the given number of items: past it, the
 * least recently used item is dropped and its cached file deleted. Stored as JSON in the app's
 * files directory.
 */
public class AudioCacheMap
{
	interface DeleteListener
	{
		void onFileDeleted( String fromUri, String toPath, boolean deleted );
	}
	
	/**
	 * With capacity 0, every item added is evicted at once, so setters on this map change only a
	 * detached item and it always stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );
	
	/**
	 * Both listeners are volatile so that a listener set on one thread is seen by the thread that
	 * later evicts or changes a status.
	 */
	volatile DeleteListener deleteListener;
	volatile AudioCacheManager.StatusListener statusListener;
	
	private final int capacity;
	/**
	 * The third constructor argument, true, selects access order: get and put move the key to the
	 * end, so iteration runs from least to most recently used, which evict and write rely on.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>( 16, 0.75f, true );
	
	AudioCacheMap( int capacity, DeleteListener deleteListener )
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	
	/** The item for fromUri, added as the most recently used one when it is new. */
	private CacheItem item( String fromUri )
	{
		CacheItem item = items.get( fromUri );
		if (item == null)
		{
			item = new CacheItem();
			items.put( fromUri, item );
			// Eviction runs right after the insert, so with capacity 0 it removes the new item
			// itself and the caller writes into an item that is no longer in the map.
			evict();
		}
		return item;
	}
	
	private void evict()
	{
		// Drops eldest entries until the size fits; with capacity 3, adding a fourth uri removes
		// the one left untouched longest. Only items marked cached have a file to delete, and the
		// listener is told whether the delete succeeded.
		while (items.size() > capacity)
		{
			Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
			items.remove( eldest.getKey() );
			if (eldest.getValue().cached)
			{
				String path = getCacheDirectory() + "/" + eldest.getValue().fileName;
				boolean deleted = new File( path ).delete();
				if (deleteListener != null)
					deleteListener.onFileDeleted( eldest.getKey(), path, deleted );
			}
		}
	}
	
	synchronized boolean isTracked( String fromUri )
	{
		// containsKey does not count as an access, so this check leaves the eviction order
		// unchanged.
		return items.containsKey( fromUri );
	}
	
	synchronized CacheItem getItem( String fromUri )
	{
		// get counts as an access in this map, so even reading makes a tracked uri the most
		// recently used. The stored item itself is returned, so its fields can change after the
		// lock is released.
		CacheItem item = items.get( fromUri );
		// Unknown uris get a fresh empty item that is not stored, so reads never grow the map or
		// trigger an eviction.
		return (item != null) ? item : CacheItem.empty();
	}
	
	/**
	 * These read through getItem, so each call locks once; two calls in a row may see different
	 * states.
	 */
	boolean isCached( String fromUri )
	{
		return getItem( fromUri ).cached;
	}
	
	CacheItem.Status getStatus( String fromUri )
	{
		return getItem( fromUri ).status;
	}
	
	String getFileName( String fromUri )
	{
		return getItem( fromUri ).fileName;
	}
	
	/** The cached file's path, or "" when no file name is set. */
	String getFilePath( String fromUri )
	{
		String fileName = getFileName( fromUri );
		return (fileName.length() > 0) ? getCacheDirectory() + "/" + fileName : "";
	}
	
	synchronized void setFileName( String fromUri, String fileName )
	{
		item( fromUri ).fileName = fileName;
	}
	
	synchronized void setCached( String fromUri, boolean cached )
	{
		item( fromUri ).cached = cached;
	}
	
	synchronized void setProgress( String fromUri, int progress )
	{
		item( fromUri ).progress = progress;
	}
	
	/**
	 * These are two separately locked calls, so another thread may see the new progress before the
	 * new status.
	 */
	void setProgressAndStatus( String fromUri, int progress, CacheItem.Status status )
	{
		setProgress( fromUri, progress );
		setStatus( fromUri, status );
	}
	
	void setStatus( String fromUri, CacheItem.Status status )
	{
		boolean changed;
		synchronized (this)
		{
			// The comparison and the write happen under one lock, so two threads setting the same
			// status report at most one change. The listener is read once into a local and called
			// after the lock is released.
			CacheItem item = item( fromUri );
			changed = (item.status != status);
			item.status = status;
		}
		AudioCacheManager.StatusListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged( fromUri, status );
	}
	
	/** Takes in the other map's items; where both hold a uri, the other's item wins. */
	void merge( AudioCacheMap other )
	{
		// The other map's entries are copied under its lock, which is released before this map's
		// lock is taken, so the two locks are never held at the same time.
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (other)
		{
			entries = new ArrayList<>( other.items.entrySet() );
		}
		synchronized (this)
		{
			// Entries are applied from the other map's least to most recently used, so its most
			// recent uri also ends up most recent here. If there are more entries than capacity,
			// the earliest are evicted as the loop goes.
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				// Fields are copied into this map's own CacheItem, so no item object is shared
				// between the maps. Status changes made this way do not reach statusListener.
				CacheItem item = item( entry.getKey() );
				item.fileName = entry.getValue().fileName;
				item.cached = entry.getValue().cached;
				item.status = entry.getValue().status;
				item.progress = entry.getValue().progress;
			}
		}
	}
	
	String getCacheDirectory()
	{
		// This is external storage, unlike read and write, which use the app's private files;
		// evict and getFilePath both build paths from it.
		return new File( Environment.getExternalStorageDirectory(),
			"Android/data/com.elrizo.BollywoodSongs2020/cache/audio" ).getPath();
	}
	
	/** A name of its own for each uri, keeping the extension of the uri's last path segment. */
	String generateFileName( String fromUri )
	{
		String segment = Uri.parse( fromUri ).getLastPathSegment();
		int dot = (segment != null) ? segment.lastIndexOf( '.' ) : -1;
		String extension = (dot >= 0) ? segment.substring( dot ) : "";
		try
		{
			StringBuilder name = new StringBuilder();
			// The SHA-1 digest of the uri's UTF-8 bytes is written as 40 lowercase hex digits, two
			// per byte, so the same uri always maps to the same name.
			for (byte b : MessageDigest.getInstance( "SHA-1" ).digest( fromUri.getBytes( "UTF-8" ) ))
				name.append( String.format( "%02x", b ) );
			return name + extension;
		}
		catch (NoSuchAlgorithmException | IOException exc)
		{
			throw new IllegalStateException( exc );
		}
	}
	
	/** Reads a map saved by write; FileNotFoundException when there is none. */
	static AudioCacheMap read( Context context, String fileName ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// openFileInput throws FileNotFoundException when the file is absent; it reaches the
		// caller unwrapped, because only JSON and enum errors are wrapped below.
		try (FileInputStream in = context.openFileInput( fileName ))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read( buffer )) > 0;)
				bytes.write( buffer, 0, n );
			JSONArray array = new JSONArray( bytes.toString( "UTF-8" ) );
			// The loaded map uses the default size, not the capacity the file was written with,
			// and has no listeners. Entries are added in file order, which restores
			// least-recent-first order, and any entries over the limit are evicted from the front,
			// deleting their cached files.
			AudioCacheMap map = new AudioCacheMap( AudioCacheService.defaultCacheSize(), null );
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject json = array.getJSONObject( i );
				CacheItem item = map.item( json.getString( "uri" ) );
				item.fileName = json.getString( "fileName" );
				item.cached = json.getBoolean( "cached" );
				// An unknown status name makes valueOf throw IllegalArgumentException, which is
				// wrapped into IOException together with JSON errors.
				item.status = CacheItem.Status.valueOf( json.getString( "status" ) );
				item.progress = json.getInt( "progress" );
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException exc)
		{
			throw new IOException( exc );
		}
	}
	
	/** Writes the items, least recently used first. */
	synchronized void write( Context context, String fileName ) throws IOException
	{
		// MODE_PRIVATE replaces any existing file. The lock is held for the whole write, so items
		// cannot change midway, and iterating the entries does not reorder them.
		try (FileOutputStream out = context.openFileOutput( fileName, Context.MODE_PRIVATE ))
		{
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				array.put( new JSONObject().put( "uri", entry.getKey() ).put( "fileName", item.fileName )
					.put( "cached", item.cached ).put( "status", item.status.name() ).put( "progress", item.progress ) );
			}
			out.write( array.toString().getBytes( "UTF-8" ) );
		}
		catch (JSONException exc)
		{
			throw new IOException( exc );
		}
	}
}
