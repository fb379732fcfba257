/*
 * Models a playlist as metadata strings plus an ordered list of tracks, with two helpers that
 * produce one. PlaylistStorage reads a playlist from a private binary file and writes one to a
 * stream. It checks a volatile state between tracks so another thread can cancel a load.
 * PlaylistExpander assembles tracks from parallel string arrays, also cancellable, and then builds
 * a new Playlist. The public constructor copies a storage's result once its load has finished.
 */
package com.meldelia.ladan;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Playlist {

    public final String id;
    public final String title;
    public final String description;
    public final String category;
    public final String author;
    public final String artwork;
    /**
     * The field is final but the list is mutable, so anyone holding the playlist can change its
     * tracks.
     */
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title, String description, String category, String author,
                     String artwork) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.category = category;
        this.author = author;
        this.artwork = artwork;
    }

    /**
     * Builds the playlist that a storage has loaded.
     */
    public Playlist(PlaylistStorage storage, Context context) {
        // The storage must hold a playlist, either from a finished load or from its playlist
        // constructor. The track list is copied, while the Track objects, which are immutable, are
        // shared.
        this(storage.playlist.id, storage.playlist.title, storage.playlist.description,
             storage.playlist.category, storage.playlist.author, storage.playlist.artwork);
        tracks.addAll(storage.playlist.tracks);
    }

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Reads a playlist from a file in the app's files folder, and writes one to a stream.
     */
    public static class PlaylistStorage {

        /**
         * Only CANCELLED is set from outside. load sets LOADING, DONE and ERROR itself, and write
         * leaves the state alone.
         */
        public enum StorageState { LOADING, SAVING, DONE, ERROR, CANCELLED }

        /**
         * Set from the main thread to cancel a load that runs on a worker thread.
         */
        public volatile StorageState state;
        /**
         * The time of the save, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return StorageState.CANCELLED == state;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            // Resets the state on entry, so a cancel counts only while this call runs.
            state = StorageState.LOADING;
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                // The file holds, in order: the save time as a long, six strings from id to
                // artwork, a track count, then four strings per track, matching write.
                long savedAt = dis.readLong();
                Playlist loaded = new Playlist(dis.readUTF(), dis.readUTF(), dis.readUTF(),
                                               dis.readUTF(), dis.readUTF(), dis.readUTF());
                int count = dis.readInt();
                // A cancel stops reading between tracks, and the stream is closed on the unread
                // rest.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    loaded.tracks.add(new Track(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
                }
                // On cancel, the earlier playlist and timestamp are kept and the state stays
                // CANCELLED. Example: a cancel after two of five tracks applies nothing of the
                // file.
                if (!isCancelled()) {
                    timestamp = savedAt;
                    playlist = loaded;
                    state = StorageState.DONE;
                }
            } catch (IOException e) {
                // Covers FileNotFoundException and the EOFException of a short file. The state
                // becomes ERROR and the exception still reaches the caller.
                state = StorageState.ERROR;
                throw e;
            }
        }

        public void write(DataOutputStream dos) throws IOException {
            // The time is taken as writing begins and kept on this object, so after a write
            // timestamp equals the value written.
            timestamp = System.currentTimeMillis();
            dos.writeLong(timestamp);
            // The order must match load: id, title, description, category, author, artwork.
            for (String value : new String[] { playlist.id, playlist.title, playlist.description,
                                               playlist.category, playlist.author, playlist.artwork }) {
                writeString(dos, value);
            }
            dos.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(dos, track.file);
                writeString(dos, track.title);
                writeString(dos, track.description);
                writeString(dos, track.trackType);
            }
        }

        /**
         * Nulls are stored as "", so a loaded playlist has "" wherever the saved one had null.
         */
        private static void writeString(DataOutputStream dos, String value) throws IOException {
            dos.writeUTF(null != value ? value : "");
        }
    }

    /**
     * Builds a playlist with the given id and title from the string arrays of its tracks.
     */
    public static class PlaylistExpander {

        /**
         * CREATED until the first expand. Once CANCELLED is set, expand never changes it.
         */
        public enum ExpandState { CREATED, RUNNING, DONE, CANCELLED }

        public final String id;
        public final String title;
        public String description;
        public String category;
        public String author;
        public String artwork;
        /**
         * Set from the main thread to cancel an expand that runs on a worker thread.
         */
        public volatile ExpandState state = ExpandState.CREATED;
        /**
         * Grows across calls, so two expand calls append their tracks in order.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return ExpandState.CANCELLED == state;
        }

        /**
         * Adds one track for each file. A title, description or track type that its array lacks
         * is left empty.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the call keeps the state CANCELLED, and the loop below then adds
            // nothing.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // Stops between tracks once cancelled, and the tracks added before stay in the list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Example: three files with two titles give a third track whose title is "".
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            // Returning this allows new PlaylistExpander(id, title).expand(...).build() in one
            // chain.
            return this;
        }

        /**
         * Each call makes a new Playlist from a copy of the list, so a later expand leaves one
         * already built unchanged. It also builds after a cancel, with the tracks added so far.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title, description, category, author, artwork);
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        private static String at(String[] values, int index) {
            // A null array, or one shorter than files, yields "" for that track.
            return (null != values && index < values.length) ? values[index] : "";
        }
    }
}
