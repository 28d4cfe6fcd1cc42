/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Each operation moves a PlaylistStatus through stages such as
 * LOADING, FRESH or SAVED. setStatus keeps that status in a volatile field and also in private
 * shared preferences, so static helpers like isLoading can read it from any context. The last
 * loaded or expanded playlist is held in a static field that ACTION_EXPAND and ACTION_SAVE read,
 * so they have nothing to work on until a load succeeds. Cancel requests are handled in
 * onStartCommand, which flags the running loader or expander and stops the service.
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

public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * Names the preferences file that holds the persisted status, so the status outlives any one
	 * instance of this service.
	 */
	private static final String PREFS_NAME = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540984_701270671f.PlaylistManager";
	private static final String ACTION_PREFIX = "com.elrizo.BollywoodSongs2020.Audioplayer_1581540984_701270671f.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.elrizo.BollywoodSongs2020.PlaylistManager.";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";		
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";	
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String STATUS_KEY = "STATUS";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Equals 86,400,000 ms. ACTION_LOAD uses it as the max age only when the intent carries no
	 * max-age extra.
	 */
	private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it is shared across service instances and with callers of getPlaylist and
	 * setPlaylist. A successful load or expand sets it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1581540984_701270671f_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when the preferences are missing or have no status key. A stored string that
	 * names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no limit, so the file is read however old
	 * its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on every failure path and leaves the reason in status, except for a cancel,
	 * which onHandleIntent detects on its own. On success it sets FRESH and passes the playlist to
	 * AudioService.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// began.
				long currentTimeMillis = System.currentTimeMillis();
				loadTask.load(this, playlistFilename);

				// Returns null. A failure is stored as ERROR_LOADING; a cancel leaves the status
				// as it is, and the caller reports it.
				if (loadTask.isCancelled() || loadTask.isFailed()) {
					if (loadTask.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the age
				// exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age and is also STALE.
				long ageOfPlaylistMilliSecs = currentTimeMillis - loadTask.timestamp;

				if (maxAgeMilliSecs > 0
						&& (ageOfPlaylistMilliSecs < 0 || ageOfPlaylistMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loadTask.readPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * EXPANDING also counts as loading, so callers see an expansion as busy too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}	

	/**
	 * Every status change goes through here, so the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS_KEY, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcasts go only to receivers registered within this app.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				
				// Set before the filename is checked, so isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MILLISECS_PER_DAY);

				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					sendErrorBroadcast(playlistFilename, null);					
				} else {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);

					// Cancellation is checked before the result, because a cancel leaves the
					// playlist null without changing the status. Any cancel flag, including one on
					// an earlier expand task, turns the outcome into CANCELLED_LOADING with a
					// generic ERROR broadcast.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(playlistFilename,  null);
						
					} else if (playlist != null) {
						
						if (playlist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast, so a receiver calling getPlaylist sees
							// the new playlist.
							loadedPlaylist = playlist;
							
							successIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(successIntent);
						}						
						
					} else {
						// Unlike ERROR, this broadcast lets receivers tell a stale, missing or
						// unreadable file apart through the status extra.
						Intent errorIntent = new Intent();
						errorIntent.setAction(PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(errorIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId = null;
				
				// Works on the playlist left by an earlier load. With none, the request fails with
				// ERROR_EXPANDING and no playlist id.
				Playlist sourcePlaylist = loadedPlaylist;
				Playlist destPlaylist = null;
				
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes the empty check. If saving is then requested,
					// savePlaylist rejects the null name with ERROR_SAVING and an ERROR broadcast.
					final boolean saveAfterExpanding = !"".equals(playlistFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							final Resources res = getResources();		
							if (res != null) {
								expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, 
										sourcePlaylist.title);
								if (expandTask != null) {
									String[] expFiles = res.getStringArray(filesResId);
									String[] expTitles = res.getStringArray(titlesResId);
									String[] expDescriptions = res.getStringArray(descriptionsResId);
									String[] expTrackTypes = res.getStringArray(trackTypesResId);
									// Only the id and title go to the constructor, so the
									// remaining source metadata is copied onto the expander before
									// expand runs.
									expandTask.description = sourcePlaylist.description;
									expandTask.coverArt = sourcePlaylist.coverArt;
									expandTask.category = sourcePlaylist.category;
									expandTask.creator = sourcePlaylist.creator;
									
									destPlaylist = expandTask.expand(expFiles, expTitles, expDescriptions, 
											expTrackTypes)
											.toPlaylist();
								}
							}
						}				
					}
					
					// A cancel during expansion wins over any result, so a partly built playlist
					// is not published.
					if (expandTask != null && expandTask.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						
					} else if (destPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(destPlaylist);
						
						if (destPlaylist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							loadedPlaylist = destPlaylist;
							
							successIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
							broadcastManager.sendBroadcast(successIntent);
							
							// The save runs after the expanded broadcast, so receivers hear
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR. Meanwhile
							// the status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(destPlaylist, playlistFilename);
							}
						}												
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);						
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);					
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued for
	 * onHandleIntent, so a cancel reaches a running task at once. The CANCEL intent still goes to
	 * super and is queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				// After the stop request, onDestroy also cancels any loader or expander that is
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		// A loader created for saving is skipped while the status is SAVING, so a save in progress
		// is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loadTask != null && 
				(loadTask.isRunning() || loadTask.isPending())) {
			loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Stores the saving loader in loadTask, so onStartCommand can also flag it on cancel. A null
	 * playlist or a null or empty filename fails at once with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException exc) {
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent successIntent = new Intent();
		successIntent.setAction(PLAYLIST_SAVED);
		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		successIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(successIntent);
	}

	/**
	 * The status extra carries the current status name, so callers must set the failure status
	 * before calling this.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcastManager.sendBroadcast(errorIntent);
	}

}
