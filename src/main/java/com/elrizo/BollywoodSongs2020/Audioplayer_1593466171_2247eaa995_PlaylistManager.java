/*
 * Runs playlist work for the player on the IntentService worker thread: LOAD reads a saved
 * playlist from a file, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist back to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so that the static isLoading, isSaving
 * and isExpanding queries can read it from other components. The working playlist is held in a
 * static field: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so a LOAD or
 * setCurrentPlaylist must come before either of them. Results go out as local broadcasts. CANCEL
 * is handled in onStartCommand, so it takes effect while the worker is still busy.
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

/**
 * Loads, expands and saves the current playlist on a worker thread and
 * reports the results as local broadcasts.
 */
public class Audioplayer_1593466171_2247eaa995_PlaylistManager extends IntentService {

    /**
     * Set by CANCEL on the main thread and read on the worker thread. Nothing in this class sets
     * it back to false, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Loader and expander of the most recent operation; they are volatile because onStartCommand
     * and onDestroy cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * The last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its name into
     * the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance and the static accessors can reach it without an
     * instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1593466171_2247eaa995_PlaylistManager() {
        super("Audioplayer_1593466171_2247eaa995_PlaylistManager");
    }

    /**
     * Puts a max age of 0 so that loadPlaylist accepts a saved playlist of any age, instead of the
     * one-day limit onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context,
                                   String playlistFilename) {

        Intent intent = new Intent("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.action.LOAD",
                null,
                context,
                Audioplayer_1593466171_2247eaa995_PlaylistManager.class);

        intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the file is
     * recent enough; otherwise it returns null and leaves the reason in status. For example, with
     * a threshold of 86,400,000 ms and a file two days old, the age is 172,800,000, which is over
     * the limit, so the status becomes STALE and null is returned. A negative age is rejected
     * unless the threshold is zero or less.
     */
    private Playlist loadPlaylist(String playlistFilename,
                                  long playlistCurrencyThresholdMilliseconds) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before the load, so the age is measured from the start of this request.
                long now = System.currentTimeMillis();

                playlistLoader.load(this,
                        playlistFilename);

                // If the loader is cancelled, the status stays as the caller set it; if it failed,
                // it is ERROR_LOADING. Null is returned, and handleActionLoad then reports either
                // the cancellation or PLAYLIST_NOT_LOADED.
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.isFailed()) {
                    long playlistAge = now - playlistLoader.timestamp;
                    // a threshold of zero or less accepts a playlist of any age
                    if (playlistCurrencyThresholdMilliseconds <= 0L ||
                            playlistAge >= 0L && playlistAge <= playlistCurrencyThresholdMilliseconds) {
                        // AudioService is told here, before handleActionLoad stores the playlist
                        // as current and broadcasts it.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // handleActionLoad then broadcasts PLAYLIST_NOT_LOADED carrying NOT_FOUND in its
                // STATUS extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * This prefix is shared by the action and broadcast names but not by the extra keys, which use
     * "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.".
     */
    public static String getPackagePrefix() {
        return "com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null or empty playlist or filename with ERROR_SAVING and an error broadcast.
     * Otherwise it writes through a fresh loader and broadcasts PLAYLIST_SAVED, or ERROR_SAVING on
     * an IOException.
     */
    private void savePlaylist(Playlist playlist,
                              String playlistFilename) {
        if (playlist == null ||
                playlistFilename == null ||
                "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            // While the status is SAVING, onDestroy leaves this loader running instead of
            // cancelling it.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this,
                        playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step. Every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME",
                playlistFilename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes to storage before returning, so a readStatus made afterwards sees the new
     * value. If the preferences or the editor is null, the status is not stored.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, playlistStatus.name());

        editor.commit();
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status before calling this.
     * The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.STATUS", status.name());

        if (playlistFilename != null) {
            intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", playlistFilename);
        }

        if (playlistId != null) {
            intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for both LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for both SAVING and EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running load, unless a save is in progress, and a pending or running
     * expansion before the service goes away.
     */
    @Override
    public void onDestroy() {
        // do not cancel a saving playlist
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read, so isLoading is true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing; createLoadIntent always supplies
                // 0.
                final long playlistCurrencyThresholdMilliseconds = intent.getLongExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                handleActionLoad(playlistFilename,
                        playlistCurrencyThresholdMilliseconds);
            } else if ("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // resource ids of the string arrays the playlist is expanded with
                final int filesResId = intent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String playlistFilename = intent.getStringExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename other than "". A null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(playlistFilename)) &&
                        intent.getBooleanExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;
                // The expansion starts from the static current playlist, not from anything in the
                // intent.
                Playlist inputPlaylist = getCurrentPlaylist();

                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Catches a CANCEL that arrived before this intent was reached in the queue.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and title, and the remaining metadata is
                        // copied onto it before expand runs.
                        playlistBuilder = new Playlist.PlaylistExpander(inputPlaylist.id,
                                inputPlaylist.title);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistBuilder.description = inputPlaylist.description;
                            playlistBuilder.creator = inputPlaylist.creator;
                            playlistBuilder.coverArt = inputPlaylist.coverArt;
                            playlistBuilder.category = inputPlaylist.category;

                            playlist = playlistBuilder.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // Cancellation is checked after expand and wins over any result, so a playlist
                // built during a cancel is dropped.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before the current playlist is
                    // replaced by it.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist
                        // see the expanded playlist.
                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saves only after PLAYLIST_EXPANDED has been sent; savePlaylist then
                    // broadcasts its own result.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                }
            } else if ("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String playlistFilename = intent.getStringExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is current; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                        playlistFilename);
            } else if ("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.action.CANCEL".equals(action)) {
                // implemented at the start service level
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // Leads to onDestroy, which cancels whatever is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle action Load
     */
    private void handleActionLoad(String playlistFilename,
                                  long playlistCurrencyThresholdMilliseconds) {
        // A null or empty filename fails at once without touching the loader.
        if (playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(playlistFilename, null);
            return;
        }

        Playlist playlist = loadPlaylist(playlistFilename,
                playlistCurrencyThresholdMilliseconds);

        // Any cancellation signal takes precedence over a loaded playlist, and the status becomes
        // CANCELLED_LOADING.
        if (cancelled ||
                playlistLoader != null &&
                        playlistLoader.isCancelled() ||
                playlistBuilder != null &&
                        playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
        } else if (playlist != null) {
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast goes out, so receivers find the new current
                // playlist.
                setCurrentPlaylist(playlist);

                broadcastIntent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME",
                        playlistFilename);
                broadcastIntent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // The STATUS extra gives the reason left by loadPlaylist, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1593466171_2247eaa995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.STATUS",
                    status.name());
            broadcastIntent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME",
                    playlistFilename);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
