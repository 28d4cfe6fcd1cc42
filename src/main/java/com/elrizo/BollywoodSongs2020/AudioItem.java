/*
 * Plain holder of four strings, set by the constructor and read directly as fields by package
 * code.
 */
package com.elrizo.BollywoodSongs2020;

/**
 * One track of a playlist.
 */
public class AudioItem {
	String title;
	String url;
	String description;
	String trackType;

	AudioItem(String title, String url, String description, String trackType) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.trackType = trackType;
	}
}
