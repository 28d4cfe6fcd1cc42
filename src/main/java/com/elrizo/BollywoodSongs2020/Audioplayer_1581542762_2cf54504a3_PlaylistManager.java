/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once on the main thread in onStartCommand. Every status
 * change goes through setStatus, which keeps it in memory and in SharedPreferences, so other
 * components can poll it through readStatus and the is... helpers. Results go out as local
 * broadcasts that carry the file name, playlist id or status name. The static sharedPlaylist links
 * the actions: a successful load or expansion replaces it, and expand and save read it, so an
 * expand needs a prior load or setSharedPlaylist. Running work is held in the loader and expander
 * fields so a cancel or onDestroy can stop it.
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

public class Audioplayer_1581542762_2cf54504a3_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; it starts at UNKNOWN until the first request.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME = "com.elrizo.BollywoodSongs2020.Audioplayer_1581542762_2cf54504a3.PlaylistManager";
    /**
     * Static, so it outlives this service instance; getSharedPlaylist and setSharedPlaylist give
     * other classes the same reference.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Set to true only by a cancel intent and never reset in this class, so later load and expand
     * requests handled by this instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so a cancel always reaches the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Public constants.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elrizo.BollywoodSongs2020.Audioplayer_1581542762_2cf54504a3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrizo.BollywoodSongs2020.Audioplayer_1581542762_2cf54504a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elrizo.BollywoodSongs2020.Audioplayer_1581542762_2cf54504a3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrizo.BollywoodSongs2020.Audioplayer_1581542762_2cf54504a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.elrizo.BollywoodSongs2020.Audioplayer_1581542762_2cf54504a3.PlaylistManager.broadcast.ERROR";
    /**
     * These extra keys are shared by request intents and result broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or below turns off the age check in loadPlaylist; when the extra is missing,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_LOAD = "com.elrizo.BollywoodSongs2020.Audioplayer_1581542762_2cf54504a3.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.elrizo.BollywoodSongs2020.Audioplayer_1581542762_2cf54504a3.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.elrizo.BollywoodSongs2020.Audioplayer_1581542762_2cf54504a3.PlaylistManager.action.EXPAND";
    /**
     * Public so callers can start the service with it and interrupt the running job.
     */
    public static final String ACTION_CANCEL = "com.elrizo.BollywoodSongs2020.Audioplayer_1581542762_2cf54504a3.PlaylistManager.action.CANCEL";
    /**
     * One preference key holds the current status as an enum name.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Creates an IntentService.
     */
    public Audioplayer_1581542762_2cf54504a3_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1581542762_2cf54504a3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on this
        // field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel
        // takes effect on the running job instead of waiting behind it in the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                // The loader is stopped by setting its state directly, and the expander through
                // cancel(); both are polled on the worker thread.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, including a cancel, is still queued for onHandleIntent, which ignores a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Create an intent that loads the playlist from the given file, whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581542762_2cf54504a3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 skips the staleness check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty file name fails with ERROR_LOADING before any file is read, and
                // the error broadcast carries no playlist id.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // loadPlaylist sets its own status: FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                // it leaves LOADING when the loader was cancelled.
                final Playlist playlist = loadPlaylist(fileName, maxAge);

                // Check to see if the loading was cancelled
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is replaced before the broadcast is sent, so a receiver
                        // that calls getSharedPlaylist gets this playlist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached when loadPlaylist returned null without a cancel, so EXTRA_STATUS
                    // says why: for example, a two-day-old file with the default one-day limit
                    // gives STALE.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // Expand the shared playlist
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once into a local, so the whole expansion works on one
                // playlist even if setSharedPlaylist runs meanwhile.
                final Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    // Each of the four array ids must be supplied; a missing one reads as 0, which
                    // is not a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final Playlist expandedPlaylist;
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so with the flag set,
                    // savePlaylist still runs and then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion began stops the job here, and
                    // sharedPlaylist is left unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a cancel request or onDestroy can stop it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // The four arrays are read in full before expand runs and are
                                // passed to it in this order.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the metadata from the source so the expanded playlist
                                // keeps its description, cover art, creator and category.
                                expander.description = playlist.description;
                                expander.coverArt = playlist.coverArt;
                                expander.creator = playlist.creator;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // Checked after toPlaylist because a cancel can land while expand runs. A
                    // cancelled expansion is neither shared nor saved.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // EXPANDED is stored before AudioService is told, so a status read from its
                    // callback already shows success.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist, before sharedPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                    }
                    else {
                        // A failed expansion leaves sharedPlaylist as it was and skips the save.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers that read the shared
                        // playlist get the expanded one.
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs in the same job after the broadcast and moves the status on to
                    // SAVING, then SAVED or ERROR_SAVING, so after a successful save the stored
                    // status no longer reads EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    // With no shared playlist there is nothing to expand, and the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds now; savePlaylist checks for null and empty
                // input itself.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, fileName);
            }
            // Cancelling is handled in onStartCommand.
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Load the playlist from the given file.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        // A new loader per call, stored in the field, so onStartCommand and onDestroy cancel this
        // load and not an earlier one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from this time to loader.timestamp: with maxAge 86400000 and
                // a timestamp 172800000 ms earlier, age exceeds maxAge and the result is STALE; a
                // timestamp later than readTime makes age negative, which is also STALE.
                final long readTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancel leaves the status at LOADING; a failure is ERROR_LOADING.
                if ((loader.isCancelled()) || (loader.isFailed())) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long loadTime = loader.timestamp;
                final long age = readTime - loadTime;
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is built only after the age check passes, so a stale file never
                // becomes the shared playlist.
                final Playlist playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Hand the loaded playlist to the audio service.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Save the playlist to the given file.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty file name fails before any loader is made.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving; onDestroy checks for SAVING so it does not cancel
        // this one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            // SAVED is stored before the broadcast, so receivers that read the status see the
            // result.
            broadcastPlaylistSaved(fileName);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Persist the given status in the shared preferences.
     */
    private void storeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is in place before setStatus
                // returns and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Update the current service status.
     */
    private void setStatus(PlaylistStatus value) {
        // Each status change passes through here, keeping the field and the stored value the same.
        status = value;
        storeStatus(STATUS_KEY, value);
    }

    /**
     * Broadcast any errors.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // The status extra is read from the field, so every caller sets the error status first.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // File name and id are added only when non-null, so receivers must handle either being
        // absent.
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Notify other components that the playlist was saved.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the shared playlist.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Store the playlist in a static field to share it.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Read the stored status of the service.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored yet; stored values come only from
        // setStatus, so valueOf gets a valid enum name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Find out if the service is currently expanding or loading the playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // These checks read the last stored status, not whether the service is running, so a value
        // stays in place until the next setStatus.
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Find out if the service is currently expanding or saving the playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Find out if the service is currently expanding the playlist.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the preferences name followed by a dot.
     */
    public static String getPrefix() {
        // For example, this yields the preferences name with a trailing dot, for use as a key
        // prefix.
        return PREFS_NAME + '.';
    }

    /**
     * Stop any unfinished loading or expanding.
     */
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled here. Only a running loader is
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // A running expander is always cancelled, whatever the current status.
        if (expander != null && expander.isRunning()) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
