// Stand-in for Google Mobile Ads (not served by any registry here): the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
