/*
 * Background task that, when the ad log file exists, reads its entries, appends them to the entry
 * list shared with the FlurryAds instance and starts log upload, then deletes the file unless
 * retainLog is set. Each failure is logged or printed and swallowed, and the task always returns
 * null.
 */
package com.flurry.android;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.List;

/**
 * Asynchronous task that loads ad logs from disk.
 */
final class AdLogLoader extends AsyncTask {
    
    private FlurryAds flurryAds;
    
    AdLogLoader(FlurryAds flurryAds) {
        this.flurryAds = flurryAds;
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        // The arguments are ignored and the result is always null.
        return loadAdLog();
    }
    
    private Void loadAdLog() {
        try {
            if (flurryAds.adLogFile.exists()) {
                DataInputStream inputStream = null;
                try {
                    inputStream = new DataInputStream(new FileInputStream(flurryAds.adLogFile));

                    List<AdLogEntry> loadedLogEntries = AdLogReader.read(inputStream);

                    // append ad log entries
                    synchronized (flurryAds.adLogEntries) {
                        // Appended while holding the list's monitor, so code synchronizing on the
                        // same list sees either the whole batch or none of it.
                        flurryAds.adLogEntries.addAll(loadedLogEntries);
                    }

                    // Reached only if reading succeeded, so a read error skips the upload.
                    flurryAds.startLogUpload();
                } catch (Throwable e) {
                    FlurryLogger.error(FlurryAds.logTag, "Error when loading ad log data: ", e);
                } finally {
                    StreamUtils.close(inputStream);
                }

                try {
                    // Runs even after a failed read, so an unreadable file is also deleted.
                    if (!flurryAds.retainLog) {
                        flurryAds.adLogFile.delete();
                    }
                } catch (Throwable e) {
                    FlurryLogger.error(FlurryAds.logTag, "", e);
                    // ignore failure to delete file
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        return null;
    }
}
