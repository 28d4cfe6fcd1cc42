/*
 * Holds the most recent playlist handed to it, in a static field; a load and an expansion simply
 * overwrite each other.
 */
package com.elrizo.BollywoodSongs2020;

/**
 * Keeps the playlist that the playlist managers hand on. Playback is not part of this program.
 */
public class AudioService {
	static Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
