/*
 * Robolectric tests of the track list screen: how many rows it shows and their names, verse counts
 * and download status; what a row tap sends to PlayerActivity; how next and previous broadcasts
 * move MediaPlayerService.currentStationIndex and stop at both ends; and the toolbar menu. The
 * helpers are static so that PlayerActivityTest can reuse them. A download is simulated by
 * creating an empty file in the Downloads folder, since the screens count a track as downloaded
 * once that file exists.
 */
package com.music.kadem.audio.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.music.kadem.audio.FileManager.FileManager;
import com.music.kadem.audio.R;
import com.music.kadem.audio.Services.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Names of the first and last tracks as sent in intents; the trailing "()" belongs to the
     * name, while the list row shows the name without it.
     */
    static final String FIRST = "Kadem Saher - Min Kitab Al Hob()";
    static final String LAST = "Kadem Saher - Ya Sayedi El Mohtaram()";

    /**
     * Only existence matters, so the file is empty; FIRST gives "Kadem Saher - Min Kitab Al
     * Hob().mp3", and mkdirs creates the Downloads folder if the sandbox lacks it.
     */
    static File placeDownload(String name) throws Exception {
        File file = new File(FileManager.getDownloadFolder(), name + ".mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /**
     * Returns the activity intent the click started, or null if it started none.
     */
    static Intent tapRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.surahs_list);
        shadowOf(list).performItemClick(position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds a fresh row view from the adapter, so the status reflects the current state without
     * scrolling.
     */
    static String rowStatus(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.surahs_list);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.surah_download_status)).getText().toString();
    }

    @Test
    public void listShowsEveryTrackAndWhetherItIsDownloaded() throws Exception {
        // Placed before setup so that the list sees the file when it is built.
        placeDownload(FIRST);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.surahs_list);
        // 46 tracks, so the valid positions are 0 to 45.
        assertEquals(46, list.getAdapter().getCount());
        View row = list.getAdapter().getView(45, null, list);
        assertEquals("Kadem Saher - Ya Sayedi El Mohtaram",
                ((TextView) row.findViewById(R.id.surah_name_eng)).getText().toString());
        assertEquals("Verses: 205", ((TextView) row.findViewById(R.id.surah_versus)).getText().toString());
        assertEquals("Online", rowStatus(activity, 45));
        assertEquals("Downloaded", rowStatus(activity, 0));
    }

    @Test
    public void tapOpensPlayerWithLocalFileOrRemoteLink() throws Exception {
        File file = placeDownload(FIRST);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent player = tapRow(activity, 0);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(FIRST, player.getStringExtra("surah_name"));
        assertEquals("351", player.getStringExtra("surah_versus"));
        // A downloaded track opens with the absolute path of its local file.
        assertEquals(file.getAbsolutePath(), player.getStringExtra("surah_url"));

        player = tapRow(activity, 45);
        assertEquals(LAST, player.getStringExtra("surah_name"));
        // A track that is not downloaded opens with its remote link.
        assertTrue(player.getStringExtra("surah_url").startsWith("http://"));
        // A tap also records the tapped position as the current index.
        assertEquals(45, MediaPlayerService.currentStationIndex);
    }

    @Test
    public void nextAndPreviousStepTheIndexAndStopAtTheEnds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        // Setting the index directly stands in for a track playing at position 44.
        MediaPlayerService.currentStationIndex = 44;
        broadcasts.sendBroadcast(new Intent("action_next"));
        // Local broadcasts are delivered on the main looper, so it must idle before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Next starts the service with action_play instead of opening a screen, and stores the new
        // track's verse count in totalVersus.
        Intent play = shadowOf(activity).getNextStartedService();
        assertEquals("action_play", play.getAction());
        assertEquals(LAST, play.getStringExtra("name"));
        assertEquals(45, MediaPlayerService.currentStationIndex);
        assertEquals("205", MediaPlayerService.totalVersus);

        broadcasts.sendBroadcast(new Intent("action_next"));
        shadowOf(Looper.getMainLooper()).idle();
        // At the last index, next only shows a toast and leaves the index at 45.
        assertEquals("This is the last Music", ShadowToast.getTextOfLatestToast());
        assertEquals(45, MediaPlayerService.currentStationIndex);

        MediaPlayerService.currentStationIndex = 1;
        broadcasts.sendBroadcast(new Intent("action_previous"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FIRST, shadowOf(activity).getNextStartedService().getStringExtra("name"));
        broadcasts.sendBroadcast(new Intent("action_previous"));
        shadowOf(Looper.getMainLooper()).idle();
        // At index 0, previous shows its own toast, whose wording differs from the one for the
        // last track.
        assertEquals("This is the first Surah", ShadowToast.getTextOfLatestToast());
        assertEquals(0, MediaPlayerService.currentStationIndex);
    }

    @Test
    public void menuOpensPagesStoreAndShare() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertMenuWorks(activity);
    }

    /** Both screens share main_menu and its handling. */
    static void assertMenuWorks(Activity activity) {
        // Lets pending main-looper work finish before the toolbar menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_facebook, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("facebook.com"));
        toolbar.getMenu().performIdentifierAction(R.id.action_other_aps, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("store/apps/developer"));
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Share is wrapped in a chooser, so the actual share intent sits in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.music.kadem.audio"));

        // With this set, Robolectric throws when no activity resolves an intent, which the screen
        // turns into a toast; it comes last because any later start would fail too.
        shadowOf(activity.getApplication()).checkActivities(true);
        toolbar.getMenu().performIdentifierAction(R.id.action_rate_us, 0);
        assertEquals("Google play not installed", ShadowToast.getTextOfLatestToast());
    }
}
