// Stand-in for Google Mobile Ads: no ad network can be reached here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.d("MobileAds", "Stand-in ads initialised.");
            listener.onInitializationComplete();
        });
    }
}
