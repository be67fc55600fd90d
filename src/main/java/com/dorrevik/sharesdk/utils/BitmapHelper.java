/*
 * Prepares images for sharing. It downloads or copies them into one folder under external storage
 * and shrinks files that exceed a byte limit. compressBitmap decodes with power-of-two sampling
 * toward 1280 px, then compressToJpeg lowers JPEG quality and, once quality is low, scales the
 * image down until the bytes fit. share_cache.jpg and share_temp.jpg have fixed names, so each
 * call overwrites the previous file. Errors are logged and returned as false, "" or null instead
 * of being thrown.
 */
package com.dorrevik.sharesdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 分享用的图片工具。图片文件放在外部存储的 dorrevik/share 目录，别的应用（微信、QQ、系统分享）也能读到。
 */
public class BitmapHelper {
	private static final String TAG = "BitmapHelper";

	private static File getShareDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "dorrevik/share");
		// Called on every lookup; an existing folder is left as it is.
		dir.mkdirs();
		return dir;
	}

	/**
	 * 交给系统分享的图片副本
	 */
	public static File getShareCacheFile() {
		return new File(getShareDir(), "share_cache.jpg");
	}

	/**
	 * 由 bitmap 压缩生成的临时图片，分享结束后删除
	 */
	public static File getShareTempFile() {
		return new File(getShareDir(), "share_temp.jpg");
	}

	public static boolean copyImageFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			copy(in, out);
			return true;
		} catch (IOException e) {
			LogUtil.error(TAG, "copyImageFile " + e);
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * 按目标宽高取样解码
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while both halved sides still meet the request. Example: 4000x3000
		// with 1280x1280 gives sample 2 (2000x1500), since 1000 is below 1280.
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 下载图片到分享目录
	 * 
	 * @return 文件路径，失败时为 ""
	 */
	public static String downloadImage(Context context, String imageUrl) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		// The same URL always maps to the same file, which a later download overwrites.
		File file = new File(getShareDir(), "download_" + Integer.toHexString(imageUrl.hashCode()) + ".jpg");
		try {
			conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(20 * 1000);
			// On a non-200 status no output file has been opened, so there is nothing to delete.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			copy(in, out);
			return file.getAbsolutePath();
		} catch (Exception e) {
			LogUtil.error(TAG, "downloadImage " + e);
			// Removes any partly written file so a broken image is never returned.
			file.delete();
			return "";
		} finally {
			close(in);
			close(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 图片文件不超过 maxBytes 时返回原路径，否则压缩（先降质量，再缩小）到 getShareTempFile()
	 * 
	 * @return 图片路径，失败时为 null
	 */
	public static String compressBitmap(String srcPath, int maxBytes) {
		File src = new File(srcPath);
		if (!src.isFile()) {
			return null;
		}
		// Example: a 20000-byte file with a 32768 limit returns srcPath untouched, without
		// decoding.
		if (src.length() <= maxBytes) {
			return srcPath;
		}
		Bitmap bitmap = decodeSampledBitmapFromFile(srcPath, 1280, 1280);
		if (bitmap == null) {
			return null;
		}
		byte[] data = compressToJpeg(bitmap, maxBytes);
		OutputStream out = null;
		try {
			File temp = getShareTempFile();
			out = new FileOutputStream(temp);
			out.write(data);
			return temp.getAbsolutePath();
		} catch (IOException e) {
			LogUtil.error(TAG, "compressBitmap " + e);
			return null;
		} finally {
			close(out);
		}
	}

	/**
	 * 降低JPEG质量直到不超过 maxBytes
	 */
	public static Bitmap compressImgByQuality(Bitmap bitmap, int maxBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality steps 100, 90, and so on down to 10; at 10 it stops even if still over the
		// limit.
		while (out.size() > maxBytes && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		// Returns the re-decoded lossy JPEG, or the original bitmap when decoding fails.
		Bitmap result = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		return result == null ? bitmap : result;
	}

	/**
	 * 等比缩小到不超过 width x height
	 */
	public static Bitmap compressImgByPixel(Bitmap bitmap, int width, int height) {
		if (bitmap.getWidth() <= width && bitmap.getHeight() <= height) {
			return bitmap;
		}
		// Example: 1000x500 into 400x400 gives scale min(0.4, 0.8) = 0.4, so 400x200. The max(1,
		// ...) keeps each side at least 1 px.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/**
	 * 把图片画在纯色背景上（去掉透明）
	 */
	public static Bitmap drawBg4Bitmap(int color, Bitmap bitmap) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// Fills the background first, so transparent pixels take the color once the bitmap is
		// drawn on top.
		canvas.drawColor(color);
		canvas.drawBitmap(bitmap, 0, 0, null);
		return result;
	}

	private static byte[] compressToJpeg(Bitmap bitmap, int maxBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality runs 90, 75, 60, 45, 30. After that, each round shrinks both sides to three
		// quarters, e.g. 1280x960 to 960x720.
		int quality = 90;
		while (true) {
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			// The width check ends the loop on a tiny image, so the result may still exceed
			// maxBytes.
			if (out.size() <= maxBytes || bitmap.getWidth() < 16) {
				return out.toByteArray();
			}
			if (quality > 30) {
				quality -= 15;
			} else {
				bitmap = compressImgByPixel(bitmap, bitmap.getWidth() * 3 / 4, bitmap.getHeight() * 3 / 4);
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				// Close errors are swallowed so they cannot replace the method's result or its
				// original exception.
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
