/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through local broadcasts. A load reads the
 * named file, rejects it when it is older than the allowed age, and keeps the result in a static
 * field that later requests share; save and expand both start from that stored playlist, so a
 * successful load, expand or setLastPlaylist must come first. An expand builds a new playlist from
 * four string-array resources and can save it afterward. Every status change is also written to
 * private shared preferences, where the static status queries read it. A cancel request sets flags
 * from onStartCommand, outside the queue, and the running work checks them.
 */
package com.elrizo.BollywoodSongs2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581538996_5b057d63b9_PlaylistManager extends IntentService
{
 private static final String PREFS_NAME = "com.elrizo.BollywoodSongs2020.Audioplayer_1581538996_5b057d63b9.PlaylistManager";
 private static final String LOAD_PLAYLIST_ACTION = "com.elrizo.BollywoodSongs2020.Audioplayer_1581538996_5b057d63b9.PlaylistManager.action.LOAD";
 private static final String SAVE_PLAYLIST_ACTION = "com.elrizo.BollywoodSongs2020.Audioplayer_1581538996_5b057d63b9.PlaylistManager.action.SAVE";
 private static final String EXPAND_PLAYLIST_ACTION = "com.elrizo.BollywoodSongs2020.Audioplayer_1581538996_5b057d63b9.PlaylistManager.action.EXPAND";
 private static final String CANCEL_ACTION = "com.elrizo.BollywoodSongs2020.Audioplayer_1581538996_5b057d63b9.PlaylistManager.action.CANCEL";
 private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.elrizo.BollywoodSongs2020.Audioplayer_1581538996_5b057d63b9.PlaylistManager.broadcast.PLAYLIST_LOADED";
 private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.elrizo.BollywoodSongs2020.Audioplayer_1581538996_5b057d63b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.elrizo.BollywoodSongs2020.Audioplayer_1581538996_5b057d63b9.PlaylistManager.broadcast.PLAYLIST_SAVED";
 private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.elrizo.BollywoodSongs2020.Audioplayer_1581538996_5b057d63b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 private static final String ERROR_BROADCAST_ACTION = "com.elrizo.BollywoodSongs2020.Audioplayer_1581538996_5b057d63b9.PlaylistManager.broadcast.ERROR";
 private static final String EXTRA_FILENAME_EXTRA = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME";
 private static final String EXTRA_MAX_AGE_MILLISECS_EXTRA = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
 private static final String EXTRA_FILES_RES_ID_EXTRA = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILES_RES_ID";
 private static final String EXTRA_TITLES_RES_ID_EXTRA = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TITLES_RES_ID";
 private static final String EXTRA_DESCRIPTIONS_RES_ID_EXTRA = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 private static final String EXTRA_TRACK_TYPES_RES_ID_EXTRA = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 private static final String EXTRA_SAVE_AFTER_EXPANDING_EXTRA = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 private static final String EXTRA_STATUS_EXTRA = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.STATUS";
 private static final String EXTRA_PLAYLIST_ID_EXTRA = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID";
 private static final String STATUS_KEY = "STATUS";
 /**
  * Set by a successful load or expand and by setLastPlaylist, and read by save and expand; being
  * static, it outlives each service instance.
  */
 private static Playlist lastPlaylist = null;
 private android.support.v4.content.LocalBroadcastManager broadcaster;
 /**
  * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
  * or change them on the main thread.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 private volatile Playlist.PlaylistLoader loader;
 private volatile Playlist.PlaylistExpander expander;
 /**
  * Set only by a CANCEL request; nothing in this class resets it, so it stays true for the rest of
  * this service instance.
  */
 private volatile boolean cancelled;

 public Audioplayer_1581538996_5b057d63b9_PlaylistManager()
 {
  super("Audioplayer_1581538996_5b057d63b9_PlaylistManager");
 }

 public static String getActionPrefix()
 {
  return "com.elrizo.BollywoodSongs2020.Audioplayer_1581538996_5b057d63b9.PlaylistManager.";
 }

 /**
  * The max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old
  * it is.
  */
 static Intent createLoadIntent(Context context, String fileName)
 {
  Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audioplayer_1581538996_5b057d63b9_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME_EXTRA, fileName);
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS_EXTRA, 0L);
  return intent;
 }

 @Override
 public void onCreate()
 {
  super.onCreate();
  // Must be set before any request is handled, since every broadcast helper uses it.
  broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
 }

@Override
 public void onDestroy()
 {
  // The loader is left alone while saving, because savePlaylist replaces it with the save loader
  // and marking that one cancelled would affect the save.
  if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
   loader.state = Playlist.PlaylistLoader.State.CANCELLED;
  if(expander != null && (expander.isPending() || expander.isRunning()))
   expander.cancel();
  super.onDestroy();
 }

