/*
 * Mutable record of one entry; fields stay null, zero or false until a backend fills them.
 */
package com.pelvorix.android.pop.netfs;

public class NetFileInfo {

	public String path = null;

	public String name = null;

	public long lastModifiedTime = 0;

	public boolean readable = false;

	public boolean writable = false;

	public boolean hidden = false;

	public boolean isDirectory = false;

	public long size = 0;

	public int folder_type = 0;
}
