package com.GalleRo.KillshotEminemSong;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, one per track uri. Cached files live under one cache directory and
 * an entry keeps only its file's name, so getFilePath gives the full path. AudioCacheSaver writes a
 * map with write and AudioCacheLoader reads it back with read.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean bSuccess);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Set by AudioCacheService when it is created. */
    static volatile String directory = "";

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteCallback deleteCallback;
    CacheStatusCallback statusCallback;

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    String getDirectory() {
        return directory;
    }

    /** The name the key's file gets in the cache directory. */
    String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + name;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName == null || fileName.isEmpty() ? "" : new File(directory, fileName).getPath();
    }

    void setPath(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    /** A change of the cached mark is reported like a status change, so it gets saved too. */
    void setCached(String key, boolean cached) {
        CacheItem item = obtain(key);
        if (item.cached != cached) {
            item.cached = cached;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, item.status);
            }
        }
    }

    /**
     * Takes in the other map's entries, which are the newer ones: each replaces this map's entry
     * unless only this one has a cached file. A cached file of this map that the other map's entry
     * replaces with another file is deleted, and the delete callback hears of it.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem mine = items.get(key);
            CacheItem theirs = entry.getValue();
            if (mine != null && mine.cached && !theirs.cached) {
                continue;
            }
            if (mine != null && mine.cached && !mine.fileName.equals(theirs.fileName)) {
                String path = getFilePath(key);
                boolean deleted = new File(path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(key, path, deleted);
                }
            }
            items.put(key, theirs);
        }
    }

    void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> snapshot = new ConcurrentHashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName == null ? "" : item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
