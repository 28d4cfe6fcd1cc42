/*
 * Runs as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time on its worker
 * thread, while CANCEL is caught earlier in onStartCommand on the main thread so it can stop work
 * that is already running. The static currentPlaylist links the actions: a successful LOAD sets
 * it, EXPAND reads it as its source and replaces it with the result, and SAVE writes it out, so
 * EXPAND and SAVE need a prior load or setCurrentPlaylist. Each status change goes to a volatile
 * field and to shared preferences, which lets other components query it through the static
 * helpers. Results and errors go out as local broadcasts that carry file name, playlist id or
 * status extras.
 */
package com.elrizo.BollywoodSongs2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/****************************************************************************
 * 
 * Loads, expands and saves playlists in the background and reports the
 * progress through local broadcasts and a status kept in shared preferences.
 * 
 ****************************************************************************/
public class Audioplayer_1581539710_ec81e29e9d_PlaylistManager extends IntentService {

	/**
	 * Equals 86,400,000 ms. It is the max age used when a LOAD intent has no max-age extra;
	 * createLoadIntent always sets 0 instead.
	 */
	public static final long ONE_DAY_MILLIS = 24L * 60L * 60L * 1000L;
	
	// Actions, broadcasts, extras and preference keys
	public static String getActionPrefix() { return "com.elrizo.BollywoodSongs2020.Audioplayer_1581539710_ec81e29e9d.PlaylistManager."; }
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name(), read from the status field when the broadcast is built.
	 */
	private static final String EXTRA_STATUS = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.STATUS";	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Preferences file that holds the status under PREFS_STATUS; getStoredStatus reads the same
	 * file.
	 */
	private static final String PREFS_NAME = "com.elrizo.BollywoodSongs2020.Audioplayer_1581539710_ec81e29e9d.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/*========================================================================
	 * PROPERTIES
	 *========================================================================*/
	// The playlist most recently loaded or expanded
	private static Playlist currentPlaylist;
	
	// max_age 0 means any age is OK (no expiration)
	static Intent createLoadIntent(final Context context, final String filename)	{
		// The explicit class makes the intent start this service, and onHandleIntent picks the
		// branch from the action.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581539710_ec81e29e9d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The cast stores a long, which getLongExtra in onHandleIntent needs; with an int extra it
		// would fall back to ONE_DAY_MILLIS.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	// Loader (load, save) and expander of the playlist being handled
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * The same field holds the loader for loading and for saving, so it always refers to the
	 * latest operation. Volatile because onStartCommand and onDestroy read it on the main thread
	 * while the worker writes it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// Set when a CANCEL action arrives
	private volatile boolean cancelled;
	
	// Broadcast manager for delivering status, content to the UI
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the stored preference; broadcastError and the not-loaded broadcast send its name, so
	 * setStatus has to come before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1581539710_ec81e29e9d_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super(Audioplayer_1581539710_ec81e29e9d_PlaylistManager.class.getSimpleName());
	}
 
 	@Override public void onCreate() {
 		super.onCreate();
 		// Set before any intent reaches onHandleIntent, which sends every broadcast through it.
 		broadcastManager = LocalBroadcastManager.getInstance(this);
 	}

 	@Override public void onDestroy()	{
 		// The loader is not cancelled while status is SAVING, so an ongoing save can finish; the
 		// expander is cancelled whenever it is pending or running.
 		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
 			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
 		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
 			playlistExpander.cancel();
 		super.onDestroy();
 	}
 	
