/*
 * Shows the list of 46 tracks, gives each one a play address, and opens the player screen for a
 * tapped track, sometimes after a full-screen ad. onCreate sets up the ads, then the list, then
 * the remote address table, then the per-track address list. That order matters because
 * generateLinks reads the name arrays that initView copies from the adapter. The shared static
 * index and totalVersus in MediaPlayerService are written here on each tap and on each next or
 * previous broadcast, and those broadcasts replay a neighbouring track through the service. A
 * finished download rebuilds the address list, so later plays use the local file.
 */
package com.music.kadem.audio.Activities;

import android.app.DownloadManager;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.music.kadem.audio.AdMob.AdManager;
import com.music.kadem.audio.Adapters.SurahListAdapter;
import com.music.kadem.audio.FileManager.FileManager;
import com.music.kadem.audio.R;
import com.music.kadem.audio.Services.MediaPlayerService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Parallel arrays indexed by list position; the first three are copied from the adapter and
     * surahLinks holds the remote address for each position.
     */
    private String[] surahNamesEng;
    private String[] surahNamesArb;
    private String[] surahTotalVersus;
    private String[] surahLinks;
    /**
     * One entry per position from 0 to 45: the local file path when that track is downloaded,
     * otherwise the remote address from surahLinks; generateLinks rebuilds the whole list.
     */
    private List<String> surahUrlsList;

    /**
     * Reused for every PlayerActivity launch; its extras are overwritten on each tap, so
     * onAdClosed starts the player with the extras of the most recent tap.
     */
    private Intent playerIntent;
    SurahListAdapter adapter;

    LocalBroadcastManager broadcastManager;

    // Admob
    InterstitialAd mInterstitialAd;
    AdView adBanner;
    AdManager adManager;
    Handler adHandler;
    /**
     * Cleared in onDestroy; adRunnable checks it and stops reposting itself once it is false.
     */
    boolean appRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_eng);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.my_insterstial_ad_id));

        requestNewInterstitial();
        mInterstitialAd.setAdListener(new AdListener() {

            // When the ad is dismissed, the player opens with the extras the tap already put on
            // playerIntent, and another ad is loaded for the next tap.
            @Override
            public void onAdClosed() {
                startActivity(playerIntent);
                requestNewInterstitial();
            }
        });

        // Set before the refresh loop starts so that the first run of adRunnable reposts itself.
        appRunning=true;
        adBanner = findViewById(R.id.admob_banner);
        adManager = new AdManager(this);
        adManager.showAdmobBanner(adBanner);
        startAdRefreshThread();

        // initView must come before generateLinks, which reads the name arrays, and before the
        // launch block below, which writes to playerIntent.
        initView();
        initLinksArray();

        // get local links from downloaded files
        generateLinks();

        // One receiver serves two routes: next and previous arrive through the local broadcast
        // manager, while download completion is a system broadcast, so it is registered on the
        // activity itself.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_previous");
        filter.addAction("action_next");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(mBroadcastReceiver, filter);
        registerReceiver(mBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // start activity for selected playing Surah
        try{
            Intent intent = getIntent();

            // If the launching intent has no surah_name extra, getStringExtra returns null and
            // equals throws, so the catch below leaves the list showing; an empty name also skips
            // the player, without the throw.
            if (!getIntent().getStringExtra("surah_name").equals("")) {

                playerIntent.putExtra("surah_name", intent.getStringExtra("surah_name"));
                playerIntent.putExtra("surah_versus", intent.getStringExtra("surah_versus"));
                playerIntent.putExtra("surah_url", intent.getStringExtra("surah_url"));

                startActivity(playerIntent);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ListView surahsList = findViewById(R.id.surahs_list);
        adapter = new SurahListAdapter(this);
        surahsList.setAdapter(adapter);

        // The names and counts come from the adapter, so each position here matches the row the
        // list shows at that position.
        surahNamesEng = adapter.getSurahNamesEng();
        surahNamesArb = adapter.getSurahNamesArb();
        surahTotalVersus = adapter.getSurahTotalVersus();

        playerIntent = new Intent(this, PlayerActivity.class);

        surahsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped position becomes the shared current index that the receiver's next
                // and previous handling steps from.
                MediaPlayerService.currentStationIndex = position;
                MediaPlayerService.totalVersus = surahTotalVersus[position];
                // The display name is the English name followed by the Arabic name in parentheses,
                // so A and B give A(B); generateLinks adds .mp3 to the same form to find the
                // downloaded file.
                playerIntent.putExtra("surah_name", surahNamesEng[position]+ "(" + surahNamesArb[position] + ")");
                playerIntent.putExtra("surah_versus", surahTotalVersus[position]);
                playerIntent.putExtra("surah_url", surahUrlsList.get(position));

                // When an ad is ready it is shown and the player opens later from onAdClosed;
                // otherwise the player opens straight away.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();

                    // Create the next interstitial.
                    requestNewInterstitial();

                } else {
                    startActivity(playerIntent);
                }
            }
        });
    }

    private void initLinksArray() {
        // Holds 46 remote addresses at indices 0 to 45, in the adapter's row order; the loop count
        // in generateLinks and the next-track bound of 45 both depend on this count.
        surahLinks = new String[]{
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/01%20-%20Min%20Kitab%20Al%20Hob.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/02%20-%20Risalat%20Hob%20Saghira.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/03%20-%20Koni%20Imraatan.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/04%20-%20Eid%20Al%20Ashak.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/05%20-%20Law%20Lam%20Takouni%20Fi%20Hayati.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/06%20-%20Zour%20Maratan.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/07%20-%20Shounoun%20Saghira.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/08%20-%20Kusat%20Khilafatina.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/09%20-%20Tanakothat.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/10%20-%20Lijismuki%20Otrun%20Khateer%20Al%20Nawaya.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/11%20-%20Fakihat%20Al%20Hob.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/7abebati.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Al%20Ma7kama%20Ma7kama.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Aljareeda.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Alrasm%20Bel%20Kalemat.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Asary%20El%20Zaaal.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Bosa.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Dalaa%20El%20Nessa.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/El%20Hob.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/El%20Sour.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Galesa%20Le%20Wahdek.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Hayara%20Ya%20Zaman.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Khalas%20El%20Youm.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/La%20Tezedeh%20Lawaa.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Ma%20Hebak%20Baad.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Marat%20Ala%20Baly.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Maza%20Baad.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Nemt%20Wo%207lemt.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Oskot.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Tabe3i.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Wen%20Al%20Bab.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Ya%20Abo%20El%20Eiyoun%20El%20Soud.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2017/Ya%20Sayedi%20El%20Mohtaram.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/01.Kadem%20Saher%202011%20-%20Asary%20El%20Zaaal.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/02.Kadem%20Saher%202011%20-%20Dalaa%20El%20Nessa.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/03.Kadem%20Saher%202011%20-%20El%20Hob.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/04.Kadem%20Saher%202011%20-%20El%20Sour.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/05.Kadem%20Saher%202011%20-%20Galesa%20Le%20Wahdek.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/06.Kadem%20Saher%202011%20-%20Hayara%20Ya%20Zaman.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/07.Kadem%20Saher%202011%20-%20Khalas%20El%20Youm.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/08.Kadem%20Saher%202011%20-%20La%20Tezedeh%20Lawaa.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/09.Kadem%20Saher%202011%20-%20Ma%20Hebak%20Baad.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/10.Kadem%20Saher%202011%20-%20Marat%20Ala%20Baly.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/11.Kadem%20Saher%202011%20-%20Maza%20Baad.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/12.Kadem%20Saher%202011%20-%20Ya%20Abo%20El%20Eiyoun%20El%20Soud.mp3",
                "http://hibamp3.co/music/mp3/Music%20Charki/Kadem-Saher-2011/13.Kadem%20Saher%202011%20-%20Ya%20Sayedi%20El%20Mohtaram.mp3"
        };
    }

    private void generateLinks() {
        surahUrlsList = new ArrayList<>();
        // The loop always runs 46 times, so the adapter arrays and surahLinks must each have at
        // least 46 entries.
        for (int position = 0; position < 46; position++) {
            // A file already in the download folder replaces the remote address; for example,
            // X(Y).mp3 found there gives its absolute path for that position.
            if (FileManager.isFileDownloaded(surahNamesEng[position] + "(" + surahNamesArb[position] + ").mp3")) {

                surahUrlsList.add(new File(FileManager.getDownloadFolder(), surahNamesEng[position] + "(" + surahNamesArb[position] + ")" + ".mp3").getAbsolutePath());

            } else {
                surahUrlsList.add(surahLinks[position]);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button in the toolbar acts the same as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_facebook) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page/"));
            startActivity(webIntent);

        } else if (item.getItemId() == R.id.action_rate_us) {
            // Starting the market: link throws when no installed app handles that scheme, and the
            // toast reports that case.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (Exception ex) {
                Toast.makeText(this, "Google play not installed", Toast.LENGTH_SHORT).show();
            }

        } else if (item.getItemId() == R.id.action_share) {
            shareIt();
        } else if (item.getItemId() == R.id.action_other_aps) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Developer&hl=fr"));
            startActivity(webIntent);
        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private void shareIt() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The flag clears the chooser from the task when the task is reset, so returning to the
        // app shows this screen rather than the share sheet.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Add data to the intent, the receiving app will decide what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, "Share " + getResources().getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(share, "Share link!"));
    }

    /**
     * Short toast used by the receiver for boundary and failure messages.
     */
    private void print(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Registered with LocalBroadcastManager for next and previous from inside this app, and with
     * the activity for the system's finished downloads. It is unregistered in onDestroy.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equalsIgnoreCase("action_next")) {

                try{
                    // Advances only while the index is below 45, so next reaches the last track,
                    // 45. There it shows the last-item message instead.
                    if (MediaPlayerService.currentStationIndex < 45) {

                        MediaPlayerService.currentStationIndex += 1;

                        // The service gets the same name form that a tap uses, with the address
                        // from surahUrlsList, so a downloaded copy plays from local storage.
                        MediaPlayerService.startAction(MainActivity.this, "action_play", surahNamesEng[MediaPlayerService.currentStationIndex] +
                                "(" + surahNamesArb[MediaPlayerService.currentStationIndex] + ")", surahUrlsList.get(MediaPlayerService.currentStationIndex));

                        // update total versus
                        MediaPlayerService.totalVersus = surahTotalVersus[MediaPlayerService.currentStationIndex];

                    } else {
                        print("This is the last Music");
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                    print("Unable to process request");
                }

            } else if (action.equalsIgnoreCase("action_previous")) {

                try{

                    // The index stops at 0, so previous on the first track only shows a message.
                    if (MediaPlayerService.currentStationIndex > 0) {

                        MediaPlayerService.currentStationIndex -= 1;

                        MediaPlayerService.startAction(MainActivity.this, "action_play", surahNamesEng[MediaPlayerService.currentStationIndex] +
                                "(" + surahNamesArb[MediaPlayerService.currentStationIndex] + ")", surahUrlsList.get(MediaPlayerService.currentStationIndex));

                        // update total versus
                        MediaPlayerService.totalVersus = surahTotalVersus[MediaPlayerService.currentStationIndex];

                    } else {
                        print("This is the first Surah");
                    }

                } catch (Exception ex){
                    ex.printStackTrace();
                    print("Unable to process request");
                }

            } else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                try{
                    // Every position is rebuilt so that a file finished just now is used on its
                    // next play; the adapter refresh lets the rows redraw.
                    generateLinks();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both registrations are undone together, guarded only by the broadcastManager check.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(mBroadcastReceiver);
            unregisterReceiver(mBroadcastReceiver);
        }

        // A refresh that is already queued still runs once more, but it sees false and does not
        // repost.
        appRunning=false;
    }



    /**
     * start ad refresh thread
     */
    private void startAdRefreshThread() {

        try{

            // A Handler made with no arguments uses the current thread's looper, which is the main
            // thread inside onCreate, so the banner refreshes run on the UI thread.
            adHandler = new Handler();
            // The first banner refresh comes AD_LOAD_INTERVAL seconds after onCreate. Each run
            // reposts itself at the same interval.
            adHandler.postDelayed(adRunnable, AdManager.AD_LOAD_INTERVAL * 1000);

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    Runnable adRunnable = new Runnable() {
        @Override
        public void run() {

            try{

                if (appRunning){
                    adManager.showAdmobBanner(adBanner);
                    // AD_LOAD_INTERVAL is in seconds, so it is multiplied by 1000 to get the
                    // milliseconds that postDelayed expects.
                    adHandler.postDelayed(this, AdManager.AD_LOAD_INTERVAL * 1000);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    /**
     * request New interstitial Ad
     */
    private void requestNewInterstitial() {

        // The built request goes to loadAd; the ad becomes usable once isLoaded returns true,
        // which the tap handler checks before showing it.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_DEVICE_HASH")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }
}
