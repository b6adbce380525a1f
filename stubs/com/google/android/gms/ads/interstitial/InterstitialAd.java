// Stand-in for Google Mobile Ads: hands out a placeholder ad, which shows as a dialog.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    /** How long the stand-in network takes to answer a load. */
    private static final long LOAD_MILLIS = 2000;

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> callback.onAdLoaded(new InterstitialAd()), LOAD_MILLIS);
    }

    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Advertisement")
                .setMessage("Placeholder interstitial ad")
                .setPositiveButton("CLOSE", null)
                .show();
    }
}
