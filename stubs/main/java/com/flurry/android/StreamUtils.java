// Stand-in for the analytics SDK's stream helper: closes quietly, and takes null.
package com.flurry.android;

import java.io.Closeable;

final class StreamUtils {

    private StreamUtils() {
    }

    static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable e) {
            // closing is best effort
        }
    }
}
