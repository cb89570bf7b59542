package com.privavik.pulse2.common.http;

import com.privavik.pulse2.client.common.internal.download.MismatchedDataOnResumeException;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ecf.filetransfer.IFileRangeSpecification;

/**
 * Keeps the last RESUME_OVERLAP bytes written so a resumed download can be checked against them
 * before new data is appended.
 */
public class CancellableResumeStream extends CancellableStream {

	// if download breaks before this point, just
	// start over
	public static final int RESUME_THRESHOLD = 32 * 1024;

	// how many bytes at the end of the buffer to
	// verify before writing new data
	public static final int RESUME_OVERLAP = 1024;

	private byte[] resumeBuffer = new byte[RESUME_OVERLAP];
	private int resumeRemaining = 0;

	private long fileLength;
	private long bytesWritten = 0;

	public CancellableResumeStream(OutputStream out, long fileLength,
			IProgressMonitor monitor) {
		super(out, monitor);
		this.fileLength = fileLength;
	}

	public void write(byte[] buffer, int offset, int length)
			throws IOException {
		if (length == 0) {
			return;
		}

		// check the first RESUME_OVERLAP bytes of the received
		// contents
		while (resumeRemaining > 0 && length > 0) {
			// After prepareResume, the first incoming bytes must repeat the saved tail exactly, or
			// the resume is rejected.
			if (resumeBuffer[RESUME_OVERLAP - resumeRemaining] != buffer[offset]) {
				throw new MismatchedDataOnResumeException(
						resumeBuffer[RESUME_OVERLAP - resumeRemaining] + " != "
								+ buffer[offset]);
			}
			resumeRemaining--;
			offset++;
			// A chunk that only repeats saved bytes writes nothing.
			if (--length == 0) {
				return;
			}
		}

		super.write(buffer, offset, length);
		// Counts only new bytes, never the re-sent overlap.
		bytesWritten += length;

		// collect a buffer with the last RESUME_OVERLAP
		// bytes (in case we are interrupted in the middle)
		if (length >= RESUME_OVERLAP) {
			System.arraycopy(buffer, offset + length - RESUME_OVERLAP,
					resumeBuffer, 0, RESUME_OVERLAP);
		} else {
			// Shifts the buffer, e.g. length 100 keeps the last 924 old bytes at the front and
			// appends the 100 new ones.
			int toKeep = RESUME_OVERLAP - length;
			System.arraycopy(resumeBuffer, RESUME_OVERLAP - toKeep,
					resumeBuffer, 0, toKeep);
			System.arraycopy(buffer, offset, resumeBuffer, toKeep, length);
		}
	}

	public long getFileLength() {
		return fileLength;
	}

	public long getBytesWritten() {
		return bytesWritten;
	}

	public IFileRangeSpecification prepareResume() throws IOException {
		if (bytesWritten >= fileLength)
			return null;
		// null means do not resume: the file is complete, or 32 KiB or less was written and
		// restarting is cheaper.
		if (bytesWritten <= RESUME_THRESHOLD)
			return null;
		// Starts 1024 bytes early so the overlap can be verified, e.g. 50000 bytes written gives a
		// start of 48976 and an inclusive end of fileLength - 1.
		final long startingOffset = bytesWritten - RESUME_OVERLAP;
		resumeRemaining = RESUME_OVERLAP;
		return new IFileRangeSpecification() {

			public long getEndPosition() {
				return fileLength - 1;
			}

			public long getStartPosition() {
				return startingOffset;
			}

		};
	}

	/**
	 * @return number of bytes still to fetch when resuming
	 */
	public long getRemaining() {
		long start = bytesWritten - RESUME_OVERLAP;
		long end = fileLength - 1;
		return end - start + 1;
	}

	/**
	 * @return percentage of bytes downloaded
	 */
	public int getProgress() {
		// Throws ArithmeticException when fileLength is 0.
		return (int) (bytesWritten * 100 / fileLength);
	}
}
