// Stand-in for the analytics SDK's ad module: there is no ad server here, so an upload takes the
// logged entries as sent and logs how many there were.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class FlurryAds {

    static final String logTag = "FlurryAds";

    final File adLogFile;
    final List<AdLogEntry> adLogEntries = new ArrayList<AdLogEntry>();
    boolean retainLog = false;

    FlurryAds(Context context) {
        adLogFile = new File(context.getFilesDir(), ".flurryadlog");
    }

    void startLogUpload() {
        synchronized (adLogEntries) {
            Log.d(logTag, "uploaded " + adLogEntries.size() + " ad log entries");
            adLogEntries.clear();
        }
    }
}
