// Stand-in for the analytics SDK's ad log entry: the ad space and the time it was logged.
package com.flurry.android;

final class AdLogEntry {

    final String adSpace;
    final long timestamp;

    AdLogEntry(String adSpace, long timestamp) {
        this.adSpace = adSpace;
        this.timestamp = timestamp;
    }
}
