// Stand-in for Universal Image Loader 1.7's URLConnectionImageDownloader, absent from the served
// 1.8.6: opens an image URI with java.net.URLConnection, using the connect and read timeouts it is
// given, as 1.8.6's ImageDownloader.
package com.nostra13.universalimageloader.core.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionImageDownloader implements ImageDownloader {

	private final int mConnectTimeout;
	private final int mReadTimeout;

	public URLConnectionImageDownloader(int connectTimeout, int readTimeout) {
		mConnectTimeout = connectTimeout;
		mReadTimeout = readTimeout;
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		URLConnection conn = new URL(imageUri).openConnection();
		conn.setConnectTimeout(mConnectTimeout);
		conn.setReadTimeout(mReadTimeout);
		return conn.getInputStream();
	}
}
