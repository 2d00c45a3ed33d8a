/*
 * Plays one playlist track at a time with a MediaPlayer and reports state, track and text changes
 * by local broadcast. Start commands choose the track. play releases the old player, builds a new
 * one from the cached file, the stream address or the asset, and prepares it asynchronously;
 * onPrepared then starts it and puts the service in the foreground. Completion moves on through
 * the playlist or stops the service, errors stop it with a message, and audio focus changes pause
 * and resume it. The playlist manager hands over loaded playlists through static entry points that
 * post to the main thread.
 */
package com.GalleRo.KillshotEminemSong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of the playlist it is given with a MediaPlayer: a bundled track from the
 * assets relative to the playlist's folder, a stream by its address. It is started with the
 * actions its getters name and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * setState copies this into the playlist and broadcasts its name.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.appmaker.KillshotEminemSong.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String BROADCAST_PREFIX = "com.appmaker.KillshotEminemSong.broadcast.";
    private static final String EXTRA_PREFIX = "com.appmaker.KillshotEminemSong.extra.";
    /**
     * The channel is created in onCreate on Android O and later, and the playing notification is
     * posted on it.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** The service that is running, for the playlist manager's static calls; null when none. */
    private static AudioService runningService;

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int startOffset;
    /** Set when a passing loss of audio focus paused playback, which resumes when focus returns. */
    private boolean resumePlayback;
    /**
     * The playlist object is shared with the playlist manager: setState writes its state, and play
     * and takePlaylist set its current index.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private State state = State.Stopped;
    /**
     * This is true only from onPrepared until the next releasePlayer. Every call to start, pause
     * with a prepared player, seek, or read the position or duration depends on it.
     */
    private boolean prepared;
    /**
     * play sets this to true when the track has neither a cached file nor an asset to open.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private Handler handler;
    /** A play request waiting for the playlist manager to hand over the playlist it names. */
    private String pendingPlaylistId;
    /**
     * This index is used only if it is valid in the playlist that arrives; otherwise item 0 plays.
     */
    private int pendingIndex;

    /** A running service that holds the same playlist takes the one the manager loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    // The manager calls from its worker thread; the service's state is only touched on the main
    // thread.
    private static void takePlaylist(final Playlist newPlaylist) {
        // The service is copied to a local, so the posted runnable works on the instance seen at
        // call time.
        final AudioService service = runningService;
        if (service == null || newPlaylist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A waiting request is served first. The loaded list becomes the playlist and the
                // requested track plays; for example, pendingIndex 3 in a two-item list plays item
                // 0.
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(newPlaylist.id)) {
                    service.pendingPlaylistId = null;
                    service.playlist = newPlaylist;
                    service.play(newPlaylist.isValidIndex(service.pendingIndex) ? service.pendingIndex : 0);
                    return;
                }
                // Otherwise a new list replaces the current one only when it is a different object
                // that isSameAs accepts. With no playlist, or the same object, nothing changes.
                if (service.playlist == null || service.playlist == newPlaylist || !service.playlist.isSameAs(newPlaylist)) {
                    return;
                }
                // The track that is playing stays the current one in the new list.
                for (int i = 0; i < newPlaylist.size(); i++) {
                    // Items are matched by type and normalized uri. If none matches, the new list
                    // keeps its own current index.
                    if (AudioItem.isSame(newPlaylist.getItem(i), service.currentItem)) {
                        newPlaylist.setCurrentIndex(i);
                        break;
                    }
                }
                // The new list takes the player's state, so screens that read it see Playing or
                // Paused.
                newPlaylist.state = service.state;
                service.playlist = newPlaylist;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static playlist callbacks reach the service through this field. onDestroy clears it
        // only if it still holds this instance.
        runningService = this;
        // A main-looper handler lets takePlaylist move work off the manager's thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The index is -1 when the extra is missing; it is replaced below by a valid one.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            // A request for another playlist (the download-and-play entry's) has it loaded first.
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A load is sent only when the service holds no playlist or a different one. The id
            // and index then wait for takePlaylist to start playback.
            if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                this.pendingPlaylistId = playlistId;
                this.pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request, so a later load of that list
                    // starts nothing.
                    this.pendingPlaylistId = null;
                }
            } else if (this.playlist != null && this.playlist.size() > 0) {
                // An index of -1 with current index 2 plays item 2; with current index -1 it plays
                // item 0.
                if (!this.playlist.isValidIndex(index)) {
                    index = Math.max(this.playlist.getCurrentIndex(), 0);
                }
                // The paused track resumes; any other track starts from its beginning.
                if (this.state == State.Paused && AudioItem.isSame(this.playlist.getItem(index), this.currentItem)) {
                    this.resume();
                } else {
                    this.play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When moveToNext reports no move, the current track keeps playing.
            if (this.playlist != null && this.playlist.moveToNext(Playlist.AdvanceType.MANUAL)) {
                this.play(this.playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (this.playlist != null && this.playlist.moveToPrevious()) {
                this.play(this.playlist.getCurrentIndex());
            }
        }
        // The START action only brings the service up, as binding with it does.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the player and abandoning focus lets other apps' audio take over.
        this.releasePlayer();
        this.audioManager.abandonAudioFocus(this);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    private void play(int index) {
        // Releasing first keeps prepared false until the new track's onPrepared, so resume and
        // seekTo do nothing in between.
        this.releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.currentItem = this.playlist.getItem(index);
        // The title is used if it is non-empty; otherwise the uri. A stream without a title shows
        // its address.
        this.nowPlayingText = this.currentItem.title != null && this.currentItem.title.length() > 0 ? this.currentItem.title : this.currentItem.uri;
        // A track in the audio cache plays from its cached file.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        String cachedPath = cacheMap != null && cacheMap.isCached(this.currentItem.uri) ? cacheMap.getFilePath(this.currentItem.uri) : "";
        // new File("") does not exist, so an uncached track keeps an empty path. A cached entry
        // whose file is gone falls back to the stream or the asset.
        if (!new File(cachedPath).exists()) {
            cachedPath = "";
        }
        this.streaming = cachedPath.isEmpty() && !this.currentItem.isAsset();
        this.setState(State.Preparing);
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", this.nowPlayingText);
        this.broadcast(textIntent);
        Intent trackIntent = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackIntent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        this.broadcast(trackIntent);
        // Focus is requested for each track; later focus changes arrive at onAudioFocusChange.
        this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        try {
            // Sources are tried in this order: the cached file, then the uri as a stream, then the
            // asset at folder/uri. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
            if (!cachedPath.isEmpty()) {
                this.mediaPlayer.setDataSource(cachedPath);
            } else if (this.streaming) {
                this.mediaPlayer.setDataSource(this.currentItem.uri);
            } else {
                String folder = this.playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + this.currentItem.uri : this.currentItem.uri;
                AssetFileDescriptor fd = this.getAssets().openFd(path);
                try {
                    this.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed as soon as setDataSource returns, and also when
                    // that call throws.
                    fd.close();
                }
            }
            // prepareAsync returns at once; onPrepared or onError follows.
            this.mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure during setup stops the service and broadcasts an error.
            this.fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.prepared = true;
        // An offset set before preparing is applied once, to this track only, then cleared.
        if (this.startOffset > 0) {
            mediaPlayer.seekTo(this.startOffset);
            this.startOffset = 0;
        }
        this.resume();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // moveToNext follows the repeat mode and the shuffle order.
        if (this.playlist != null && this.playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
            this.play(this.playlist.getCurrentIndex());
        } else {
            // With no playlist, or no next track, the service stops and leaves the foreground.
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        this.fail();
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Regaining focus resumes only a pause caused by a passing loss; a pause by the user
            // stays paused.
            if (this.resumePlayback && this.state == State.Paused) {
                this.resume();
            }
            this.resumePlayback = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses playback, and the track does not resume on its own.
            this.pause();
            this.resumePlayback = false;
        } else if (this.state == State.Playing) {
            this.pause();
            this.resumePlayback = true;
        }
    }

    private void resume() {
        // Before preparation finishes this does nothing. onPrepared calls it again, so playback
        // starts then.
        if (this.prepared) {
            this.mediaPlayer.start();
            this.setState(State.Playing);
            // Each resume posts the notification again with the current now-playing text.
            this.startForeground(R.id.audio_player_notification, this.buildNotification());
        }
    }

    private void pause() {
        if (this.state == State.Playing) {
            this.mediaPlayer.pause();
            this.setState(State.Paused);
            // stopForeground(false) leaves the notification visible while paused.
            this.stopForeground(false);
        }
    }

    private void stop() {
        this.releasePlayer();
        this.setState(State.Stopped);
        this.stopForeground(true);
        // The service ends itself here; the next play command starts it afresh.
        this.stopSelf();
    }

    /** The track cannot be played: the service stops and says why. */
    private void fail() {
        // A null title falls back to the uri, but an empty title is kept, unlike in
        // nowPlayingText.
        String title = this.currentItem.title != null ? this.currentItem.title : this.currentItem.uri;
        this.stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", this.getString(R.string.error_unable_to_play_track, title));
        this.broadcast(intent);
    }

    private void releasePlayer() {
        this.prepared = false;
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.state = state;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        this.broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    // A tap on the notification reopens the audio screen without starting playback again.
    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio436494.class);
        intent.putExtra("fromNotification", true);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent, and
        // FLAG_IMMUTABLE stops senders from filling it in.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText(this.nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    public void seekTo(int position) {
        // Before preparation the seek is dropped silently. After it, screens hear the new position
        // in milliseconds.
        if (this.prepared) {
            this.mediaPlayer.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            this.broadcast(intent);
        }
    }

    public int getCurrentPosition() {
        // Returns -1 while no track is prepared, for example during Preparing or after stop.
        return this.prepared ? this.mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.mediaPlayer.getDuration() : -1;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The playlist is replaced without playing anything or changing its current index.
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        // Screens can set the mark that onAudioFocusChange checks when focus returns.
        this.resumePlayback = resumePlayback;
    }

    public State getState() {
        return this.state;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    /** True while the current track comes over the network. */
    public boolean isStreaming() {
        return this.streaming;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, the defaults are sequential and repeat off.
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the new mode is dropped.
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        // Screens build their start intents with these action strings, which onStartCommand
        // compares.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
