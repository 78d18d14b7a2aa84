/*
 * Drives AudioCacheService end to end under Robolectric against a loopback HTTP server. Each test
 * goes through ServiceHost: calls such as queueDownload or saveCache only queue work, and host.run
 * or host.startService has to come before any assertion on broadcasts, files or item state.
 * makeCurrent and download are the usual first steps; they name the file the service saves its
 * cache map to, and each test uses its own name.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Twenty thousand zero bytes, sent as the body of every response; tests compare the file
	 * length and the progress maximum against this length.
	 */
	private static final byte[] SOUND = new byte[20000];
	/**
	 * Counts the requests the server handles, so a test can tell whether a repeated download
	 * reached the network.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private ServiceHost host;
	private AudioCacheService service;

	@Before
	public final void setUp() throws Exception
	{
		// Port 0 lets the system pick a free loopback port; url reads that port back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
		{
			requests.incrementAndGet();
			// Only paths ending in .html are served as text/html, which failedDownloadsGiveErrors
			// uses to get a download rejected.
			exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/ogg");
			exchange.sendResponseHeaders(200, SOUND.length);
			exchange.getResponseBody().write(SOUND);
			exchange.close();
		});
		server.start();
		host = new ServiceHost();
		service = host.bindAudioCache();
	}

	@After
	public final void tearDown()
	{
		host.close();
		server.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Switches the service's current file and waits for it to settle; as loadBringsTheItemsBack
	 * checks, a fresh name sends one ERROR broadcast, which later broadcast indices allow for.
	 */
	private void makeCurrent(String fileName) throws Exception
	{
		service.setCurrentFile(fileName, false);
		host.run();
	}

	/**
	 * Makes fileName current, queues the URL for path and runs until done, then returns that full
	 * URL for later lookups.
	 */
	private String download(String fileName, String path) throws Exception
	{
		makeCurrent(fileName);
		assertTrue(service.queueDownload(url(path)));
		host.run();
		return url(path);
	}

	private Intent intent(String action, String extra, String value)
	{
		return new Intent(action, null, host.application, AudioCacheService.class).putExtra(extra, value);
	}

	@Test
	public final void startCreatesTheChannelAndRegistersTheReceivers() throws Exception
	{
		NotificationManager notificationManager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
		// Starting the service has already created the low-importance audio_cache channel.
		assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel("audio_cache").getImportance());
		final String uri = url("/bell.ogg");
		// A DOWNLOADING broadcast in the downloader's namespace is expected to be relayed as
		// BROADCAST_DOWNLOADING and to mark the item DOWNLOADING, which shows that the start
		// registered its receiver.
		LocalBroadcastManager.getInstance(host.application).sendBroadcast(
				new Intent("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
				.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", ""));
		host.run();
		assertEquals(uri, host.received(AudioCacheService.BROADCAST_DOWNLOADING).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(uri).state);
	}

	@Test
	public final void downloadCachesTheSound() throws Exception
	{
		makeCurrent("download");
		// Records the notification's progress maximum at each PROGRESS broadcast; the content
		// length, 20000 here, should be among the values.
		final List<Integer> progressMax = new ArrayList<Integer>();
		IntentFilter filter = new IntentFilter("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
				progressMax.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
			}
		}, filter);
		// The service is expected to send this PendingIntent when AUTOPLAY is set; it appears as
		// the first broadcast on the shadow application.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		final String uri = url("/bell.ogg");
		// host.startService runs until everything is idle, so every assertion below sees the
		// finished download.
		host.startService(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri)
				.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true)
				.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplay));

		assertEquals(uri, host.received(AudioCacheService.BROADCAST_DOWNLOADING).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		Intent downloaded = host.received(AudioCacheService.BROADCAST_DOWNLOADED).get(0);
		assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		CacheItem item = service.getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		// The cached file takes the URL's last path segment as its name, inside the cache
		// directory.
		assertEquals(new File(service.getCacheDirectory(), "bell.ogg").getPath(), item.path);
		assertEquals(SOUND.length, new File(item.path).length());
		assertTrue(progressMax.contains(SOUND.length));
		assertEquals("autoplay", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
		// Finishing the download also saved the map under the current file name.
		assertEquals("download", host.received(AudioCacheService.BROADCAST_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(host.application.getFileStreamPath("download").exists());
		// The service left the foreground once the work was done.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public final void cachedSoundIsNotFetchedAgain() throws Exception
	{
		final String uri = download("again", "/chime.ogg");
		// Requests made so far; queueing the same URI again must not add to this count.
		final int fetched = requests.get();
		service.queueDownload(uri);
		host.run();
		assertEquals(fetched, requests.get());
		// A URI that is already cached gets ALREADY_IN_CACHE with its existing path, and its item
		// goes back to READY.
		assertEquals(service.getFilePath(uri), host.received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public final void failedDownloadsGiveErrors() throws Exception
	{
		final String page = download("failed", "/page.html");
		// Index 1 is used because index 0 is the ERROR from making "failed" current; this message
		// names the rejected content type.
		assertTrue(host.received(AudioCacheService.BROADCAST_ERROR).get(1).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
		// No partial file is left at the pending path.
		assertFalse(new File(service.getPendingPath(page)).exists());

		int closedPort;
		// Binds a free port and closes it straight away, so a connection to it is expected to be
		// refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closedPort = socket.getLocalPort();
		}
		final String unreachable = "http://127.0.0.1:" + closedPort + "/gone.ogg";
		service.queueDownload(unreachable);
		host.run();
		// Three ERRORs in all: the fresh file name, the HTML page and the refused connection.
		assertEquals(3, host.received(AudioCacheService.BROADCAST_ERROR).size());
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(unreachable).state);
		assertFalse(service.isCached(unreachable));
	}

	@Test
	public final void deleteRemovesTheCachedSound() throws Exception
	{
		final String uri = download("delete", "/drum.ogg");
		final String path = service.getFilePath(uri);
		// ACTION_DELETE removes the file and clears the cached flag but keeps the item, now READY,
		// and reports the old path in DELETED.
		host.startService(intent(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
		assertEquals(path, host.received(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// A second delete has nothing left to remove and returns false.
		assertFalse(service.deleteCached(uri));
	}

	@Test
	public final void saveWritesTheCurrentFile() throws Exception
	{
		makeCurrent("save");
		// setItemFlag alone does not count as a change, so the ONLY_IF_CHANGED save below is
		// expected to send no SAVED.
		service.setItemFlag(url("/horn.ogg"), true);
		host.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.application, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
		assertTrue(host.received(AudioCacheService.BROADCAST_SAVED).isEmpty());
		// Without the extra, the save happens and writes the file under the current name.
		host.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.application, AudioCacheService.class));
		assertEquals("save", host.received(AudioCacheService.BROADCAST_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(host.application.getFileStreamPath("save").exists());
	}

	@Test
	public final void loadBringsTheItemsBack() throws Exception
	{
		makeCurrent("load");
		// The fresh name sent one ERROR broadcast.
		assertEquals(1, host.received(AudioCacheService.BROADCAST_ERROR).size());
		final String uri = url("/whistle.ogg");
		service.setItemFlag(uri, true);
		service.saveCache("load");
		host.run();
		// putCache stores null for "load"; switching away and back is then expected to send LOADED
		// and bring the flag back from the saved file.
		AudioCacheService.putCache("load", null);
		makeCurrent("load-other");
		// The other file's map does not know the URI.
		assertFalse(service.isCached(uri));
		makeCurrent("load");
		assertEquals("load", host.received(AudioCacheService.BROADCAST_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.isCached(uri));
		// ACTION_LOAD_CACHE with no file name sends a second LOADED.
		host.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.application, AudioCacheService.class));
		assertEquals(2, host.received(AudioCacheService.BROADCAST_LOADED).size());
	}

	@Test
	public final void lookupsFollowTheDownload() throws Exception
	{
		makeCurrent("lookup");
		final String uri = url("/bird.ogg");
		// These checks run before host.run, so the item is still QUEUED and its file path is
		// pending under the cache directory.
		service.queueDownload(uri);
		assertTrue(service.containsItem(uri));
		assertFalse(service.isCached(uri));
		assertEquals(service.getFilePath(uri), service.getPendingPath(uri));
		assertTrue(service.getPendingPath(uri).startsWith(service.getCacheDirectory()));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);
		host.run();
		// Once the file is cached, the pending path is empty.
		assertEquals("", service.getPendingPath(uri));
		assertTrue(service.isCached(uri));
		// An unknown URI is not in the map, and getItem returns an uncached item for it.
		assertFalse(service.containsItem(url("/unknown.ogg")));
		assertFalse(service.getItem(url("/unknown.ogg")).cached);
	}

	@Test
	public final void itemChangesAreBroadcast() throws Exception
	{
		final String uri = url("/bell.ogg");
		// Each state change sends STATUS_CHANGE with the state's name and the URI in EXTRA_FILE;
		// setProgressState sets the progress to 40 and then the state, so the two broadcasts
		// arrive in this order.
		service.setItemState(uri, CacheItem.CacheState.QUEUED);
		service.setProgressState(uri, 40, CacheItem.CacheState.DOWNLOADING);
		host.run();
		List<Intent> changes = host.received(AudioCacheService.BROADCAST_STATUS_CHANGE);
		assertEquals("QUEUED", changes.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals("DOWNLOADING", changes.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals(uri, changes.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals(40, service.getItem(uri).progress);
		// These setters take effect at once, with no host.run needed.
		service.setProgress(uri, 70);
		service.setItemFlag(uri, true);
		assertEquals(70, service.getItem(uri).progress);
		assertTrue(service.isCached(uri));
	}

	@Test
	public final void downloadForAFormerFileIsRecordedThere() throws Exception
	{
		makeCurrent("former");
		final String uri = url("/gong.ogg");
		// Queued while "former" is current, but run only after the switch to "latter".
		service.queueDownload(uri);
		makeCurrent("latter");
		assertEquals(uri, host.received(AudioCacheService.BROADCAST_DOWNLOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// The result is written into the map saved under "former", read here straight from disk,
		// and not into the map for "latter".
		assertTrue(AudioCacheMap.read(host.application.getFileStreamPath("former")).isCached(uri));
		assertFalse(service.isCached(uri));
	}

	@Test
	public final void sizeLimitDropsTheLeastRecentlyUsed() throws Exception
	{
		final String first = download("limit", "/one.ogg");
		final String second = url("/two.ogg");
		// Both URIs are downloaded and cached before the fillers arrive.
		service.queueDownload(second);
		host.run();
		final String firstPath = service.getItem(first).path;
		final String secondPath = service.getItem(second).path;
		// Replaces the second sound's file with a non-empty directory, so File.delete on that path
		// fails.
		new File(secondPath).delete();
		new File(secondPath, "kept").mkdirs();
		// Adding defaultCacheSize filler entries is expected to push both downloaded URIs, the
		// least recently used, out of the map.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); ++i)
			service.setItemState(url("/filler" + i), CacheItem.CacheState.READY);
		host.run();
		assertFalse(new File(firstPath).exists());
		assertFalse(service.containsItem(first));
		// The first file was deleted and reported in a DELETED broadcast.
		assertEquals(first, host.received(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(service.containsItem(second));
		List<Intent> errors = host.received(AudioCacheService.BROADCAST_ERROR);
		// The failed delete of the second path is reported as the last ERROR.
		assertEquals("Unable to delete file " + secondPath, errors.get(errors.size() - 1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public final void mergeAndDeleteJoinsAnotherFile() throws Exception
	{
		makeCurrent("merge-other");
		final String other = url("/rain.ogg");
		// Saves one cached URI under "merge-other" before switching to "merge".
		service.setItemFlag(other, true);
		service.saveCache("merge-other");
		host.run();
		makeCurrent("merge");
		final String own = url("/wind.ogg");
		service.setItemFlag(own, true);
		AudioCacheService.putCache("merge-other", null);
		// AudioCacheLoader with MERGE_AND_DELETE is expected to fold "merge-other" into the
		// current map, keep the map's own items, and then delete that file.
		host.startService(new Intent(host.application, AudioCacheLoader.class)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "merge-other")
				.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true));
		assertTrue(service.isCached(other));
		assertTrue(service.isCached(own));
		assertEquals("merge-other", host.received(AudioCacheService.BROADCAST_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertFalse(host.application.getFileStreamPath("merge-other").exists());
		// Once the file is deleted, that name counts as not found.
		assertTrue(AudioCacheService.wasNotFound(host.application, "merge-other"));
	}
}
