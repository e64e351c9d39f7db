package com.music.kadem.audio.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The real ads package, with no ad server to reach: each request fails after 60 s. Each of its
 * requests holds one of its few worker threads for good, so these tests run in a JVM of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Steps the main looper a second at a time, giving the ads package's worker threads a moment
     * to post their timeouts to it.
     */
    static boolean idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void closedInterstitialOpensPlayerAndRequestsAnother() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        InterstitialAd interstitial = activity.mInterstitialAd;
        assertTrue(idleUntil(() -> !interstitial.isLoading(), 70));

        interstitial.getAdListener().onAdClosed();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(idleUntil(interstitial::isLoading, 70));
    }

    @Test
    public void bannersHideOnFailureShowOnLoadAndReloadOnlyWhileAlive() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent()
                .putExtra("surah_name", "a").putExtra("surah_url", "/a.mp3")).setup().get();
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 2, 70));
        assertEquals(View.GONE, activity.adBanner.getVisibility());
        assertEquals(View.GONE, player.adBanner.getVisibility());
        assertEquals("Banner Failed", ShadowToast.getTextOfLatestToast());
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 3, 200));

        activity.adBanner.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, activity.adBanner.getVisibility());

        assertTrue(activity.adHandler.hasCallbacks(activity.adRunnable));
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(!activity.adHandler.hasCallbacks(activity.adRunnable));
    }
}
