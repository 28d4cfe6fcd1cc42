/*
 * Runs playlist load, expand and save jobs as a queued background service, reporting each outcome
 * through local broadcasts and a status that is kept both in a field and in private shared
 * preferences. Callers start it with intents built from the action and extra constants below.
 * onHandleIntent works through them one at a time on the IntentService worker thread, while
 * onStartCommand acts on a cancel request as soon as it arrives, so a running job can be stopped.
 * Loaded and expanded playlists become the static currentPlaylist, which later expand and save
 * requests read, so those requests need a prior load or setCurrentPlaylist call. The static
 * isLoading, isExpanding and isBusy helpers read the persisted status, so other components can
 * check progress without binding to the service.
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

public class Audioplayer_1581540017_b9d8e14128_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast constant below begins with this text, so getActionPrefix lets
	 * receivers match any of them.
	 */
	private static final String ACTION_PREFIX = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540017_b9d8e14128.PlaylistManager.";
	private static final String ACTION_LOAD = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540017_b9d8e14128.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540017_b9d8e14128.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540017_b9d8e14128.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540017_b9d8e14128.PlaylistManager.action.CANCEL";
	/**
	 * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * app process get them.
	 */
	private static final String ACTION_PLAYLIST_SAVED = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540017_b9d8e14128.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540017_b9d8e14128.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540017_b9d8e14128.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540017_b9d8e14128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540017_b9d8e14128.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries the status name as it stands when the broadcast is built.
	 */
	private static final String EXTRA_STATUS = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540017_b9d8e14128.PlaylistManager";
	private static final String PLAYLIST_STATUS_PREF = "STATUS";
	/**
	 * 86,400,000 ms is 24 hours. It applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives a single service instance. It is written by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only a cancel request sets this to true. After that, any load or expand this instance
	 * handles reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1581540017_b9d8e14128_PlaylistManager() {
		super("Audioplayer_1581540017_b9d8e14128_PlaylistManager");
	}

	/**
	 * Passing 0 as the max age turns off the staleness check in loadPlaylist, so any readable file
	 * loads whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1581540017_b9d8e14128_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only a fresh
	 * read builds a playlist and notifies AudioService. A cancelled read leaves the status
	 * unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long starting = System.currentTimeMillis();
				loader.load(this, file);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms
					// before starting, age is 90,000,000, which exceeds the max, so the result is
					// STALE.
					long age = starting - loader.timestamp;
					// if the creation time is in the future or it's been
					// more time since creation than the maximum age
					// allowed
					// then assume the playlist is stale
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					else {
						// The file is parsed into a playlist only after the age check passes, so a
						// stale file never reaches AudioService.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been saved yet. Otherwise it returns the enum name last
	 * written by saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF))
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, falls through to ERROR_SAVING plus an error
	 * broadcast. An IOException during the write gives the same result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the shared loader field with one that wraps the playlist. onDestroy
				// leaves this loader running while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					}
					catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
					return;
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first because broadcastError and broadcastPlaylistNotLoaded read it.
	 * Every caller therefore sets the status before it broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_STATUS_PREF, status);
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus callers in other components see the
				// new value once setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can use it without a
		// null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted before the file is read. If the loader is cancelled,
				// loadPlaylist leaves this value in place until CANCELLED_LOADING replaces it
				// below.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default is used only when the extra is absent. createLoadIntent
				// always supplies 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel is detected by any of three signals: the service flag, the loader
					// state, or the expander state.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
						else {
							// Reached with the status loadPlaylist set, for example STALE or
							// NOT_FOUND, which the broadcast carries.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// Null when nothing has been loaded or set, which leads to ERROR_EXPANDING with no
				// playlist id.
				final Playlist unexpanded = Audioplayer_1581540017_b9d8e14128_PlaylistManager.currentPlaylist;
				if (unexpanded != null) {
					final String id = unexpanded.id;
					// Each id defaults to 0 when absent. All four are passed to getStringArray
					// below, so the intent must name real string-array resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test. savePlaylist then reports
					// ERROR_SAVING instead of writing.
					final boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Returns straight away so nothing else is broadcast for this request.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else if (unexpanded != null) {
						Resources res = getResources();
						if (res != null) {

							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(id, unexpanded.title);
							if (expander != null) {

								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// preserve important details from the unexpanded playlist
								expander.description = unexpanded.description;
								expander.coverArt = unexpanded.coverArt;
								expander.creator = unexpanded.creator;
								expander.category = unexpanded.category;

								playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// A cancel during expand wins over a result, even if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and currentPlaylist get the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						// This broadcast also makes the expanded playlist the currentPlaylist.
						broadcastPlaylistExpanded(playlist);

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on a valid save and replaces it with ERROR_SAVING
				// on invalid input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1581540017_b9d8e14128_PlaylistManager.getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// This runs when the intent arrives, not after queued jobs. The intent still goes on
			// to super and reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The loader is cancelled by setting its state directly, while the expander uses
				// its own cancel method.
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending, so a receiver that calls getCurrentPlaylist sees this playlist.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {

		// While saving, a running loader is left alone so the write is not cut short. An expander
		// is cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING)
			if (loader != null) if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.State.CANCELLED;

		if (expander != null) if (expander.isRunning() || expander.isPending()) expander.cancel();

		super.onDestroy();
	}
}
