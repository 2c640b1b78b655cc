/*
 * Static helpers for Apache HttpClient calls: Base64 text of bytes, a response body as UTF-8 text,
 * and a GET URL with encoded query values.
 */
package com.pelvorix.android.pop.netfs.utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	public static String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static String readResponse(HttpResponse resp) throws IOException {
		HttpEntity entity = resp.getEntity();
		// A response without an entity reads as empty text rather than null, so callers need no
		// null check.
		if (entity == null) {
			return "";
		}
		return EntityUtils.toString(entity, HTTP.UTF_8);
	}

	public static String buildGetUrl(String base, Object[] params) throws IOException {
		StringBuilder bld = new StringBuilder(base);
		// params alternate name and value; only values are URL-encoded, a null value becomes
		// "null", and an odd trailing name is dropped: base with {"a", 1, "b"} gives base?a=1.
		for (int i = 0; i + 1 < params.length; i += 2) {
			bld.append(i == 0 ? "?" : "&");
			bld.append(params[i]);
			bld.append("=");
			bld.append(URLEncoder.encode(String.valueOf(params[i + 1]), HTTP.UTF_8));
		}
		return bld.toString();
	}
}
