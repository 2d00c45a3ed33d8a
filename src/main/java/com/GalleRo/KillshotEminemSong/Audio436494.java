/*
 * Shows one playlist of audio tracks in a RecyclerView above a controls bar. Playback runs through
 * a bound AudioService and download caching through a bound AudioCacheService. The playlist is
 * either built here from four parallel string-array resources or loaded and expanded by
 * Audio436494_PlaylistManager, whose results arrive as local broadcasts to
 * PlaylistManagerReceiver. The player service reports state, position, title and errors through
 * local broadcasts that AudioServiceReceiver turns into control updates, while progressUpdater
 * polls the position each second during playback. The playlist object is handed to the service,
 * and the shuffle and repeat modes are kept in SharedPreferences. onStart binds the services and
 * registers the receivers, and onStop releases both.
 */
package com.GalleRo.KillshotEminemSong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the listener for its own control buttons through onClick, and for row taps and row
 * context menus through the two TrackListAdapter interfaces. That is why updateTrackList passes
 * this activity three times when it creates the adapter.
 */
public class Audio436494 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last real toolbar colour from onToolbarSwatchReady. A value of -1 from that
     * callback leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Every use checks
     * it for null, because the binder's reference can yield null and the connection may not have
     * arrived yet.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager. onStart registers only when the field is null, and onStop unregisters and
     * nulls it, so a start and stop cycle cannot register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection. Context menus, the cache sync and the download actions fall back
     * to plain service intents or to a NONE status when it is still null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate. All three receivers go through this local manager, so they hear only
     * broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is live. startCacheSync replaces it only after it has finished, and
     * onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is restored after rotation by a posted
     * scrollTo and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed dialog 2 and are saved and restored with the instance state.
     * A null or empty value hides the heading, line and text of its section instead of showing a
     * blank row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while dialog 3 spins. It is saved as a parcelable, and
     * a non-null value on restore counts as restoring track info, which changes the playlist load
     * age in onCreate.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running metadata request. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when its result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the station URL from the last garbage or unreachable error. isDifferentFromLastFailed
     * compares against it, so a second request for that station goes straight to the
     * title-and-description fallback. volatile makes a write on one thread visible to reads on
     * another.
     */
    volatile String lastFailedHtml;
    /**
     * True when the playlist comes from the playlist manager's load and expand path rather than
     * from the in-place build. It controls saving in onStop and reloading in onRestart, and is
     * saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is cleared once
     * autoplay has been tried, either in updateTrackList or when the player service connects.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu is built, or when the refresh item was removed. startRefreshAnimation
     * falls back to refreshSpinning in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * spinner when this is set, and it is saved so a rotation keeps the spinner.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu. It is true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusListener pendingCallback;
    /**
     * The views below are looked up lazily and cached. seekBar and trackTitleView are nulled in
     * onStop so the next refresh looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet. onCreate resolves it from AccentColors, and it also picks the
     * default share label.
     */
    int accentColor;
    /**
     * A ringtone request parked while permissions are asked for. It holds the menu kind (1
     * ringtone, 2 notification, 3 alarm) and the track position, and -1 in either means nothing is
     * parked.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * A single Toast reused by showToast, so quick repeated taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast;
    /**
     * iconColor paints active controls and tintColor paints inactive shuffle and repeat
     * indicators. Both start at the same value until applyToolbarColors derives them from the
     * toolbar theme.
     */
    private int iconColor;
    private int tintColor;
    /**
     * serviceBound follows the player connection's callbacks. serviceBindRequested marks a bind
     * that was issued but may not have connected yet, which onStop also releases.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Switches for the context and options menu entries. Each is set to true in the constructor
     * and checked again in onContextItemSelected.
     */
    private boolean enableRingtoneMenu;
    private boolean enableNotificationMenu;
    private boolean enableAlarmMenu;
    private boolean enableSharePMenu;
    private boolean enableShareAction;
    /**
     * Current phase of the blinking elapsed-time text. Each blink run applies it and then flips
     * it.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. The
     * track-info callbacks use it to move dialog work onto that thread.
     */
    private final Handler uiHandler;
    private int displayRotation;
    /**
     * A track index from the AutoPlayTrack extra, or -1. It takes priority over first-track
     * autoplay and is cleared after one attempt.
     */
    private int autoPlayTrack;
    /**
     * Each ServiceConnection below is created once per activity, so the same object can be passed
     * to both bindService and unbindService.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels for the unresolved accent colour, the parked permission request and
     * the autoplay track, and builds the service connections and the blink and progress runnables
     * used by the rest of the class.
     */
    public Audio436494() {
        super();
        this.accentColor = -1;
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.iconColor = 0xDFFFFFFF;
        this.tintColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.enableRingtoneMenu = true;
        this.enableNotificationMenu = true;
        this.enableAlarmMenu = true;
        this.enableSharePMenu = true;
        this.enableShareAction = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service object. A null result leaves
                // audioService null, and the checks below then skip all playlist work.
                Audio436494.this.audioService = (AudioService)((LocalServiceBinder)iBinder).serviceRef.get();
                Audio436494.this.serviceBound = true;
                // Redraws the controls first, so the seek bar, times and title reflect whatever
                // the service is already doing before any autoplay starts.
                Audio436494.this.refreshPlaybackUi();
                if (Audio436494.this.audioService != null && Audio436494.this.isPlayingCurrentPlaylist() && Audio436494.this.audioService.getState() == AudioService.State.Paused) {
                    Audio436494.this.startBlinking();
                }
                // Reconciles the two playlists. If the service has none or an empty one, it takes
                // this screen's playlist without resuming. If both describe the same playlist,
                // this screen adopts the service's instance so the current index and state shown
                // are the service's. Any other service playlist is left alone.
                if (Audio436494.this.playlist != null && Audio436494.this.audioService != null) {
                    Playlist playlist = Audio436494.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Audio436494.this.audioService.setPlaylist(Audio436494.this.playlist);
                        Audio436494.this.audioService.startOffset = 0;
                        Audio436494.this.audioService.setResumePlayback(false);
                    } else if (Audio436494.this.playlist.isSameAs(playlist)) {
                        Audio436494.this.playlist = playlist;
                        Audio436494.this.audioService.startOffset = 0;
                        Audio436494.this.audioService.setResumePlayback(false);
                        // The adapter must get the adopted instance too. Otherwise the rows would
                        // highlight the old object's current index.
                        TrackListAdapter trackListAdapter = (TrackListAdapter)Audio436494.this.recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(playlist);
                        }
                    }
                    // A track asked for through the AutoPlayTrack extra wins over plain
                    // first-track autoplay. As in updateTrackList, it starts only when the service
                    // is stopped, or paused on another playlist. Both markers are cleared so a
                    // later rebind does not start playback again.
                    boolean idle = Audio436494.this.audioService.isStopped() || (Audio436494.this.audioService.isPaused() && !Audio436494.this.playlist.isSameAs(playlist));
                    if (Audio436494.this.autoPlayTrack >= 0) {
                        if (idle) {
                            Audio436494.this.playTrack(Audio436494.this.autoPlayTrack);
                        }
                        Audio436494.this.autoPlayPending = false;
                        Audio436494.this.autoPlayTrack = -1;
                    } else if (Audio436494.this.autoPlayPending) {
                        if (idle) {
                            Audio436494.this.playTrack(0);
                        }
                        Audio436494.this.autoPlayPending = false;
                    }
                }
                // Icons come from getShuffleMode and getRepeatMode, which read preferences first,
                // so the indicators show the saved modes even when the service was on another
                // playlist.
                Audio436494.this.updateShuffleIcon(Audio436494.this.getShuffleMode());
                Audio436494.this.updateRepeatIcon(Audio436494.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared. audioService keeps its last reference until onDestroy.
                Audio436494.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Once the cache service is bound, it is switched to the shared audio_cache.dat
                // file, an existing per-screen cache file is queued for merging, and the sync task
                // starts.
                Audio436494.this.cacheService = (AudioCacheService)((LocalServiceBinder)iBinder).serviceRef.get();
                Audio436494.this.cacheServiceBound = true;
                AudioCacheService audioCacheService = Audio436494.this.cacheService;
                if ("audio_cache.dat".length() > 0) {
                    // With a map already loaded under another non-empty name, that map is
                    // registered and saved under its old name before the switch. With a map but no
                    // name, the switch gets true. Without a map, it gets false. Files already
                    // named audio_cache.dat are not touched.
                    if (audioCacheService.cacheMap != null) {
                        if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                            if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                                audioCacheService.setCurrentFile("audio_cache.dat", true);
                            } else {
                                AudioCacheService.registerCacheMap(audioCacheService.currentFileName, audioCacheService.cacheMap);
                                audioCacheService.saveFile(audioCacheService.currentFileName);
                                audioCacheService.setCurrentFile("audio_cache.dat", false);
                            }
                        }
                    } else {
                        audioCacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
                // Asks AudioCacheLoader to merge this screen's own cache file into the current one
                // and delete it. This is skipped when the service has marked that file not found
                // or when it is already the current file.
                if ("Audio436494_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio436494_cache.dat") && !"Audio436494_cache.dat".equals(audioCacheService.currentFileName)) {
                    Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                    intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME", "Audio436494_cache.dat");
                    intent.putExtra("com.SampleDev.KillshotEminemSong.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(intent);
                }
                // The sync needs both the cache service and a playlist. Calling it here covers the
                // case where the playlist arrived before the cache binding.
                Audio436494.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio436494.this.cacheServiceBound = false;
                // The pending cache callback is dropped together with the binding.
                Audio436494.this.pendingCallback = null;
            }
        };
        // Each run flips the elapsed-time text between visible and invisible. startBlinking and
        // stopBlinking drive the timer through its handler, task, interval and running fields.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio436494.this.currentTimeView != null) {
                    // Visibility alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the
                    // view's space, so the controls row does not shift while blinking.
                    int visibility = Audio436494.this.blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    Audio436494.this.currentTimeView.setVisibility(visibility);
                    Audio436494.this.blinkVisible = !Audio436494.this.blinkVisible;
                }
            }
        });
        // Re-posts itself on the seek bar every 1000 ms only while the service reports playing, so
        // the polling stops by itself after a pause or stop. A position of -1 shows "0:00" and is
        // passed to setProgress, which ProgressBar clamps to its range.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio436494.this.audioService != null && Audio436494.this.seekBar != null) {
                    int position = Audio436494.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio436494.this.seekBar.setProgress(position);
                        Audio436494.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio436494.this.seekBar.setProgress(position);
                        Audio436494.this.setCurrentTime("0:00");
                    }
                    if (Audio436494.this.audioService.isPlaying()) {
                        Audio436494.this.seekBar.postDelayed(Audio436494.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio436494_activity_title);
    }

    /**
     * "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Private preference file holding the saved PLAYLIST_MODE and REPEAT_MODE names.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.appmaker.KillshotEminemSong.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With preferences present, a missing key yields SEQUENTIAL through the default. A stored name
     * that is not an enum constant makes valueOf throw IllegalArgumentException. The playlist and
     * service fallbacks are reached only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode under the REPEAT_MODE key, with OFF as both the default and
     * the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Rebuilds the controls from the service state. When the service plays this screen's playlist
     * and is prepared, the seek bar range becomes the duration and the progress and times come
     * from the service. Otherwise everything resets to an idle "no track" look.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, because onStop nulls the cached reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing is shown
                    // yet or the title is the no_track placeholder. A title set by a broadcast or
                    // an error is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    // -1 stands for an unknown duration here, shown as "0:00". The same -1 check
                    // guards the current position above.
                    int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    // Progress polling is scheduled only while playing. A paused track shows a
                    // fixed position and blinks instead.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is installed on each refresh. Only user drags act: they seek
                // the service when it is on this playlist and always update the elapsed-time text.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio436494.this.audioService != null) {
                            if (Audio436494.this.isPlayingCurrentPlaylist()) {
                                Audio436494.this.audioService.seekTo(progress);
                            }
                            Audio436494.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Playing state decides which of play or pause is visible.
                // updatePlayPauseVisibility also requires this playlist to be the service's.
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseVisibility(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // Rows are redrawn so no track stays marked as playing after the service moved
                // away.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * isSameAs decides playlist identity, so a different instance of the same playlist still
     * counts as current.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The toolbar, music controls and list views are looked up only after the superclass set
        // up the window.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio436494_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub becomes the music controls layout. Buttons inside it are found with
            // findViewById only after inflate.
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of taking
            // the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // An empty stub takes no space.
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause, prev, next, shuffle and repeat all report to onClick, which switches on the
        // view id. A button missing from the layout is simply not wired.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row content changes never resize the list, which lets the RecyclerView skip relayout
        // when the adapter refreshes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Keeps a colour already resolved. Only the -1 sentinel triggers the lookup.
        if (this.accentColor == -1) {
            this.accentColor = AccentColors.getAccentColor(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the track-info dialog state, the now-playing title, the spinner request and the
        // expandable flag. restoringTrackInfo is also set when a fetch was in flight at save time,
        // not only when the dialog was showing.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastFailedHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title is shown at once, before any service binding, so a rotation does not
            // flash the placeholder.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 from the extra means no specific track was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher has no bundle and no notification flag, so
        // autoplay is pending. A rotation (bundle present) or a notification tap does not
        // autoplay.
        this.autoPlayPending = (bundle == null && !fromNotification);
        // When the playlist manager is not busy, this screen either asks it to load the saved
        // playlist or builds the playlist directly. When it is busy, only the flags are set,
        // because its broadcast will deliver the playlist.
        if (!Audio436494_PlaylistManager.isActive(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is one day. While track info is showing or being restored, 0 is
                // passed instead.
                long maxAge = (!this.showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylistWithMaxAge(maxAge);
            } else {
                // In-place build. Track i is made from files[i], titles[i], descriptions[i] and
                // types[i].
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio436494/playlist_852215_647135_436494";
                builder.state = Playlist.Builder.State.LOADING;

                String[] files = this.getResources().getStringArray(R.array.Audio436494_track_files);
                String[] titles = this.getResources().getStringArray(R.array.Audio436494_track_titles);
                String[] descriptions = this.getResources().getStringArray(R.array.Audio436494_track_descriptions);
                String[] types = this.getResources().getStringArray(R.array.Audio436494_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;
                fill: {
                    // The four arrays must exist and have equal lengths. Example: 5 files with 4
                    // titles leaves items null, yet the playlist is still stamped and marked
                    // LOADED, so it shows no tracks.
                    if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        for (int i = 0, length = files.length; i < length; ++i) {
                            // a cancelled build keeps neither timestamp nor finished state
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break fill;
                            }
                            String file = files[i];
                            // The type string must be an AudioItem.Type constant name, or valueOf
                            // throws and onCreate fails.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = trackType;
                            AudioItem audioItem = itemBuilder.build();
                            builder.items.add(audioItem);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.LOADED;
                }
                // The modes come from the saved preferences, so a rebuilt playlist keeps the
                // user's shuffle and repeat choice.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                // The class name is the playlist id. It is also sent to the service as the
                // playlist id in download-and-play intents.
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                // Installs the adapter and may start autoplay, but only once the service is bound.
                // Otherwise onServiceConnected does it.
                this.updateTrackList();
            }
        } else {
            // Only a fresh create recomputes expandability. A restored activity keeps the saved
            // flags.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this));
            }
            // A rotation during an expand keeps the spinner going until the expanded broadcast
            // arrives.
            if (Audio436494_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation at creation is recorded in displayRotation. The display may be null, in
        // which case the -1 default stays.
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no toolbar swatch is known yet, so colours are taken from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on each start, so a change made in preferences while the
        // screen was hidden applies here.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together and only once per start. serviceBindRequested blocks a
        // second bind while the first connection is still pending.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.appmaker.KillshotEminemSong.audio.action.START", null, this, AudioService.class);
            // Player type 0 is passed both here and in the play intents built by this screen.
            intent.putExtra("com.appmaker.KillshotEminemSong.extra.PLAYER_TYPE", 0);
            // Binding creates the service when it is not running.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // One receiver gets all five player-service broadcasts and tells them apart by action.
            IntentFilter intentFilter = new IntentFilter("com.appmaker.KillshotEminemSong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.appmaker.KillshotEminemSong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.appmaker.KillshotEminemSong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.appmaker.KillshotEminemSong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.appmaker.KillshotEminemSong.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // The ringtone service reports success or failure through these two actions.
            IntentFilter intentFilter2 = new IntentFilter("com.appmaker.KillshotEminemSong.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.appmaker.KillshotEminemSong.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error results of the playlist manager all go
            // to PlaylistManagerReceiver.
            IntentFilter intentFilter3 = new IntentFilter("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Shows the idle look until the player connection arrives and refreshes again.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is handed to the manager for saving only when it came from the manager and
        // the manager has not saved it yet.
        if (this.playlistExpandable && !Audio436494_PlaylistManager.isSaved(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released too.
        boolean bindRequested = this.serviceBindRequested;
        // bindRequested is read before the flags are reset, so the cache connection is released on
        // the same condition as the player connection, even if the cache callback never ran.
        if (this.serviceBound || bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound || bindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these cached views makes the next refresh look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is tied to the menu item of this visible session. The expand result updates
        // it later or the menu rebuild restores it.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels a track-info fetch so its callback does not try to show dialogs on a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item keeps a fixed icon and always shows in the
        // toolbar. Otherwise it is removed.
        if (this.enableShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share is kept in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item can be found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes. Example: ONE_TRACK checks
        // repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and any other mode checks
        // repeat_mode_off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem2 = subMenu.findItem(
                        this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }
        MenuItem menuItem3 = menu.findItem(R.id.repeat_mode);
        if (menuItem3 != null) {
            SubMenu subMenu = menuItem3.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem menuItem4 = subMenu.findItem(n);
                if (menuItem4 != null) {
                    menuItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // b records whether this screen handled the item. Unhandled items, including both shuffle
        // entries, also go to the superclass.
        boolean b = false;
        switch (menuItem.getItemId()) {
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                // The list position and playlist state are saved before the expand replaces the
                // playlist, so the list can scroll back afterwards.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio436494.getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat entries act only when a playlist exists. The change is then applied
                // to both the service and the playlist and saved without a toast.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    b = true;
                }
                break;
            }
            case R.id.share: {
                // The share text is chosen in order: the service's now-playing text (plus the URI
                // for a remote item) when the service is prepared, then the playlist's current
                // item, and finally a generic "listening to" line with the default label.
                String msg = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    msg = this.buildListeningText(this.playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, AccentColors.getDefaultLabel(this, this.accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // The stop intent uses the action name and class reported by the bound
                    // service.
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                b = true;
                break;
            }
            default:
                break;
        }
        if (!b) {
            b = super.onOptionsItemSelected(menuItem);
        }
        return b;
    }

    @Override
    public void onTrackContextMenu(ContextMenu contextMenu, final int position) {
        // Groups are 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share and
        // 11 to 19 the cache and playback entries below.
        // Every item id is the track position, which onContextItemSelected reads back.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.enableRingtoneMenu && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.enableNotificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.enableAlarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.enableSharePMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 are offered only where their handler in onContextItemSelected would
            // act: download (and play) a plain stream, cancel a queued or running download, play or
            // resume, pause or stop the service's current track, rewind it or clear a saved position,
            // and delete a cached file. Play is 14, or 15 (resume) on the paused current track.
            String uri = this.playlist.getItemUri(position);
            if (audioItem != null && audioItem.isStream() && !audioItem.type.isShoutcast()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Without a bound cache service or a loaded cache map, the status counts as NONE, so
            // no cancel entry is shown.
            CacheItem.Status cacheStatus = this.cacheService != null && this.cacheService.cacheMap != null ? this.cacheService.cacheMap.getStatus(uri) : CacheItem.Status.NONE;
            if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // current means the service plays this playlist and this row is its current index.
            // Pause, stop and resume depend on it.
            boolean current = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
            if (!current) {
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            } else if (this.audioService.isPaused()) {
                contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
            }
            if (current && this.audioService.isPlaying()) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current) {
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (this.audioService != null && (current || (this.cacheService != null && this.cacheService.getItem(uri).progress > 0))) {
                contextMenu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
            }
            if (this.cacheService != null && this.cacheService.isCached(uri)) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An id of -1 is not a track position from this screen's menu, so the item goes to the
        // superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Setting a sound needs the write-settings grant first. Without it the request is
            // parked, and the system settings screen is offered before the storage permission
            // flow.
            case 1: {
                if (this.enableRingtoneMenu) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    } else {
                        this.setWriteSettingsWithPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.enableNotificationMenu) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    } else {
                        this.setWriteSettingsWithPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.enableAlarmMenu) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    } else {
                        this.setWriteSettingsWithPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                // Shares the selected row, not the playing one. buildListeningText always wraps
                // its result in the listening_to string.
                if (this.enableSharePMenu) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningText = this.buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = this.getString(R.string.listening_to, AccentColors.getDefaultLabel(this, this.accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Showing dialog 3 is what starts the fetch: onPrepareDialog reads
                        // pendingTrackInfo and launches the matching metadata task.
                        this.pendingTrackInfo = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isStream() && !audioItem.type.isShoutcast()) {
                        // Two different request codes keep the play and load PendingIntents apart,
                        // because PendingIntents with the same code and equal intents would be
                        // merged into one.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        // The play intent names the track index, playlist id and manager prefix,
                        // so the service can start this track once the download finishes.
                        Intent playIntent = new Intent("com.appmaker.KillshotEminemSong.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.appmaker.KillshotEminemSong.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.appmaker.KillshotEminemSong.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.appmaker.KillshotEminemSong.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.appmaker.KillshotEminemSong.extra.PLAYLIST_MANAGER_PREFIX", Audio436494_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.appmaker.KillshotEminemSong.extra.TITLE", title);
                        }
                        // Also hands over a way to reload this playlist from its JSON file, for
                        // when the service has to rebuild the playlist itself.
                        Intent loadIntent = Audio436494_PlaylistManager.createLoadIntent(this, "Audio436494_playlist.json");
                        playIntent.putExtra("com.appmaker.KillshotEminemSong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent launchIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // With a bound cache service, the download starts directly with autoplay.
                        // Otherwise a download intent carrying the autoplay PendingIntent is sent
                        // to the cache service. Both paths leave the switch and return true at the
                        // end.
                        if (launchIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, launchIntent);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.SampleDev.KillshotEminemSong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.AUTOPLAY_INTENT", launchIntent);
                            this.startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isStream() && !audioItem.type.isShoutcast()) {
                        if (this.cacheService != null) {
                            // Queues the download through the bound service, or else through a
                            // download intent with autoplay off.
                            this.cacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.SampleDev.KillshotEminemSong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling goes to FileDownloader, but only when the cache still lists the URI
                // as queued or downloading. The current time and cache file name travel with the
                // cancel.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService cacheService = this.cacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.SampleDev.KillshotEminemSong.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            }
            // Play and resume share one path. playTrack sets the index and starts the service on
            // it.
            case 14:
            case 15: {
                this.playTrack(itemId);
                break;
            }
            case 16: {
                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist. Both clear the start offset and resume flag first.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startOffset = 0;
                    this.audioService.setResumePlayback(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startOffset = 0;
                    this.audioService.setResumePlayback(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            }
            case 18: {
                // Play-from-start on the current track seeks the service to 0 and clears the saved
                // cache progress. On another track only the saved progress is cleared. Either way
                // the rows are redrawn to drop the progress marker.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startOffset = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            // Deletes the cached file through the bound service, or else through a
                            // delete intent to the cache service.
                            this.cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent clearIntent = new Intent("com.SampleDev.KillshotEminemSong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        clearIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI", audioItem.uri);
                        this.startService(clearIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached only by the play and resume cases, which break out of the switch instead of
        // returning.
        Audio436494.getEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a rotation in progress. onPause clears the flag again.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves only an in-flight request. A null pendingTrackInfo is simply left out of the
        // bundle.
        if (this.pendingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastFailedHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause stores the first fully visible row and the playlist state, so updateTrackList
        // can scroll back to the same row.
        this.savePlaybackState();
        this.configurationChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, an expandable playlist is reconciled with the manager: an
        // expanded one is expanded again, and a saved one is reloaded if younger than a day.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio436494_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                this.loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the ids this class looks up, including the recycler, the
        // music_controls stub, the seek bar and the ad container.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answers whether the parent screen can be reached, using the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means the swatch had no colour. Then the controls background is left as it was and
        // only the text colour is passed on.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int textColor) {
        // With no text colour given, the icon colour comes from the toolbar theme's primary text
        // colour. If the theme attribute is missing, iconColor keeps its old value.
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeId));
                this.iconColor = textColor;
            }
        } else {
            this.iconColor = textColor;
        }
        // tintColor starts equal to iconColor and is replaced by the theme's secondary text colour
        // when the theme exists. The inactive shuffle and repeat indicators use it.
        this.tintColor = this.iconColor;
        int themeId2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId2 != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapContext(this, themeId2), this.iconColor);
        }
        // Active controls and both time labels get iconColor. The shuffle and repeat indicators
        // get the dimmer tint until updateShuffleIcon or updateRepeatIcon repaints them.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.iconColor);
        }
        ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.iconColor);
        }
    }

    /**
     * The view is looked up once and cached. A layout without this id makes the call do nothing.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Installs or refreshes the adapter, restarts the cache sync, scrolls to the saved row and
     * then tries autoplay. Without a bound service the autoplay flags stay set, so
     * onServiceConnected can finish the job.
     */
    private void updateTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once. Later playlists are swapped in with setPlaylist, so the
            // list keeps its scroll state.
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
        } else {
            TrackListAdapter trackListAdapter2 = (TrackListAdapter)this.recyclerView.getAdapter();
            if (trackListAdapter2 != null) {
                trackListAdapter2.setPlaylist(this.playlist);
            }
        }
        this.startCacheSync();
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaybackState. It defaults to row 0.
            int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Example: AutoPlayTrack 2 with the service stopped plays track 2. If the service is
            // playing this same playlist, nothing starts, yet the request is still cleared.
            if (this.autoPlayTrack >= 0) {
                boolean b = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !b)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending autoplay nothing is cleared, and the method ends here.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean b2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !b2)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /** Reconciles the cache with the files once both the cache service and the playlist are there. */
    private void startCacheSync() {
        // The task needs both the cache service and a playlist. A task that has not finished
        // blocks a new one, so at most one sync runs at a time.
        if (this.cacheService != null && this.playlist != null
                && (this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheSyncTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads the
            // playlist and services through it.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * maxAge is in milliseconds. The manager replies with a loaded or not-loaded broadcast, and
     * PlaylistManagerReceiver expands the playlist in the not-loaded case.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.action.LOAD", null, this, Audio436494_PlaylistManager.class);
        intent.putExtra("com.appmaker.KillshotEminemSong.PlaylistManager.extra.FILENAME", "Audio436494_playlist.json");
        intent.putExtra("com.appmaker.KillshotEminemSong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.action.SAVE", null, this, Audio436494_PlaylistManager.class);
        intent.putExtra("com.appmaker.KillshotEminemSong.PlaylistManager.extra.FILENAME", "Audio436494_playlist.json");
        // The playlist is handed over through a static setter before the service starts, so the
        // manager finds it when it handles the save action.
        Audio436494_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int n;
            // Sequential shows the plain shuffle icon in the dim tint. Shuffle keeps the current
            // drawable and shows it in the full icon colour.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    n = this.tintColor;
                    break;
                }
                case SHUFFLE: {
                    n = this.iconColor;
                    break;
                }
                default: {
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorShuffle.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
        // Turning shuffle on reshuffles this screen's playlist. Turning it off only changes the
        // mode, so the existing order is kept.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist2 = null;
        if (this.audioService != null) {
            playlist2 = this.audioService.getPlaylist();
        }
        // The service's playlist gets the same mode. When it has shuffle on, it copies this list's
        // shuffle order if the sizes match, so both lists agree on the next track. Otherwise it
        // shuffles on its own.
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean b = false;
                // reuse this list's shuffle order when both lists hold the same tracks
                if (this.playlist != null && this.playlist.shuffleOrder != null && (playlist2.items == null || playlist2.items.size() == 0 || this.playlist.shuffleOrder.size() == playlist2.items.size())) {
                    playlist2.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    b = true;
                }
                if (!b) {
                    playlist2.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences playerPreferences = this.getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode returns the new mode right away.
                edit.commit();
            }
        }
        // Menu changes pass null and show no toast. Indicator taps pass the confirmation text.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int n;
            // OFF shows the plain repeat icon dimmed. ONE_TRACK switches to the repeat-one
            // drawable in full colour. ALL_TRACKS shows the plain icon in full colour.
            switch (repeatMode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    n = this.tintColor;
                    break;
                }
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    n = this.iconColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    n = this.iconColor;
                    break;
                }
                default: {
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorRepeat.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        // The mode goes to the service, then to this screen's playlist, then to the indicator and
        // preferences. Any of the first two steps is skipped when its target is missing.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences playerPreferences = this.getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        // The playlist's state name and current index are stored next to the
                        // scroll row.
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause shows only when playing with the service on this playlist.
        boolean isPlaying2 =
                isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four track resources and save it
        // afterwards. The skeleton built here carries the path, id and saved modes into the
        // expansion.
        Intent intent = new Intent("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio436494_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio436494/playlist_852215_647135_436494";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        // As in savePlaylist, the skeleton must be handed over before the service starts.
        Audio436494_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.appmaker.KillshotEminemSong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio436494_track_files);
        intent.putExtra("com.appmaker.KillshotEminemSong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio436494_track_titles);
        intent.putExtra("com.appmaker.KillshotEminemSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio436494_track_descriptions);
        intent.putExtra("com.appmaker.KillshotEminemSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio436494_track_types);
        intent.putExtra("com.appmaker.KillshotEminemSong.PlaylistManager.extra.FILENAME", "Audio436494_playlist.json");
        intent.putExtra("com.appmaker.KillshotEminemSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until the expanded broadcast or an expanding error stops it.
        this.startRefreshAnimation();
    }

    // Without a menu item yet, the animation starts once the menu is created.
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // A ProgressBar as the action view replaces the refresh icon with a spinner.
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshSpinning = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            BlinkTimer timer = this.blinkTimer;
            // The running flag stops a second post, so repeated paused broadcasts do not speed up
            // the blink. The first flip comes one interval after the call.
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Needs the time view. Besides removing the pending task, it forces the text visible so a
        // stop in mid-blink does not leave it hidden.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            BlinkTimer timer = this.blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again when the cached one was dropped in onStop.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loaded) {
        // Callers assign the loaded playlist to this.playlist before calling, so the comparison
        // below checks the service's playlist against it field by field unless both are one
        // object.
        if (this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.title, current.title) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.description, current.description)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playlist that differs in content is replaced only when it is still
                    // the same playlist by isSameAs. A different playlist on the service is left
                    // untouched.
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's current index is kept when its item matches the service's
                    // current item. Otherwise the loaded items are searched first by equals and
                    // then by case-insensitive URI. Example: the service plays a track whose URI
                    // differs only in letter case from item 4, so item 4 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (loaded.items != null) {
                                for (int size = loaded.items.size(), i = 0; i < size; ++i) {
                                    if (currentItem.equals(loaded.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (loaded.items != null && uri != null) {
                                    for (int size = loaded.items.size(), i = 0; i < size; ++i) {
                                        if (uri.equalsIgnoreCase(loaded.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A search that found nothing leaves -1, which fails isValidIndex, so the
                    // loaded playlist's own index stays.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's state so the rows show the right
                // playing or paused mark.
                loaded.state = this.audioService.getState();
            }
            // With no service playlist at all, the loaded one is handed over directly.
            this.audioService.setPlaylist(loaded);
            this.audioService.startOffset = 0;
        }
    }

    private void setWriteSettingsWithPermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
        // The request is parked first, because the answer arrives later in onActivityResult after
        // the system settings screen closes.
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than positive clears the parked request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio436494.this.pendingPermissionRequest = -1;
                                Audio436494.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + Audio436494.this.getPackageName()));
                                // Request code 50 is the one onActivityResult listens for.
                                Audio436494.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default: {
                                Audio436494.this.pendingPermissionRequest = -1;
                                Audio436494.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio436494.this.pendingPermissionRequest = -1;
                        Audio436494.this.pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // The grant is checked again instead of the result code. If it is granted, the parked
            // request continues into the storage permission step. Otherwise it is dropped.
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        // Below Android M there is no write-settings grant, so the check always passes there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the parked menu kind: 1 ringtone, 2 notification, 3 alarm. These map
        // to the ringtone, notification and alarm sound types, the only ones getSoundTypeName
        // accepts.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The parked request is cleared after any result, including a denial, so a later grant
        // cannot replay an old request.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play and pause send intents to the service rather than calling it, so the service
            // handles them on its own start path.
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        // Play first makes this screen's playlist the service's and sends its
                        // current index. Without a playlist the index is 0.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startOffset = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int index = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.appmaker.KillshotEminemSong.extra.TRACK_INDEX", index);
                        intent.putExtra("com.appmaker.KillshotEminemSong.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        Audio436494.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service is on another playlist, prev and next only move this
                    // playlist's selection and redraw the rows. Otherwise the step is forwarded to
                    // the service.
                    if (!this.isPlayingCurrentPlaylist()) {
                        if (this.playlist != null) {
                            this.playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.next: {
                    if (!this.isPlayingCurrentPlaylist()) {
                        if (this.playlist != null) {
                            this.playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The indicator toggles between sequential and shuffle and confirms the new
                    // mode with a toast.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        String string = this.getString(R.string.audio_shuffle_is_on);
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.applyShuffleMode(shuffleMode, string);
                        break;
                    } else {
                        String string = this.getString(R.string.audio_shuffle_is_off);
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.applyShuffleMode(shuffleMode, string);
                        break;
                    }
                }
                case R.id.indicator_repeat: {
                    // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF
                    // and confirms it with a toast.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            String string2 = this.getString(R.string.repeating_current_song);
                            this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, string2);
                            return;
                        }
                        case ONE_TRACK: {
                            String string2 = this.getString(R.string.repeating_all_songs);
                            this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, string2);
                            return;
                        }
                        case ALL_TRACKS: {
                            String string2 = this.getString(R.string.repeat_is_off);
                            this.applyRepeatMode(Playlist.RepeatMode.OFF, string2);
                            return;
                        }
                        default:
                            return;
                    }
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio436494.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 shows track info and 3 is the spinner while it loads. The flows below
        // call removeDialog so each showing is built fresh.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the info dialog clears showingTrackInfo, so a rotation
                                // afterwards does not reopen it.
                                Audio436494.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio436494.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner also cancels the fetch and removes the dialog. Without a
                // task, for example after a restore, the cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio436494.this.trackInfoTask != null) {
                            Audio436494.this.trackInfoTask.cancel(true);
                            Audio436494.this.trackInfoTask = null;
                            Audio436494.this.pendingTrackInfo = null;
                            Audio436494.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills dialog 2 from the trackInfo fields. A missing title shows the
            // track_has_no_title text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the saved offset is applied after this call returns and
                            // the description text has been set.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio436494.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch that matches the track type: a station status
            // request for Shoutcast items, embedded tag reading for asset files, or for streams. A
            // missing request closes the spinner.
            final AudioItem trackInfo = this.pendingTrackInfo;
            if (trackInfo != null) {
                if (trackInfo.type.isShoutcast()) {
                    // A station that failed last time, or a null URI, skips the request and shows
                    // only the stored title and description.
                    if (this.isDifferentFromLastFailed(trackInfo.uri)) {
                        this.pendingTrackInfo = trackInfo;
                        // onInfo hands the result to showTrackInfo, which moves the dialog switch
                        // onto uiHandler.
                        ShoutcastInfoRequest.Listener shoutcastCallback = new ShoutcastInfoRequest.Listener() {
                            @Override
                            public final void onInfo(ShoutcastInfo info) {
                                Audio436494.this.showTrackInfo(trackInfo, info);
                            }

                            @Override
                            public final void onError(String stationUrl, int errorCode) {
                                // Only a page that is no status line or a station that cannot be reached records
                                // the station URL in lastFailedHtml. Other codes are dropped silently.
                                if (errorCode == ShoutcastInfoRequest.ERROR_GARBAGE || errorCode == ShoutcastInfoRequest.ERROR_UNREACHABLE) {
                                    Audio436494.this.lastFailedHtml = stationUrl;
                                }
                            }
                        };
                        ShoutcastInfoRequest shoutcastTask = new ShoutcastInfoRequest(shoutcastCallback);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(trackInfo.uri);
                        return;
                    }
                    this.uiHandler.post(new Runnable() {
                        /**
                         * Fallback path that shows dialog 2 with only title and description. Unlike the callback path,
                         * pendingTrackInfo is cleared here before the fields are set and before showingTrackInfo becomes true.
                         */
                        @Override
                        public final void run() {
                            Audio436494.this.removeDialog(3);
                            Audio436494.this.trackInfoTask = null;
                            Audio436494.this.pendingTrackInfo = null;
                            Audio436494.this.trackInfoTitle = trackInfo.title;
                            Audio436494.this.trackInfoArtist = "";
                            Audio436494.this.trackInfoAlbum = "";
                            Audio436494.this.trackInfoYear = "";
                            Audio436494.this.trackInfoShoutcast = "";
                            Audio436494.this.trackInfoDescription = trackInfo.description;
                            Audio436494.this.trackInfoScrollY = 0;
                            Audio436494.this.showingTrackInfo = true;
                            Audio436494.this.showDialog(2);
                        }
                    });
                    return;
                }
                this.pendingTrackInfo = trackInfo;
                // The tag callback closes the spinner and opens dialog 2 with artist, album and
                // year from the data. Null data shows those three as empty.
                TrackInfoCallback id3Callback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo data) {
                        Audio436494.this.removeDialog(3);
                        Audio436494.this.trackInfoTask = null;
                        Audio436494.this.trackInfoTitle = trackInfo.title;
                        if (data != null) {
                            Audio436494.this.trackInfoArtist = data.artist;
                            Audio436494.this.trackInfoAlbum = data.album;
                            Audio436494.this.trackInfoYear = data.year;
                        } else {
                            Audio436494.this.trackInfoArtist = "";
                            Audio436494.this.trackInfoAlbum = "";
                            Audio436494.this.trackInfoYear = "";
                        }
                        Audio436494.this.trackInfoShoutcast = "";
                        Audio436494.this.trackInfoDescription = trackInfo.description;
                        Audio436494.this.trackInfoScrollY = 0;
                        Audio436494.this.showingTrackInfo = true;
                        Audio436494.this.pendingTrackInfo = null;
                        Audio436494.this.showDialog(2);
                    }
                };
                // Asset tracks are opened from the app's assets, under the playlist folder when
                // one is set.
                if (trackInfo.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(id3Callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = trackInfo.uri;
                        // A dialog restored before the playlist has loaded has no folder yet.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3". A null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException ex) {
                        // A file that cannot be opened clears the request and tells the user
                        // through a toast instead of opening the info dialog.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfo = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio436494.this.removeDialog(3);
                                    // Closes dialog 3 and shows a long toast.
                                    Toast.makeText(Audio436494.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is treated as a stream and its URI is passed to the stream tag
                // reader.
                StreamMetadataTask streamTask = new StreamMetadataTask(id3Callback);
                this.trackInfoTask = streamTask;
                streamTask.execute(trackInfo.uri);
                return;
            }
            // Without a pending track the spinner is closed through a posted runnable, after this
            // preparation has returned.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio436494.this.removeDialog(3);
                    }
                });
            }
        }
    }

    private boolean isDifferentFromLastFailed(String s) {
        // Example: lastFailedHtml holds a station URL; a request for the same URL returns false,
        // and a request for another one returns true.
        return s != null && !s.equals(this.lastFailedHtml);
    }

    private void fillTrackInfo(AudioItem trackInfo, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // With real station info, the title gains two line separators and the current song title.
        // The status block lists online state, current and unique listeners, peak, maximum and
        // bitrate, each on its own line.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String systemProperty = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = trackInfo.title + systemProperty + systemProperty + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = trackInfo.title;
            }
            shoutcastText = this.getString(shoutcastInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + systemProperty
                    + this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + systemProperty
                    + this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + systemProperty
                    + this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + systemProperty
                    + this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            // Without info only the track's own title is shown, and the station section stays
            // hidden because its text is empty.
            this.trackInfoTitle = trackInfo.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackInfo.description;
    }

    private void showTrackInfo(final AudioItem trackInfo, final ShoutcastInfo shoutcastInfo) {
        // The request fields are cleared at once. The dialog switch runs later on uiHandler.
        this.trackInfoTask = null;
        this.pendingTrackInfo = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio436494.this.removeDialog(3);
                    Audio436494.this.fillTrackInfo(trackInfo, shoutcastInfo);
                    Audio436494.this.trackInfoScrollY = 0;
                    Audio436494.this.showingTrackInfo = true;
                    Audio436494.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and appends the URI for
     * remote items. Example: title "Intro", album "Live", artist "Band" gives "Intro (Live,
     * Band)". Without a title, the URI alone is used. The result is wrapped in the listening_to
     * string.
     */
    private String buildListeningText(AudioItem audioItem) {
        boolean b = false;
        boolean b2 = false;
        boolean b3 = false;
        String s = "";
        if (audioItem != null) {
            String c = audioItem.title;
            if (c != null && c.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                if (album != null && album.length() > 0) {
                    b = true;
                }
                if (artist != null && artist.length() > 0) {
                    b2 = true;
                }
                if (year != null && year.length() > 0) {
                    b3 = true;
                }
                if (b || b2 || b3) {
                    s = c + " (";
                    if (b) {
                        String string = s + album;
                        if (b2) {
                            string = string + ", " + artist;
                        }
                        if (b3) {
                            s = string + ", " + year;
                        } else {
                            s = string;
                        }
                    } else if (b2) {
                        String string = s + artist;
                        if (b3) {
                            s = string + ", " + year;
                        } else {
                            s = string;
                        }
                    } else if (b3) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = c;
                }
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showChoiceDialog(String s, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void setSoundWithPermission(int pendingPermissionRequest, int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        // Without storage access the request is parked and the permission is asked for. A
        // rationale dialog comes first when the system says one should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new
                        DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio436494.this.pendingPermissionRequest = -1;
                                Audio436494.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The menu kind is the request code, so onRequestPermissionsResult
                                // can map the result back to a sound type.
                                ActivityCompat.requestPermissions(Audio436494.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, Audio436494.this.pendingPermissionRequest);
                                return;
                            default: {
                                Audio436494.this.pendingPermissionRequest = -1;
                                Audio436494.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio436494.this.pendingPermissionRequest = -1;
                        Audio436494.this.pendingTrackIndex = -1;
                    }
                }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, pendingPermissionRequest);
            }
        } else {
            // Access is already granted here: menu kinds 1, 2 and 3 map to the ringtone,
            // notification and alarm sound types.
            switch (pendingPermissionRequest) {
                case 1: {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void setTrackAsSound(int index, int ringtoneType) {
        // Checks are made in order: mounted external storage, a playlist, a valid row, a non-live
        // item, and telephony for a ringtone. Each failure shows a toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isShoutcast()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony. Notification and alarm sounds do not.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder for locating the file, and
                    // the RingtoneManager type. It reports back through the ringtone broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.appmaker.KillshotEminemSong.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.appmaker.KillshotEminemSong.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.appmaker.KillshotEminemSong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Sound types are RingtoneManager's ringtone, notification and alarm types. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(nameId);
    }

    private void setTrackTitle(String statusText) {
        // The text is stored even when the view cannot be found, so it is still saved and
        // restored.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set on this screen's playlist, but the item is read through the
            // adapter's playlist, which normally is the same object.
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (trackListAdapter != null && trackListAdapter.playlist != null) {
            audioItem = trackListAdapter.playlist.getItem(index);
        }
        // Nothing is sent when the row has no item or the service is not bound. The service then
        // gets this playlist with no start offset and no resume, and plays the given index.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startOffset = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.appmaker.KillshotEminemSong.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The title view is looked up again on the next refresh.
            this.trackTitleView = null;
            // When not bound, the play intent itself is used to bind, and onServiceConnected
            // refreshes the controls. When bound, the controls refresh at once.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Success and error from the ringtone service are both accepted without any change on
            // screen.
            if ("com.appmaker.KillshotEminemSong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.appmaker.KillshotEminemSong.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces this screen's, keeps the user's saved modes, is
            // reconciled with the service, shown, and handed back to the manager for saving.
            if ("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it asks whether the service had no
                // playlist or the old one from this screen. Only then does the service take the
                // new one.
                boolean b = Audio436494.this.audioService != null && (Audio436494.this.audioService.getPlaylist() == null || Audio436494.this.audioService.getPlaylist().isSameAs(Audio436494.this.playlist));
                Playlist.RepeatMode repeatMode = Audio436494.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio436494.this.getShuffleMode();
                Playlist playlist = Audio436494_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio436494.this.playlist = playlist;
                    Audio436494.this.playlist.repeatMode = repeatMode;
                    Audio436494.this.playlist.shuffleMode = shuffleMode;
                    Audio436494.this.syncServicePlaylist(Audio436494.this.playlist);
                    Audio436494.this.updateTrackList();
                    Audio436494.this.updateShuffleIcon(Audio436494.this.getShuffleMode());
                    Audio436494.this.updateRepeatIcon(Audio436494.this.getRepeatMode());
                    Audio436494.this.savePlaylist();
                    if (b) {
                        Audio436494.this.audioService.setPlaylist(Audio436494.this.playlist);
                        Audio436494.this.audioService.startOffset = 0;
                    }
                    Audio436494.this.refreshPlaybackUi();
                    // A service that is paused on this playlist resumes the blinking time, as in
                    // onServiceConnected.
                    if (Audio436494.this.audioService != null && Audio436494.this.isPlayingCurrentPlaylist() && Audio436494.this.audioService.getState() == AudioService.State.Paused) {
                        Audio436494.this.startBlinking();
                    }
                }
            }
            else if ("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt from the resources.
                Audio436494.this.expandPlaylist();
            }
            else if ("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, without saving again (the expand request
                // already asked for a save) and without a UI refresh. The spinner stops in every
                // case.
                boolean b2 = Audio436494.this.audioService != null && (Audio436494.this.audioService.getPlaylist() == null || Audio436494.this.audioService.getPlaylist().isSameAs(Audio436494.this.playlist));
                Playlist.RepeatMode repeatMode2 = Audio436494.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio436494.this.getShuffleMode();
                Playlist playlist4 = Audio436494_PlaylistManager.getPlaylist();
                if (playlist4 != null) {
                    Audio436494.this.playlist = playlist4;
                    Audio436494.this.playlist.repeatMode = repeatMode2;
                    Audio436494.this.playlist.shuffleMode = shuffleMode2;
                    Audio436494.this.syncServicePlaylist(Audio436494.this.playlist);
                    Audio436494.this.updateTrackList();
                    Audio436494.this.updateShuffleIcon(Audio436494.this.getShuffleMode());
                    Audio436494.this.updateRepeatIcon(Audio436494.this.getRepeatMode());
                    if (b2) {
                        Audio436494.this.audioService.setPlaylist(Audio436494.this.playlist);
                        Audio436494.this.audioService.startOffset = 0;
                    }
                }
                Audio436494.this.stopRefreshAnimation();
            }
            else if ("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.appmaker.KillshotEminemSong.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // Only an expanding error stops the spinner. Load and save errors change
                    // nothing here. A status name that is not an enum constant makes valueOf
                    // throw.
                    switch (PlaylistManagerStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio436494.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so this screen only follows the
            // service while it plays this playlist.
            if (Audio436494.this.isPlayingCurrentPlaylist()) {
                if ("com.appmaker.KillshotEminemSong.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.appmaker.KillshotEminemSong.extra.STATE");
                    // The state name must match an AudioService.State constant, or valueOf throws.
                    switch (AudioService.State.valueOf(state)) {
                        // Preparing shows the new title and the pause button and resets the time
                        // to zero. Stopped clears the position and blanks a real title. Playing
                        // refreshes everything. Paused shows play and starts blinking.
                        case Preparing: {
                            if (Audio436494.this.audioService != null) {
                                Audio436494.this.setTrackTitle(Audio436494.this.audioService.getNowPlayingText());
                            }
                            Audio436494.this.updatePlayPauseVisibility(true);
                            Audio436494.this.stopBlinking();
                            if (Audio436494.this.seekBar != null) {
                                Audio436494.this.seekBar.setProgress(0);
                            }
                            Audio436494.this.setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio436494.this.resetProgress();
                            Audio436494.this.updatePlayPauseVisibility(false);
                            Audio436494.this.stopBlinking();
                            if (Audio436494.this.statusText != null && !Audio436494.this.statusText.equals(Audio436494.this.getString(R.string.no_track))) {
                                Audio436494.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio436494.this.refreshPlaybackUi();
                            Audio436494.this.updatePlayPauseVisibility(true);
                            Audio436494.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Audio436494.this.updatePlayPauseVisibility(false);
                            Audio436494.this.startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the playing mark follows the
                    // service.
                    RecyclerView.Adapter adapter = Audio436494.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.appmaker.KillshotEminemSong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio436494.this.seekBar != null) {
                        // The position from the broadcast moves the seek bar and time text between
                        // polls. 0 is used when the extra is missing.
                        int intExtra = intent.getIntExtra("com.appmaker.KillshotEminemSong.extra.SEEK_POSITION", 0);
                        Audio436494.this.seekBar.setProgress(intExtra);
                        Audio436494.this.setCurrentTime(TimeFormatter.format(intExtra));
                    }
                }
                else if ("com.appmaker.KillshotEminemSong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.appmaker.KillshotEminemSong.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. When the service is stopped
                    // and a real title is shown, the new text is replaced by blank.
                    if (stringExtra != null && stringExtra.length() != 0) {
                        if (Audio436494.this.audioService != null && Audio436494.this.audioService.getState() == AudioService.State.Stopped && Audio436494.this.statusText != null && !Audio436494.this.statusText.equals(Audio436494.this.getString(R.string.no_track))) {
                            stringExtra = "";
                        }
                    }
                    else {
                        stringExtra = Audio436494.this.getString(R.string.no_track);
                    }
                    Audio436494.this.setTrackTitle(stringExtra);
                }
                else if (!"com.appmaker.KillshotEminemSong.broadcast.TRACK_CHANGED".equals(action) && "com.appmaker.KillshotEminemSong.broadcast.ERROR".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.appmaker.KillshotEminemSong.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio436494.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and checks each playlist item's cache entry against the files on
     * storage. Example: an item marked cached whose file was deleted is set uncached. It returns
     * whether anything changed, so onPostExecute redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio436494 activity;

        @Override
        protected final Object doInBackground(Object[] array) {
            boolean b = false;
            // Returns false when either the playlist or the cache service is missing, so nothing
            // is redrawn.
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                return new Boolean(b);
            }
            String externalStorageState = Environment.getExternalStorageState();
            boolean b2;
            // A read-only mount still counts, because only file existence is checked.
            if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                b2 = true;
            } else {
                b2 = false;
            }
            // Queued downloads are restarted below only when this is allowed.
            boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
            if (this.activity.audioService != null) {
                // b3 tells whether the service plays this playlist, and b4 whether an item is the
                // service's current one. With b3 false, the empty item's match result has no
                // effect, because every use of b4 is paired with b3.
                boolean b3 = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (b3) {
                    currentItem = this.activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                for (int size = this.activity.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean b4;
                        if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                            // URIs are compared after normalising and without regard to letter
                            // case.
                            b4 = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        }
                        else {
                            b4 = false;
                        }
                        if (this.activity.cacheService.hasItem(uri)) {
                            CacheItem item = this.activity.cacheService.getItem(uri);
                            if (item.cached) {
                                // A cached entry stays cached only while storage is readable, a
                                // file name is recorded and that file exists.
                                boolean b5 = b2 && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0
                                        && new File(this.activity.cacheService.getFilePath(uri)).exists();
                                if (!b5) {
                                    this.activity.cacheService.setCached(uri, false);
                                    b = true;
                                }
                            }
                            else if (item.status == CacheItem.Status.DOWNLOADED) {
                                // A finished download whose file exists becomes cached. One
                                // without a file falls back to NONE.
                                boolean b6 = b2 && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0
                                        && new File(this.activity.cacheService.getFilePath(uri)).exists();
                                if (b6) {
                                    this.activity.cacheService.setCached(uri, true);
                                }
                                else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                b = true;
                            }
                            CacheItem.Status status = item.status;
                            if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isStream() && !audioItem.type.isShoutcast()) {
                                    this.activity.cacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                            else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!b3 || !b4)) {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                b = true;
                            }
                        }
                        // The current item is marked STREAMING or PLAYING while the service plays,
                        // or PAUSED while paused.
                        if (b3 && b4) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                }
                                else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                b = true;
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                b = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a player service only the file checks run, and no playing marks are
                // touched.
                for (int size2 = this.activity.playlist.size(), j = 0; j < size2 && !this.isCancelled(); ++j) {
                    AudioItem audioItem = this.activity.playlist.getItem(j);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (this.activity.cacheService.hasItem(uri)) {
                            CacheItem item2 = this.activity.cacheService.getItem(uri);
                            boolean b7 = b2 && this.activity.cacheService != null && item2.fileName != null && item2.fileName.length() > 0
                                    && new File(this.activity.cacheService.getFilePath(uri)).exists();
                            if (item2.cached) {
                                if (b7) {
                                    // Entries whose cache flag already matches the files are
                                    // skipped without counting a change.
                                    continue;
                                }
                                this.activity.cacheService.setCached(uri, false);
                            }
                            else {
                                if (item2.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (b7) {
                                    this.activity.cacheService.setCached(uri, true);
                                }
                                else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            b = true;
                        }
                    }
                }
            }
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean)result;
            // Redraws only for a task that was not cancelled and reported a change, and only while
            // the list still exists.
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
