/*
 * Robolectric tests of AudioplayerPlaylistManager and of eleven Audioplayer_<id>_PlaylistManager
 * classes found by name, each driven through LOAD, EXPAND, SAVE and CANCEL intents. listen
 * registers a local receiver for one manager's broadcast prefix and records each broadcast as its
 * last action segment plus any STATUS extra. run builds a service, calls onHandleIntent directly
 * on the test thread, then idles the main looper so the broadcasts arrive. The playlist lives in
 * static state reached through setPlaylist and getPlaylist, so tests set it to null to force the
 * next LOAD to read from the file.
 */
package com.elrizo.BollywoodSongs2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every manager takes its extras under this one key prefix, while actions and broadcasts use
	 * each manager's own prefix.
	 */
	static final String EXTRA = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.";
	static final String[] BROADCASTS = { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
			"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" };

	/** Records "BROADCAST STATUS" for each broadcast of the manager with the given prefix. */
	static List<String> listen(String prefix) {
		final List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : BROADCASTS) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						String status = intent.getStringExtra(EXTRA + "STATUS");
						// For example, a PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND is
						// recorded as "PLAYLIST_NOT_LOADED NOT_FOUND"; a broadcast without STATUS
						// is recorded as just its name.
						heard.add(action.substring(action.lastIndexOf('.') + 1)
								+ (status == null ? "" : " " + status));
					}
				}, filter);
		return heard;
	}

	/** Starts the service as the host does and runs each intent through its worker method. */
	static <T extends IntentService> T run(Class<T> type, Intent... intents) throws Exception {
		T service = Robolectric.buildService(type).create().get();
		// getDeclaredMethod only finds a method the class declares itself, so each type passed in
		// must override onHandleIntent; setAccessible opens the protected method to reflection.
		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		for (Intent intent : intents) {
			handle.invoke(service, intent);
		}
		// One idle after all the intents delivers the broadcasts they queued, in order.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	static Intent intent(String prefix, String action, String filename) {
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	static Intent expandIntent(String prefix, String filename) {
		// The four resource arrays supply each track's file, title, description and type by index,
		// and the flag asks for a save once the playlist is expanded.
		return intent(prefix, "EXPAND", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();

	@Test
	public void loadOfMissingFileIsNotFound() throws Exception {
		List<String> heard = listen(PREFIX);
		AudioplayerPlaylistManager manager = run(AudioplayerPlaylistManager.class,
				AudioplayerPlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "missing.json"));
		// Exactly one broadcast: a missing file is not an error but NOT_LOADED with status
		// NOT_FOUND.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
		assertEquals(PlaylistStatus.NOT_FOUND, AudioplayerPlaylistManager.readStatus(manager));
	}

	@Test
	public void expandSavesAndLoadGivesTheSameTracks() throws Exception {
		List<String> heard = listen(PREFIX);
		AudioplayerPlaylistManager.setPlaylist(new Playlist("songs", "Songs"));
		run(AudioplayerPlaylistManager.class, expandIntent(PREFIX, "songs.json"));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		// Expanding also hands the very same Playlist object to AudioService.
		assertSame(AudioplayerPlaylistManager.getPlaylist(), AudioService.playlist);

		AudioplayerPlaylistManager.setPlaylist(null);
		AudioplayerPlaylistManager manager = run(AudioplayerPlaylistManager.class,
				AudioplayerPlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "songs.json"));
		// Index 2 comes after the two broadcasts from expanding.
		assertEquals("PLAYLIST_LOADED", heard.get(2));
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(manager));
		Playlist loaded = AudioplayerPlaylistManager.getPlaylist();
		assertEquals("songs", loaded.id);
		assertEquals("Songs", loaded.title);
		String[] titles = manager.getResources().getStringArray(R.array.playlist_titles);
		String[] files = manager.getResources().getStringArray(R.array.playlist_files);
		assertEquals(titles.length, loaded.tracks.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], loaded.tracks.get(i).title);
			assertEquals(files[i], loaded.tracks.get(i).url);
		}
	}

	@Test
	public void loadOfAnOldFileWithAMaxAgeIsStale() throws Exception {
		AudioplayerPlaylistManager.setPlaylist(new Playlist("songs", "Songs"));
		run(AudioplayerPlaylistManager.class, expandIntent(PREFIX, "old.json"));
		// The sleep makes the saved file at least 20 ms old, past the 10 ms maximum age given
		// below.
		Thread.sleep(20);
		// Listening starts only now, so the expand's broadcasts are not recorded.
		List<String> heard = listen(PREFIX);
		run(AudioplayerPlaylistManager.class,
				intent(PREFIX, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), heard);
	}

	@Test
	public void failuresAndCancelAreReportedAsErrors() throws Exception {
		List<String> heard = listen(PREFIX);
		AudioplayerPlaylistManager.setPlaylist(null);
		// An empty file name fails the LOAD, and SAVE with no playlist in memory fails as well.
		run(AudioplayerPlaylistManager.class, intent(PREFIX, "LOAD", ""), intent(PREFIX, "SAVE", "songs.json"));
		assertEquals(List.of("ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), heard);

		AudioplayerPlaylistManager manager = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
		// CANCEL is delivered through onStartCommand before the load is handled, and the load then
		// reports CANCELLED_LOADING.
		manager.onStartCommand(intent(PREFIX, "CANCEL", null), 0, 1);
		manager.onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(manager, "songs.json"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ERROR CANCELLED_LOADING", heard.get(2));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.readStatus(manager));
	}

	@Test
	public void everyOtherManagerExpandsSavesAndLoads() throws Exception {
		String[] ids = { "1581538996_5b057d63b9", "1581539204_b53fbacca5", "1581539464_884860f482",
				"1581539710_ec81e29e9d", "1581540017_b9d8e14128", "1581540665_750975d5dc",
				"1581541299_30290c18a2", "1581542762_2cf54504a3", "1593465248_7f5f35d6f3",
				"1593465700_8b45ce9f88", "1593466171_2247eaa995" };
		for (String id : ids) {
			@SuppressWarnings("unchecked")
			Class<IntentService> type = (Class<IntentService>) Class.forName(
					"com.elrizo.BollywoodSongs2020.Audioplayer_" + id + "_PlaylistManager");
			String prefix = "com.elrizo.BollywoodSongs2020.Audioplayer_" + id + ".PlaylistManager.";
			Method setter = null;
			Method getter = null;
			Method statusReader = null;
			for (Method method : type.getDeclaredMethods()) {
				// The static accessors are found by shape: a static set method taking a Playlist,
				// a static method with no arguments returning one, and any method returning
				// PlaylistStatus, which is invoked statically with a Context as the status reader.
				if (Modifier.isStatic(method.getModifiers()) && method.getName().startsWith("set")
						&& method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class) {
					setter = method;
				} else if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0
						&& method.getReturnType() == Playlist.class) {
					getter = method;
				} else if (method.getReturnType() == PlaylistStatus.class) {
					statusReader = method;
				}
			}
			setter.setAccessible(true);
			getter.setAccessible(true);
			statusReader.setAccessible(true);
			List<String> heard = listen(prefix);
			setter.invoke(null, new Playlist(id, "Songs " + id));
			run(type, expandIntent(prefix, id + ".json"));
			// Each manager must also hand its expanded playlist to AudioService.
			assertSame(id, getter.invoke(null), AudioService.playlist);
			setter.invoke(null, (Playlist) null);
			// With the playlist cleared, SAVE fails first and LOAD then restores it from the
			// expanded file, giving the four broadcasts checked next.
			run(type, intent(prefix, "SAVE", id + ".copy.json"), intent(prefix, "LOAD", id + ".json"));
			assertEquals(id, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR ERROR_SAVING", "PLAYLIST_LOADED"), heard);
			Playlist loaded = (Playlist) getter.invoke(null);
			assertEquals(id, id, loaded.id);
			// Every one of these managers expands to three tracks.
			assertEquals(id, 3, loaded.tracks.size());
			assertEquals(id, PlaylistStatus.FRESH, statusReader.invoke(null, RuntimeEnvironment.getApplication()));
			// After the load the playlist is back in memory, so the same SAVE now succeeds as the
			// fifth broadcast and writes the copy file.
			run(type, intent(prefix, "SAVE", id + ".copy.json"));
			assertEquals(id, "PLAYLIST_SAVED", heard.get(4));
			assertTrue(id, RuntimeEnvironment.getApplication().getFileStreamPath(id + ".copy.json").exists());
		}
	}
}
