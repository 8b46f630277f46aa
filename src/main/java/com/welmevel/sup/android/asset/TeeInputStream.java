/*
 * Wraps an input stream so every byte a caller reads is also written to a second output stream,
 * copying exactly the count each read returns. Closing drains the unread rest of the input into
 * that branch, so the branch receives the full input even if the reader stops early, and then
 * closes both streams.
 */
package com.welmevel.sup.android.asset;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends InputStream {

    private static final int EOF = -1;
    private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    private final InputStream in;
    private final OutputStream branch;

    public TeeInputStream(InputStream in, OutputStream branch) {
        this.in = in;
        this.branch = branch;
    }

    /**
     * Swallows close failures so a failing input close cannot stop the branch from being closed.
     */
    private static void closeQuiet(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // Drain whatever is left of the input into the branch before closing both.
            int n = 0;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            // Stops on -1 at end of input and also on a read that returns zero bytes.
            while (0 < (n = in.read(buffer, 0, DEFAULT_BUFFER_SIZE))) {
                branch.write(buffer, 0, n);
            }
        } finally {
            closeQuiet(in);
            closeQuiet(branch);
        }
    }

    @Override
    public int read() throws IOException {
        int ch = in.read();
        // End of input goes back to the caller without any write to the branch.
        if (EOF != ch) {
            branch.write(ch);
        }
        return ch;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int n = in.read(b);
        if (EOF != n) {
            branch.write(b, 0, n);
        }
        return n;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (EOF != n) {
            branch.write(b, off, n);
        }
        return n;
    }
}
