/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) as an IntentService, where each request arrives as an intent and is handled one at a time
 * on a worker thread. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static readStatus, isLoading,
 * isExpanding and isSaving. Results go out as local broadcasts that carry the status, file name or
 * playlist ID. A successful load or expansion becomes the static current playlist, which SAVE and
 * EXPAND later read. A CANCEL intent is acted on in onStartCommand, which flags the running loader
 * or expander so the worker stops early.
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

public class Audioplayer_1581539204_b53fbacca5_PlaylistManager extends IntentService {
    public static String getActionPrefix() { return "com.elrizo.BollywoodSongs2020.Audioplayer_1581539204_b53fbacca5.PlaylistManager."; }
    /**
     * This preferences file holds the single key "STATUS", written by writeStatus and read by the
     * static readStatus.
     */
    private static final String PREFS_NAME = "com.elrizo.BollywoodSongs2020.Audioplayer_1581539204_b53fbacca5.PlaylistManager";
    static final String ACTION_LOAD = "com.elrizo.BollywoodSongs2020.Audioplayer_1581539204_b53fbacca5.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.elrizo.BollywoodSongs2020.Audioplayer_1581539204_b53fbacca5.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.elrizo.BollywoodSongs2020.Audioplayer_1581539204_b53fbacca5.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.elrizo.BollywoodSongs2020.Audioplayer_1581539204_b53fbacca5.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long in milliseconds; a LOAD intent without it gets a 24-hour limit, and 0 or less
     * turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called; it is static, so it
     * outlives any one service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN until the service has written a status; after that it parses the enum name
     * stored by writeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( settings != null ) {
            if ( settings.contains("STATUS") ) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", status.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, so during an expansion both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    private static Playlist currentPlaylist;

    /**
     * These are volatile because cancel() runs on the main thread through onStartCommand while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; a LocalBroadcastManager sends only to receivers in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1581539204_b53fbacca5_PlaylistManager() {
        super(Audioplayer_1581539204_b53fbacca5_PlaylistManager.class.getSimpleName());
    }

    /**
     * Requests are handled one at a time, so a LOAD, SAVE or EXPAND never overlaps another in the
     * same instance; each path sets a final status and then sends one broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent == null ) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set first so that isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms.
            long max_age_msecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            // A missing or empty name ends as ERROR_LOADING, and the error broadcast then has no
            // filename extra when the name was null.
            if ( (fileName == null) || "".equals(fileName) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                Playlist playlist = loadPlaylist(fileName, max_age_msecs);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even when a playlist came back; a cancelled expander left from
                // an earlier EXPAND also leads here.
                if ( cancelled || ((fileStore != null) && fileStore.isCancelled()) || ((expander != null) && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if ( playlist != null ) {
                        broadcastLoaded(fileName, playlist);
                    } else {
                        // The broadcast carries the status set inside loadPlaylist, such as STALE
                        // or NOT_FOUND.
                        broadcastNotLoaded(fileName);
                    }
                }
            }
        } else if ( ACTION_SAVE.equals(action) ) {
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        } else if ( ACTION_EXPAND.equals(action) ) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            // Expansion needs a current playlist from an earlier load or setCurrentPlaylist;
            // without one it ends as ERROR_EXPANDING with neither a file name nor an ID.
            if ( currentPlaylist != null ) {
                playlistId = currentPlaylist.id;
                // Each resource ID defaults to 0 when its extra is absent.
                int files_res_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                int titles_res_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                int desc_res_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int trackTypes_res_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both a true extra and a file name that is not the
                // empty string.
                boolean saveAfter = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The cancel flag is checked before any resources are read, and this path returns
                // without going on to the checks below.
                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources res = null;
                    if ( currentPlaylist != null ) {
                        res = getResources();
                        if ( res != null ) {
                            String[] files = null;
                            // Storing the new expander in the field lets cancel() and onDestroy
                            // reach this expansion while it runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if ( expander != null ) {
                                files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(desc_res_id);
                                String[] trackTypes = res.getStringArray(trackTypes_res_id);
                                // The metadata is copied from the current playlist so that the
                                // expanded playlist keeps it.
                                expander.description = currentPlaylist.description;
                                expander.coverArt = currentPlaylist.coverArt;
                                expander.creator = currentPlaylist.creator;
                                expander.category = currentPlaylist.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                }
                // A cancelled expander wins over a null result, so the status is
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ( (expander != null) && expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if ( playlist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // The status is written before any broadcast, so receivers that call
                    // readStatus already see EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist before broadcastExpanded makes it
                    // the current one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    // The playlist saved is the expanded one, which broadcastExpanded has just
                    // made current.
                    if ( saveAfter ) {
                        savePlaylist(playlist, fileName);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ( ACTION_CANCEL.equals(action) ) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs at once on the main thread, while onHandleIntent would reach this
        // intent only after the current work ends; super.onStartCommand still passes it on, and
        // onHandleIntent does nothing with it.
        if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the flag and marks the loader and the expander as cancelled; the worker sees this
     * through isCancelled and the cancelled field in onHandleIntent.
     */
    void cancel() {
        cancelled = true;
        if ( fileStore != null ) {
            fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ( expander != null ) {
            expander.cancel();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only if it is pending or running and the status is not
        // SAVING, so a save in progress is left alone.
        if ( (status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isPending() || fileStore.isRunning()) ) {
            fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ( (expander != null) &&  (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests the age only when
     * maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581539204_b53fbacca5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a cancelled or failed open, a stale file, a missing file or an IO error.
     * After a cancelled open the status stays LOADING; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist rc = null;
        // Kept in the field so that cancel() can reach the loader during the read.
        fileStore = new Playlist.PlaylistLoader();
        if ( fileStore == null ) {
            return rc;
        }
        try {
            // The time is taken before load(), so the time spent reading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            fileStore.load(this, fileName);
            if ( fileStore.isCancelled() || fileStore.isFailed() ) {
                if ( fileStore.isFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return rc;
            }
            // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
            // exceeds maxAge and the result is STALE; a timestamp later than now gives a negative
            // age, which is also STALE.
            long age = now - fileStore.timestamp;
            if ( (maxAge > 0) && ((age < 0) || (age > maxAge)) ) {
                setStatus(PlaylistStatus.STALE);
                return rc;
            }
            rc = fileStore.readPlaylist(this);
            // FRESH is set and AudioService is told before the LOAD branch sends its broadcast.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(rc);
        } catch ( FileNotFoundException e ) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch ( IOException e ) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return rc;
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast; otherwise
     * the playlist is written and SAVED is broadcast.
     */
    private void savePlaylist(Playlist toSave, String fileName) {
        if ( (toSave != null) && (fileName != null) && ! "".equals(fileName) ) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces fileStore, so cancel() now targets the save; onDestroy skips it while
            // the status is SAVING.
            fileStore = new Playlist.PlaylistLoader(toSave);
            if ( fileStore == null ) {
                return;
            } else {
                try {
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch ( IOException e ) {
                    e.printStackTrace(); // but then fall through to send ERROR_SAVING too...
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName,null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,null);
        }
    }

    /**
     * The field feeds the broadcasts and the onDestroy check; the preference copy serves the
     * static readers in other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString(prefKey, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    static final String PLAYLIST_LOADED_BROADCAST = "com.elrizo.BollywoodSongs2020.Audioplayer_1581539204_b53fbacca5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.elrizo.BollywoodSongs2020.Audioplayer_1581539204_b53fbacca5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = "com.elrizo.BollywoodSongs2020.Audioplayer_1581539204_b53fbacca5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST = "com.elrizo.BollywoodSongs2020.Audioplayer_1581539204_b53fbacca5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_ERROR_BROADCAST = "com.elrizo.BollywoodSongs2020.Audioplayer_1581539204_b53fbacca5.PlaylistManager.broadcast.ERROR";

    /**
     * The loaded playlist is made current before the broadcast is sent, so receivers calling
     * getCurrentPlaylist get it.
     */
    private void broadcastLoaded(String fileName, Playlist loaded) {
        if ( loaded != null ) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(loaded);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastExpanded(Playlist expanded) {
        if ( expanded != null ) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expanded);
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status is always included; the file name and playlist ID are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistID != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }
}
