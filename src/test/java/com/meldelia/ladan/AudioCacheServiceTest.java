/*
 * Tests the audio cache service with Robolectric, driving it by start commands and direct API
 * calls and checking the local broadcasts it sends. Robolectric does not run the intent services
 * it starts, so runStartedServices runs each one by hand in start order. A loopback HTTP server
 * supplies the downloads. Each test builds a fresh service and registers a receiver that collects
 * the service's broadcasts.
 */
package com.meldelia.ladan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the service's command actions, broadcast actions and extras. Tests join them
     * with a name such as START or LOADED.
     */
    private static final String ACTION = "com.meldelia.ladan.AudioCache.action.";
    private static final String BROADCAST = "com.meldelia.ladan.AudioCache.broadcast.";
    private static final String EXTRA = "com.meldelia.ladan.extra.";
    /**
     * 200000 zero bytes, more than one 65536-byte read, so a download takes several reads and
     * several PROGRESS broadcasts.
     */
    private static final byte[] SONG = new byte[200000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Holds the /slow response mid-body until counted down. tearDown counts it down too, so a
     * waiting server thread always ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * The Accept header of the last request the server got, checked after a download.
     */
    private String acceptHeader;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Only these AudioCache names are collected. The worker services' own broadcasts use other
        // action names and are not.
        for (String name : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                                          "DELETED", "SAVED", "LOADED" }) {
            filter.addAction(BROADCAST + name);
        }
        // The services add CATEGORY_DEFAULT to each broadcast, and an IntentFilter matches only
        // when it lists every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create runs only onCreate, so each test calls startCommand or onStartCommand itself.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create();
        service = controller.get();
        // AsyncTask work, such as FileDeleteTask, runs at once on the calling thread, and its
        // result is handled at the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Released before anything is torn down, so a /slow handler still waiting finishes before
        // the server stops.
        release.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            server.stop(0);
        }
    }

    private static void idle() {
        // LocalBroadcastManager delivers on the main looper, so broadcasts reach the receiver only
        // when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast of the audio cache with this name. */
    private Intent last(String name) {
        // Searches newest first and returns null when none arrived, which the assertNotNull checks
        // rely on.
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    private static Intent command(String action, String extra, String value) {
        return new Intent(ACTION + action).putExtra(EXTRA + extra, value);
    }

    /** Runs each intent service that was started, one after another, as Android would. */
    private void runStartedServices() throws Exception {
        // Idles first, so broadcasts already sent, which may start services, are handled.
        idle();
        Intent intent;
        // Robolectric records each startService call without running it. Taking them in order
        // until none is left also runs services started by earlier ones, so a download followed by
        // its save runs to the end.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Other kinds of service are skipped.
            if (IntentService.class.isAssignableFrom(type)) {
                // create runs onCreate, so the saver and updater enter the foreground as they
                // would on a device.
                Object worker = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
                // Reflection is needed because the class is known only from the intent at run
                // time.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            }
            // Delivers this worker's broadcasts before the next service is taken.
            idle();
        }
    }

    /** A local HTTP server: /song.mp3 is audio, /page is HTML, /broken fails, /slow waits mid-way. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // The /page content type carries a charset parameter, which FileDownloader strips
            // before comparing.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every path declares the full 200000-byte length, and /broken answers 500 with a body
            // anyway.
            exchange.sendResponseHeaders(path.equals("/broken") ? 500 : 200, SONG.length);
            try (OutputStream body = exchange.getResponseBody()) {
                if (path.equals("/slow")) {
                    body.write(SONG, 0, 1000);
                    body.flush();
                    // Blocks the server thread after 1000 bytes, so the client's next read waits
                    // until release.
                    release.await();
                    body.write(SONG, 1000, SONG.length - 1000);
                } else {
                    body.write(SONG);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Test
    public void startMakesChannelAndBindingHandsOutTheApi() {
        // The START handling creates the "audio_cache" channel that the saver's notification is
        // posted on.
        controller.startCommand(0, 1);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheApi> binder = (ServiceBinder<AudioCacheApi>) service.onBind(new Intent());
        assertSame(service, binder.getService());
    }

    @Test
    public void apiSetsItemsAndBroadcastsStatusChanges() {
        String uri = "https://media.test/a.mp3";
        // An unknown URI is not in the cache and reads as a default item with status READY.
        assertFalse(service.isInCache(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        service.setItemStatus(uri, CacheItem.Status.QUEUED);
        service.setItemUsed(uri, true);
        service.setItemProgress(uri, 40);
        // The STATUS_CHANGE broadcast is delivered only here.
        idle();

        CacheItem item = service.getItem(uri);
        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertTrue(item.used);
        assertEquals(40, item.progress);
        // The item is used but has no path, so it has no cached file and its path is "".
        assertFalse(service.hasCachedFile(uri));
        assertEquals("", service.getCachePath(uri));
        Intent change = last("STATUS_CHANGE");
        // The status goes out by its enum name, and the URI under FILE.
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void savedCacheLoadsBackAndUnchangedCacheIsNotSavedAgain() throws Exception {
        String uri = "https://media.test/b.mp3";
        service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        service.setItemUsed(uri, true);
        // ONLY_IF_CHANGED asks the service to skip the save when nothing changed since the last
        // one.
        Intent save = command("SAVE_CACHE", "FILENAME", "c5.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        runStartedServices();
        assertEquals("c5.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // The same request with no change in between starts no saver at all.
        service.onStartCommand(save, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // Unregistering the map makes the load build a fresh one from disk, so the asserts check
        // the file, not the map left in memory.
        AudioCacheService.putCacheMap("c5.cache", null);
        service.onStartCommand(command("LOAD_CACHE", "FILENAME", "c5.cache"), 0, 3);
        runStartedServices();
        CacheItem item = AudioCacheService.getCacheMap("c5.cache").getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.used);
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() throws Exception {
        // A missing file reaches the test as the service's ERROR broadcast. No map is registered,
        // since the loader registers one only after a full read.
        service.onStartCommand(command("LOAD_CACHE", "FILENAME", "missing.cache"), 0, 1);
        runStartedServices();
        assertNotNull(last("ERROR"));
        assertNull(AudioCacheService.getCacheMap("missing.cache"));
    }

    @Test
    public void switchingTheCurrentFileAdoptsItsSavedItems() throws Exception {
        String uri = "https://media.test/c.mp3";
        service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        // Writes the current items to c7.cache, then drops its registered map so the switch must
        // read the file.
        service.saveFile("c7.cache");
        runStartedServices();
        AudioCacheService.putCacheMap("c7.cache", null);

        service.switchCurrentFile("c7.cache", false);
        // Right after the switch, before the loader runs, the current cache lacks the item, which
        // arrives only with LOADED.
        assertFalse(service.isInCache(uri));
        runStartedServices();

        assertEquals("c7.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
    }

    @Test
    public void mergeAndDeleteTakesAnotherFilesItemsAndDeletesIt() throws Exception {
        // Built and saved directly rather than through the service, so other.cache exists only on
        // disk.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("https://media.test/other.mp3", CacheItem.Status.DOWNLOADED);
        other.save(app, "other.cache");
        service.setItemStatus("https://media.test/mine.mp3", CacheItem.Status.QUEUED);

        // Starts the loader directly with MERGE_AND_DELETE set.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices();

        // Afterwards the current cache holds its own item and the merged one. The merged file is
        // gone, the service records it as not found, and its map is unregistered.
        assertEquals("other.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache("https://media.test/other.mp3"));
        assertTrue(service.isInCache("https://media.test/mine.mp3"));
        assertFalse(app.getFileStreamPath("other.cache").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "other.cache"));
        assertNull(AudioCacheService.getCacheMap("other.cache"));
    }

    @Test
    public void downloadForAnOlderCacheFileIsRecordedThere() throws Exception {
        String uri = "https://media.test/d.mp3";
        // Imitates FileDownloader's answer for a download started for older.cache, not for the
        // current file.
        Intent downloaded = new Intent("com.meldelia.ladan.FileDownloader.broadcast.DOWNLOADED")
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", "/music/d.mp3")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "older.cache");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        runStartedServices();

        assertEquals("/music/d.mp3", last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The current cache is left alone. The updater wrote the item into older.cache, which is
        // read back here through a separate map.
        assertFalse(service.isInCache(uri));
        AudioCacheMap older = new AudioCacheMap(null);
        older.load(app, "older.cache");
        assertTrue(older.hasFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, older.getItem(uri).status);
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyItCannot() throws Exception {
        String uri = "https://media.test/e.mp3";
        File file = folder.newFile("e.mp3");
        // Sets the path through the package-visible cacheMap, since the API has no path setter.
        service.cacheMap.setPath(uri, file.getPath());
        service.setItemUsed(uri, true);
        service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        // DELETE runs FileDeleteTask, and idle delivers its result. The item is then reset to
        // READY and unused, and DELETED names the path.
        service.onStartCommand(command("DELETE", "FROM_URI", uri), 0, 1);
        idle();

        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertFalse(service.getItem(uri).used);

        // A folder that still holds a file cannot be deleted, even by root
        String stuck = "https://media.test/f.mp3";
        File full = folder.newFolder("full");
        assertTrue(new File(full, "x").createNewFile());
        service.cacheMap.setPath(stuck, full.getPath());
        service.setItemUsed(stuck, true);
        // The call returns true because the request was taken. The failure arrives as an ERROR
        // broadcast carrying the formatted unable_to_delete_file message.
        assertTrue(service.deleteCachedFile(stuck));
        idle();
        assertEquals(app.getString(R.string.unable_to_delete_file, full.getPath()),
                     last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void downloadFetchesIntoTheCacheSavesItAndAnswersAlreadyCached() throws Exception {
        String uri = serve() + "/song.mp3";
        // Makes c2.cache the current file, so the save that follows the download has a file to
        // write to.
        service.switchCurrentFile("c2.cache", false);
        runStartedServices();
        Intent played = new Intent("com.meldelia.ladan.test.PLAY");
        // The autoplay PendingIntent fired after the download shows up below as the first global
        // broadcast.
        Intent download = command("DOWNLOAD", "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, played, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(download, 0, 1);
        runStartedServices();

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertEquals(uri, last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(item.path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(played.getAction(), shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("c2.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The service has left the foreground once the download and save are over.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for the same URI is answered with ALREADY_IN_CACHE and the path after
        // only an idle, with no worker run.
        service.onStartCommand(download, 0, 2);
        idle();
        assertEquals(item.path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The cache folder is under java.io.tmpdir, outside the TemporaryFolder rule, so the test
        // removes its file itself.
        assertTrue(new File(item.path).delete());
    }

    @Test
    public void downloadRejectsHtmlAndFailingServers() throws Exception {
        String base = serve();
        for (String uri : new String[] { base + "/page", base + "/broken" }) {
            // Cleared so that last("ERROR") can only belong to this URI.
            received.clear();
            // The HTML page fails on its content type and /broken on its 500 status. Both leave
            // the item in ERROR with no file behind.
            service.downloadFile(uri);
            runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertNotNull(last("ERROR"));
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
    }

    @Test
    public void downloaderStoppedMidWayCancelsAndDropsThePartialFile() throws Exception {
        String uri = serve() + "/slow";
        service.downloadFile(uri);
        // The downloader runs by hand on its own thread, since its read blocks on /slow while the
        // main thread must keep idling and then destroy it.
        Intent request = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();

        String name = new File(service.getCachePath(uri)).getName();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        CharSequence shown = null;
        // Polls up to 1000 times at 10 ms, about 10 seconds, until the download notification shows
        // the file's name.
        for (int i = 0; i < 1000 && !name.equals(shown); i++) {
            Thread.sleep(10);
            idle();
            Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            shown = notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        }
        assertEquals(name, shown);

        // destroy comes before release, so when the blocked read returns the loop sees the flag
        // and cancels instead of reading to the end.
        downloader.destroy();
        release.countDown();
        // Waits at most 10 seconds for the worker. idle then delivers the CANCELLED answer to the
        // service, and the partial file is already deleted.
        worker.join(10000);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getCachePath(uri)).exists());
    }
}
