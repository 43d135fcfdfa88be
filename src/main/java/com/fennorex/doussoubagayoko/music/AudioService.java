/*
 * Holds, in a volatile static field, whichever playlist it was told of last, loaded or expanded.
 * Both callbacks only overwrite it.
 */
package com.fennorex.doussoubagayoko.music;

/**
 * Told by the playlist manager of each playlist it loads or expands; keeps the last one as the
 * playlist to play.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
