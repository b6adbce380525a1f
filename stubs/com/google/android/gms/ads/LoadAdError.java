// Stand-in for Google Mobile Ads: the stand-in always loads its placeholder, so no error is made.
package com.google.android.gms.ads;

public class LoadAdError {
}
