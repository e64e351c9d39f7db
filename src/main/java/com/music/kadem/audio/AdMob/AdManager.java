/*
 * Requests a banner ad for a given AdView and shows or hides that view depending on whether the ad
 * loads. If loading fails, the banner is collapsed and a short toast is shown.
 */
package com.music.kadem.audio.AdMob;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdManager {

    Context context;

    public static final int AD_LOAD_INTERVAL = 60;

    public AdManager(Context context) {
        this.context = context;
    }

    public void showAdmobBanner(final AdView admobBanner) {
        AdRequest adRequest = new AdRequest.Builder().build();
        admobBanner.loadAd(adRequest);
        // The listener is attached right after loadAd, so visibility changes only when the load
        // result arrives. A failed load uses GONE so the banner takes no layout space.
        admobBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                admobBanner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                admobBanner.setVisibility(View.GONE);
                Toast.makeText(context, "Banner Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }


}
