package com.albetro.RingtoneMobileLegendManiac;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page's list of tracks with its current track, shuffle order and repeat mode. Built from the
 * page's four string arrays by {@link PlaylistExpander}; stored as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    /** The asset folder of the bundled tracks: the playlist id up to its first '/'. */
    public String folder;
    public String className;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Descriptive fields the playlist managers carry over when they expand a playlist.
    public String author, language, genre, artwork, description, category, imageUrl, version;
    public String sourceName, filePrefix, fileSuffix;
    public long createdAt, fetchedAt, expiresAt, modifiedAt, timestamp, sourceSize;
    public int sortOrder;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order as item indices; the identity unless shuffled. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    /** Debug hook of the pages before a playlist swap: there is nothing to check in a release build. */
    public static void checkIntegrity() {
    }

    /**
     * True when the arrays name a track that is not a bundled file (a remote file or a live
     * stream): such a list is expanded by the page's playlist manager and kept for a day.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        int count = resources.getStringArray(filesRes).length;
        for (int i = 0; i < count; i++) {
            if (AudioItem.Source.fromType(i < types.length ? types[i] : null) != AudioItem.Source.ASSET)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** The place of the current track in the play order (shuffled when shuffle is on), or -1. */
    private int position() {
        if (currentIndex == -1)
            return -1;
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private void moveTo(int position) {
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order. A finished track is played again under ONE_TRACK;
     * past the last track the list starts over under ALL_TRACKS and stops otherwise.
     *
     * @return false when there is no track to move to
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        int next = position() + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        moveTo(next);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track the list wraps to the
     * last under ALL_TRACKS and stays otherwise.
     *
     * @return false when there is no track to move to
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int previous = position() - 1;
        if (position() == -1) {
            previous = 0;
        } else if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            previous = items.size() - 1;
        }
        moveTo(previous);
        return true;
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** Same logical playlist: same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Same playlist with the same tracks in the same places. */
    public boolean isEqualTo(Playlist other) {
        if (!isSameAs(other) || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        }
        return true;
    }

    /** Same tracks in the same play order, so shuffling the other list again is not needed. */
    public boolean sameTracks(Playlist other) {
        return other == this || (isEqualTo(other) && order.equals(other.order));
    }

    /**
     * Builds a playlist: one track per entry of the four arrays (file, title, description, type).
     * The managers run it on their worker thread, where {@link #cancel()} can stop it from the
     * main thread.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public String name;
        public String className;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author, language, genre, artwork, description, category, imageUrl, version;
        public String sourceName, prefix, suffix;
        public long createdAt, fetchedAt, expiresAt, modifiedAt, timestamp, sourceSize;
        public int sortOrder;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            this.className = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Source.fromType(entry(types, i))));
            }
            running = false;
            done = true;
            return this;
        }

        private static String entry(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.className = className;
            playlist.folder = folder != null || playlistId == null ? folder
                    : playlistId.substring(0, Math.max(0, playlistId.indexOf('/')));
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.language = language;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            playlist.sourceName = sourceName;
            playlist.filePrefix = prefix;
            playlist.fileSuffix = suffix;
            playlist.createdAt = createdAt;
            playlist.fetchedAt = fetchedAt;
            playlist.expiresAt = expiresAt;
            playlist.modifiedAt = modifiedAt;
            playlist.timestamp = timestamp;
            playlist.sourceSize = sourceSize;
            playlist.sortOrder = sortOrder;
            for (AudioItem item : items)
                playlist.add(item);
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            return !running && !done && !cancelled;
        }
    }

    /**
     * Reads (made with no playlist) or writes (made with one) a playlist as a JSON file with its
     * save time in the app's private files.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a running load. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the opened file was saved, in ms. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        /**
         * Reads and parses the file and its timestamp.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String fileName) throws IOException {
            if (!start())
                return;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IOException e) {
                finish(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoadState.DONE);
        }

        /** The playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            if (json == null)
                throw new IOException("no playlist file opened");
            try {
                return fromJson(json.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            if (!start())
                return;
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist));
                out.write(file.toString().getBytes("UTF-8"));
            } catch (JSONException | IOException e) {
                finish(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoadState.DONE);
        }

        private boolean start() {
            if (isCancelled())
                return false;
            state = LoadState.RUNNING;
            return true;
        }

        private void finish(LoadState end) {
            if (!isCancelled())
                state = end;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.source.type)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("className", p.className).put("source", p.source.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex)
                    .put("author", p.author).put("language", p.language).put("genre", p.genre)
                    .put("artwork", p.artwork).put("description", p.description).put("category", p.category)
                    .put("imageUrl", p.imageUrl).put("version", p.version).put("sourceName", p.sourceName)
                    .put("filePrefix", p.filePrefix).put("fileSuffix", p.fileSuffix)
                    .put("createdAt", p.createdAt).put("fetchedAt", p.fetchedAt).put("expiresAt", p.expiresAt)
                    .put("modifiedAt", p.modifiedAt).put("timestamp", p.timestamp)
                    .put("sourceSize", p.sourceSize).put("sortOrder", p.sortOrder)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            PlaylistExpander e = new PlaylistExpander(o.optString("id", null), o.optString("name", null));
            e.folder = o.optString("folder", null);
            e.className = o.optString("className", null);
            e.source = PlaylistSource.valueOf(o.getString("source"));
            e.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            e.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            e.author = o.optString("author", null);
            e.language = o.optString("language", null);
            e.genre = o.optString("genre", null);
            e.artwork = o.optString("artwork", null);
            e.description = o.optString("description", null);
            e.category = o.optString("category", null);
            e.imageUrl = o.optString("imageUrl", null);
            e.version = o.optString("version", null);
            e.sourceName = o.optString("sourceName", null);
            e.prefix = o.optString("filePrefix", null);
            e.suffix = o.optString("fileSuffix", null);
            e.createdAt = o.optLong("createdAt");
            e.fetchedAt = o.optLong("fetchedAt");
            e.expiresAt = o.optLong("expiresAt");
            e.modifiedAt = o.optLong("modifiedAt");
            e.timestamp = o.optLong("timestamp");
            e.sourceSize = o.optLong("sourceSize");
            e.sortOrder = o.optInt("sortOrder");
            JSONArray tracks = o.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", ""),
                        t.optString("description", ""), AudioItem.Source.fromType(t.optString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                e.items.add(item);
            }
            Playlist playlist = e.build();
            playlist.setCurrentIndex(o.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
