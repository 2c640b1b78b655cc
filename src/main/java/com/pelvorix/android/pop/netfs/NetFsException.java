/*
 * Checked exception declared by the network file system's calls.
 */
package com.pelvorix.android.pop.netfs;

public class NetFsException extends Exception {

	private static final long serialVersionUID = 1L;
}
