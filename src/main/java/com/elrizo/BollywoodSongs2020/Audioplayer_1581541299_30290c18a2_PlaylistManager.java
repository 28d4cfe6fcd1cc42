package com.elrizo.BollywoodSongs2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elrizo.BollywoodSongs2020.Playlist.PlaylistExpander;
import com.elrizo.BollywoodSongs2020.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save jobs one intent at a time on a worker thread. The status is kept both
 * in a field and in shared preferences, so other components can read it through readStatus without
 * a reference to the service.
 */
public class Audioplayer_1581541299_30290c18a2_PlaylistManager extends IntentService
{
	/**
	 * An action used to load a playlist in the background
	 */
	private static final String ACTION_LOAD =
			"com.elrizo.BollywoodSongs2020.Audioplayer_1581541299_30290c18a2" + ".PlaylistManager.action.LOAD";

	/**
	 * An action used to expand a playlist (add metadata) in the background
	 */
	private static final String ACTION_EXPAND =
			"com.elrizo.BollywoodSongs2020.Audioplayer_1581541299_30290c18a2" + ".PlaylistManager.action.EXPAND";

	/**
	 * An action used to save a playlist in the background
	 */
	private static final String ACTION_SAVE =
			"com.elrizo.BollywoodSongs2020.Audioplayer_1581541299_30290c18a2" + ".PlaylistManager.action.SAVE";

	/**
	 * An action that cancels the current operation
	 */
	private static final String ACTION_CANCEL =
			"com.elrizo.BollywoodSongs2020.Audioplayer_1581541299_30290c18a2" + ".PlaylistManager.action.CANCEL";

	/**
	 * An intent to tell receivers of a successful loading operation
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.elrizo.BollywoodSongs2020.Audioplayer_1581541299_30290c18a2" + ".PlaylistManager.broadcast" + ".PLAYLIST_LOADED";

	/**
	 * An intent to tell receivers of a successful saving operation
	 */
	private static final String ACTION_PLAYLIST_SAVED =
			"com.elrizo.BollywoodSongs2020.Audioplayer_1581541299_30290c18a2" + ".PlaylistManager.broadcast" + ".PLAYLIST_SAVED";

	/**
	 * An intent to tell receivers of a unsuccessful loading operation
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.elrizo.BollywoodSongs2020.Audioplayer_1581541299_30290c18a2" + ".PlaylistManager.broadcast" + ".PLAYLIST_NOT_LOADED";

	/**
	 * An intent to tell receivers of a successful expansion operation
	 */
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.elrizo.BollywoodSongs2020.Audioplayer_1581541299_30290c18a2" + ".PlaylistManager.broadcast" + ".PLAYLIST_EXPANDED";

	/**
	 * An intent to tell receivers of a failed or cancelled operation
	 */
	private static final String ACTION_ERROR =
			"com.elrizo.BollywoodSongs2020.Audioplayer_1581541299_30290c18a2" + ".PlaylistManager.broadcast.ERROR";

	/**
	 * This extra is for the file name of the playlist
	 */
	private static final String EXTRA_FILENAME =
			"com.elrizo.BollywoodSongs2020.PlaylistManager" + ".extra.FILENAME";

	/**
	 * This extra is for the id of the playlist
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.elrizo.BollywoodSongs2020.PlaylistManager" + ".extra.PLAYLIST_ID";

	/**
	 * This extra is for the resource id for the files of a playlist
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.elrizo.BollywoodSongs2020.PlaylistManager" + ".extra.FILES_RES_ID";

	/**
	 * This extra is for the resource id for the titles of a playlist
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.elrizo.BollywoodSongs2020.PlaylistManager" + ".extra.TITLES_RES_ID";

	/**
	 * This extra is for the resource id for the descriptions of a playlist
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.elrizo.BollywoodSongs2020.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";

	/**
	 * This extra is for the resource id for the track types of a playlist
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.elrizo.BollywoodSongs2020.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

	/**
	 * This extra tells whether the playlist is saved after expanding it
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.elrizo.BollywoodSongs2020.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * This extra is for the maximum age of the playlist in milliseconds. If the playlist
	 * is older than the specified value it is not loaded and a PLAYLIST_NOT_LOADED
	 * message is broadcast instead. A value of 0 or less means no limit
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.elrizo.BollywoodSongs2020.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";

	/**
	 * The name of the sharedPreferences file
	 */
	private static final String PREFS_NAME =
			"com.elrizo.BollywoodSongs2020.Audioplayer_1581541299_30290c18a2" + ".PlaylistManager";

