package com.telnono.flashlight.ui.welcome;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous HTTP download into a file, reporting what 1 with the percent done to the handler;
 * 100 comes only once the file is whole. Throws on any failure.
 */
public class DownloadUtils {

	public static void download(String url, File dest, boolean append, Handler handler) throws Exception {
		long have = append && dest.exists() ? dest.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code + " " + url);
			}
			if (code == HttpURLConnection.HTTP_OK) {
				// the server sends the whole file, so it is written from the start
				have = 0;
			}
			long total = conn.getContentLength() < 0 ? -1 : have + conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(dest, have > 0);
			long done = have;
			int lastPercent = -1;
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != lastPercent && percent < 100) {
						lastPercent = percent;
						handler.sendMessage(handler.obtainMessage(1, percent));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (total >= 0 && done != total) {
				throw new IOException("incomplete download " + done + "/" + total + " " + url);
			}
			handler.sendMessage(handler.obtainMessage(1, 100));
		} finally {
			conn.disconnect();
		}
	}
}
