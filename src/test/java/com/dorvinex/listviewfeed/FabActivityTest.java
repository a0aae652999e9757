/*
 * Robolectric tests of FabActivity: its toolbar, web view and menu, and how many interstitials it
 * shows over repeated creations, with the music stream muted around them. The second test depends
 * on MainActivity.countFabInterstitialAd, a static counter.
 */
package com.dorvinex.listviewfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FabActivityTest {

    @Test
    public void showsFlashSalesWithMenu() {
        FabActivity activity = Robolectric.buildActivity(FabActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        // The expected title has two leading spaces.
        assertEquals("  Flash Sales", toolbar.getTitle().toString());
        assertEquals(activity.url, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(4, toolbar.getMenu().size());
    }

    @Test
    public void showsTwoInterstitialsWithTheMusicMutedAndLoadsEveryBanner() {
        // The counter is static and lives across tests in the process, so it must be reset to zero
        // here.
        MainActivity.countFabInterstitialAd = 0;
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        for (int shown = 1; shown <= 3; shown++) {
            ActivityController<FabActivity> controller = Robolectric.buildActivity(FabActivity.class).create();
            int before = MainActivity.countFabInterstitialAd;
            // Runs queued main-looper tasks one at a time, at most 20, and stops as soon as the
            // counter moves, so the state can be checked before later posted tasks, such as the
            // ad's close callback, run.
            for (int i = 0; i < 20 && MainActivity.countFabInterstitialAd == before; i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Rounds 1 and 2 each expect a new interstitial; round 3 expects the count to stay at
            // 2.
            assertEquals(Math.min(shown, 2), MainActivity.countFabInterstitialAd);
            // Muted while the ad shows, until it closes
            assertEquals(shown <= 2, audio.isStreamMute(AudioManager.STREAM_MUSIC));

            FabActivity activity = controller.start().resume().visible().get();
            assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
            // The AdView here sets its background once a load completes, so a non-null background
            // means the banner loaded.
            assertNotNull(activity.findViewById(R.id.adView3).getBackground());
        }
    }
}
