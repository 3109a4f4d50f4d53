/*
 * Holds one CacheItem record per uri in a HashMap and tells one optional listener when a record's
 * state actually changes. Writes that set a status or a path create missing records through add,
 * while progress and downloaded writes leave unknown uris alone. Lookups read through getItem, so
 * getStatus, getPath and getTempPath work the same for held and unknown uris. The file form
 * (writeTo and readFrom) and the parcel form (writeToParcel and CREATOR) each keep the fields in
 * the order uri, path, progress, downloaded, state name.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache as a map of uri to {@link CacheItem}. Setting a status or a path adds the uri; the
 * other setters change only uris already held. It travels between the cache services as a
 * Parcelable and is kept in a file by AudioCacheSaver and AudioCacheLoader. The listener is not
 * parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** A map standing for "no cache"; AudioCacheService replaces it before writing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the uri string; add is the only method that inserts, and both readers go through it
     * too.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Null means status changes go unreported; setListener replaces any earlier one.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the record already held for a uri, so a repeated uri keeps its earlier progress and
     * path instead of starting over.
     */
    private CacheItem add(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Notifies only on a real change: setting the same state twice calls the listener once.
     */
    private void changeStatus(final String uri, final CacheItem item, final CacheItem.CacheState status) {
        if (item.state != status) {
            item.state = status;
            if (listener != null) listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setProgress(final String uri, final int progress) {
        // Progress for an unknown uri is dropped, unlike setProgressStatus, which adds the uri.
        final CacheItem item = items.get(uri);
        if (item != null) item.progress = progress;
    }

    @Override
    public void setProgressStatus(final String uri, final int progress, final CacheItem.CacheState status) {
        final CacheItem item = add(uri);
        item.progress = progress;
        // Progress is stored before the state change, so a listener that reads the item sees the
        // new progress.
        changeStatus(uri, item, status);
    }

    @Override
    public void setStatus(final String uri, final CacheItem.CacheState status) {
        changeStatus(uri, add(uri), status);
    }

    @Override
    public void setPath(final String uri, final String path) {
        add(uri).path = path;
    }

    @Override
    public void setDownloaded(final String uri, final boolean downloaded) {
        // An unknown uri is ignored; only held records can be marked downloaded.
        final CacheItem item = items.get(uri);
        if (item != null) item.downloaded = downloaded;
    }

    @Override
    public boolean containsItem(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        // A record alone is not enough; its downloaded flag must also be set.
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // An unknown uri gets CacheItem.empty() instead of null, so callers can read its fields
        // directly.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheState getStatus(final String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getDirectory() {
        // Worked out again on each call from external storage; the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    @Override
    public String getPath(final String uri) {
        return getItem(uri).path;
    }

    /** The partial file next to the item's path; empty when it has no path. */
    @Override
    public String getTempPath(final String uri) {
        final String path = getPath(uri);
        // For example, the path /x/a.mp3 gives /x/a.mp3.tmp, while an empty path stays empty.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /** A file named after the uri's last segment that does not exist yet. */
    @Override
    public String generatePath(final String uri) {
        // The last segment "My Song!.mp3" becomes "My_Song_.mp3", giving "<hex of uri
        // hash>_My_Song_.mp3". With no segment the name ends in "_audio".
        final String segment = Uri.parse(uri).getLastPathSegment();
        final String name = Integer.toHexString(uri.hashCode()) + "_"
                + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "audio");
        File file = new File(getDirectory(), name);
        // On a clash it tries 1_name, then 2_name and so on. Nothing is created here, so two calls
        // made before either file is written can return the same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    @Override
    public void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    /** Writes the entries in the form {@link #readFrom} reads. */
    final void writeTo(final DataOutputStream out) throws IOException {
        // The count goes first so readFrom knows how many entries follow; writeUTF throws if a
        // string encodes to more than 65535 bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            // The state is stored by enum name, so a renamed constant makes older files fail in
            // valueOf.
            out.writeUTF(item.state.name());
        }
    }

    static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count gives an empty map, and a uri that appears twice keeps the
        // later values in one record.
        for (int i = in.readInt(); i > 0; i--) {
            final CacheItem item = map.add(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            // An unknown name throws IllegalArgumentException, which AudioCacheLoader turns into
            // its ERROR broadcast.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            // The boolean goes out as 1 or 0 and is read back as true for any non-zero value.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            // The reads mirror writeToParcel field for field; any change in order would assign
            // values to the wrong fields.
            for (int i = source.readInt(); i > 0; i--) {
                final CacheItem item = map.add(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.downloaded = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
