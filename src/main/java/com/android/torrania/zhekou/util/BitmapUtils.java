/*
 * Converts bitmaps to JPEG bytes, loads pictures from a URL or a file, and builds new ARGB_8888
 * bitmaps by overlaying, scaling or clipping to a circle. Every method works only on its arguments
 * and keeps no state. downloadPic does network IO and blocks, so on Android it has to run off the
 * main thread.
 */
package com.android.torrania.zhekou.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {

	/**
	 * JPEG bytes of the bitmap, as the pictures are saved as .jpeg/.jpg files.
	 */
	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG setting, and JPEG has no alpha, so transparent pixels
		// lose their transparency.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Blocking GET of a picture; null when it can't be fetched or decoded.
	 */
	public static Bitmap downloadPic(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure, so the connection is released whether or not
			// decoding worked.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Decodes the picture file scaled to w x h; null when it can't be decoded.
	 */
	public static Bitmap getScaledBitmap(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills in only outWidth and outHeight and
		// allocates no pixels; a file that is not a picture leaves them non-positive.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		// Decode no larger than needed, then scale to the exact size.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / w, opts.outHeight / h));
		opts.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null) {
			return null;
		}
		// The result is exactly w x h, so a picture with another aspect ratio is stretched.
		return Bitmap.createScaledBitmap(bm, w, h, true);
	}

	/**
	 * Draws fg centred over bg, in a bitmap of bg's size.
	 */
	public static Bitmap getOverlyingBitmap(Bitmap bg, Bitmap fg) {
		Bitmap result = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bg, 0, 0, null);
		// The offsets go negative when fg is larger than bg, and fg is then cut off equally on
		// both sides: bg 100x100 with fg 60x40 draws fg at (20, 30).
		canvas.drawBitmap(fg, (bg.getWidth() - fg.getWidth()) / 2f, (bg.getHeight() - fg.getHeight()) / 2f, null);
		return result;
	}

	public static Bitmap scalePic(Bitmap bm, int w, int h) {
		return Bitmap.createScaledBitmap(bm, w, h, true);
	}

	/**
	 * The bitmap drawn into a circle of the given diameter.
	 */
	public static Bitmap toRoundBitmap(Bitmap bm, int size) {
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The opaque circle is drawn first and serves as the mask for the bitmap drawn next.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the bitmap's pixels only where the circle is opaque and clears them
		// elsewhere.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// A null source rectangle takes the whole bitmap and stretches it to size x size, so a
		// picture that is not square is distorted rather than cropped.
		canvas.drawBitmap(bm, null, new Rect(0, 0, size, size), paint);
		return result;
	}
}
