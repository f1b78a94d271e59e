package com.manager.smart.cache;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * A line reader with one line of lookahead; readLine can return the same line again and again.
 */
public class LineReader {
    BufferedReader reader;
    String pendingLine;

    public LineReader(BufferedReader reader) {
        this.reader = reader;
    }

    // Returns the pending line without consuming it; a new line is read only after clearPending()
    public String readLine() throws IOException {
        String line = null;
        // If there is no reader, null is returned, the same as end of input.
        if (this.reader == null) {
            line = null;
        } else if (this.pendingLine != null) {
            line = this.pendingLine;
        } else {
            this.pendingLine = this.reader.readLine();
            line = this.pendingLine;
        }

        return line;
    }

    public void clearPending() {
        this.pendingLine = null;
    }
}
