package com.galravik.unitedkingdomradio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A station's list of tracks, with the current position and the shuffle and repeat modes.
 * Stations build it with a PlaylistExpander; their PlaylistManagers load, save and expand it.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    /** The owning activity's class name; playlists with the same id are the same playlist. */
    public String id;
    /** The station's asset folder; an asset is opened as folder + "/" + item.uri. */
    public String folder;
    /** The playlist's title. */
    public String name;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Properties a PlaylistManager carries over from a playlist to its expansion; saved with it. */
    public String creator;
    public String info;
    public String annotation;
    public String location;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /** Called before a station syncs its playlist with the service; nothing needs preparing. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current index, -1 if none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The uri of the item at the index (the cache key), null if there is none. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True if the other playlist has the same id, whatever its items. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Moves to the previous item, wrapping to the last one. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
    }

    /**
     * Moves to the next item by the shuffle and repeat modes. At the end of a track (AUTOMATIC), ONE_TRACK
     * stays on it and OFF stops after the last item (the index becomes -1); a user's request always moves.
     */
    public void advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int next = RANDOM.nextInt(currentIndex < 0 ? items.size() : items.size() - 1);
            currentIndex = currentIndex >= 0 && next >= currentIndex ? next + 1 : next;
            return;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            currentIndex = mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF ? -1 : 0;
        }
    }

    /**
     * True if one of the station's tracks is a "playlist" track (a remote .pls or .m3u file), so that its
     * playlist has to be expanded by its PlaylistManager before it can be played.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads and writes a playlist file, an app-private JSON file: its first line is a header stamped
     * with the save time, the rest is the body. load() reads the header (setting timestamp),
     * getPlaylist() then reads the body. Setting state to CANCELLED from another thread stops a read
     * or write at its next step.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** The save time read from the header, in milliseconds since the epoch. */
        public long timestamp;
        public volatile LoaderState state = LoaderState.IDLE;

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        private final Playlist playlist;
        private String filename;

        /** A loader for reading a file. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader for writing the playlist to a file. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        /** Moves to the new state unless another thread has cancelled this loader. */
        private boolean enter(LoaderState next) {
            LoaderState current;
            do {
                current = state;
                if (current == LoaderState.CANCELLED) {
                    return false;
                }
            } while (!STATE.compareAndSet(this, current, next));
            return true;
        }

        /**
         * Reads the header of the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException.
         */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            if (!enter(LoaderState.READING)) {
                return;
            }
            this.filename = filename;
            try (BufferedReader in = open(context, filename)) {
                JSONObject header = new JSONObject(readLine(in));
                timestamp = header.getLong("timestamp");
                enter(LoaderState.DONE);
            } catch (JSONException e) {
                enter(LoaderState.FAILED);
                throw new IOException("bad playlist header in " + filename, e);
            } catch (IOException e) {
                enter(LoaderState.FAILED);
                throw e;
            }
        }

        /** Reads the body of the file that load() opened; null if cancelled. */
        public Playlist getPlaylist(Context context) throws IOException {
            if (!enter(LoaderState.READING)) {
                return null;
            }
            try (BufferedReader in = open(context, filename)) {
                readLine(in);
                StringBuilder body = new StringBuilder();
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    body.append(line).append('\n');
                }
                Playlist result = fromJson(new JSONObject(body.toString()));
                return enter(LoaderState.DONE) ? result : null;
            } catch (JSONException e) {
                enter(LoaderState.FAILED);
                throw new IOException("bad playlist body in " + filename, e);
            } catch (IOException e) {
                enter(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes the header, stamped now, and the playlist. Once cancelled nothing is written: IOException. */
        public void save(Context context, String filename) throws IOException {
            if (!enter(LoaderState.WRITING)) {
                throw new IOException("saving " + filename + " was cancelled");
            }
            byte[] data;
            try {
                JSONObject header = new JSONObject().put("timestamp", System.currentTimeMillis());
                data = (header.toString() + "\n" + toJson(playlist).toString() + "\n").getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                enter(LoaderState.FAILED);
                throw new IOException("cannot write playlist " + filename, e);
            }
            if (state == LoaderState.CANCELLED) {
                throw new IOException("saving " + filename + " was cancelled");
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            } catch (IOException e) {
                enter(LoaderState.FAILED);
                throw e;
            }
            enter(LoaderState.DONE);
        }

        private static BufferedReader open(Context context, String filename) throws FileNotFoundException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
        }

        private static String readLine(BufferedReader in) throws IOException {
            String line = in.readLine();
            if (line == null) {
                throw new IOException("empty playlist file");
            }
            return line;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name())
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year));
            }
            return new JSONObject()
                    .put("id", p.id)
                    .put("name", p.name)
                    .put("folder", p.folder)
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("creator", p.creator)
                    .put("info", p.info)
                    .put("annotation", p.annotation)
                    .put("location", p.location)
                    .put("items", items);
        }

        private Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.folder = o.optString("folder", null);
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            p.creator = o.optString("creator", null);
            p.info = o.optString("info", null);
            p.annotation = o.optString("annotation", null);
            p.location = o.optString("location", null);
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length() && state != LoaderState.CANCELLED; i++) {
                JSONObject json = items.getJSONObject(i);
                AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", ""),
                        json.optString("description", ""), AudioItem.TrackType.valueOf(json.getString("type")));
                item.album = json.optString("album", "");
                item.artist = json.optString("artist", "");
                item.year = json.optString("year", "");
                p.items.add(item);
            }
            return p;
        }
    }

    /**
     * Builds a playlist from a station's parallel track arrays (files, titles, descriptions, track types).
     * A "playlist" track, a remote .pls or .m3u file, is fetched and replaced by the live streams it lists;
     * other tracks are taken as they are. cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes the playlist's id. */
        public String ownerClassName;
        /** Becomes the playlist's folder. */
        public String path;
        /** Becomes the playlist's title. */
        public String name;
        public String creator;
        public String info;
        public String annotation;
        public String location;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean addingTracks;
        private volatile boolean building;
        private boolean failed;

        /** An expander for a station activity; set the fields, then addTracks or build. */
        public PlaylistExpander(Context context) {
        }

        /** An expander for a PlaylistManager, for the playlist with this id and title. */
        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /** Adds the tracks of the station's resource arrays. */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Adds the tracks of the parallel arrays, expanding each "playlist" track into its entries. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            addingTracks = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.TrackType type = AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : null);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addListedStreams(files[i], title, description);
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } finally {
                addingTracks = false;
            }
            return this;
        }

        /** The playlist, or null if cancelled or a playlist track could not be fetched or read. */
        public Playlist build() {
            building = true;
            try {
                if (cancelled || failed) {
                    return null;
                }
                Playlist p = new Playlist();
                p.id = ownerClassName;
                p.folder = path;
                p.name = name;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                p.creator = creator;
                p.info = info;
                p.annotation = annotation;
                p.location = location;
                p.items.addAll(items);
                return p;
            } finally {
                building = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isAddingTracks() {
            return addingTracks;
        }

        public boolean isBuilding() {
            return building;
        }

        /** Fetches a .pls or .m3u file and adds each stream it lists. */
        private void addListedStreams(String url, String title, String description) {
            List<String> lines = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failed = true;
                    return;
                }
                try (InputStream in = connection.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                        if (!line.trim().isEmpty()) {
                            lines.add(line.trim());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                failed = true;
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            int before = items.size();
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                addPls(lines, title, description);
            } else {
                addM3u(lines, title, description);
            }
            if (items.size() == before) {
                failed = true;
            }
        }

        /** A .pls file: FileN=url with optional TitleN=title. */
        private void addPls(List<String> lines, String title, String description) {
            List<String> numbers = new ArrayList<>();
            Map<String, String> values = new HashMap<>();
            for (String line : lines) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                    values.put(key, line.substring(eq + 1).trim());
                    if (key.startsWith("file")) {
                        numbers.add(key.substring(4));
                    }
                }
            }
            for (String n : numbers) {
                String entryTitle = values.get("title" + n);
                items.add(new AudioItem(values.get("file" + n), entryTitle == null || entryTitle.isEmpty() ? title : entryTitle,
                        description, AudioItem.TrackType.STREAM));
            }
        }

        /** An .m3u file: one url a line, with optional #EXTINF:length,title lines before them. */
        private void addM3u(List<String> lines, String title, String description) {
            String entryTitle = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    items.add(new AudioItem(line, entryTitle == null || entryTitle.isEmpty() ? title : entryTitle,
                            description, AudioItem.TrackType.STREAM));
                    entryTitle = null;
                }
            }
        }
    }
}
