/*
 * Sends POST requests over HttpURLConnection. postByWCF sends an XML body, and postFile sends a
 * multipart form of that XML, text fields and JPEG files. Both open the connection through
 * openPost and write the body, then readBody checks the status and reads the reply. The connection
 * is disconnected in finally. The class keeps no state, so one instance can serve any number of
 * calls, each of which blocks its thread.
 */
package com.android.torrania.zhekou.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Blocking POSTs to the web service. Each returns the reply body decoded as UTF-8, or null when
 * the request fails in any way (IO error, timeout, a status other than 2xx).
 */
public class HttpUtils {
	/**
	 * Both timeouts are in milliseconds: 15 s to connect and 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * Multipart headers and part ends need CRLF line endings, not a bare newline.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * Posts the request XML as the body.
	 */
	public String postByWCF(String url, String xml) {
		HttpURLConnection conn = null;
		try {
			conn = openPost(url);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(xml.getBytes("UTF-8"));
			os.close();
			return readBody(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Posts multipart/form-data: the request XML as the text part "request", each param as a text
	 * part, and each file (key = file name, value = local path) as a JPEG part named by its key.
	 */
	public String postFile(String url, String xml, Map<String, String> params, Map<String, String> files) {
		// Built from the current time so that each request gets a different boundary. It must not
		// occur anywhere in the part contents.
		String boundary = "----zhekou" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			conn = openPost(url);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream os = conn.getOutputStream();
			// The "request" part goes first, then the params, then the files, each group in its
			// map's iteration order.
			writeTextPart(os, boundary, "request", xml);
			for (Map.Entry<String, String> param : params.entrySet()) {
				writeTextPart(os, boundary, param.getKey(), param.getValue());
			}
			for (Map.Entry<String, String> file : files.entrySet()) {
				// The filename is the key, not the local path: key "a.jpg" with path
				// "/sdcard/x.jpg" sends name="a.jpg" and filename="a.jpg".
				String head = "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + file.getKey()
						+ "\"; filename=\"" + file.getKey() + "\"" + CRLF + "Content-Type: image/jpeg" + CRLF + CRLF;
				os.write(head.getBytes("UTF-8"));
				InputStream in = new FileInputStream(file.getValue());
				copy(in, os);
				in.close();
				// The CRLF ends the file's bytes before the next boundary line.
				os.write(CRLF.getBytes("UTF-8"));
			}
			// The trailing "--" marks the final boundary, which closes the form.
			os.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
			os.close();
			// The reply is read only after the whole body has been written and the stream closed.
			return readBody(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection openPost(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("POST");
		// Without doOutput, getOutputStream can't be used to send a body.
		conn.setDoOutput(true);
		return conn;
	}

	private void writeTextPart(OutputStream os, String boundary, String name, String value) throws Exception {
		String part = "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
				+ "Content-Type: text/plain; charset=utf-8" + CRLF + CRLF + value + CRLF;
		os.write(part.getBytes("UTF-8"));
	}

	private String readBody(HttpURLConnection conn) throws Exception {
		int code = conn.getResponseCode();
		// For a non-2xx status, null is returned and the error body is never read.
		if (code < 200 || code >= 300) {
			return null;
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		in.close();
		// The whole reply is buffered in memory before it is decoded, so a multi-byte character
		// split across reads is decoded intact.
		return new String(out.toByteArray(), "UTF-8");
	}

	private void copy(InputStream in, OutputStream out) throws Exception {
		// Copies in 8 KB chunks until end of stream, and closes neither stream; callers do that.
		byte[] buff = new byte[8192];
		int len;
		while ((len = in.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
	}
}
