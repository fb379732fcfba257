/*
 * Robolectric tests for Audio425749_PlaylistManager, an intent service. Each test passes action
 * intents straight to onHandleIntent and captures the local broadcasts the manager sends back. It
 * then checks the results: the static current playlist, the playlist handed to AudioService, the
 * saved files and the status read back from shared preferences. The static current playlist is
 * shared by all tests, so setUp clears it. The received list gathers the broadcasts of one test in
 * the order they arrive.
 */
package com.meldelia.ladan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One prefix forms both the incoming action names ("action.X") and the outgoing broadcast
     * names ("broadcast.X").
     */
    private static final String PREFIX = Audio425749_PlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are appended in delivery order. handle returns the last one, and tests that
     * expect several read them by index from 0.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private IntentServiceController<Audio425749_PlaylistManager> controller;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Every broadcast name a test expects must be listed here. Any other action never reaches
        // received, so handle would return an earlier broadcast or fail on an empty list.
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                                          "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent filter matches only if all of the intent's categories are in the filter, so
        // adding DEFAULT lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is static and outlives each test, so it is reset before every run.
        Audio425749_PlaylistManager.setCurrentPlaylist(null);
        // The service is only created, never started. Intents run synchronously on the test thread
        // through onHandleIntent instead of on a worker thread.
        controller = Robolectric.buildIntentService(Audio425749_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        // Destroys the service first, then drops the receiver so it cannot collect broadcasts
        // meant for the next test.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs one intent on the manager and returns the last broadcast it sent. */
    private Intent handle(Intent intent) {
        // Calls onHandleIntent directly, so the whole action finishes before the next step.
        controller.get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it flushes the queued
        // broadcasts into received. Without this step the list could still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if the intent produced no matching broadcast.
        return received.get(received.size() - 1);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    private static void assertBroadcast(String name, String status, Intent broadcast) {
        assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(Audio425749_PlaylistManager.extraStatus));
    }

    private static Playlist twoTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-2", "Evening");
        expander.author = "Ladan";
        return expander.expand(new String[] { "a.mp3", "b.mp3" }, new String[] { "A", "B" },
                               new String[] { "first", "second" }, new String[] { "song", "talk" }).build();
    }

    private static Intent expandIntent() {
        // Framework string arrays serve as resource ids. The expand test compares tracks against
        // these same arrays, so their contents do not matter.
        return action("EXPAND")
                .putExtra(Audio425749_PlaylistManager.extraFilesResId, android.R.array.emailAddressTypes)
                .putExtra(Audio425749_PlaylistManager.extraTitlesResId, android.R.array.postalAddressTypes)
                .putExtra(Audio425749_PlaylistManager.extraDescriptionsResId, android.R.array.organizationTypes)
                .putExtra(Audio425749_PlaylistManager.extraTrackTypesResId, android.R.array.phoneTypes);
    }

    @Test
    public void expandBuildsTracksFromArraysHandsThemOnAndSaves() {
        Audio425749_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("pl-1", "Morning").build());
        handle(expandIntent()
                .putExtra(Audio425749_PlaylistManager.extraSaveAfterExpanding, true)
                .putExtra(Audio425749_PlaylistManager.extraFileName, "expanded.pl"));

        // Expanding with save requested must broadcast PLAYLIST_EXPANDED first and PLAYLIST_SAVED
        // second, with the id of the playlist that was expanded.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("pl-1", received.get(0).getStringExtra(Audio425749_PlaylistManager.extraPlaylistId));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.postalAddressTypes);
        Playlist current = Audio425749_PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, current.tracks.size());
        assertEquals(files[1], current.tracks.get(1).file);
        assertEquals(titles[1], current.tracks.get(1).title);
        // Same instance, not an equal copy: the expanded playlist itself is handed to
        // AudioService.
        assertSame(current, AudioService.getPlaylist());
        assertTrue(app.getFileStreamPath("expanded.pl").exists());
    }

    @Test
    public void savedPlaylistLoadsBackWhole() {
        Playlist saved = twoTracks();
        Audio425749_PlaylistManager.setCurrentPlaylist(saved);
        Intent savedBroadcast = handle(action("SAVE").putExtra(Audio425749_PlaylistManager.extraFileName, "round.pl"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", savedBroadcast.getAction());

        // Clearing the current playlist ensures the values checked below come from the file on
        // disk.
        Audio425749_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audio425749_PlaylistManager.createLoadIntent(app, "round.pl"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("pl-2", loaded.getStringExtra(Audio425749_PlaylistManager.extraPlaylistId));
        Playlist current = Audio425749_PlaylistManager.getCurrentPlaylist();
        assertSame(current, AudioService.getPlaylist());
        assertEquals("Ladan", current.author);
        assertEquals(2, current.tracks.size());
        Playlist.Track second = current.tracks.get(1);
        assertEquals("b.mp3 B second talk", second.file + " " + second.title + " " + second.description + " " + second.trackType);
        // A successful load leaves the persisted status at FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio425749_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsMissingEmptyAndStaleFiles() throws InterruptedException {
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND",
                        handle(Audio425749_PlaylistManager.createLoadIntent(app, "absent.pl")));
        // An empty file name is reported as ERROR_LOADING, not NOT_FOUND.
        assertBroadcast("ERROR", "ERROR_LOADING", handle(Audio425749_PlaylistManager.createLoadIntent(app, "")));

        Audio425749_PlaylistManager.setCurrentPlaylist(twoTracks());
        handle(action("SAVE").putExtra(Audio425749_PlaylistManager.extraFileName, "old.pl"));
        // Sleeping 20 ms makes the file older than the 5 ms maximum age given below. For example,
        // saved at t and loaded at t+20, the age of 20 is greater than 5, so the load reports
        // STALE.
        Thread.sleep(20);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", handle(action("LOAD")
                .putExtra(Audio425749_PlaylistManager.extraFileName, "old.pl")
                .putExtra(Audio425749_PlaylistManager.extraMaxAgeMilliSecs, 5L)));
    }

    @Test
    public void saveWithoutNameAndExpandWithoutPlaylistReportErrors() {
        Audio425749_PlaylistManager.setCurrentPlaylist(twoTracks());
        assertBroadcast("ERROR", "ERROR_SAVING",
                        handle(action("SAVE").putExtra(Audio425749_PlaylistManager.extraFileName, "")));

        Audio425749_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast("ERROR", "ERROR_EXPANDING", handle(expandIntent()));
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        // CANCEL arrives through onStartCommand rather than onHandleIntent. Its effect persists,
        // so both the later load and the later expand report cancellation.
        controller.get().onStartCommand(action("CANCEL"), 0, 1);

        assertBroadcast("ERROR", "CANCELLED_LOADING", handle(Audio425749_PlaylistManager.createLoadIntent(app, "absent.pl")));
        Audio425749_PlaylistManager.setCurrentPlaylist(twoTracks());
        Intent expandCancelled = handle(expandIntent());
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", expandCancelled);
        // A cancelled expand still carries the id of the playlist it was working on.
        assertEquals("pl-2", expandCancelled.getStringExtra(Audio425749_PlaylistManager.extraPlaylistId));
    }

    @Test
    public void statusIsReadFromAnyContext() {
        // With nothing run yet, the persisted status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio425749_PlaylistManager.readStatus(app));
        handle(Audio425749_PlaylistManager.createLoadIntent(app, "absent.pl"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio425749_PlaylistManager.readStatus(app));
        // NOT_FOUND counts as neither loading nor expanding.
        assertFalse(Audio425749_PlaylistManager.isLoadingOrExpanding(app));

        // Writes the STATUS key directly to reach the EXPANDING state without running an
        // expansion. The preference file name and key must match the ones the manager reads.
        app.getSharedPreferences("com.meldelia.ladan.Audio425749.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING satisfies isExpanding and both combined checks.
        assertTrue(Audio425749_PlaylistManager.isExpanding(app));
        assertTrue(Audio425749_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio425749_PlaylistManager.isSavingOrExpanding(app));
    }
}
