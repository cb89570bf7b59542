package com.privavik.pulse2.common.http.throttle;

import com.privavik.pulse2.common.http.ThrottlingManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that performs throttling on bytes read from an underlying stream.
 */
public class ThrottlingInputStream extends FilterInputStream {

    private ThrottlingManager manager = ThrottlingManager.getDefault();

    /**
     * Holds bytes read from the underlying stream but held back by the manager. It is sized to
     * maximumBytesToRead so one read's leftover fits.
     */
    private byte[] unprocessedBytes = null;
    /**
     * A position and length of -1 mean nothing is pending.
     */
    private int unprocessedPosition = -1;
    private int unprocessedLength = -1;

    public ThrottlingInputStream(InputStream in) {
        super(in);
        unprocessedBytes = new byte[manager.maximumBytesToRead()];
    }

    @Override
    public int read() throws IOException {
        byte[] tmp = new byte[1];
        if (read(tmp) < 1) {
            return -1;
        }
        // Masks the byte to 0–255 so it cannot be mistaken for -1 (end of stream).
        return tmp[0] & 0xFF;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public long skip(long n) throws IOException {
        // Leftover bytes come before the underlying stream's, so they are skipped first.
        if (unprocessedLength > 0 && n > 0) {
            return read(new byte[(int) Math.min(n, unprocessedLength)]);
        }
        return super.skip(n);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        // Leftover bytes are served before the underlying stream is read again, which keeps their
        // order.
        if(unprocessedLength > 0) {
            if(len > unprocessedLength) {
                len = unprocessedLength;
            } 
                   
            int bytesToCopy = manager.throttleBytesToReturn(len);

            System.arraycopy(unprocessedBytes, unprocessedPosition, b, off, bytesToCopy);

            unprocessedLength -= bytesToCopy;
            if(unprocessedLength > 0 ) {
                unprocessedPosition += bytesToCopy;
            } else {
                unprocessedPosition = -1;
            }
            
            return bytesToCopy;
        }
        
        int bytesToRead = manager.reduceBytesToRead(len);

        int bytesRead = in.read(b, off, bytesToRead);
        int bytesToCopy = manager.throttleBytesToReturn(bytesRead);

        // We really read 'bytesRead' bytes but we decided to return only 'bytesToCopy'.
        // Put the remaining bytes into internal buffer
        if (bytesToCopy != -1 && bytesToCopy != bytesRead) {
            // For example, with bytesRead=100 and bytesToCopy=40, 40 bytes are returned and 60 are
            // saved at index 0.
            unprocessedPosition = 0;
            unprocessedLength = bytesRead - bytesToCopy;
            System.arraycopy(b, off + bytesToCopy, unprocessedBytes, unprocessedPosition, unprocessedLength);
            return bytesToCopy;
        }
        return bytesRead;
    }
}