    /**
     * Runs on the main thread as soon as an intent arrives, ahead of the queue, so CANCEL can
     * reach a load or expand that is in progress; the super call still queues the intent, and
     * onHandleIntent does nothing with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)	{
    	if (intent != null)	{
    		String action = intent.getAction();
    		
			if (ACTION_CANCEL.equals(action))	{
				// Mark the work as cancelled
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
 
				// Stopping the service leads to onDestroy, which repeats the cancel for workers
				// still pending or running.
				stopSelf();
			}
    	}
    	
		return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so there is nothing to do.
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		
		String filename;
		int filesRefId, titlesRefId, descriptionsRefId, trackTypesRefId;
		Playlist playlist = null;
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day limit; createLoadIntent passes 0, which disables the
			// age check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
			// A null or empty name ends here with ERROR_LOADING; an empty name is still sent as an
			// extra, a null one is not.
			if (filename == null || ("").equals(filename))	{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			
			// All three cancel signals are checked after loadPlaylist returns, so a cancel during
			// loading reports CANCELLED_LOADING even if a playlist came back, and currentPlaylist
			// keeps its old value.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))	{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)	{
				if (playlist != null) {
					Intent onLoaded = new Intent();
            		onLoaded.setAction(PLAYLIST_LOADED);
            		onLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            	    // Only a successful, uncancelled load replaces the shared playlist that EXPAND
            	    // and SAVE use.
            	    currentPlaylist = playlist;
            	    onLoaded.putExtra(EXTRA_FILENAME, filename);
            	    onLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            	    broadcastManager.sendBroadcast(onLoaded);
            	}
			}
			else {
				// EXTRA_STATUS carries whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent onLoadFailed = new Intent();
				onLoadFailed.setAction(PLAYLIST_NOT_LOADED);
				onLoadFailed.addCategory(Intent.CATEGORY_DEFAULT);
				onLoadFailed.putExtra(EXTRA_STATUS, status.name());
				onLoadFailed.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(onLoadFailed);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static once, so the expansion works on one snapshot even if another caller
			// changes it.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null)	{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId;
			int saveFile = 0;
				
				playlistId = sourcePlaylist.id;
				// Absent ids default to 0. All four are looked up as string arrays in
				// expandPlaylistRES, so the caller must supply each one.
				filesRefId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesRefId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsRefId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesRefId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a name other than "". Example: "a.xml" with flag true
				// gives 1, "" gives 0. A null name also gives 1 when the flag is set, and
				// savePlaylist then reports ERROR_SAVING.
				saveFile = !("").equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0;
				if (cancelled)	{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				}
				else
					playlist = expandPlaylistRES(sourcePlaylist, filesRefId, titlesRefId, descriptionsRefId, trackTypesRefId);
				// The expander can be cancelled from onStartCommand during expand, and then no
				// result is published.
				if (playlistExpander != null && playlistExpander.isCancelled())	{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
                 
				
			if (playlist != null) {
				
				// EXPANDED is stored before AudioService and the broadcast see the new playlist.
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, before currentPlaylist switches to it.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
				Intent onExpanded = new Intent();
        		onExpanded.setAction(PLAYLIST_EXPANDED);
        		onExpanded.addCategory(Intent.CATEGORY_DEFAULT);
        	    // From here on, SAVE and later expands use the expanded playlist.
        	    currentPlaylist = playlist;
        	    onExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	    broadcastManager.sendBroadcast(onExpanded);
        	}
				
				// Saving runs after the expanded broadcast, so status moves on to SAVING and then
				// SAVED or ERROR_SAVING.
				if (saveFile == 1)
					savePlaylist(playlist,filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))	{
			setStatus(PlaylistStatus.SAVING);
			// Writes whatever currentPlaylist holds; if it is null or the name is missing, the
			// result is ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))	{
			// Cancellation is handled in onStartCommand
		}
	}

	// Expands the given playlist with the tracks listed in the string array resources
	private Playlist expandPlaylistRES(final Playlist source, final int filesRefId, final int titlesRefId, final int descriptionsRefId, final int trackTypesRefId)	{
		Resources r = getResources();
		if (r == null)
			return null;
		
		// Kept in the field so that onStartCommand and onDestroy can cancel it while expand runs.
		playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
		if (playlistExpander == null)
			return null;
		
		String[] files = r.getStringArray(filesRefId);
		String[] titles = r.getStringArray(titlesRefId);
		String[] descriptions = r.getStringArray(descriptionsRefId);
		String[] trackTypes = r.getStringArray(trackTypesRefId);
		// A local reference keeps working on this expander even if the field is replaced during
		// the call.
		Playlist.PlaylistExpander expander = playlistExpander;
		// The id and title come in through the constructor; these lines copy the other metadata,
		// so the expanded playlist keeps the source's creator, description, category and cover
		// art.
		expander.creator = source.creator;
		expander.description = source.description;
		expander.category = source.category;
		expander.coverArt = source.coverArt;
		return expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
	}
	
	private void setStatus(PlaylistStatus newStatus)	{
		// The field feeds the broadcasts sent on this thread, and the stored copy is for the
		// static query helpers.
		status = newStatus;
		putStatus(PREFS_STATUS, newStatus);
	}
	private void putStatus(String key, PlaylistStatus value)	{
		// Persist the status so that other components can query it
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences == null)
			return;
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null)
			return;
		
		editor.putString(key, value.name());
		// commit writes synchronously, so the new status is stored before the broadcast that
		// usually follows.
		editor.commit();
	}
	static PlaylistStatus getStoredStatus(final ContextWrapper context)	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences == null || ! sharedPreferences.contains(PREFS_STATUS))
			return value;
		
		// valueOf throws IllegalArgumentException if the stored text is not the name of a
		// PlaylistStatus.
		value = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())); 
		
		return value;
	}
	static Playlist getCurrentPlaylist()	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(final ContextWrapper context)	{
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(final ContextWrapper context)	{
		PlaylistStatus status = getStoredStatus(context);
		// EXPANDING counts as loading and as saving, so while an expand runs, isExpanding,
		// isLoading and isSaving all return true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(final ContextWrapper context)	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)	{
			try {
				// The time is taken before load, so the time spent loading does not add to the
				// computed age.
				long timestamp = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A failed load already stored ERROR_LOADING; a cancelled one returns null, and
				// onHandleIntent reports it as cancelled.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())	
					return playlist;
				
				// A positive max age rejects playlists that are too old
				long age = timestamp - playlistLoader.timestamp;
				// Example: with a max of 86,400,000 and a file stamped two days ago, age is
				// 172,800,000 and the playlist is STALE. A negative age, meaning a stamp later
				// than now, is stale too; a max of 0 skips the check.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
						
				// AudioService gets the playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex)	{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)	{
		if (playlist == null || filename == null || ("").equals(filename))	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field, and onDestroy leaves it alone while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;

		try {
			playlistLoader.save(this, filename);
			
			// SAVED is stored only when save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		} 
		catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(final String playlistFilename)	{
		Intent onSave = new Intent();
		onSave.setAction(PLAYLIST_SAVED);
		onSave.addCategory(Intent.CATEGORY_DEFAULT);
		onSave.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(onSave);
	}
	/**
	 * The status extra comes from the field, so callers set the status first; a null file name or
	 * id is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId)	{
		Intent playlistError = new Intent();
		playlistError.setAction(PLAYLIST_ERROR);
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		playlistError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			playlistError.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(playlistError);
	}
}