	/**
	 * The key for the playlist manager status value in shared preferences
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * An extra to store the playlist manager's status when sending error broadcasts
	 */
	private static final String EXTRA_STATUS =
			"com.elrizo.BollywoodSongs2020.PlaylistManager" + ".extra.STATUS";

	/**
	 * The instance of the class that can load/save the playlist
	 */
	private volatile PlaylistLoader loader;

	/**
	 * The instance of the class that can expand the playlist
	 */
	private volatile PlaylistExpander expander;

	/**
	 * The playlist that was loaded
	 */
	private static Playlist loadedPlaylist=null;

	/**
	 * The broadcast manager for this class
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The status of this class
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true when cancelling the current job
	 */
	private volatile boolean cancelled;

	/**
	 * Create a new instance of this class to manage loading and saving
	 * playlists in a background thread
	 */
	public Audioplayer_1581541299_30290c18a2_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1581541299_30290c18a2_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Create an intent that loads a playlist in a background thread
	 *
	 * @param context the context that will own the loading service
	 * @param filename the name of the file to load
	 *
	 * @return an intent that loads a playlist
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent =
				new Intent(ACTION_LOAD, null, context, Audioplayer_1581541299_30290c18a2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no age limit. Without this extra, onHandleIntent falls back to a 24
		// hour limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the filter prefix for playlist manager actions
	 *
	 * @return a prefix to use in playlist filters
	 */
	public static String getActionPrefix()
	{
		// Every action and broadcast name in this class starts with this prefix. The extra keys
		// use a different prefix and do not match it.
		return "com.elrizo.BollywoodSongs2020.Audioplayer_1581541299_30290c18a2" + ".PlaylistManager.";
	}

	/**
	 * A method to get the playlist that was loaded
	 *
	 * @return the loaded playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		// Static, so the playlist outlives each service instance. The service stops when its queue
		// is empty, but a later expand or save in the same process still finds it.
		return loadedPlaylist;
	}

	/**
	 * A method to set the playlist that was loaded.
	 *
	 * @param playlist a playlist
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Get whether this PlaylistManager is in a state of loading/expanding
	 *
	 * @param context a context showing the user interface
	 *
	 * @return true if this class is loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the stored status rather than the field, because callers have no reference to the
		// running service.
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus ==
				PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether this PlaylistManager is in a state of saving/expanding
	 *
	 * @param context a context showing the user interface
	 *
	 * @return true if this class is saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus ==
				PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether this PlaylistManager is in a state of expanding
	 *
	 * @param context a context showing the user interface
	 *
	 * @return true if this class is expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Load a playlist in a background thread.
	 *
	 * @param filename the name of the file
	 *
	 * @return the playlist that was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// A new loader is made for every load, so onStartCommand and onDestroy cancel the current
		// one.
		loader = new PlaylistLoader();
		Playlist playlist = null;

		if (loader != null)
		{
			try
			{
				// The time is taken before the header is read, so age is measured from the start
				// of the job. For example, a timestamp 1,000 ms old with a limit of 86,400,000 ms
				// is fresh.
				long now = System.currentTimeMillis();
				// If the header read is cancelled or flags an error without throwing, nothing more
				// is read and null is returned. An error sets ERROR_LOADING below; a cancel leaves
				// LOADING, which onHandleIntent replaces with CANCELLED_LOADING.
				loader.load(this, filename);

				// don't read the playlist file
				// if maxAgeMillis was exceeded
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;

					// Zero or a negative limit reads the file whatever its age.
					if (maxAgeMillis <= 0)
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// pass the loaded playlist on to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
					else if (age < 0 || age > maxAgeMillis)
					{
						// A negative age means the stored timestamp is in the future, and it is
						// treated as stale like an age over the limit. Null is returned, so the
						// caller sends PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// pass the loaded playlist on to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, so receivers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read the playlist manager's status from sharedpreferences
	 *
	 * @param context a context showing the user interface
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				String statusName = prefs.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()
				);
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant, so renaming a constant affects values already stored.
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	/**
	 * Save a playlist to disk. This should be done in a background thread.
	 *
	 * @param playlist the playlist to save
	 * @param filename the filename to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// No playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast,
		// and nothing is written.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
		else
		{
			// SAVING is stored before the write, so isSavingOrExpanding reports true during it.
			// onDestroy also leaves the loader running while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * Send a broadcast to tell receivers that saving is complete.
	 * This is done with a local broadcast so that 3rd party apps can't listen in.
	 */
	private void sendSavedBroadcast(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Send a broadcast to tell receivers that an error occurred.
	 * This is done with a local broadcast so that 3rd party apps can't listen in.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which operation failed, so setStatus must run before
		// this method is called.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Set the playlist manager's status and save it in sharedpreferences
	 *
	 * @param status a PlaylistStatus to set
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the broadcasts of this instance. The preference feeds readStatus in
		// other components.
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	/**
	 * Save the playlist manager's status in sharedpreferences
	 *
	 * @param key the preference's key
	 * @param status a PlaylistStatus to store
	 */
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs =
				this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every send method uses the broadcast manager. onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is writing is not cancelled while the status is SAVING. Only loading is
		// stopped here.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning()))
		{
			loader.state = PlaylistLoader.State.CANCELLED;
		}

		if (null != expander && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename check, so even a rejected request passes
				// through it.
				setStatus(PlaylistStatus.LOADING);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
				// is absent.
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel wins over a result, so a file that was fully read still reports
					// CANCELLED_LOADING if a cancel arrived meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null)
					{
						sendLoadedBroadcast(filename, playlist);
					}
					else
					{
						// The status in this broadcast is STALE, NOT_FOUND or ERROR_LOADING,
						// depending on how loading stopped.
						sendNotLoadedBroadcast(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist, so a load or setLoadedPlaylist must have
				// happened earlier in this process.
				Playlist originalPlaylist = loadedPlaylist;

				if (originalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}

				Playlist expandedPlaylist = null;
				String playlistId = originalPlaylist.id;
				// Missing resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty filename turns saving off. A null filename passes here and is rejected
				// later by savePlaylist.
				save = save && !"".equals(filename);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, originalPlaylist.id);
					return;
				}
				else
				{
					Resources res = getResources();

					if (res != null)
					{
						expander =
								new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

						if (expander != null)
						{
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							// Copies the metadata, so the expanded playlist keeps the
							// description, cover art, category and creator.
							expander.description = originalPlaylist.description;
							expander.coverArt = originalPlaylist.coverArt;
							expander.category = originalPlaylist.category;
							expander.creator = originalPlaylist.creator;
							expandedPlaylist =
									expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					sendPlaylistExpandedBroadcast(expandedPlaylist);

					if (save)
					{
						// Saving runs after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error. The final status is
						// SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Send a broadcast to tell receivers that loading is complete.
	 * This is done with a local broadcast so that 3rd party apps can't listen in.
	 *
	 * @param filename the name of the file which was loaded
	 * @param playlist the playlist that was loaded
	 */
	private void sendLoadedBroadcast(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getLoadedPlaylist get this playlist.
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Send a broadcast to tell receivers that the playlist was not loaded.
	 * This is done with a local broadcast so that 3rd party apps can't listen in.
	 *
	 * @param filename the name of the file which was not loaded
	 */
	private void sendNotLoadedBroadcast(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Send a broadcast to tell receivers that playlist expansion is complete.
	 * This is done with a local broadcast so that 3rd party apps can't listen in.
	 *
	 * @param expandedPlaylist the playlist that was expanded
	 */
	private void sendPlaylistExpandedBroadcast(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the loaded one before receivers are told.
			loadedPlaylist = expandedPlaylist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// Cancel is handled here on the calling thread, because onHandleIntent runs jobs in
			// order and would reach a cancel only after the job it should stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state =
							PlaylistLoader.State.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stops the service even with intents still queued. onDestroy then cancels any
				// loader or expander still pending or running.
				stopSelf();
			}
		}

		// The cancel intent is still passed on, so it is also queued to onHandleIntent, where the
		// CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
