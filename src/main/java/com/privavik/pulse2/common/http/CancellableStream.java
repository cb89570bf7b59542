package com.privavik.pulse2.common.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Every write, flush and close checks the monitor first, so cancelling aborts the next operation
 * with InterruptedIOException. A cancelled close still closes the wrapped stream.
 */
public class CancellableStream extends FilterOutputStream {

	private final IProgressMonitor monitor;

	public CancellableStream(OutputStream out, IProgressMonitor monitor) {
		super(out);
		this.monitor = monitor;
	}

	private void checkCancelled() throws InterruptedIOException {
		// A null monitor never cancels.
		if (monitor != null && monitor.isCanceled())
			throw new InterruptedIOException("download cancelled to this host");
	}

	public void close() throws IOException {
		try {
			checkCancelled();
		} finally {
			super.close();
		}
	}

	public void flush() throws IOException {
		checkCancelled();
		super.flush();
	}

	public void write(byte[] buffer, int offset, int length)
			throws IOException {
		checkCancelled();
		// FilterOutputStream writes an array one byte at a time through write(int), so
		// cancellation is also checked per byte.
		super.write(buffer, offset, length);
	}

	public void write(byte[] buffer) throws IOException {
		checkCancelled();
		super.write(buffer);
	}

	public void write(int ch) throws IOException {
		checkCancelled();
		super.write(ch);
	}

}
