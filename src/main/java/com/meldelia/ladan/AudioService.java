/*
 * Keeps one playlist in a static volatile field, so any thread reads the one handed on last. A
 * load and an expand replace it alike.
 */
package com.meldelia.ladan;

/**
 * Holds the playlist that the player plays. The playlist manager hands it on after each load
 * and each expand.
 */
public class AudioService {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * @return The playlist the player plays, or null before any was handed on
     */
    static Playlist getPlaylist() {
        return playlist;
    }
}
