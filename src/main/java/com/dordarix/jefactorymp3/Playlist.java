package com.dordarix.jefactorymp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one list with the current track, the play order and the repeat mode. A list is
 * built by a PlaylistExpander from the track arrays, or read back from the JSON file a
 * PlaylistFile wrote. Its id is the asset folder it was built for, so two lists with one id
 * describe the same list even when they are different instances.
 */
public class Playlist {

    /**
     * SEQUENTIAL plays the items in list order, SHUFFLE in the order of shuffleOrder.
     */
    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * What the end of a track leads to: the next track and a stop after the last (OFF), the same
     * track again (ONE_TRACK), or the next track with the first after the last (ALL_TRACKS).
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the list moves on: a user's request, which always gets a track, or the end of a track,
     * which follows the repeat mode.
     */
    public enum AdvanceType {
        MANUAL, END_OF_TRACK
    }

    /**
     * AUTOMATIC lists are built by the app from its track arrays.
     */
    public enum Kind {
        AUTOMATIC
    }

    /**
     * Shared source of the shuffle seeds; made by prepare().
     */
    private static Random random;
    /**
     * The application, kept from the first caller that gives a context, so an expander made from
     * an id and a name alone can still read the playlist entries in the assets.
     */
    private static Context appContext;

    public String id;
    /**
     * The class name of the activity that shows the list.
     */
    public String name;
    /**
     * The asset folder the asset tracks' uris are relative to.
     */
    public String folder;
    public Kind kind;
    /**
     * The file the list was read from; null for a list built from the track arrays.
     */
    public String source;
    /**
     * When the tracks were built, in milliseconds; kept in the file.
     */
    public long version;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in shuffled play order, drawn from the seed shuffle.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Seed of the shuffle order; an expander given it orders its tracks the same way.
     */
    public long shuffle;
    public int currentIndex;
    /**
     * Position in the current track, in milliseconds, as the player last reported it.
     */
    public int playbackPosition;
    /**
     * State of the player that plays this list.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /**
     * The list a PlaylistFile loaded.
     *
     * @throws IOException when the file's content is not a list
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        keepContext(context);
        file.read(this);
    }

    /**
     * Makes the random source the shuffles draw their seeds from ready.
     */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the activity's track arrays hold an entry that is itself a playlist, so the list
     * has to be expanded by the playlist manager rather than built straight from the arrays.
     */
    public static boolean isExpandable(Context context) {
        keepContext(context);
        for (String type : context.getResources().getStringArray(R.array.Audio485815_track_types)) {
            if (AudioItem.Type.PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static void keepContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Draws a new seed and a new shuffle order for the items.
     */
    public void shuffle() {
        prepare();
        synchronized (Playlist.class) {
            shuffle = random.nextLong();
        }
        orderFromSeed();
    }

    private void orderFromSeed() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, new Random(shuffle));
    }

    /**
     * Moves the current index to the next track in play order and tells whether there is one to
     * play. At the end of a track ONE_TRACK keeps the index, and OFF gives false after the last
     * track; ALL_TRACKS and a manual request go from the last track to the first.
     */
    public boolean next(AdvanceType type) {
        if (size() == 0) {
            return false;
        }
        if (type == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            if (type == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the current index to the track before it in play order, from the first to the last.
     */
    public void previous() {
        if (size() > 0) {
            int position = positionOf(currentIndex) - 1;
            currentIndex = indexAt(position < 0 ? size() - 1 : position);
        }
    }

    /**
     * Place of an item in play order; -1 for none. A shuffle order that does not fit the items
     * (one copied from a list of another size) is drawn anew first.
     */
    private int positionOf(int index) {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(index);
    }

    private int indexAt(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /**
     * True when other describes this list: the same kind of list with the same id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null
                && (other == this || (kind == other.kind && ObjectUtils.equal(id, other.id)));
    }

    /**
     * Builds a list from the four track arrays, either as they are (setTracks) or with every
     * PLAYLIST entry replaced by the tracks of its .m3u file in the asset folder (expand).
     */
    public static class PlaylistExpander {

        /**
         * STARTED when made, EXPANDING while expand runs, RESOURCES when the tracks are set
         * straight from the arrays, EXPANDED when expand is done; ERROR when a playlist entry
         * could not be read, CANCELLED after cancel().
         */
        public enum ExpanderState {
            STARTED, EXPANDING, RESOURCES, EXPANDED, ERROR, CANCELLED
        }

        /**
         * The asset folder of the tracks and playlist entries; the list's folder and id.
         */
        public String path;
        public Kind kind = Kind.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public volatile ExpanderState state = ExpanderState.STARTED;
        public int currentIndex;
        /**
         * Seed of the built list's shuffle order; 0 draws a new one.
         */
        public long shuffle;
        public int playbackPosition;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context context) {
            this(null, null);
            keepContext(context);
        }

        /**
         * An expander for the list with this id and name; the id is its asset folder.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.path = id;
        }

        /**
         * Takes one track for each entry of the arrays, as it stands.
         */
        public void setTracks(String[] entries, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; i < entries.length; i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], entries[i],
                        AudioItem.Type.valueOf(types[i])));
            }
        }

        /**
         * Takes the entries of the arrays in order, a PLAYLIST entry giving the tracks its .m3u
         * file lists. Stops between entries once cancelled.
         */
        public PlaylistExpander expand(String[] entries, String[] titles, String[] descriptions,
                                       String[] types) {
            state = ExpanderState.EXPANDING;
            tracks.clear();
            for (int i = 0; i < entries.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type != AudioItem.Type.PLAYLIST) {
                    tracks.add(new AudioItem(titles[i], descriptions[i], entries[i], type));
                } else if (!readPlaylistEntry(entries[i], titles[i])) {
                    state = ExpanderState.ERROR;
                    return this;
                }
            }
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        /**
         * Adds the tracks of an .m3u asset: each line that is not a comment is a uri, remote when
         * it names a scheme, else an asset in the folder; an #EXTINF line before it gives its
         * title after the comma. The tracks' description is the entry's title.
         */
        private boolean readPlaylistEntry(String entry, String entryTitle) {
            String file = path != null && path.length() > 0 ? path + "/" + entry : entry;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    appContext.getAssets().open(file), StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(title != null ? title : line, entryTitle, line,
                                line.contains("://") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET));
                        title = null;
                    }
                }
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The list of the tracks taken so far, or null when a playlist entry could not be read.
         */
        public Playlist build() {
            if (state == ExpanderState.ERROR) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : path;
            playlist.name = name != null ? name : activityClassName;
            playlist.folder = path;
            playlist.kind = kind;
            playlist.version = System.currentTimeMillis();
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(tracks);
            playlist.currentIndex = currentIndex;
            playlist.playbackPosition = playbackPosition;
            if (shuffle != 0) {
                playlist.shuffle = shuffle;
                playlist.orderFromSeed();
            } else {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A list as the JSON file in the app's private files holds it, with the time it was written.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            LOADING, SAVING, DONE, ERROR, CANCELLED
        }

        public volatile PlaylistFileState state;
        /**
         * When the file was written, in milliseconds.
         */
        public long timestamp;
        private final Playlist playlist;
        private String filename;
        private JSONObject json;

        /**
         * A file to load.
         */
        public PlaylistFile() {
            this(null);
        }

        /**
         * A file to save playlist in.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the file from the app's private files; its list is then taken by new
         * Playlist(file, context). A cancel while reading leaves the state CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not JSON with a timestamp
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            this.filename = filename;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                    state = PlaylistFileState.DONE;
                }
            } catch (JSONException ex) {
                state = PlaylistFileState.ERROR;
                throw new IOException(ex);
            } catch (IOException ex) {
                state = PlaylistFileState.ERROR;
                throw ex;
            }
        }

        /**
         * Fills into with the list this file loaded.
         */
        void read(Playlist into) throws IOException {
            try {
                into.id = json.isNull("id") ? null : json.getString("id");
                into.name = json.isNull("name") ? null : json.getString("name");
                into.folder = json.isNull("folder") ? null : json.getString("folder");
                into.kind = Kind.valueOf(json.getString("kind"));
                into.source = filename;
                into.version = json.getLong("version");
                into.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                into.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                into.currentIndex = json.getInt("currentIndex");
                into.playbackPosition = json.getInt("playbackPosition");
                into.shuffle = json.getLong("shuffle");
                JSONArray order = json.getJSONArray("shuffleOrder");
                into.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    into.shuffleOrder.add(order.getInt(i));
                }
                JSONArray items = json.getJSONArray("items");
                into.items = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.optString("title", null),
                            item.optString("description", null), item.getString("uri"),
                            AudioItem.Type.valueOf(item.getString("type")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    into.items.add(audioItem);
                }
            } catch (JSONException | IllegalArgumentException ex) {
                throw new IOException(ex);
            }
        }

        /**
         * Writes the list as JSON, dated now.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                timestamp = System.currentTimeMillis();
                JSONObject root = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("kind", playlist.kind.name())
                        .put("version", playlist.version)
                        .put("playlistMode", playlist.playlistMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("playbackPosition", playlist.playbackPosition)
                        .put("shuffle", playlist.shuffle)
                        .put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("uri", item.uri)
                            .put("type", item.type.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                root.put("items", items);
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }
    }
}
