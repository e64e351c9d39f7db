/*
 * Drives a playback screen for one stream whose name, URL and verse count arrive as intent extras,
 * and controls MediaPlayerService through its static startAction calls and static state fields.
 * onCreate builds the views and registers a local broadcast receiver for the service's action
 * strings. If the requested name differs from the service's current streamName, it stops the
 * service and starts playing the new stream half a second later. The receiver then updates the
 * play/pause icon, spinner, seek bar and time labels from the broadcasts, while seek bar drags go
 * back as local broadcasts. The download dialog is built once and retargeted when the service
 * moves to another track.
 */
package com.music.kadem.audio.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.music.kadem.audio.AdMob.AdManager;
import com.music.kadem.audio.CustomDialogs.DownloadDialog;
import com.music.kadem.audio.R;
import com.music.kadem.audio.Services.MediaPlayerService;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Intent extra keys a caller sets before starting this screen. onCreate reads all three, and
     * the name is also compared with the service's current stream.
     */
    public static final String SURAH_NAME = "surah_name";
    public static final String SURAH_URL = "surah_url";
    public static final String SURAH_VERSUS = "surah_versus";
    /**
     * Scratch fields written by getTimeFromSec on each call; they only hold the parts of the last
     * conversion.
     */
    int hours;
    int minutes;
    int seconds;


    /**
     * Current track details. They start from the intent and are overwritten from the service's
     * static fields after a previous or next broadcast.
     */
    String surahNameStr, surahUrlStr, surahVersusStr;

    ImageButton playBtn, prevBtn, nextBtn, downloadBtn;
    TextView  surahDuration, surahName, surahVersus, playerTime;

    SeekBar seekBar;
    ProgressBar progressBar;
    DownloadDialog downloadDialog;
    private String playerTag = "fragment_player";
    /**
     * Actions broadcast by MediaPlayerService that this screen listens to
     */
    IntentFilter filter;
    LocalBroadcastManager broadcastManager = null;
    AdView adBanner;

    AdManager adManager;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        adBanner = findViewById(R.id.admob_banner);
        adManager = new AdManager(PlayerActivity.this);
        adManager.showAdmobBanner(adBanner);

        Intent data = getIntent();
        surahNameStr = data.getStringExtra(SURAH_NAME);
        surahUrlStr = data.getStringExtra(SURAH_URL);
        surahVersusStr = data.getStringExtra(SURAH_VERSUS);

        // This must be set before setPlayer, which registers the receiver through it, and before
        // any seek broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        initView();
        setPlayer();

        // Sets the button icon from the service's flags, so a screen reopened on an
        // already-playing stream shows pause at once.
        isPlaying(MediaPlayerService.isPlaying);
        // Only a different stream restarts playback. The play follows the stop after a 500 ms
        // delay, and the spinner is shown only then, until action_loaded or action_error hides it.
        // Opening the name that is already streaming leaves it running untouched.
        if (!surahNameStr.equals(MediaPlayerService.streamName)) {
            MediaPlayerService.startAction(PlayerActivity.this, "action_stop", surahNameStr, surahUrlStr);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerService.startAction(getApplicationContext(), "action_play", surahNameStr, surahUrlStr);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, 500);
        } else {
            // For the same stream, the spinner is hidden only if the service reports playing;
            // otherwise it keeps the layout's initial visibility.
            if (MediaPlayerService.isPlaying){
                progressBar.setVisibility(View.GONE);
            }
        }

        // Built with the starting track's URL and its name plus .mp3. The receiver rewrites these
        // fields on track changes instead of making a new dialog.
        downloadDialog = new DownloadDialog(PlayerActivity.this, surahUrlStr, surahNameStr + ".mp3");

    }


    /**
     * Binds the views, fills the name and verse labels, and wires the transport and download
     * buttons to onClick. It must run after onCreate reads the extras, since it copies them into
     * the labels.
     */
    private void initView() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        playerTime = findViewById(R.id.player_time);
        surahDuration = findViewById(R.id.surah_duration);
        surahName = findViewById(R.id.surah_name);
        surahVersus = findViewById(R.id.surah_versus);
        progressBar = findViewById(R.id.progressbar);
        seekBar = findViewById(R.id.player_seekbar);
        prevBtn = findViewById(R.id.previous_btn);
        playBtn = findViewById(R.id.playe_btn);
        nextBtn = findViewById(R.id.next_btn);
        downloadBtn = findViewById(R.id.download_btn);


        surahName.setText(surahNameStr);
        surahVersus.setText("Versus: " + surahVersusStr);


        playBtn.setOnClickListener(this);
        prevBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        downloadBtn.setOnClickListener(this);

        //Seekbar slid listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are sent. Progress set by the receiver from action_current_pos
                // has fromUser false, so updating the bar does not echo a seek back. The value
                // goes out as a decimal string, in the units the service reported in total.
                if (fromUser){
                    broadcastAction("action_seek_to", progress+"");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playe_btn:
                // Toggles on the service's isPaused flag rather than isPlaying, passing the
                // current name and URL so a play can start this stream. The icon changes only when
                // the service broadcasts back.
                if (!MediaPlayerService.isPaused) {
                    MediaPlayerService.startAction(PlayerActivity.this, "action_pause", surahNameStr, surahUrlStr);
                } else {
                    MediaPlayerService.startAction(PlayerActivity.this, "action_play", surahNameStr, surahUrlStr);
                }
                break;
            case R.id.previous_btn:
                // Playing Previous song from stream
                MediaPlayerService.startAction(PlayerActivity.this, "action_previous", surahNameStr, surahUrlStr);

                break;
            case R.id.next_btn:
                // Playing Next song from stream
                MediaPlayerService.startAction(PlayerActivity.this, "action_next", surahNameStr, surahUrlStr);
                break;

            case R.id.download_btn:
                downloadDialog.show();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Calling super first finishes the screen. The receiver is then unregistered and the
        // dialog dismissed, with any dismiss exception printed and ignored.
        super.onBackPressed();
        if (broadcastManager != null)
            broadcastManager.unregisterReceiver(mBroadcastReceiver);
        try {
            downloadDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every other way out, such as a rotation, unregisters here.
        if (broadcastManager != null)
            broadcastManager.unregisterReceiver(mBroadcastReceiver);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Select user action
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow takes the same path as the back key, including unregistering
            // the receiver.
            onBackPressed();
        } else if (item.getItemId() == R.id.action_facebook) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/"));
            startActivity(i);
        } else if (item.getItemId() == R.id.action_rate_us) {
            try {
                // Opens this package's store page through the market scheme. If no activity
                // handles it, startActivity throws and a toast is shown instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (Exception e) {
                Toast.makeText(PlayerActivity.this, "Google play not installed", Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.action_other_aps) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Developer&hl=fr"));
            startActivity(i);
        } else if (item.getItemId() == R.id.action_share) {
            shareIt();
        }
        // Every branch falls through to the superclass result, so handled items return that value
        // too.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends a plain-text store link for this package through a chooser, with the app name in the
     * subject.
     */
    private void shareIt() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        String shareBody = "https://play.google.com/store/apps/details?id=" + getPackageName();
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share " + getResources().getString(R.string.app_name));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share link!"));
    }

    /**
     * Called for each service broadcast that matches the filter, and maps the action to UI state.
     * Only action_current_pos and previous/next read extras or service fields; the other actions
     * just switch the icon and spinner.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String intentActionPayload = intent.getStringExtra("action_payload");
            if (intentAction.equalsIgnoreCase("action_loaded")) {
                progressBar.setVisibility(View.GONE);
                isPlaying(true);
            } else if (intentAction.equalsIgnoreCase("action_error")) {
                isPlaying(false);
                Toast.makeText(context, "Unable to play", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            } else if (intentAction.equalsIgnoreCase("action_play")) {
                // The spinner is hidden only when the service's isPlaying flag is already true;
                // otherwise it stays until action_loaded or action_error.
                if (MediaPlayerService.isPlaying){
                    progressBar.setVisibility(View.GONE);
                }
                isPlaying(true);
            } else if (intentAction.equalsIgnoreCase("action_pause")) {
                isPlaying(false);
            } else if (intentAction.equalsIgnoreCase("action_stop")) {
                isPlaying(false);
                resetSeekbarAndTime();
            } else if (intentAction.equalsIgnoreCase("action_current_pos")) {
                try {
                    if (intentActionPayload != null) {
                        // The payload is the current position and the total extra is the length,
                        // both decimal strings that getTimeFromSec treats as seconds. A total of
                        // -100 resets the bar and labels. A missing total or non-numeric text
                        // throws and is caught below, leaving the UI unchanged.
                        int currentPosition = Integer.parseInt(intentActionPayload);
                        int audioLength = Integer.valueOf(intent.getStringExtra("total"));
                        if (audioLength == -100) {
                            resetSeekbarAndTime();
                        } else {
                            seekBar.setMax(audioLength);
                            seekBar.setProgress(currentPosition);
                            seekBar.setVisibility(View.VISIBLE);

                            // For example, total 3725 gives 01:02:05 and position 65 gives 01:05.
                            String playbackTotalTime = getTimeFromSec(audioLength);
                            String playbackCurrentTime = getTimeFromSec(currentPosition);


                            surahDuration.setText(playbackTotalTime);
                            playerTime.setText(playbackCurrentTime);

                        }
                    } else
                        seekBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (intentAction.equalsIgnoreCase("action_previous") || intentAction.equalsIgnoreCase("action_next")) {
                // Give the service time to switch tracks before reading its current stream info
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the service's static fields, then points the labels and the
                        // existing download dialog at the new track, so a later download uses its
                        // URL and name.
                        surahNameStr = MediaPlayerService.streamName;
                        surahUrlStr = MediaPlayerService.streamURL;
                        surahVersusStr = MediaPlayerService.totalVersus;
                        surahName.setText(surahNameStr);
                        surahVersus.setText("Versus: "+surahVersusStr);

                        downloadDialog.fileName = surahNameStr + ".mp3";
                        downloadDialog.downloadURL = surahUrlStr;

                    }
                }, 500);

            } else if (intentAction.equalsIgnoreCase("action_buffering")) {
                // The spinner is hidden again by action_loaded, action_error, or action_play while
                // the service reports playing.
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Register receiver to listen change in MediaPlayerService
     ***/
    private void setPlayer() {
        // Builds the filter from every action string the receiver handles. An action not added
        // here never reaches onReceive, even if the receiver has a branch for it.
        filter = new IntentFilter();
        // To detect audioFile is loaded and ready to start;
        filter.addAction("action_loaded");
        // To detect error  while playing audioFile;
        filter.addAction("action_error");
        // To detect audioFile is buffering;
        filter.addAction("action_buffering");
        // To detect audio current position;
        filter.addAction("action_current_pos");
        // To detect audioFile is playing;
        filter.addAction("action_play");
        // To detect audioFile is paused;
        filter.addAction("action_pause");
        // To detect fired previous command from mediaPlayerService
        filter.addAction("action_previous");
        // To detect fired next command from mediaPlayerService
        filter.addAction("action_next");
        // To detect fired stop command from mediaPlayerService eg. stop button from notification
        filter.addAction("action_stop");
        // Registered once in onCreate and unregistered in onBackPressed and onDestroy.
        broadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }


    /**
     * Shows pause only when the caller says playing and the service is not paused; every other
     * combination shows play. For example, isPlaying(true) while isPaused is true still shows
     * play.
     */
    private void isPlaying(boolean isPlaying) {
        if (isPlaying && !MediaPlayerService.isPaused) {
            playBtn.setImageResource(R.drawable.pause);
        } else
            playBtn.setImageResource(R.drawable.play);
    }


    /**
     * Zeros the bar progress and both labels and switches the icon to play. The bar's max and
     * visibility are left as they were.
     */
    private void resetSeekbarAndTime() {
        seekBar.setProgress(0);
        surahDuration.setText("00:00");
        playerTime.setText("00:00");
        isPlaying(false);
    }

    /**
     * Puts the payload under action_payload, the same extra key the receiver reads. It reaches
     * only receivers registered with this LocalBroadcastManager for that action.
     */
    private void broadcastAction(String action, String payload) {
        Intent intent = new Intent(action);
        intent.putExtra("action_payload", payload);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Splits a seconds count into hours, minutes and seconds, and drops the hours part when it is
     * zero. For example, 59 gives 00:59 and 3600 gives 01:00:00. The parameter shadows the field,
     * so this.seconds holds the stored remainder.
     */
    public String getTimeFromSec(int seconds) { //pass seconds get time..
        hours = seconds / 3600;
        minutes = (seconds % 3600) / 60;
        this.seconds = seconds % 60;

        return hours == 0 ? (String.format("%02d", minutes) + ":" + String.format("%02d", this.seconds)) :
                (String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", this.seconds));
    }


}
