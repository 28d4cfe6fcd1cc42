/*
 * Robolectric tests of AudioplayerActivity's track list and track-info dialog, and of
 * ColumnGridLayoutManager's span count. serve starts a loopback HTTP server that returns a tagged
 * MP3 body for tagged.mp3, a bare frame for plain.mp3 and 404 for anything else; tagged builds
 * such bodies as ID3v2 tags. chooseTrack saves a one-track playlist, launches the screen, taps the
 * row and polls the main looper until the track info is ready or a toast appears, after which
 * tests read the dialog's fields. stop shuts the server and destroys every activity launched.
 */
package com.elrizo.BollywoodSongs2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	private final List<ActivityController<?>> activities = new ArrayList<>();
	private HttpServer server;
	private String base;

	/** An ID3v2 tag of the given version with the given text frames (id, text, ...), then audio. */
	static byte[] tagged(int version, int encoding, String charset, String... frames) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each frame is a 4-byte id, a 4-byte size, two zero flag bytes, an encoding byte and the
		// text; the size counts the encoding byte, so "Lata" in ISO-8859-1 gives size 5 and a
		// 15-byte frame.
		for (int i = 0; i < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes(charset);
			int size = text.length + 1;
			body.write(frames[i].getBytes(StandardCharsets.ISO_8859_1));
			// Version 4 writes the size synchsafe, 7 bits per byte, so up to 16383; version 3
			// writes it big-endian in the last byte alone, which holds only sizes under 256.
			body.write(version == 4 ? new byte[] { 0, 0, (byte) (size >> 7), (byte) (size & 0x7f) }
					: new byte[] { 0, 0, 0, (byte) size });
			body.write(new byte[] { 0, 0, (byte) encoding });
			body.write(text);
		}
		int size = body.size();
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// The 10-byte header holds "ID3", the version, a zero revision and flags, and the tag
		// size, synchsafe and not counting the header; the four frames served by serve total
		// 15+19+16+15 = 65 bytes, written as 0 and 65.
		tag.write(new byte[] { 'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f) });
		body.writeTo(tag);
		// Four bytes of an MPEG audio frame header follow the tag as its audio.
		tag.write(new byte[] { (byte) 0xff, (byte) 0xfb, 0x10, 0 });
		return tag.toByteArray();
	}

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// An ID3v2.3 tag in ISO-8859-1 with artist, album, genre and year frames but no title
		// frame.
		final byte[] tagged = tagged(3, 0, "ISO-8859-1", "TPE1", "Lata", "TALB", "Classics", "TCON", "Filmi", "TYER", "1965");
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/tagged.mp3") ? tagged
					: exchange.getRequestURI().getPath().equals("/plain.mp3") ? new byte[] { (byte) 0xff, (byte) 0xfb, 0x10, 0 }
					: null;
			// A length of -1 sends no body, so unknown paths get a bare 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		server.stop(0);
		// the local broadcast manager is static: its receivers must not outlive the test
		for (ActivityController<?> activity : activities) {
			activity.destroy();
		}
	}

	AudioplayerActivity launch() {
		activities.add(Robolectric.buildActivity(AudioplayerActivity.class).setup());
		return (AudioplayerActivity) activities.get(activities.size() - 1).get();
	}

	static RecyclerView trackList(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		// Measuring and laying out the decor view at 480 by 800 pixels makes the RecyclerView
		// create its row views, which the tests read by child index.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Starts the screen on a saved playlist with one track at the url, and chooses that track. */
	AudioplayerActivity chooseTrack(String url) throws Exception {
		Playlist playlist = new Playlist("test", "Test");
		playlist.tracks.add(new AudioItem("Song", url, "A song", "audio/mpeg"));
		// Saving under PLAYLIST_FILENAME before launch makes the screen list this single track.
		new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), AudioplayerActivity.PLAYLIST_FILENAME);
		AudioplayerActivity activity = launch();
		AppHost.runStartedServices();
		trackList(activity).getChildAt(0).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		long end = System.currentTimeMillis() + 10000;
		// Stops on whichever comes first: the info being ready, any toast (the error path), or 10
		// seconds.
		while (!activity.trackInfoReady && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void firstStartListsTheSampleTracksAndTheNextLoadsThemFromTheSavedFile() throws Exception {
		launch();
		AppHost.runStartedServices();
		// On the first launch no playlist exists yet, so the sample tracks are built and saved.
		assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

		// Clearing the static playlist makes the second launch read it back from the saved file,
		// which reports FRESH.
		AudioplayerPlaylistManager.setPlaylist(null);
		AudioplayerActivity activity = launch();
		AppHost.runStartedServices();
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(activity));
		RecyclerView list = trackList(activity);
		String[] titles = activity.getResources().getStringArray(R.array.playlist_titles);
		String[] descriptions = activity.getResources().getStringArray(R.array.playlist_descriptions);
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(list.getChildAt(i), android.R.id.text1));
			assertEquals(descriptions[i], text(list.getChildAt(i), android.R.id.text2));
		}
	}

	@Test
	public void taggedTrackShowsItsInfo() throws Exception {
		AudioplayerActivity activity = chooseTrack(base + "tagged.mp3");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The title and description come from the playlist item, since the tag has no title frame;
		// artist, album and year come from the tag.
		assertEquals("Title: Song", text(dialog.getWindow().getDecorView(), R.id.info_title));
		assertEquals("Artist: Lata", text(dialog.getWindow().getDecorView(), R.id.info_artist));
		assertEquals("Album: Classics", text(dialog.getWindow().getDecorView(), R.id.info_album));
		assertEquals("Year: 1965", text(dialog.getWindow().getDecorView(), R.id.info_year));
		assertEquals("Description: A song", text(dialog.getWindow().getDecorView(), R.id.info_description));
		assertTrue(activity.trackInfoReady);
	}

	@Test
	public void fileWithAnId3v24Utf16TagIsRead() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track.mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Version 4 with encoding 1; Java's UTF-16 writes a byte-order mark first, so
			// "Kishore" takes 16 bytes and its frame size is 17. The year uses the TDRC frame of
			// version 2.4.
			out.write(tagged(4, 1, "UTF-16", "TPE1", "Kishore", "TDRC", "1971"));
		}
		// A file URI, so the info is read from local storage rather than from the server.
		chooseTrack(file.toURI().toString());
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Artist: Kishore", text(dialog, R.id.info_artist));
		assertEquals("Year: 1971", text(dialog, R.id.info_year));
	}

	@Test
	public void untaggedTrackShowsItsTitleWithBlanks() throws Exception {
		chooseTrack(base + "plain.mp3");
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Title: Song", text(dialog, R.id.info_title));
		// With no tag, the fields that would come from it keep just their labels.
		assertEquals("Artist: ", text(dialog, R.id.info_artist));
		assertEquals("Year: ", text(dialog, R.id.info_year));
	}

	@Test
	public void httpErrorRecordsTheMessageAndShowsTheToast() throws Exception {
		AudioplayerActivity activity = chooseTrack(base + "missing.mp3");
		// The assertion message is the recorded error itself, shown when it does not start with
		// the status line.
		assertTrue(activity.trackInfoError, activity.trackInfoError.startsWith("HTTP 404"));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	int spanCountAtWidth(int width) {
		activities.add(Robolectric.buildActivity(Activity.class).setup());
		Activity activity = activities.get(activities.size() - 1).get();
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		recycler.setLayoutManager(manager);
		// The list gets a fixed width in pixels; an exact child size overrides the 480-pixel
		// window when trackList lays it out.
		activity.setContentView(recycler, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();
		trackList(activity);
		// Fires the global layout listeners explicitly after layout, then reads the span count the
		// manager ended with.
		recycler.getViewTreeObserver().dispatchOnGlobalLayout();
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1200dp-h900dp-large-mdpi")
	public void largeScreenSpanCountFollowsTheListWidth() {
		// At 1600 pixels on a large mdpi screen the manager settles on 4 columns instead of the 3
		// it was given.
		assertEquals(4, spanCountAtWidth(1600));
		// attached again at the same width, it keeps the same count
		RecyclerView recycler = trackList(activities.get(activities.size() - 1).get());
		ViewGroup content = (ViewGroup) recycler.getParent();
		// Detaching the list and adding it back at the same width must leave the count unchanged.
		content.removeView(recycler);
		content.addView(recycler);
		assertEquals(4, ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount());
	}

	@Test
	public void normalScreenKeepsTheGivenSpanCount() {
		// The default qualifiers are not a large screen, so the count stays at the constructor's 3
		// even at 1600 pixels.
		assertEquals(3, spanCountAtWidth(1600));
	}
}