@Override
 protected void onHandleIntent(Intent intent)
 {
  if(intent == null)
   return;
  final String action = intent.getAction();
  if(LOAD_PLAYLIST_ACTION.equals(action))
  {
   setStatus(PlaylistStatus.LOADING);
   String fileName = intent.getStringExtra(EXTRA_FILENAME_EXTRA);
   // Without the extra the limit is 24*60*60*1000 = 86,400,000 ms (one day); createLoadIntent
   // passes 0 to turn the check off.
   final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);
   if(fileName == null || "".equals(fileName))
   {
    setStatus(PlaylistStatus.ERROR_LOADING);
    broadcastError(fileName, null);
    return;
   }
   Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
   // A cancel that arrives during the load discards its result even if reading succeeded; the
   // expander check also covers an earlier expand on this instance.
   if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
   {
    setStatus(PlaylistStatus.CANCELLED_LOADING);
    broadcastError(fileName, null);
    return;
   }
   // A null result without a cancel means the file was missing, stale or unreadable; loadPlaylist
   // has already set the status that goes in the extra, so receivers can tell these cases apart.
   if(playlist == null)
   {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS_EXTRA, status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME_EXTRA, fileName);
    broadcaster.sendBroadcast(broadcastIntent);
    return;
   }
   if(playlist != null)
   {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Stored before sending so that a receiver calling getLastPlaylist gets this playlist.
    lastPlaylist = playlist;
    broadcastIntent.putExtra(EXTRA_FILENAME_EXTRA, fileName);
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_EXTRA, playlist.id);
    broadcaster.sendBroadcast(broadcastIntent);
   }
  }
  else if(SAVE_PLAYLIST_ACTION.equals(action))
  {
   setStatus(PlaylistStatus.SAVING);
   // Saves whatever the last load or expand left; if that is null, savePlaylist reports
   // ERROR_SAVING.
   Playlist playlist = lastPlaylist;
   String fileName = intent.getStringExtra(EXTRA_FILENAME_EXTRA);
   savePlaylist(playlist, fileName);
  }
  else if(EXPAND_PLAYLIST_ACTION.equals(action))
  {
   setStatus(PlaylistStatus.EXPANDING);
   Playlist playlistToExpand = lastPlaylist;
   if(playlistToExpand == null)
   {
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, null);
    return;
   }
   String lastPlaylistId = playlistToExpand.id;
   // A missing id extra leaves 0, which is not a valid resource id, so getStringArray throws
   // Resources.NotFoundException; callers must pass all four ids.
   int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_EXTRA, 0);
   int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_EXTRA, 0);
   int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_EXTRA, 0);
   int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_EXTRA, 0);
   String fileName = intent.getStringExtra(EXTRA_FILENAME_EXTRA);
   // Needs the flag and a name that is not empty; a null name passes this test, but savePlaylist
   // then reports ERROR_SAVING.
   boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_EXTRA, false);
   Playlist playlist = null;
   if(cancelled)
   {
    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    broadcastError(null, playlistToExpand.id);
    return;
   }
   else if(playlistToExpand != null)
   {
    Resources res = getResources();
    if(res != null)
    {
     // The expander carries the source playlist's id, title, creator, cover art, description and
     // category, while the tracks come from the four resource arrays.
     expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
     if(expander != null)
     {
      String[] files = res.getStringArray(filesResId);
      String[] titles = res.getStringArray(titlesResId);
      String[] descriptions = res.getStringArray(descResId);
      String[] trackTypes = res.getStringArray(trackTypesResId);
      expander.creator = playlistToExpand.creator;
      expander.coverArt = playlistToExpand.coverArt;
      expander.description = playlistToExpand.description;
      expander.category = playlistToExpand.category;
      playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
     }
    }
   }
   // A cancel during expansion throws the expanded result away and keeps the old lastPlaylist.
   if(expander != null && expander.isCancelled())
   {
    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    broadcastError(null, lastPlaylistId);
    return;
   }
   if(playlist != null)
   {
    setStatus(PlaylistStatus.EXPANDED);
    // AudioService is told first, before lastPlaylist is replaced and the broadcast is sent.
    AudioService.onPlaylistExpanded(playlist);
    if(playlist != null)
    {
     Intent broadcastIntent = new Intent();
     broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     lastPlaylist = playlist;
     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_EXTRA, playlist.id);
     broadcaster.sendBroadcast(broadcastIntent);
    }
    // The save runs after the EXPANDED broadcast, so the stored status then moves on to SAVING and
    // then SAVED or ERROR_SAVING.
    if(saveAfterExpanding)
     savePlaylist(playlist, fileName);
   }
   else
   {
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, lastPlaylistId);
   }
  }
  else if(CANCEL_ACTION.equals(action))
  {
   // Cancellation is handled in onStartCommand
  }
 }

/**
 * Runs on the main thread when each start request arrives, before the intent is queued, so a
 * cancel reaches work that is already running on the worker; the CANCEL intent is then queued too,
 * and onHandleIntent ignores it.
 */
@Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  if(intent != null)
  {
   String action = intent.getAction();
   if(CANCEL_ACTION.equals(action))
   {
    cancelled = true;
    if(loader != null)
     loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if(expander != null)
     expander.cancel();
    // Stopping leads to onDestroy, which cancels again any loader or expander that is still
    // pending or running.
    stopSelf();
   }
  }
  return super.onStartCommand(intent, flags, startId);
 }

 /**
  * Reads the value that setStatus stored, so it works from any component; it returns UNKNOWN when
  * no status has been stored yet.
  */
 static PlaylistStatus getStatus(ContextWrapper context)
 {
  PlaylistStatus st = PlaylistStatus.UNKNOWN;
  SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  if(settings != null)
  {
   if(settings.contains(STATUS_KEY))
   {
    String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
    st = PlaylistStatus.valueOf(statusName);
   }
  }
  return st;
 }

static boolean isLoading(ContextWrapper context)
 {
  PlaylistStatus st = getStatus(context);
  // Expanding also counts as loading here.
  return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
 }

static boolean isExpanding(ContextWrapper context)
 {
  PlaylistStatus st = getStatus(context);
  return st == PlaylistStatus.EXPANDING;
 }

static boolean isSaving(ContextWrapper context)
 {
  PlaylistStatus st = getStatus(context);
  // True while expanding as well, since an expand may end in a save.
  return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
 }

/**
 * commit writes synchronously, so the new status is stored before the broadcast that follows and
 * getStatus callers see it.
 */
private void saveStatus(String key, PlaylistStatus st)
 {
  SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  if(settings != null)
  {
   SharedPreferences.Editor editor = settings.edit();
   if(editor != null)
   {
    editor.putString(key, st.name());
    editor.commit();
   }
  }
 }

/**
 * Returns null on cancel, failure, staleness or a missing file and sets the matching status,
 * except on cancel, where the status stays LOADING. For example, with a limit of 86,400,000 and a
 * file stamped 90,000,000 ms before the request, the age is larger than the limit, so the status
 * is STALE and the result is null. A file stamp in the future gives a negative age and is also
 * treated as stale.
 */
private Playlist loadPlaylist(String fileName, long maxAgeMillis)
 {
  Playlist playlist = null;
  loader = new Playlist.PlaylistLoader();
  if(loader == null)
   return playlist;
  try
  {
   // Taken before the load, so the age is measured from when the request began.
   long timestamp = System.currentTimeMillis();
   loader.load(this, fileName);
   if(loader.isFailed())
    setStatus(PlaylistStatus.ERROR_LOADING);
   if(loader.isCancelled() || loader.isFailed())
    return playlist;
   long fileAge = timestamp - loader.timestamp;
   if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
   {
    setStatus(PlaylistStatus.STALE);
    return playlist;
   }
   playlist = loader.readPlaylist(this);
   setStatus(PlaylistStatus.FRESH);
   // AudioService is notified here, before onHandleIntent sends the loaded broadcast.
   AudioService.onPlaylistLoaded(playlist);
  }
  catch (FileNotFoundException e)
  {
   setStatus(PlaylistStatus.NOT_FOUND);
  }
  catch (IOException e)
  {
   e.printStackTrace();
   setStatus(PlaylistStatus.ERROR_LOADING);
  }
  return playlist;
 }

/**
 * Any failure, including a null playlist or an empty or null name, ends with ERROR_SAVING and an
 * error broadcast that carries the name. On success it sends a saved broadcast instead.
 */
private void savePlaylist(Playlist playlist, String fileName)
 {
  boolean saved = false;
  if(playlist != null && (fileName != null && !"".equals(fileName)))
  {
   setStatus(PlaylistStatus.SAVING);
   loader = new Playlist.PlaylistLoader(playlist);
   if(loader == null)
    return;
   try
   {
    loader.save(this, fileName);
    setStatus(PlaylistStatus.SAVED);
    broadcastPlaylistSaved(fileName);
    saved = true;
   }
   catch(IOException e)
   {
    e.printStackTrace();
   }
  }
  if(!saved)
  {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(fileName, null);
  }
 }

 /**
  * The field serves this instance, for example onDestroy and the broadcasts, while the preference
  * serves the static queries.
  */
 private void setStatus(PlaylistStatus st)
 {
  status = st;
  saveStatus(STATUS_KEY, st);
 }

 private void broadcastPlaylistSaved(String fileName)
 {
  Intent broadcastIntent = new Intent();
  broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  broadcastIntent.putExtra(EXTRA_FILENAME_EXTRA, fileName);
  broadcaster.sendBroadcast(broadcastIntent);
 }

 /**
  * Always carries the current status name; the file name and playlist id are added only when they
  * are non-null.
  */
 private void broadcastError(String fileName, String playlistId)
 {
  Intent broadcastIntent = new Intent();
  broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  broadcastIntent.putExtra(EXTRA_STATUS_EXTRA, status.name());
  if(fileName != null)
   broadcastIntent.putExtra(EXTRA_FILENAME_EXTRA, fileName);
  if(playlistId != null)
   broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_EXTRA, playlistId);
  broadcaster.sendBroadcast(broadcastIntent);
 }

 static Playlist getLastPlaylist()
 {
  return lastPlaylist;
 }

 static void setLastPlaylist(Playlist playlist)
 {
  lastPlaylist = playlist;
 }
}
