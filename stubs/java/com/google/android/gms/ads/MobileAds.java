// Stand-in for the Google Mobile Ads entry point, which is not served here: there is no ad
// network to start, so initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context) {
    }
}
