/*
 * Robolectric tests of PlayerActivity working with a real MediaPlayerService: loading, pausing and
 * resuming, failure, position ticks and seeking, next, the download and ringtone options, the
 * foreground notification, and the menu. Robolectric only records startService calls, so after
 * each action that starts the service a test must call runStartedServices, which feeds the
 * recorded intents into one ServiceController. ShadowMediaPlayer provides playback: a URL loads
 * only after playable or a media-info provider gives it a length, and the create listener collects
 * every player built. The service is destroyed after each test, which releases its player.
 */
package com.music.kadem.audio.Activities;

import static com.music.kadem.audio.Activities.MainActivityTest.LAST;
import static com.music.kadem.audio.Activities.MainActivityTest.placeDownload;
import static com.music.kadem.audio.Activities.MainActivityTest.rowStatus;
import static com.music.kadem.audio.Activities.MainActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.music.kadem.audio.R;
import com.music.kadem.audio.Services.MediaPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Loadable only in tests that call playable on it first.
     */
    static final String URL = "http://example.org/a.mp3";
    ServiceController<MediaPlayerService> service;
    /**
     * Filled in creation order, so the last entry is the service's current player.
     */
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void trackPlayers() {
        // Records each MediaPlayer the service creates, so a test can check whether a player was
        // reused or replaced.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    @After
    public void stopService() {
        // Destroying runs onDestroy, which releases the player and unregisters the seek receiver.
        if (service != null) service.destroy();
    }

    static void playable(String url, int seconds) {
        // MediaInfo takes the length in milliseconds and a preparation delay of 100 ms, so
        // playable(URL, 125) gives a 125 000 ms track that finishes preparing 100 ms of looper
        // time after prepareAsync.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 100));
    }

    /** Android would start the service for each recorded startService call; the test does it. */
    void runStartedServices() {
        // Drains every recorded start, including starts made while handling earlier ones.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Built only on the first intent, so later commands reach the same service and its
            // state.
            if (service == null) service = Robolectric.buildService(MediaPlayerService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // Delivers the local broadcasts the commands sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper's clock and runs the delayed work that falls due, such as prepare delays
     * and one-second ticks.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the player, lets it stop the old track and play the new one, and lets that load. */
    PlayerActivity openAndPlay(Intent intent) {
        return openAndPlay(Robolectric.buildActivity(PlayerActivity.class, intent)).get();
    }

    /**
     * The first drain runs the stop the screen sends on opening; its play starts only after 500 ms
     * of looper time, hence the second drain, and the last 100 ms covers the preparation delay.
     */
    ActivityController<PlayerActivity> openAndPlay(ActivityController<PlayerActivity> screen) {
        screen.setup();
        runStartedServices();
        idleFor(500);
        runStartedServices();
        idleFor(100);
        return screen;
    }

    /**
     * Extras as MainActivity sends them, with a fixed verse count of "351".
     */
    static Intent track(String name, String url) {
        return new Intent().putExtra("surah_name", name).putExtra("surah_versus", "351").putExtra("surah_url", url);
    }

    static int icon(ImageButton button) {
        // Identifies an icon by the resource it was created from, such as R.drawable.pause while
        // playing.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playsNewTrackAfterSpinnerAndTogglesPauseAndResume() {
        playable(URL, 125);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, track("A", URL)).setup().get();
        runStartedServices();
        // Right after opening, only the stop has run, so no track is set.
        assertEquals(null, MediaPlayerService.streamName);
        idleFor(500);
        runStartedServices();
        // Play has started but the 100 ms preparation is still pending, so the progress bar shows.
        assertEquals(View.VISIBLE, player.progressBar.getVisibility());
        idleFor(100);
        assertEquals(View.GONE, player.progressBar.getVisibility());
        assertEquals(R.drawable.pause, icon(player.playBtn));
        MediaPlayer mediaPlayer = lastPlayer();
        assertTrue(mediaPlayer.isPlaying());

        player.playBtn.performClick();
        runStartedServices();
        // Pausing only flags the state and pauses the same player.
        assertTrue(MediaPlayerService.isPaused && !mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, icon(player.playBtn));

        player.playBtn.performClick();
        runStartedServices();
        // Play of the same URL while paused resumes the existing player without creating another.
        assertSame(mediaPlayer, lastPlayer());
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, icon(player.playBtn));

        // Paused on one stream, play of another loads that one.
        player.playBtn.performClick();
        // Paused with URL still set, a play of a different URL builds a new player.
        playable("/b.mp3", 60);
        MediaPlayerService.startAction(player, "action_play", "B", "/b.mp3");
        runStartedServices();
        assertNotSame(mediaPlayer, lastPlayer());
        assertEquals("/b.mp3", MediaPlayerService.streamURL);
    }

    @Test
    public void unplayableTrackSaysSo() {
        // With no media info registered for this URL, loading fails and the screen reports it.
        PlayerActivity player = openAndPlay(track("A", "http://example.org/missing.mp3"));
        assertEquals("Unable to play", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, player.progressBar.getVisibility());
        assertEquals(R.drawable.play, icon(player.playBtn));
    }

    @Test
    public void positionShowsEverySecondAndDraggingSeeks() {
        playable(URL, 125);
        ActivityController<PlayerActivity> screen = openAndPlay(Robolectric.buildActivity(PlayerActivity.class, track("A", URL)));
        PlayerActivity player = screen.get();
        // One tick gives the screen the 125 s length as the seek bar maximum, shown as 02:05, and
        // the position as 00:01.
        idleFor(1000);
        assertEquals(125, player.seekBar.getMax());
        assertEquals("02:05", text(player, R.id.surah_duration));
        assertEquals("00:01", text(player, R.id.player_time));

        // fromUser true is what makes the screen send a seek; the service turns 60 into 60 000 ms.
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, 60, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, lastPlayer().getCurrentPosition() / 1000);
        idleFor(1000);
        // 60 s plus about one tick, so the display reads 01:00 or 01:01.
        assertTrue(text(player, R.id.player_time).startsWith("01:0"));

        // Rotated, the old screen hears no more ticks and the new one does.
        String before = text(player, R.id.player_time);
        // Recreating destroys the old activity, so its time text must stay frozen while the new
        // one keeps updating.
        PlayerActivity rotated = screen.recreate().get();
        idleFor(3000);
        assertEquals(before, text(player, R.id.player_time));
        player = rotated;
        assertEquals("02:05", text(player, R.id.surah_duration));

        // 65 s more passes the 125 s end, so completion stops the track and the final position
        // message zeroes both displays.
        idleFor(65000);
        assertEquals(false, MediaPlayerService.isPlaying);
        assertEquals("00:00", text(player, R.id.player_time));
        assertEquals("00:00", text(player, R.id.surah_duration));
    }

    @Test
    public void nextFromThePlayerPlaysAndShowsTheFollowingTrack() {
        // Gives every URL a 100 s length, so remote links from the list load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 100));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 44 is the second to last, so next reaches the last row.
        PlayerActivity player = openAndPlay(tapRow(main, 44));

        // Next travels through the service broadcast to MainActivity, which plays row 45; the
        // player screen then updates its labels and its download dialog's target.
        player.nextBtn.performClick();
        runStartedServices();
        idleFor(500);
        assertEquals(LAST, MediaPlayerService.streamName);
        // Spaces in the remote link are percent-encoded.
        assertTrue(MediaPlayerService.streamURL.endsWith("Ya%20Sayedi%20El%20Mohtaram.mp3"));
        assertEquals(LAST, text(player, R.id.surah_name));
        // The player's label reads "Versus" where the list row reads "Verses".
        assertEquals("Versus: 205", text(player, R.id.surah_versus));
        assertEquals(LAST + ".mp3", player.downloadDialog.fileName);
        assertEquals(MediaPlayerService.streamURL, player.downloadDialog.downloadURL);
    }

    @Test
    public void downloadSavesToDownloadsAndTheListThenPlaysTheFile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent open = tapRow(main, 45);
        // Row 45 has no local file, so its intent carries the remote link.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();

        player.downloadBtn.performClick();
        assertTrue(player.downloadDialog.isShowing());
        player.downloadDialog.findViewById(R.id.download_option).performClick();
        DownloadManager downloads = (DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The request downloads the track's URL into the Downloads folder as name plus ".mp3".
        assertEquals(open.getStringExtra("surah_url"), shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/" + LAST + ".mp3"));

        // The system's DownloadManager writes the file and announces it.
        File file = placeDownload(LAST);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        // The list refreshes its status on DOWNLOAD_COMPLETE.
        assertEquals("Downloaded", rowStatus(main, 45));
        assertEquals(file.getAbsolutePath(), tapRow(main, 45).getStringExtra("surah_url"));

        player.downloadDialog.findViewById(R.id.download_option).performClick();
        assertEquals("Looks like this Surah is already downloaded", ShadowToast.getTextOfLatestToast());
        // The second attempt is refused with a toast, so only one request exists.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    /** Stands in for the device's media provider, which takes the file path of a new entry. */
    public static class DeviceMediaProvider extends ContentProvider {
        /**
         * Inserted values in insertion order, for the test to inspect.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mp3"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new id is the row count, so the first insert returns the URI with id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    @Test
    public void ringtoneNeedsTheDownloadThenBecomesTheDefault() throws Exception {
        // Registered under the MediaStore authority, so the ringtone option's insert reaches this
        // provider.
        DeviceMediaProvider media = Robolectric.buildContentProvider(DeviceMediaProvider.class)
                .create(MediaStore.AUTHORITY).get();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, track(LAST, URL)).setup().get();
        View ringtone = player.downloadDialog.findViewById(R.id.set_ringtone_option);
        ringtone.performClick();
        // Without the local file, the option refuses and inserts nothing.
        assertEquals("Before using, Please first download this file", ShadowToast.getTextOfLatestToast());

        File file = placeDownload(LAST);
        ringtone.performClick();
        assertEquals("Changes Saved Successfully", ShadowToast.getTextOfLatestToast());
        // The inserted row's DATA column holds the local file's path.
        assertEquals(file.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // The default ringtone becomes the content URI for that path with id 1, the id the
        // provider returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), 1),
                RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationReopensThePlayingTrackAndItsStopResetsThePlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 100));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent open = tapRow(main, 0);
        PlayerActivity player = openAndPlay(open);
        // The notification from the most recent startForeground, built once the track loaded.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();

        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        // Opening MainActivity with the notification's intent makes it start PlayerActivity with
        // the same three extras.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, reopen).setup().get();
        Intent reopened = shadowOf(again).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), reopened.getComponent().getClassName());
        for (String extra : new String[]{"surah_name", "surah_versus", "surah_url"}) {
            assertEquals(open.getStringExtra(extra), reopened.getStringExtra(extra));
        }

        String[] actions = new String[notification.actions.length];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = shadowOf(notification.actions[i].actionIntent).getSavedIntent().getAction();
        }
        // The middle action is pause because the track is playing.
        assertEquals("action_previous,action_pause,action_next,action_stop", String.join(",", actions));

        // Lets ticks advance the position, so the reset to 00:00 can be told apart.
        idleFor(3000);
        // Delivers the Stop button's intent as the system would, with a new start id.
        service.withIntent(shadowOf(notification.actions[3].actionIntent).getSavedIntent()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping releases the player and drops the foreground state.
        assertTrue(!MediaPlayerService.isPlaying && shadowOf(service.get()).isForegroundStopped());
        // The screen hears action_stop and the zero position, and offers Play again.
        assertEquals("00:00", text(player, R.id.player_time));
        assertEquals(R.drawable.play, icon(player.playBtn));
    }

    @Test
    public void menuWorksAndUpGoesBack() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, track("A", URL)).setup().get();
        MainActivityTest.assertMenuWorks(player);
        // The Up button finishes the player screen.
        shadowOf(player).clickMenuItem(android.R.id.home);
        assertTrue(player.isFinishing());
    }
}
