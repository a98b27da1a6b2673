// Stand-in for the analytics SDK's ad log reader. The saved log is a count, then that many entries,
// each an ad space (UTF) and a time (long).
package com.flurry.android;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class AdLogReader {

    private AdLogReader() {
    }

    static List<AdLogEntry> read(DataInputStream inputStream) throws IOException {
        int count = inputStream.readInt();
        List<AdLogEntry> entries = new ArrayList<AdLogEntry>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new AdLogEntry(inputStream.readUTF(), inputStream.readLong()));
        }
        return entries;
    }
}
