/*
 * Runs one MediaPlayer in a started service whose intent action picks play, pause, stop, previous
 * or next, and reports each change to the screens as a local broadcast: action_buffering,
 * action_loaded, action_pause, action_stop or action_error. A play either resumes the paused
 * player for the same URL or releases the old player and prepares a new one asynchronously.
 * onPrepared then starts it, raises the foreground notification and begins the position ticks.
 * release resets the public statics, so they describe a track only from play until the next
 * release. Seeks arrive as a local broadcast carrying whole seconds.
 */
package com.music.kadem.audio.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.music.kadem.audio.Activities.MainActivity;
import com.music.kadem.audio.R;

/**
 * Plays one stream at a time and tells the screens what it does through local broadcasts. The
 * statics are shared with the activities, which step the index and read the playing track.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Index into the track list; this class never reads or writes it, while MainActivity sets it
     * on a tap and steps it on next or previous.
     */
    public static int currentStationIndex;
    /**
     * streamName and streamURL are set in play and cleared by release, so they are null while
     * nothing is loaded; totalVersus is only read here, for the notification's reopen intent.
     */
    public static String totalVersus, streamName, streamURL;
    // isPlaying holds while a track is loaded, paused or not; isPaused only while it is paused.
    public static boolean isPlaying, isPaused;

    /**
     * Used both for the channel created in onCreate and for every notification builder.
     */
    private static final String CHANNEL_ID = "player";
    /**
     * A single fixed id, so each showNotification replaces the shown notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Null before the first play and after each release; isPlaying being true implies it is
     * non-null, which the pause branch and the seek receiver rely on.
     */
    MediaPlayer mediaPlayer;
    LocalBroadcastManager broadcastManager;
    /**
     * The no-argument Handler binds to the looper of the thread building the service, so
     * positionUpdater runs on the main thread.
     */
    Handler handler = new Handler();

    /**
     * Screens call this; startService creates the service if needed and hands the intent to
     * onStartCommand.
     */
    public static void startAction(Context context, String action, String name, String url) {
        context.startService(actionIntent(context, action, name, url));
    }

    /**
     * The notification buttons reuse it, so a button press reaches onStartCommand exactly like
     * startAction, carrying the name and URL current when the notification was built.
     */
    private static Intent actionIntent(Context context, String action, String name, String url) {
        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction(action);
        intent.putExtra("name", name);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered for the service's whole life and unregistered in onDestroy.
        broadcastManager.registerReceiver(seekReceiver, new IntentFilter("action_seek_to"));
        // Notification channels exist only from API 26, so older versions create none.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means a killed service is not restarted with a null intent.
        String action = intent.getAction();
        if ("action_play".equals(action)) {
            play(intent.getStringExtra("name"), intent.getStringExtra("url"));
        } else if ("action_pause".equals(action)) {
            // A pause during buffering, or while already paused, is ignored and broadcasts
            // nothing.
            if (isPlaying && !isPaused) {
                mediaPlayer.pause();
                isPaused = true;
                // Rebuilding the notification swaps its Pause button for Play.
                showNotification();
                broadcast("action_pause");
            }
        } else if ("action_stop".equals(action)) {
            stop();
        } else if ("action_previous".equals(action) || "action_next".equals(action)) {
            // MainActivity steps the index and plays that entry; PlayerActivity shows it.
            broadcast(action);
        }
        return START_NOT_STICKY;
    }

    /**
     * Only a paused player with the same URL is resumed in place; any other case, even the same
     * URL while playing, starts over. Example: paused on A, play of B releases A and loads B.
     */
    private void play(String name, String url) {
        if (isPaused && url.equals(streamURL)) {
            mediaPlayer.start();
            isPaused = false;
            showNotification();
            broadcast("action_play");
            return;
        }
        // release clears the statics, so name and URL must be stored after it, not before.
        release();
        streamName = name;
        streamURL = url;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        // The player screen keeps its progress bar visible until action_loaded or action_error
        // arrives.
        broadcast("action_buffering");
        try {
            // A remote link or the path of a downloaded file.
            mediaPlayer.setDataSource(url);
            // Returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A bad data source takes the same path as a playback error, so the screens get
            // action_error and all state is reset.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // isPlaying becomes true only here, so pause and seek stay inert during buffering.
        player.start();
        isPlaying = true;
        showNotification();
        broadcast("action_loaded");
        handler.post(positionUpdater);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        release();
        broadcast("action_error");
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // A track that plays to its end is handled exactly like a stop request.
        stop();
    }

    private void stop() {
        release();
        broadcast("action_stop");
        // This position message follows action_stop, so the screens reset their time displays
        // last.
        broadcastPosition(0, -100);
    }

    /**
     * Frees the player and forgets the track, so that opening it again loads it anew.
     */
    private void release() {
        // Removed first, so no tick can reach the player after it is released.
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
        isPaused = false;
        streamName = null;
        streamURL = null;
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Sends the position and the length in whole seconds, once a second while the track plays.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // While paused nothing is sent, but the chain keeps rescheduling, so ticks resume
            // after play. Example: position 61 500 ms and length 125 000 ms go out as 61 and 125.
            if (!isPaused) {
                broadcastPosition(mediaPlayer.getCurrentPosition() / 1000, mediaPlayer.getDuration() / 1000);
            }
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlaying) {
                // The payload is whole seconds as a string, so "60" seeks to 60 000 ms; it also
                // works while paused, since isPlaying stays true then.
                mediaPlayer.seekTo(Integer.parseInt(intent.getStringExtra("action_payload")) * 1000);
            }
        }
    };

    private void broadcast(String action) {
        broadcastManager.sendBroadcast(new Intent(action));
    }

    private void broadcastPosition(int seconds, int total) {
        Intent intent = new Intent("action_current_pos");
        // Both values travel as strings, which the receivers must parse.
        intent.putExtra("action_payload", seconds + "");
        intent.putExtra("total", total + "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Its tap reopens MainActivity, which opens the player for this track; its buttons send the
     * service's own actions.
     */
    private void showNotification() {
        // The extras use the keys of a PlayerActivity track intent, so MainActivity can forward
        // them unchanged.
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("surah_name", streamName);
        open.putExtra("surah_versus", totalVersus);
        open.putExtra("surah_url", streamURL);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.play)
                .setContentTitle(streamName)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.previous, "Previous", actionPendingIntent(1, "action_previous"));
        // The middle button always offers the opposite of the current state.
        if (isPaused) {
            builder.addAction(R.drawable.play, "Play", actionPendingIntent(2, "action_play"));
        } else {
            builder.addAction(R.drawable.pause, "Pause", actionPendingIntent(2, "action_pause"));
        }
        // Request codes 1 to 4 keep the four service PendingIntents distinct; with one code they
        // would collapse into one, and FLAG_UPDATE_CURRENT refreshes their extras.
        builder.addAction(R.drawable.next, "Next", actionPendingIntent(3, "action_next"))
                .addAction(0, "Stop", actionPendingIntent(4, "action_stop"));
        // Called on every state change, this both keeps the service in the foreground and replaces
        // the notification shown.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent actionPendingIntent(int requestCode, String action) {
        return PendingIntent.getService(this, requestCode,
                actionIntent(this, action, streamName, streamURL), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        // Releasing before unregistering stops ticks and the player before the receiver goes.
        release();
        broadcastManager.unregisterReceiver(seekReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started with intents only; binding is not supported.
        return null;
    }
}
