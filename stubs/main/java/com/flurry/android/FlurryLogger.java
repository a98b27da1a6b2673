// Stand-in for the analytics SDK's logger: writes to Android's log.
package com.flurry.android;

import android.util.Log;

final class FlurryLogger {

    private FlurryLogger() {
    }

    static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
