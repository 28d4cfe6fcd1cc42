/*
 * Robolectric tests of AudioCacheService that download from a loopback HTTP server, then check the
 * cache files, the saved cache maps and the local broadcasts sent along the way. setUp clears the
 * static map registry, starts the server and registers one receiver that appends each heard
 * action, minus the package prefix, to heard, so tests can compare the exact sequence. Tests get
 * the service through startService, feed it action intents via onStartCommand and call
 * AppHost.runStartedServices before asserting. tearDown destroys every service and releases any
 * response still held back, then stops the server.
 */
package com.elrizo.BollywoodSongs2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String APP = "com.elrizo.BollywoodSongs2020.";
	/**
	 * Body of every successful response: 40000 bytes sent as two writes of 20000, so a cached file
	 * equals it byte for byte only if both halves arrived.
	 */
	static final byte[] AUDIO = new byte[40000];
	/**
	 * Counted down once the first half of a /slow response has been flushed, so a test knows the
	 * transfer is under way.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Holds back the second half of a /slow response until a test or tearDown counts it down; the
	 * server thread gives up waiting after 10 seconds.
	 */
	private final CountDownLatch slowGoOn = new CountDownLatch(1);
	private final List<String> heard = new ArrayList<>();
	/**
	 * Every controller that startService builds, kept so tearDown can destroy each one.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the registry is static and outlives each test's application
		for (String name : new String[] { "cache.json", "a.json", "b.json" }) {
			// Null drops the map held for that name, so no map loaded or saved by an earlier test
			// is still in memory.
			AudioCacheService.putCacheMap(name, null);
		}
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean html = path.endsWith(".html");
			// Any path starting with /missing gets 404, and the length -1 means no body is sent at
			// all.
			if (path.startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// Paths ending in .html are served as text/html so the refusal of a non-audio type
				// can be tested; everything else is audio/mpeg.
				exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
				// The full 40000-byte length is declared up front, while only the first half is
				// written and flushed here, so a client reading a /slow body gets partial data and
				// then stalls.
				exchange.sendResponseHeaders(200, AUDIO.length);
				exchange.getResponseBody().write(AUDIO, 0, 20000);
				exchange.getResponseBody().flush();
				if (path.startsWith("/slow")) {
					slowStarted.countDown();
					try {
						slowGoOn.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException exc) {
						Thread.currentThread().interrupt();
					}
				}
				exchange.getResponseBody().write(AUDIO, 20000, 20000);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		// The filter matches each AudioCache broadcast plus the FileDownloader's progress and
		// cancel broadcasts; an action outside this list never reaches heard.
		for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" }) {
			filter.addAction(APP + "AudioCache.broadcast." + name);
		}
		filter.addAction(APP + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(APP + "FileDownloader.broadcast.CANCELLED");
		// A filter matches an intent only if every category the intent carries is in the filter,
		// so this admits broadcasts tagged with the default category as well as those with none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				heard.add(action.substring(APP.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// the local broadcast manager is static too: its receivers must not outlive the test
		for (ServiceController<AudioCacheService> service : services) {
			service.destroy();
		}
		// Releasing the latch lets a server thread stuck in a /slow response finish before stop(0)
		// shuts the server down without delay.
		slowGoOn.countDown();
		server.stop(0);
	}

	/** Starts and binds the service as the host does. */
	@SuppressWarnings("unchecked")
	AudioCacheService startService() {
		Intent start = new Intent(APP + "AudioCache.action.START");
		// Start flags 0 and start id 1; the controller is recorded before binding so tearDown
		// destroys it even if the bind fails.
		services.add(Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1));
		// Binds with the same START intent and unwraps the binder to reach the running instance,
		// which the tests then call directly.
		return ((ServiceBinder<AudioCacheService>) services.get(services.size() - 1).get().onBind(start)).getService();
	}

	static Intent action(String name, String uri) {
		return new Intent(APP + "AudioCache.action." + name).putExtra(APP + "extra.FROM_URI", uri);
	}

	/** Idles the main looper until the condition holds, for background work such as FileDeleter. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 milliseconds for up to 10 seconds, idling the main looper each time so
		// results posted from background threads are delivered; the final assert fails the test on
		// timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void downloadCachesTheFileAndSavesTheMap() throws Exception {
		AudioCacheService service = startService();
		service.openFile("cache.json");
		String uri = base + "song.mp3";
		// An immutable broadcast PendingIntent handed to the service with the AUTOPLAY flag, so
		// the test can check later that it was fired.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(action("DOWNLOAD", uri).putExtra(APP + "extra.AUTOPLAY", true)
				.putExtra(APP + "extra.AUTOPLAY_INTENT", autoplay), 0, 2);
		AppHost.runStartedServices();

		// ERROR: cache.json is not found when it is opened
		assertEquals(List.of("AudioCache.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.PROGRESS",
				"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"), heard);
		assertTrue(service.isCached(uri));
		assertTrue(service.getFilePath(uri).startsWith(service.getCacheDirectory()));
		assertTrue(service.getFilePath(uri).endsWith(".mp3"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		// The autoplay PendingIntent was sent: its action is the first broadcast the shadow
		// application recorded.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// a new service instance, with no map in memory, reads the saved one
		AudioCacheService.putCacheMap("cache.json", null);
		AudioCacheService next = startService();
		next.openFile("cache.json");
		// LOAD_CACHE makes the new instance read cache.json from storage, since the registry entry
		// was just cleared.
		next.onStartCommand(new Intent(APP + "AudioCache.action.LOAD_CACHE"), 0, 2);
		AppHost.runStartedServices();
		assertEquals("AudioCache.broadcast.LOADED", heard.get(heard.size() - 1));
		assertTrue(next.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, next.getCacheItem(uri).status);

		// asked again, the cached file starts no download and leaves no foreground notification
		service.onStartCommand(action("DOWNLOAD", uri), 0, 3);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedAndFailedDownloadsEndInError() throws Exception {
		AudioCacheService service = startService();
		service.openFile("cache.json");
		AppHost.runStartedServices();
		// One URI is refused for its text/html type and the other fails with HTTP 404; heard is
		// cleared for each URI so the ERROR must come from that download.
		for (String uri : new String[] { base + "page.html", base + "missing.mp3" }) {
			heard.clear();
			service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
			AppHost.runStartedServices();
			assertTrue(uri, heard.contains("AudioCache.broadcast.ERROR"));
			assertEquals(uri, CacheItem.Status.ERROR, service.getCacheItem(uri).status);
			assertFalse(uri, service.isCached(uri));
			assertFalse(uri, new File(service.getFilePath(uri)).exists());
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		AudioCacheService service = startService();
		String uri = base + "slow.mp3";
		service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
		// The FileDownloader request is taken off the started-service queue instead of being run,
		// so the test can run it on a thread of its own.
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		// onHandleIntent blocks while the server holds back the second half, so it runs on a
		// worker while this thread cancels.
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		// Both the first half having been sent and the item being marked DOWNLOADING must hold
		// before cancelling, so the cancel hits a transfer that has really started.
		await(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);

		service.cancelDownload(uri);
		// cancelDownload queues another start request to FileDownloader, which is delivered here
		// through onStartCommand while the worker is still blocked mid-transfer.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Only now is the second half sent, letting the worker continue and return.
		slowGoOn.countDown();
		worker.join(10000);
		// Idling delivers the broadcasts the worker posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.contains("FileDownloader.broadcast.CANCELLED"));
		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesACachedFile() throws Exception {
		AudioCacheService service = startService();
		String uri = base + "song.mp3";
		service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
		AppHost.runStartedServices();
		String path = service.getFilePath(uri);
		assertTrue(new File(path).exists());

		// DELETE completes in the background, so the test waits for the DELETED broadcast instead
		// of checking at once.
		service.onStartCommand(action("DELETE", uri), 0, 3);
		await(() -> heard.contains("AudioCache.broadcast.DELETED"));
		assertFalse(service.isCached(uri));
		assertFalse(new File(path).exists());
	}

	@Test
	public void openFileSavesTheOutgoingMapAndLoadIfNotFoundMergesOnce() throws Exception {
		AudioCacheService service = startService();
		service.openFile("a.json");
		String uri = base + "song.mp3";
		service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
		AppHost.runStartedServices();
		// A QUEUED item with no file, to show that saving keeps entries that are not yet cached.
		service.setItemState(base + "queued.mp3", CacheItem.Status.QUEUED);

		// Switching to b.json writes the outgoing a.json map to storage and leaves the service
		// with a map that lacks the earlier download.
		service.openFile("b.json");
		AppHost.runStartedServices();
		AudioCacheMap saved = AudioCacheMap.read(app, "a.json");
		assertTrue(saved.isCached(uri));
		assertEquals(CacheItem.Status.QUEUED, saved.getStatus(base + "queued.mp3"));
		assertFalse(service.isCached(uri));

		// loadIfNotFound merges a.json into the current map; a.json is then removed, so the second
		// call finds nothing and starts no service.
		service.loadIfNotFound("a.json");
		AppHost.runStartedServices();
		assertTrue(service.isCached(uri));
		await(() -> !app.getFileStreamPath("a.json").exists());
		service.loadIfNotFound("a.json");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		AudioCacheService service = startService();
		service.openFile("a.json");
		AppHost.runStartedServices();
		String uri = base + "song.mp3";
		service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
		// The download request is captured before switching files and replayed afterwards, to show
		// its result goes to the map it was started for.
		Intent download = shadowOf(app).getNextStartedService();
		service.openFile("b.json");
		AppHost.runStartedServices();
		heard.clear();

		app.startService(download);
		AppHost.runStartedServices();
		assertTrue(AudioCacheMap.read(app, "a.json").isCached(uri));
		assertTrue(heard.contains("AudioCache.broadcast.DOWNLOADED"));
		// The current b.json map is left untouched even though DOWNLOADED was still broadcast.
		assertFalse(service.isCached(uri));
	}

	@Test
	public void mapPastItsCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// Capacity 2, with a listener that records each eviction as "uri ok".
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, ok) -> deleted.add(fromUri + " " + ok));
		new File(map.getCacheDirectory()).mkdirs();
		for (String uri : new String[] { "http://a/1.mp3", "http://a/2.mp3" }) {
			map.setFileName(uri, map.generateFileName(uri));
			map.setCached(uri, true);
			new FileOutputStream(map.getFilePath(uri)).close();
		}
		String second = map.getFilePath("http://a/2.mp3");
		// Reading entry 1 makes it the most recently used, so the order becomes 2 then 1.
		assertTrue(map.isCached("http://a/1.mp3"));
		// A third tracked entry exceeds the capacity of 2, so the least recently used entry 2 is
		// evicted: its file is deleted with ok true and it is no longer tracked, while entry 1 and
		// its file stay.
		map.setStatus("http://a/3.mp3", CacheItem.Status.QUEUED);
		assertEquals(List.of("http://a/2.mp3 true"), deleted);
		assertFalse(new File(second).exists());
		assertFalse(map.isTracked("http://a/2.mp3"));
		assertTrue(new File(map.getFilePath("http://a/1.mp3")).exists());
	}
}
