// Stand-in for the Crashlytics crash-reporting SDK, which is not served here: an exception handed
// to it is written to the Android log under the tag "Crashlytics" instead of being reported.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }
}
