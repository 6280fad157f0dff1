/*
 * Stores bitmaps as PNG files under a subfolder of the application's cache directory, keyed by a
 * string. get, put and remove each resolve the cache directory again on every call. Reads and
 * writes report failure by returning null or by logging, never by throwing.
 */
package de.elvevio.android.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Caches face bitmaps as PNG files in the application's cache directory.
 */
public class FileBasedFaceCache {

	/**
	 * Created lazily under the class lock in getInstance, so callers on any thread share one
	 * instance.
	 */
	private static FileBasedFaceCache instance;
	private static final String FOLDER_NAME = "facecache";

	// max age of a cache file
	private static final int TTL = 3600*24*4;

	public static synchronized FileBasedFaceCache getInstance() {
		if (instance == null) {
			instance = new FileBasedFaceCache();
		}
		return instance;
	}

	/**
	 * For example, key face_12_75_100 maps to facecache/face_12_75_100.png relative to the cache
	 * directory.
	 */
	private String filename(String key) {
		return FOLDER_NAME + "/" + key + ".png";
	}

	public boolean isInCache(String key) {
		File cache = KickItOutApplication.getInstance().getCacheDir();
		if (!cache.canRead())
			return false;
		File f = new File(cache, filename(key));
		if (f.exists()) {
			return f.canRead();
		}
		return false;
	}

	/**
	 * Returns null when the directory is missing or unreadable, when the file is absent, or when
	 * reading fails. On a hit it updates the file's modification time to now.
	 */
	public Bitmap get(String key) {
		File cache = KickItOutApplication.getInstance()
				.getCacheDir();
		if (cache == null || !cache.canRead())
			return null;

		File f = new File(cache, filename(key));
		if (f.exists() && f.canRead()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				// decodeStream gives null for data it cannot decode, and that null is returned as
				// a miss.
				Bitmap b = BitmapFactory.decodeStream(fis);
				fis.close();
				f.setLastModified(System.currentTimeMillis());
				return b;
			} catch (IOException e) {
				Log.e("KiO", "ioexception", e);
				return null;
			} catch (OutOfMemoryError e) {
				Log.e("KiO", "out of memory", e);
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ignored) {
					}
				}
				return null;
			}
		}
		
		return null;

	}

	/**
	 * Does nothing without a writable cache directory. It creates the subfolder first so the file
	 * can be opened, and overwrites any earlier file for the key.
	 */
	public void put(String key, Bitmap bitmap) {
		File cache = KickItOutApplication.getInstance()
				.getCacheDir();

		if (cache == null || !cache.canWrite())
			return;

		File f = new File(cache, FOLDER_NAME);
		f.mkdirs();

		f = new File(cache, filename(key));
		try {
			FileOutputStream fos = new FileOutputStream(f);
			// PNG is lossless, so the quality argument does not affect the stored pixels.
			bitmap.compress(Bitmap.CompressFormat.PNG, 9, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e("KiO", "file not found", e);
		} catch (IOException e) {
			Log.e("KiO", "ioexception", e);
		}

	}
	
	/**
	 * Deletes the file only when both the cache directory and the file are writable. Otherwise
	 * nothing happens.
	 */
	public void remove(String key) {
		File cache = KickItOutApplication.getInstance().getCacheDir();
		if (cache.canWrite()) {
			File f = new File(cache, FOLDER_NAME);
			f.mkdirs();
			f = new File(cache, filename(key));
			if (f.canWrite()) {
				f.delete();
			}
		}
	}

}
