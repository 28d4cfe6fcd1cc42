/*
 * Holds a playlist's header fields and track list, plus two helpers that produce or persist it.
 * PlaylistLoader.load parses a saved JSON file and keeps the object; readPlaylist then builds a
 * new Playlist from it, and save writes a given playlist with a fresh timestamp. PlaylistExpander
 * builds tracks from parallel arrays and applies its header fields in toPlaylist. Both helpers
 * record their progress in a volatile State.
 */
package com.elrizo.BollywoodSongs2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in the app's files
 * directory; PlaylistExpander builds its tracks from string arrays.
 */
public class Playlist {
	String id;
	String title;
	String description;
	String coverArt;
	String category;
	String creator;
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	static class PlaylistLoader {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * The field is volatile so that a CANCELLED set from another thread stops load's read
		 * loop.
		 */
		volatile State state = State.PENDING;
		/** When the loaded file was saved. */
		long timestamp;
		private Playlist playlist;
		private JSONObject json;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file's header; readPlaylist then builds the playlist from it. */
		void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (FileInputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// State is checked after each read, before the bytes are kept. After a cancel,
				// load returns with json unset and state left CANCELLED.
				for (int n; (n = in.read(buffer)) > 0 && state != State.CANCELLED;) {
					bytes.write(buffer, 0, n);
				}
				if (state == State.CANCELLED) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws JSONException when timestamp is missing or not a number, so such
				// a file ends FAILED.
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			} catch (JSONException exc) {
				state = State.FAILED;
				throw new IOException(exc);
			} catch (IOException exc) {
				state = State.FAILED;
				throw exc;
			}
		}

		Playlist readPlaylist(Context context) {
			// Call this only after load has reached DONE; before that, json is null.
			JSONObject header = json.optJSONObject("playlist");
			// optString returns "" for a missing key, so absent fields read back empty rather than
			// null.
			Playlist read = new Playlist(header.optString("id"), header.optString("title"));
			read.description = header.optString("description");
			read.coverArt = header.optString("coverArt");
			read.category = header.optString("category");
			read.creator = header.optString("creator");
			JSONArray tracks = json.optJSONArray("tracks");
			// A file without a tracks array yields a playlist with no tracks.
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				read.tracks.add(new AudioItem(track.optString("title"), track.optString("url"),
						track.optString("description"), track.optString("trackType")));
			}
			return read;
		}

		void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
							.put("description", item.description).put("trackType", item.trackType));
				}
				// put with a null value leaves the key out, so a null field is missing from the
				// file and reads back empty.
				JSONObject header = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("coverArt", playlist.coverArt)
						.put("category", playlist.category).put("creator", playlist.creator);
				// The timestamp is taken just before writing, so after save it equals the one load
				// will read from this file.
				timestamp = System.currentTimeMillis();
				out.write(new JSONObject().put("timestamp", timestamp).put("playlist", header)
						.put("tracks", tracks).toString().getBytes("UTF-8"));
				state = State.DONE;
			} catch (JSONException exc) {
				state = State.FAILED;
				throw new IOException(exc);
			}
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean isFailed() {
			return state == State.FAILED;
		}
	}

	static class PlaylistExpander {
		private final Playlist playlist;
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
		String description;
		String coverArt;
		String category;
		String creator;

		PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		/** Adds one track for each file, with the title, description and type at its index. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Only PENDING becomes RUNNING. A later call on a DONE expander appends more tracks
			// and stays DONE, and a cancelled one adds nothing.
			if (state == PlaylistLoader.State.PENDING) {
				state = PlaylistLoader.State.RUNNING;
			}
			// Every array must be at least as long as files. A cancel stops the loop at the next
			// index and keeps the tracks already added.
			for (int i = 0; i < files.length && state != PlaylistLoader.State.CANCELLED; i++) {
				playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			if (state != PlaylistLoader.State.CANCELLED) {
				state = PlaylistLoader.State.DONE;
			}
			return this;
		}

		Playlist toPlaylist() {
			// Returns the same Playlist on each call, overwriting its header fields with the
			// expander's current ones.
			playlist.description = description;
			playlist.coverArt = coverArt;
			playlist.category = category;
			playlist.creator = creator;
			return playlist;
		}

		void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}
	}
}
