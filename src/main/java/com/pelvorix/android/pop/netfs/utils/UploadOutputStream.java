package com.pelvorix.android.pop.netfs.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedOutputStream;

/**
 * The write end of an upload's pipe. Closing it ends the data, waits for the upload
 * thread and fails when that thread reported a failed upload.
 */
public class UploadOutputStream extends PipedOutputStream {

	private Thread task = null;

	private volatile boolean result = false;

	// the upload reads and closes the pipe's read end itself: only its thread is kept
	public void setTask(Thread task, FastPipedInputStream in) {
		this.task = task;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	@Override
	public void close() throws IOException {
		// The pipe is closed first so the reader sees end of data and can finish; otherwise join
		// would wait forever.
		super.close();
		if (task != null) {
			try {
				task.join();
			} catch (InterruptedException e) {
				throw new InterruptedIOException("upload interrupted");
			}
		}
		// result stays false unless the upload thread set it, so a stream with no task fails too.
		if (!result) {
			throw new IOException("upload failed");
		}
	}
}
