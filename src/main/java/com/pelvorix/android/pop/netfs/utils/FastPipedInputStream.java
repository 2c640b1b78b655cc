package com.pelvorix.android.pop.netfs.utils;

import java.io.PipedInputStream;

/**
 * The read end of an upload's pipe, with a larger buffer than the JDK's default.
 */
public class FastPipedInputStream extends PipedInputStream {

	/**
	 * 64 KiB against the JDK's 1024-byte default, so writers block less.
	 */
	private static final int PIPE_SIZE = 64 * 1024;

	public FastPipedInputStream() {
		super(PIPE_SIZE);
	}
}
