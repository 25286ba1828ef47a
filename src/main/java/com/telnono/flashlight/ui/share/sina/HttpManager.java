/*
 * Sends one blocking request per call on the caller's thread and reads the whole body. Parameters
 * are URL-encoded into one string that is appended to the URL for GET or written as the request
 * body for POST. The success or error stream is read fully and decoded as UTF-8.
 */
package com.telnono.flashlight.ui.share.sina;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.WeiboParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP GET or POST for AsyncWeiboRunner. The parameters go in the query string for GET and
 * as a form body for POST; the response body is returned as a string.
 */
public class HttpManager {

	private static final String HTTPMETHOD_POST = "POST";
	private static final String HTTPMETHOD_GET = "GET";

	/**
	 * Any I/O failure or a status other than 2xx becomes a WeiboException.
	 */
	public static String openUrl(String url, String method, WeiboParameters params) throws WeiboException {
		HttpURLConnection conn = null;
		try {
			String query = encodeParams(params);
			// Any other method, compared case-insensitively and including null, is sent as GET.
			boolean post = HTTPMETHOD_POST.equalsIgnoreCase(method);
			if (!post && query.length() > 0) {
				// For example, "a?x=1" with query "y=2" gives "a?x=1&y=2", and "a" gives "a?y=2".
				url = url + (url.contains("?") ? "&" : "?") + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(25000);
			conn.setReadTimeout(25000);
			conn.setRequestMethod(post ? HTTPMETHOD_POST : HTTPMETHOD_GET);
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				// The error body goes into the message; when getErrorStream is null, read turns it
				// into an empty string.
				throw new WeiboException("HTTP " + status + ": " + read(conn.getErrorStream()));
			}
			return read(conn.getInputStream());
		} catch (IOException e) {
			// I/O failures, including 25-second timeouts, are wrapped so callers handle only
			// WeiboException.
			throw new WeiboException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encodeParams(WeiboParameters params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				String value = params.get(key);
				// A separator goes before every pair except the first, and pairs follow the keySet
				// order.
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buffer.write(b, 0, n);
		}
		in.close();
		// The response is decoded as UTF-8 whatever charset it declares.
		return buffer.toString("UTF-8");
	}
}
