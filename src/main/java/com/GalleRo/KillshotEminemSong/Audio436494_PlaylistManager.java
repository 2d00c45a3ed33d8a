/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. Each step records its status both in a field and
 * in shared preferences. The static helpers read the preference copy, so any ContextWrapper can
 * query the progress. The working playlist lives in a static field: a load or setPlaylist puts it
 * there, a successful expand replaces it, and the expand and save actions read it. Cancelling
 * arrives through onStartCommand on the main thread and sets volatile flags that the worker checks
 * between steps. onDestroy marks any unfinished loader or expander as cancelled.
 */
package com.GalleRo.KillshotEminemSong;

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

public class Audio436494_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names all start with ACTION_PREFIX, which getPrefix exposes to
     * callers. The extra keys use a different prefix.
     */
    private static final String ACTION_CANCEL = "com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.action.LOAD";
    private static final String ACTION_PREFIX = "com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.";
    private static final String ACTION_SAVE = "com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appmaker.KillshotEminemSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.appmaker.KillshotEminemSong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.appmaker.KillshotEminemSong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.appmaker.KillshotEminemSong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.appmaker.KillshotEminemSong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appmaker.KillshotEminemSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.appmaker.KillshotEminemSong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.appmaker.KillshotEminemSong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.appmaker.KillshotEminemSong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This names the preference file holding the single "STATUS" key that setStatus writes and
     * getStatus reads.
     */
    private static final String PREFS_NAME = "com.SampleDeveloper.KillshotEminemSong.Audio436494.PlaylistManager";
    /**
     * The field is static, so it outlives a service instance. It is written from the worker thread
     * and through setPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only onStartCommand sets this field, and nothing shown clears it, so a cancel affects every
     * later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * The volatile fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.Expander playlistExpander;
    private volatile Playlist.FileTask playlistLoader;
    /**
     * broadcastError reads this in-memory copy for EXTRA_STATUS.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Audio436494_PlaylistManager() {
        super("Audio436494_PlaylistManager");
    }

    /**
     * The intent targets this service explicitly and carries the playlist filename for
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio436494_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns the staleness check off. An intent without this extra gets one day
        // in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is stale, missing or unreadable, or when the
     * loader ends cancelled or FAILED. In those last two cases the status is left as LOADING, the
     * value onHandleIntent set before calling.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        PlaylistManagerStatus newStatus = null;
        Playlist loadedPlaylist = null;
        this.playlistLoader = new Playlist.FileTask();
        if (this.playlistLoader != null) {
            try {
                // The start time is taken before loading, so the age is measured against the
                // moment the load began.
                long startedAt = System.currentTimeMillis();
                this.playlistLoader.load(this, playlistFilename);
                if (!this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.FileTask.State.FAILED) {
                    long ageMillisecs = startedAt - this.playlistLoader.timestamp;
                    // A negative age (timestamp in the future) also counts as stale. Example: max
                    // age one day and age 25 hours gives STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    }
                    // AudioService is told about the new playlist here, before onHandleIntent
                    // stores it in currentPlaylist and broadcasts.
                    loadedPlaylist = new Playlist(this.playlistLoader, this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistManagerStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return loadedPlaylist;
    }

    /**
     * The status comes from preferences, so it reflects the last setStatus of any instance,
     * including one that has since stopped. valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper wrapper) {
        PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return playlistManagerStatus;
        }
        return PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This lets callers supply the playlist that later expand and save actions work on, without
     * loading a file.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and goes straight to
     * ERROR_SAVING with an error broadcast. An IOException from opening, writing, flushing or
     * closing takes the same path after printing the stack trace.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            this.playlistLoader = new Playlist.FileTask(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                Playlist.FileTask playlistSaver = this.playlistLoader;
                // The saver's state moves from RUNNING to DONE or FAILED around the write.
                playlistSaver.state = Playlist.FileTask.State.RUNNING;
                DataOutputStream stream = null;
                try {
                    // MODE_PRIVATE overwrites any existing file.
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFilename, MODE_PRIVATE)));
                    playlistSaver.write(stream);
                    playlistSaver.state = Playlist.FileTask.State.DONE;
                } catch (IOException e) {
                    playlistSaver.state = Playlist.FileTask.State.FAILED;
                    // The rethrow reaches the outer catch only after the finally block has closed
                    // the stream.
                    throw e;
                } finally {
                    if (stream != null) {
                        // Flush sits in a try whose finally closes the stream, so close still runs
                        // when flush throws.
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }
                // SAVED is set only after the stream has closed without error.
                setStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFilename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * commit writes synchronously on the calling thread, so getStatus on another thread sees the
     * new value once this returns.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the failing status first, as
     * every caller shown does. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isActive(ContextWrapper wrapper) {
        PlaylistManagerStatus currentStatus = getStatus(wrapper);
        return currentStatus == PlaylistManagerStatus.LOADING || currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper wrapper) {
        PlaylistManagerStatus currentStatus = getStatus(wrapper);
        return currentStatus == PlaylistManagerStatus.SAVING || currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * The loader is left alone while a save is running. Otherwise a PENDING or RUNNING loader is
     * marked CANCELLED, and a PENDING or RUNNING expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (!(this.status == PlaylistManagerStatus.SAVING || this.playlistLoader == null)) {
            boolean loaderActive;
            if (this.playlistLoader.state == Playlist.FileTask.State.PENDING) {
                loaderActive = true;
            } else {
                loaderActive = false;
            }
            if (loaderActive) {
                loaderActive = true;
            } else if (this.playlistLoader.state == Playlist.FileTask.State.RUNNING) {
                loaderActive = true;
            } else {
                loaderActive = false;
            }
            if (loaderActive) {
                this.playlistLoader.state = Playlist.FileTask.State.CANCELLED;
            }
        }
        if (this.playlistExpander != null) {
            boolean expanderActive;
            if (this.playlistExpander.state == Playlist.Expander.State.PENDING) {
                expanderActive = true;
            } else {
                expanderActive = false;
            }
            if (expanderActive) {
                expanderActive = true;
            } else if (this.playlistExpander.state == Playlist.Expander.State.RUNNING) {
                expanderActive = true;
            } else {
                expanderActive = false;
            }
            if (expanderActive) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit. createLoadIntent puts 0, which disables the
            // check.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (playlistFilename != null && !"".equals(playlistFilename)) {
                Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                // Cancellation is checked after loading, so a cancel that arrives during a
                // successful load still turns the result into CANCELLED_LOADING with an error
                // broadcast.
                if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled())
                        && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers calling
                        // getPlaylist get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader ended FAILED without throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            // A null or empty filename ends here without touching the file system.
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
            broadcastError(playlistFilename, null);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            // Expanding needs a playlist from an earlier load or setPlaylist. Without one
            // it reports ERROR_EXPANDING with no id.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                boolean saveAfterExpanding = false;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. The later savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source playlist's id and title and copies
                        // its folder and modes. It then adds tracks from the four string array
                        // resources, and build yields a new playlist.
                        this.playlistExpander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.Expander expander = this.playlistExpander;
                            expander.folder = sourcePlaylist.folder;
                            expander.loadMode = sourcePlaylist.loadMode;
                            expander.shuffleMode = sourcePlaylist.shuffleMode;
                            expander.repeatMode = sourcePlaylist.repeatMode;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // Cancellation during building is checked only after build returns. Any result
                // built is then discarded.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService sees the expanded playlist before currentPlaylist is replaced
                    // and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // Saving happens after the EXPANDED broadcast, so receivers can see the status
                    // move on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // The save uses whatever currentPlaylist holds. With none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL is handled in onStartCommand.
    }

    /**
     * This runs on the main thread when the intent arrives, before it is queued, so a cancel
     * reaches a load or expand already running on the worker. The cancel intent is still passed to
     * super, and onHandleIntent ignores it. stopSelf ends the service, after which onDestroy runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.FileTask.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
