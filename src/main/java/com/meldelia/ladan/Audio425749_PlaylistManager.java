/*
 * Runs playlist work (loading from a private file, expanding from string-array resources, saving
 * back to a file) on the IntentService worker thread, one queued intent at a time. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * helpers can query progress through any ContextWrapper without a reference to the service.
 * Results go out as local broadcasts carrying the file name, playlist id or status, and loaded or
 * expanded playlists are also handed to AudioService. A cancel intent is caught in onStartCommand
 * on the main thread, before queueing, and flags the storage and expander objects the worker
 * thread is using.
 */
package com.meldelia.ladan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio425749_PlaylistManager extends IntentService {

    // intent action names have to start with the application id (or package name)
    private final static String actionPrefix="com.meldelia.ladan.Audio425749.PlaylistManager.";

    /**
     * Actions accepted by onHandleIntent; CANCEL alone is acted on earlier, in onStartCommand.
     */
    private final static String actionLoad = actionPrefix + "action.LOAD";
    private final static String actionCancel = actionPrefix + "action.CANCEL";
    private final static String actionExpand = actionPrefix + "action.EXPAND";
    private final static String actionSave = actionPrefix + "action.SAVE";

    /**
     * Actions of the local broadcasts sent back to listeners, each with CATEGORY_DEFAULT added.
     */
    private final static String broadcastPrefix=actionPrefix + "broadcast.";
    private final static String broadcastPlaylistLoaded = broadcastPrefix + "PLAYLIST_LOADED";
    private final static String broadcastPlaylistNotLoaded = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private final static String broadcastPlaylistExpanded = broadcastPrefix + "PLAYLIST_EXPANDED";
    private final static String broadcastPlaylistSaved = broadcastPrefix + "PLAYLIST_SAVED";

    private final static String broadcastError = broadcastPrefix + "ERROR";

    // intent extra names have to start with the application id (or package name)
    private final static String extraPrefix = "com.meldelia.ladan.PlaylistManager.extra.";
    /**
     * Public so that callers can build intents and read broadcast extras with the same keys.
     */
    public final static String extraFileName = extraPrefix + "FILENAME";
    public final static String extraPlaylistId = extraPrefix + "PLAYLIST_ID";

    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    public final static String extraMaxAgeMilliSecs = extraPrefix + "MAX_AGE_MILLISECS";
    public final static String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";
    public final static String extraFilesResId = extraPrefix + "FILES_RES_ID";
    public final static String extraTitlesResId = extraPrefix + "TITLES_RES_ID";
    public final static String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
    public final static String extraTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
    public final static String extraStatus = extraPrefix + "STATUS";

    /**
     * Name of the SharedPreferences file that holds the persisted "STATUS" entry.
     */
    private final static String fileName = "com.meldelia.ladan.Audio425749.PlaylistManager";
    /**
     * One day. It is used only when a load intent carries no max-age extra.
     */
    final static long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so that it outlives the service instance; it is replaced after a successful load or
     * expand, and a save writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the worker thread and cancelled from onStartCommand or onDestroy on the main thread;
     * volatile makes the latest object visible to both.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a cancel intent; it is checked after a load and before and after an
     * expand.
     */
    private volatile boolean cancelled;
    
    public Audio425749_PlaylistManager() {
        super("Audio425749_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so a playlist loaded through this intent is never judged stale.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(actionLoad, null, context, Audio425749_PlaylistManager.class);
        intent.putExtra(extraFileName, fileName);
        intent.putExtra(extraMaxAgeMilliSecs, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, the storage ended in ERROR,
     * the file was too old, missing or unreadable. On the cancelled or ERROR paths the status is
     * left as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlistLocal = null;
        storage = new Playlist.PlaylistStorage();
        try {
            long startTime = System.currentTimeMillis();

            storage.load(this, fileName);

            if (!storage.isCancelled() &&
                (Playlist.PlaylistStorage.StorageState.ERROR != storage.state)) {
                // The start time is taken before reading, so the time spent loading does not count
                // toward the age.
                long ageMilliSecs = startTime - storage.timestamp;
                // For example, a max of 86,400,000 ms with a start of 100,000,000 and a timestamp
                // of 10,000,000 gives an age of 90,000,000, which is over the max, so STALE; a
                // timestamp later than the start gives a negative age and is stale too.
                if (maxAgeMilliSecs > 0 &&
                   (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for a cancel, so it can receive a playlist that is later reported as
                    // cancelled.
                    playlistLocal = new Playlist(storage, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlistLocal);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlistLocal;
    }

    /**
     * Reads the status persisted by setStatus, falling back to UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Writes the playlist to a private app file and broadcasts either PLAYLIST_SAVED or an error;
     * a null playlist or a null or empty name goes straight to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFN) {
        boolean playlistSaved = false;
        if (null != playlist &&
                null != playlistFN &&
                !"".equals(playlistFN)) {
            // SAVING also keeps onDestroy from marking this storage as cancelled.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            try {
                // The storage state moves SAVING, then DONE or ERROR, so onStartCommand and
                // onDestroy can see where the write stands.
                storage.state = Playlist.PlaylistStorage.StorageState.SAVING;

                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFN, MODE_PRIVATE)));
                    storage.write(dos);
                    storage.state = Playlist.PlaylistStorage.StorageState.DONE;
                } catch (IOException e) {
                    storage.state = Playlist.PlaylistStorage.StorageState.ERROR;
                    // Rethrown so that the outer catch skips setting playlistSaved and the save is
                    // reported as an error.
                    throw e;
                } finally {
                    if (null != dos) {
                        // The nested finally still closes the stream when flush throws; an
                        // exception from flush or close also reaches the outer catch, so the save
                        // counts as failed even though the state is DONE.
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                // Reached only when write, flush and close all completed without an IOException.
                playlistSaved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (playlistSaved) {
            setStatus(PlaylistStatus.SAVED);
            Intent localIntent = new Intent();
            localIntent.setAction(broadcastPlaylistSaved);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(extraFileName, playlistFN);
            broadcaster.sendBroadcast(localIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFN, null);
        }
    }

    /**
     * Keeps the in-memory status for broadcasts and onDestroy, and persists it for readStatus in
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(fileName, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor edt = prefs.edit();
            if (null != edt) {
                edt.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after this already
                // sees the new value.
                edt.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name; the file name and playlist id extras
     * are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(broadcastError);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(extraStatus, status.name());
        if (null != fileName) {
            localIntent.putExtra(extraFileName, fileName);
        }
        if (null != playlistId) {
            localIntent.putExtra(extraPlaylistId, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * @return Current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context
     *            Provide ContextWrapper
     * @return True if playlist expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     *
     * @param context
     *            Provide ContextWrapper
     * @return True if playlist loading or already expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     *
     * @param context
     *            Provide ContextWrapper
     * @return True if playlist saving or already expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the storage state is left alone; otherwise a load or save
        // still running is marked CANCELLED.
        if ((PlaylistStatus.SAVING != status) && (null != storage)) {
            if (Playlist.PlaylistStorage.StorageState.LOADING == storage.state ||
                Playlist.PlaylistStorage.StorageState.SAVING == storage.state) {
                storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        // Only an expander that is CREATED or RUNNING is cancelled; one that has already finished
        // is left as it is.
        if (null != expander) {
            if (Playlist.PlaylistExpander.ExpandState.CREATED == expander.state ||
                Playlist.PlaylistExpander.ExpandState.RUNNING == expander.state) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted, so that case does
        // nothing.
        if (null != intent) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(extraFileName);
                // An intent without the extra uses the one-day default; createLoadIntent always
                // supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(extraMaxAgeMilliSecs, Audio425749_PlaylistManager.maxAgeMilliSecs);
                if (null != fileName && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Any of three cancel signals, from onStartCommand or onDestroy, turns the
                    // result into CANCELLED_LOADING, even when a playlist was loaded.
                    if (!cancelled && (null == storage || !storage.isCancelled()) &&
                            (null == expander || !expander.isCancelled())) {
                        if (null != playlist) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(broadcastPlaylistLoaded);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(extraFileName, fileName);
                            localIntent.putExtra(extraPlaylistId, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(broadcastPlaylistNotLoaded);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(extraStatus, status.name());
                            localIntent.putExtra(extraFileName, fileName);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;

                if (null != currentPlaylist) {
                    playlistId = currentPlaylist.id;
                    // Missing resource ids default to 0.
                    final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);

                    String playlistFN = intent.getStringExtra(extraFileName);
                    boolean saveAfterExpanding = false;
                    // The save flag is read unless the file name extra is the empty string; a null
                    // name still reaches savePlaylist, which then reports ERROR_SAVING.
                    if (!"".equals(playlistFN)) {
                        saveAfterExpanding = intent.getBooleanExtra(extraSaveAfterExpanding, false);
                    }
                    if (!cancelled) {
                        if (null != currentPlaylist) {
                            Resources res = getResources();
                            if (null != res) {
                                // The expander starts from the id and title of the current
                                // playlist and copies its description, category, author and
                                // artwork below, so the expanded playlist keeps that metadata.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;

                                // The four arrays come from the resource ids in the intent, and
                                // expand and build produce the new playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel, before or during expand, wins over a built playlist: the result
                    // is dropped and CANCELLED_EXPANDING is reported once.
                    if (cancelled || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (null != playlist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist, as onPlaylistLoaded gets
                            // the loaded one.
                            AudioService.onPlaylistExpanded(playlist);

                            Intent localIntent = new Intent();
                            localIntent.setAction(broadcastPlaylistExpanded);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so a listener calling
                            // getCurrentPlaylist sees the expanded playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(extraPlaylistId, playlist.id);
                            broadcaster.sendBroadcast(localIntent);

                            // The save runs after the EXPANDED broadcast, so listeners receive
                            // PLAYLIST_SAVED or an error as a second broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, playlistFN);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (actionSave.equals(action)) {
                // savePlaylist sets SAVING again itself; this earlier call also covers the case
                // where it fails before doing so.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(extraFileName));

            } else if (actionCancel.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long load or expand is still running on the worker thread.
        if (null != intent && actionCancel.equals(intent.getAction())) {
            cancelled = true;
            if (null != storage) {
                storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the storage and expander cancellation.
            stopSelf();
        }
        // The cancel intent is still passed to the superclass and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
