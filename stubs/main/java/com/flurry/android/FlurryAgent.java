// Stand-in for the analytics SDK's FlurryAgent: no analytics server is reached. It keeps only what
// FlurryBaseActivity calls, and starts the SDK's own CrashHandler and AdLogLoader as a session opens.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static int openSessions = 0;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
        Log.d(FlurryAds.logTag, "session started (" + openSessions + " open) for " + apiKey);
        CrashHandler.getInstance();
        new AdLogLoader(new FlurryAds(context.getApplicationContext())).execute();
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
        Log.d(FlurryAds.logTag, "session ended (" + openSessions + " open)");
    }
}
