/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, keeps the result in a static currentPlaylist shared by all instances, and reports each
 * outcome through local broadcasts. onHandleIntent picks the path by action: LOAD goes through
 * loadPlaylist; EXPAND builds a Playlist.PlaylistExpander from the current playlist and four
 * string-array resources; SAVE writes the current playlist through savePlaylist. Every status
 * change goes through setStatus, which keeps it in a field for broadcast extras and also writes it
 * to SharedPreferences, so the static readStatus helpers can query it from other components.
 * EXPAND and SAVE act on whatever a prior LOAD, EXPAND or setCurrentPlaylist stored. CANCEL is
 * handled on the main thread in onStartCommand, which flags the loader and expander that the
 * worker checks after each step.
 */
package com.elrizo.BollywoodSongs2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581540665_750975d5dc_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance. It is replaced only after a successful load or
   * expand, or through setCurrentPlaylist, and it is read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a CANCEL intent and read by the worker thread in LOAD and EXPAND.
   */
  private volatile boolean cancelled;
  /**
   * Assigned on the worker thread but cancelled from onStartCommand and onDestroy on the main
   * thread, so the loader and expander fields are volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1581540665_750975d5dc_PlaylistManager()
  {
    super("Audioplayer_1581540665_750975d5dc_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting
   * a playlist of any age.
   */
  static Intent newLoadIntent(Context paramContext, String paramString) {
    Intent localIntent = new Intent("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1581540665_750975d5dc_PlaylistManager.class);

    localIntent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Every action and broadcast name used here starts with this prefix, while the extras use a
   * different one.
   */
  public static String getActionPrefix() {
    return "com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this manager, so it has to be set before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader field holds the loader that savePlaylist is writing with, so only a
    // loader that is still loading gets cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
    {
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // A CANCEL intent is acted on here right away on the main thread instead of waiting in the
    // queue behind the work it cancels.
    if ((paramIntent != null) && ("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.action.CANCEL"
       .equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if (this.expander != null)
      {
        this.expander.cancel();
      }

      stopSelf();
    }

    // The base call queues every intent, CANCEL included, for onHandleIntent.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null) {
      String str = paramIntent.getAction();
      if ("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.action.LOAD".equals(str)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = paramIntent.getStringExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME");
        // If the extra is missing, the maximum age defaults to one day; newLoadIntent always puts
        // 0.
        long maxAgeMs = paramIntent.getLongExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        // A null or empty filename ends the load as ERROR_LOADING, and broadcastError leaves out a
        // null filename.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);

          // A cancel can arrive while loadPlaylist is running, so the flags are checked after it
          // returns, and CANCELLED_LOADING replaces whatever status loadPlaylist set.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING), and it is
          // sent so receivers can tell which.
          if (loadedPlaylist == null)
          {
            Intent intent = new Intent();
            intent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.STATUS", this.status.name());
            intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
          }

          Intent intent = new Intent();
          intent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.broadcast.PLAYLIST_LOADED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist changes only on success, so a failed or stale load keeps the
          // earlier one.
          currentPlaylist = loadedPlaylist;
          intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", filename);
          intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(intent);
        }
      }
      else if ("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.action.EXPAND"
        .equals(str)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlistToExpand = getCurrentPlaylist();
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // The id is kept so the error broadcasts after expanding can still name the source
        // playlist.
        String playlistId = playlistToExpand.id;
        boolean saveAfterExpanding = false;

        // Each resource id defaults to 0 when its extra is missing.
        int filesId = paramIntent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesId = paramIntent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsId = paramIntent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesId = paramIntent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String toFilename = paramIntent.getStringExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME");
        // Saving needs both the flag and a filename that is not empty. A null filename gets past
        // this test, and savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(toFilename)) && (paramIntent.getBooleanExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        {
          saveAfterExpanding = true;
        }

        Playlist expandedPlaylist = null;
        if (this.cancelled) {
          // Reported once as cancelled; nothing is expanded.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        }
        else if (playlistToExpand != null)
        {
          Resources resources = getResources();

          if (resources != null)
          {
            // The expander is kept in the field so that a CANCEL or onDestroy can cancel it while
            // expand runs.
            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

            if (this.expander != null)
            {
              // The four arrays go to expand in the order files, titles, descriptions, track
              // types.
              String[] filesArr = resources.getStringArray(filesId);
              String[] titlesArr = resources.getStringArray(titlesId);
              String[] descriptionsArr = resources.getStringArray(descriptionsId);
              String[] trackTypesArr = resources.getStringArray(trackTypesId);
              Playlist.PlaylistExpander currentExpander = this.expander;
              // Carries the description, cover art, category and creator over into the expanded
              // playlist.
              currentExpander.description = playlistToExpand.description;
              currentExpander.coverArt = playlistToExpand.coverArt;
              currentExpander.category = playlistToExpand.category;
              currentExpander.creator = playlistToExpand.creator;
              expandedPlaylist = currentExpander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).toPlaylist();
            }
          }
        }

        // The expander may be cancelled from onStartCommand or onDestroy while expand or toPlaylist
        // is running.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // A null result without a cancel counts as ERROR_EXPANDING.
        if (expandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the new playlist before any receiver gets the broadcast.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          Intent intent = new Intent();
          intent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // The current playlist is replaced before the broadcast goes out, so a receiver that
          // calls getCurrentPlaylist gets the expanded playlist.
          currentPlaylist = expandedPlaylist;
          intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(intent);

          // The save runs on the same worker thread after the EXPANDED broadcast, so the status
          // then moves on to SAVING and then SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, toFilename);
          }
        }
      } else if ("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.action.SAVE".equals(str)) {
        // When there is no current playlist or no filename, savePlaylist turns this into
        // ERROR_SAVING with an error broadcast.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlistToSave = getCurrentPlaylist();
        String filename = paramIntent.getStringExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME");
        savePlaylist(playlistToSave, filename);
      } else if ("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.action.CANCEL".equals(str));
    }
  }

  /**
   * Returns the loaded playlist, or null when the load is cancelled, fails, is stale, is not
   * found, or throws an IOException. Each of these sets its own status, except a cancel, which
   * leaves LOADING for the caller to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs)
  {
    Playlist loadedPlaylist = null;

    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The time is read before load, so the time spent loading does not count toward the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
          if (this.loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return loadedPlaylist;
        }
        // Example: with maxAgeMs 86400000, a save 25 h ago gives an age of 90000000, which is
        // STALE. A negative age means the timestamp lies ahead of the clock and is also STALE.
        long age = now - this.loader.timestamp;

        // A maximum age of zero or less accepts a playlist of any age.
        if ((maxAgeMs > 0L) && ((age < 0L) || (age > maxAgeMs))) {
          setStatus(PlaylistStatus.STALE);
          return loadedPlaylist;
        }
        loadedPlaylist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // AudioService hears only about a fresh playlist that was actually read.
        AudioService.onPlaylistLoaded(loadedPlaylist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Lets other code set the playlist that EXPAND and SAVE work on without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, skips the write and gives ERROR_SAVING plus an
   * error broadcast. Otherwise the loader field is replaced by one that wraps the playlist, and
   * the SAVING status tells onDestroy to leave it alone.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean success = false;
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      success = true;

      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        success = false;
      }
    }

    if (!success) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Each change goes both to the field, which broadcasts read, and to preferences, which
   * readStatus reads.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", filename);

    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Uses the same preferences file and key as readStatus.
   */
  private void putStatus(String key, PlaylistStatus status) {
    // commit writes synchronously on the worker thread before the step
    // goes on.
    SharedPreferences prefs = getSharedPreferences("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is read from the field, so every caller sets the status first. The filename
   * and playlist id are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. Otherwise it turns the stored name back into
   * the enum with valueOf.
   */
  static final PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.elrizo.BollywoodSongs2020.Audioplayer_1581540665_750975d5dc.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Reads only the persisted status, so it works from any component that has a ContextWrapper.
   */
  static final boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static final boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  static final boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
}
