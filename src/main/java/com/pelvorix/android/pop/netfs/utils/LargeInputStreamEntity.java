package com.pelvorix.android.pop.netfs.utils;

import java.io.InputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * The entity of an upload: streams the given number of bytes and sets no Content-Type,
 * since the request is signed without one.
 */
public class LargeInputStreamEntity extends InputStreamEntity {

	/**
	 * length becomes Content-Length; InputStreamEntity takes a negative length as unknown.
	 */
	public LargeInputStreamEntity(InputStream in, long length) {
		super(in, length);
	}
}
