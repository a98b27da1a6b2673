/*
 * Downloads images by URL into files named after a caller-given key in the app's files directory,
 * and decodes them back into Bitmaps or Drawables. The web loaders write the file first and then
 * decode it through the cache loader, so a key reads back the latest completed download.
 */
package com.torvitor.Clevertweeter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads images and keeps them in the app's files, one file per key, so that they can be shown
 * at the next start before the network answers.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	public static Drawable LoadImageFromCache(Context context, String key) {
		Bitmap bitmap = LoadBitmapFromCache(context, key);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	public static Bitmap LoadBitmapFromCache(Context context, String key) {
		File file = cacheFile(context, key);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public static Drawable LoadImageFromWeb(Context context, String url, String key) {
		Bitmap bitmap = LoadBitmapFromWeb(context, url, key);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	public static Bitmap LoadBitmapFromWeb(Context context, String url, String key) {
		if (url == null) {
			return null;
		}
		File file = cacheFile(context, key);
		// Bytes go to a side file that is renamed over the cached one only after a complete
		// download. A failed download therefore leaves the old image in place and removes the
		// partial file.
		File download = new File(file.getPath() + ".download");
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(download);
			try {
				byte[] buffer = new byte[8192];
				for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
			if (!download.renameTo(file)) {
				return null;
			}
		} catch (Exception e) {
			Log.w(TAG, "Could not download " + url, e);
			download.delete();
			return null;
		}
		// Decoding gives null when the file is not a readable image.
		return LoadBitmapFromCache(context, key);
	}

	private static File cacheFile(Context context, String key) {
		// Key banner maps to image_banner in the files directory.
		return new File(context.getFilesDir(), "image_" + key);
	}
}
