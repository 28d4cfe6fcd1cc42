/*
 * Runs playlist loading, expanding and saving as background work, one action intent at a time, on
 * the IntentService worker thread. onHandleIntent dispatches on the action. LOAD reads a playlist
 * file through a PlaylistLoader and checks its age. EXPAND builds a playlist from the current one
 * plus four string-array resources through a PlaylistExpander, and SAVE writes the current
 * playlist out. Each stage records a PlaylistStatus in a field and in private shared preferences,
 * so other components can poll it through the static helpers, and reports outcomes as local
 * broadcasts. A CANCEL intent is caught in onStartCommand on the main thread so it can flag work
 * already running.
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

public class Audioplayer_1581539464_884860f482_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so once set, every later
     * LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast read it to report
     * why work ended, so a status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, running on the main thread, can reach the
     * loader or expander while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; replaced after a successful load or
     * expand, and read as the seed by EXPAND and as the source by SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast sent here goes through it, and onHandleIntent only
     * runs after onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The max-age extra is 0, which loadPlaylist treats as accepting any age, so the one-day
     * default in onHandleIntent applies only to LOAD intents built without that extra.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.action.LOAD", null, context, Audioplayer_1581539464_884860f482_PlaylistManager.class);
        intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the load was not cancelled, did not fail and the stored
     * timestamp is fresh enough; otherwise returns null and leaves the reason in the status.
     * Example: start 10,000, timestamp 4,000, max 5,000 gives age 6,000, above the limit, so STALE
     * and null. A timestamp later than the start gives a negative age, which is also STALE unless
     * the limit is zero or below.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxPlaylistAgeMS) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                this.loader.load(this, playlistFilename);
                // No status is set on cancellation; the caller sees loader.isCancelled and reports
                // CANCELLED_LOADING instead.
                if (this.loader.isCancelled()) {
                    return playlist;
                }
                if (!this.loader.isFailed()) {
                    final long age = startTime - this.loader.timestamp;
                    // A limit of zero or less skips the age check entirely.
                    if (maxPlaylistAgeMS <= 0L || (age >= 0L && age <= maxPlaylistAgeMS)) {
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the caller stores it as
                        // current and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Works from any ContextWrapper in the app, not only this service, because the status lives in
     * preferences. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same file and mode as putStatus. The two must match or status
        // writes are not seen here.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * The action and broadcast names used here begin with this value, and the preferences file
     * name is the same text without the trailing dot.
     */
    public static String getPrefix() {
        return "com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1581539464_884860f482_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1581539464_884860f482_PlaylistManager.currentPlaylist = playlist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts here as well, so a caller checking isLoading also waits out an expansion.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * LOADING is not counted as busy; only a save or an expansion is.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new PlaylistLoader, which replaces any loader kept from an earlier
     * load. Success sets SAVED and broadcasts PLAYLIST_SAVED. An IOException falls through to the
     * same ERROR_SAVING broadcast, whose filename extra is added only when non-null.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFilename, null);
            return;
        }
        // Setting SAVING before the write makes onDestroy leave this loader alone, so a save in
        // progress is not cancelled.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, playlistFilename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(playlistFilename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(playlistFilename, null);
    }
    
    private void broadcastPlaylistSaved(final String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", playlistFilename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Keeps the in-memory field and the persisted copy in step: the field feeds this instance's
     * broadcasts, and the preference serves getStatus callers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }
    
    private void putStatus(final String prefKey, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, plus filename and playlist ID extras only when those
     * arguments are non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(final String playlistFilename, final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFilename != null) {
            intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistID != null) {
            intent.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * IntentService needs a no-argument constructor; the name given here becomes its worker
     * thread's name.
     */
    public Audioplayer_1581539464_884860f482_PlaylistManager() {
        super("Audioplayer_1581539464_884860f482_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is cancelled on destroy unless a save is under way, by setting its state
        // field directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, handling queued intents one at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so even a rejected request shows
                // as loading until ERROR_LOADING replaces it.
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME");
                final long maxPlaylistAgeMS = intent.getLongExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    final Playlist playlist = this.loadPlaylist(playlistFilename, maxPlaylistAgeMS);
                    // Checked after the load because a cancel can arrive from the main thread at
                    // any point. An expander cancelled during an earlier EXPAND on this instance
                    // also makes this true.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFilename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcast.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why no playlist came back.
                        broadcast.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME", playlistFilename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Reached for a null or empty filename.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                }
            }
            else if ("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already loaded or expanded in this process; without
                // one the request ends with ERROR_EXPANDING and no filename or ID.
                final Playlist seedPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistID;
                int filesResID;
                int titlesResID;
                int descriptionsResID;
                int trackTypesResID;
                String playlistFilename;
                boolean doSave;
                if (seedPlaylist != null) {
                    playlistID = seedPlaylist.id;
                    // Each resource ID defaults to 0 when its extra is absent.
                    filesResID = intent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResID = intent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResID = intent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResID = intent.getIntExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistFilename = intent.getStringExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME");
                    doSave = false;
                    // An empty filename leaves saving off. A null filename still reads the flag,
                    // and savePlaylist then ends that save with ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        doSave = intent.getBooleanExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, seedPlaylist.id);
                        return;
                    }
                    else if (seedPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander gets only the seed's id and title; the lines below copy
                            // the remaining metadata so the expanded playlist keeps it.
                            this.expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
                            if (this.expander != null) {
                                // The four arrays are handed to expand in the order files, titles,
                                // descriptions, track types.
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.description = seedPlaylist.description;
                                expander.category = seedPlaylist.category;
                                expander.creator = seedPlaylist.creator;
                                expander.coverArt = seedPlaylist.coverArt;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Catches a cancel that reached the expander while expand was running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // The status moves to EXPANDED and AudioService is told before the current
                        // playlist is replaced and broadcast. A requested save then follows,
                        // moving the status on to SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (doSave) {
                            this.savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again once its arguments pass the check.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.elrizo.BollywoodSongs2020.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker. A CANCEL
     * flags this instance, cancels any loader and expander so running work can stop, and asks the
     * service to stop. The intent is still passed on to super, so it is queued and later reaches
     * onHandleIntent, which takes no action for it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.elrizo.BollywoodSongs2020.Audioplayer_1581539464_884860f482.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
