package com.GalleRo.KillshotEminemSong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of the audio screen with the playback order: the current index, the shuffle order
 * and the shuffle and repeat modes. The folder is the assets folder that bundled tracks are
 * relative to.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /** MANUAL is a next/previous asked for by the user; AUTOMATIC follows a track that ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String folder;
    public LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public long timestamp;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public AudioService.State state = AudioService.State.Stopped;
    private int currentIndex;

    private Playlist(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.description = builder.description;
        this.folder = builder.path;
        this.loadMode = builder.loadMode;
        this.shuffleMode = builder.shuffleMode;
        this.repeatMode = builder.repeatMode;
        this.timestamp = builder.timestamp;
        this.items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        this.currentIndex = this.isValidIndex(builder.currentIndex) ? builder.currentIndex : (this.items.isEmpty() ? -1 : 0);
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            this.shuffle();
        }
    }

    /** The playlist a FileTask has loaded. */
    Playlist(FileTask task, Context context) {
        this(task.loaded);
    }

    /** A list that holds a remote track (a stream or a station) can change, so it is expandable. */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio436494_track_types)) {
            if (AudioItem.Type.valueOf(type).isStream()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items == null ? 0 : this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.size();
    }

    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (this.isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    /** Two instances are the same playlist when they carry the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (this.id != null && this.id.equals(other.id)));
    }

    /** A new random order of the track indices. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>(this.size());
        for (int i = 0; i < this.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /** The play order: the shuffle order while shuffling, else the list order. */
    private List<Integer> order() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            if (this.shuffleOrder == null || this.shuffleOrder.size() != this.size()) {
                this.shuffle();
            }
            return this.shuffleOrder;
        }
        List<Integer> order = new ArrayList<>(this.size());
        for (int i = 0; i < this.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track after the current one in play order and answers whether there is one to
     * play. A track that ended plays again under ONE_TRACK; past the last track the list wraps
     * unless repeat is OFF, where it stops.
     */
    public boolean moveToNext(AdvanceType advanceType) {
        if (this.size() == 0) {
            return false;
        }
        if (advanceType == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
            return true;
        }
        List<Integer> order = this.order();
        int position = order.indexOf(this.currentIndex) + 1;
        if (position >= order.size()) {
            if (this.repeatMode == RepeatMode.OFF || this.repeatMode == null) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = order.get(position);
        return true;
    }

    /** Moves to the track before the current one in play order; before the first it wraps unless repeat is OFF. */
    public boolean moveToPrevious() {
        if (this.size() == 0) {
            return false;
        }
        List<Integer> order = this.order();
        int position = order.indexOf(this.currentIndex) - 1;
        if (position < 0) {
            if (this.repeatMode == RepeatMode.OFF || this.repeatMode == null) {
                return false;
            }
            position = order.size() - 1;
        }
        this.currentIndex = order.get(position);
        return true;
    }

    public static class Builder {
        public enum State { PENDING, LOADING, LOADED, CANCELLED }

        public State state = State.PENDING;
        public String id;
        public String title;
        public String description;
        /** The assets folder of the bundled tracks; it becomes the playlist's folder. */
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items;
        int currentIndex = -1;

        Builder() {
        }

        /** The id defaults to the class name of the screen that builds the list. */
        public Builder(Context context) {
            this.id = context.getClass().getName();
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Writes a playlist with its timestamp as JSON, or loads one back. The manager runs it on its
     * worker thread and may mark it CANCELLED from the main thread.
     */
    public static class FileTask {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long timestamp;
        private final Playlist playlist;
        Builder loaded;

        public FileTask() {
            this.playlist = null;
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /** A missing file throws FileNotFoundException; a file that is not a playlist throws IOException. */
        public void load(Context context, String filename) throws IOException {
            this.state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !this.isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                this.state = State.FAILED;
                throw e;
            }
            if (this.isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Builder builder = new Builder();
                builder.id = json.optString("id", null);
                builder.title = json.optString("title", null);
                builder.description = json.optString("description", null);
                builder.path = json.optString("folder", null);
                builder.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
                builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                builder.currentIndex = json.optInt("currentIndex", -1);
                builder.timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                builder.items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = object.getString("uri");
                    item.title = object.optString("title", null);
                    item.description = object.optString("description", null);
                    item.type = AudioItem.Type.valueOf(object.optString("type", AudioItem.Type.FILE.name()));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    builder.items.add(item.build());
                }
                this.timestamp = builder.timestamp;
                this.loaded = builder;
                if (!this.isCancelled()) {
                    this.state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                this.state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        public void write(DataOutputStream stream) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", this.playlist.id);
                json.put("title", this.playlist.title);
                json.put("description", this.playlist.description);
                json.put("folder", this.playlist.folder);
                json.put("loadMode", this.playlist.loadMode != null ? this.playlist.loadMode.name() : null);
                json.put("shuffleMode", this.playlist.shuffleMode != null ? this.playlist.shuffleMode.name() : null);
                json.put("repeatMode", this.playlist.repeatMode != null ? this.playlist.repeatMode.name() : null);
                json.put("currentIndex", this.playlist.currentIndex);
                json.put("timestamp", this.playlist.timestamp);
                JSONArray array = new JSONArray();
                for (AudioItem item : this.playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("type", item.type.name());
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    array.put(object);
                }
                json.put("items", array);
                stream.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays under a given id and title. cancel() may come
     * from another thread; a cancelled expander builds nothing.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        public String folder;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        private final Builder builder = new Builder();

        public Expander(String id, String title) {
            this.builder.id = id;
            this.builder.title = title;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /** The arrays must have one length; a track type must be an AudioItem.Type name. */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (this.isCancelled()) {
                return this;
            }
            this.state = State.RUNNING;
            this.builder.items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length && !this.isCancelled(); i++) {
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = AudioItem.Type.valueOf(types[i]);
                this.builder.items.add(item.build());
            }
            return this;
        }

        /** The expanded playlist, stamped now, or null when cancelled. */
        public Playlist build() {
            if (this.isCancelled()) {
                return null;
            }
            this.builder.path = this.folder;
            this.builder.loadMode = this.loadMode;
            this.builder.shuffleMode = this.shuffleMode;
            this.builder.repeatMode = this.repeatMode;
            this.builder.timestamp = System.currentTimeMillis();
            Playlist playlist = this.builder.build();
            if (!this.isCancelled()) {
                this.state = State.DONE;
            }
            return playlist;
        }
    }
}
