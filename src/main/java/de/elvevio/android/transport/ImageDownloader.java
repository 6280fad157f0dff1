/*
 * Fetches server images into an images folder in the app cache directory and reuses them for up to
 * twelve hours. Each constructor turns its arguments into a cache file name and a query string for
 * the image web service. start or getDownloadedImage returns the cached drawable when a fresh,
 * non-empty file exists, and otherwise runs the task. The task's background step downloads the
 * file and hands the path to the listener on that background thread. An AsyncTask can execute only
 * once, so each instance serves one download.
 */
package de.elvevio.android.transport;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.tools.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends AsyncTask<Void, Void, Void> {

	private static final String LOG_TAG = "ImageDownloader";
	/**
	 * 24 h in milliseconds halved: 86,400,000 / 2 = 43,200,000 ms, and the int product stays below
	 * 2^31.
	 */
	private static final long MAX_AGE = 24 * 60 * 60 * 1000 / 2;
	public static final String BASE_URL = Settings.IMG_WS_URL;
	public static final String FOLDER_NAME = "images";
	
	private Context context;
	private String imageName;
	private String urlParam;

	private String filepath;

	private ImageLoaderListener listener;
	
	public static void purgeEmblemImage(long id) {
		// Same path as the emblem-ID constructor's cache name emblem_<id>, so deleting it makes
		// the next request for that emblem download again.
		String imageFileName = KickItOutApplication.getInstance().getCacheDir() + File.separator + FOLDER_NAME + File.separator + "emblem_" + id;		
		new File(imageFileName).delete();
	}
	
	public interface ImageLoaderListener {
		public void onImageDownloaded(String path);
	}

	public ImageDownloader(Context context, String imageName, ImageLoaderListener l) {		
		this.imageName = imageName;
		urlParam = "?img=" + imageName;
		this.context = context;
		this.listener = l;
	}

	public ImageDownloader(Context context, long emblemId, ImageLoaderListener l) {
		imageName = "emblem_" + emblemId;
		urlParam = "?emblem=" + emblemId + "&size=medium";
		this.context = context;
		this.listener = l;
	}

	public ImageDownloader(Context context, ImageLoaderListener l, long matchId) {
		imageName = "match_" + matchId;
		urlParam = "?match=" + matchId;
		this.context = context;
		this.listener = l;
	}

	public ImageDownloader(Context context, int emblemType, String color1, String color2,
			int stars, ImageLoaderListener l) {
		// Every parameter goes into the cache name, so each type, colour and star combination gets
		// its own file.
		imageName = "emblem_" + emblemType + "_" + color1 + "_" + color2 + "_" + stars;
		urlParam = "?emblemtype=" + emblemType + "&color1=" + color1 + "&color2=" + color2
				+ "&stars=" + stars+"&"+"size=medium";
		this.context = context;
		this.listener = l;
	}

	public void start() {
		getDownloadedImage(); // optimistic lazy loading
	}

	public BitmapDrawable getDownloadedImage() {

		File file = new File(getDownloadedFilesPath());
		// A zero-length file counts as absent.
		if (file.exists() && file.canRead() && file.length() > 0) {
			// A stale file restarts the download and null is returned now; deleteOnExit only marks
			// the file for removal at VM exit, and the new download overwrites it.
			if (System.currentTimeMillis() - file.lastModified() > MAX_AGE) {
				file.deleteOnExit();
				this.execute();
				return null;
			}
			Resources res = context.getResources();
			BitmapDrawable image = getDownloadedImage(res, file.getAbsolutePath());
			return image;
		} else {
			// The caller gets null here and receives the result only through the listener.
			this.execute();
			// file not found, maybe still loading
			return null;
		}
	}

	/**
	 * BitmapFactory returns null when decoding fails, and that null bitmap is still wrapped in a
	 * drawable.
	 */
	public static BitmapDrawable getDownloadedImage(Resources res, String filename) {
		Bitmap bitmap = BitmapFactory.decodeFile(filename);
		BitmapDrawable image = new BitmapDrawable(res, bitmap);
		return image;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();		
	}

	@Override
	protected Void doInBackground(Void... params) {
		filepath = downloadFileToSD();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);	
	}

	/**
	 * Streams the URL into targetFile and returns quietly on any error, so callers check the file
	 * instead. The complete flag lets finally delete a partly written file, and the stream and
	 * connection are released on every path.
	 */
	public static void downloadFileTo(String urlS, String targetFile) {		
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		FileOutputStream out = null;
		File targetfile = null;
		boolean complete = false;
		try {	
			URL url= new URL(urlS);				
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.connect();
			inputStream = urlConnection.getInputStream();
									
			// The shared images folder is created first so createNewFile does not fail for a
			// missing parent; targetFile is expected to lie in it.
			File sdFolder = new File(KickItOutApplication.getInstance().getCacheDir() + File.separator + FOLDER_NAME);
			sdFolder.mkdirs();						
			
			targetfile = new File(targetFile);
			Log.d(LOG_TAG, "downloading from "+url+" to "+targetfile.getAbsolutePath()+"...");
			targetfile.createNewFile();
			
			out = new FileOutputStream(targetfile);
			Tools.copyStream(inputStream, out);
			out.close();
			complete = true;
			
			Log.d(LOG_TAG, "downloaded to " + targetfile.getAbsolutePath() + ", " + targetfile.length()+" bytes");
			
		} catch (FileNotFoundException e) {
			// HttpURLConnection reports a 404-style response as FileNotFoundException; it and
			// interrupted I/O end silently, while finally still cleans up.
			return; // do nothing here
		} catch (InterruptedIOException e) {
			return;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Exception during download from " + urlS, e);
		} finally {
			// Only a write that did not finish has its file deleted.
			if (out != null && !complete) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
				targetfile.delete();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}		
		
	}

	/**
	 * download the image from the server and place it in the cache folder
	 * 
	 * @return the path of the downloaded file, or null if it could not be downloaded
	 */
	public String downloadFileToSD() {

		String url = BASE_URL;
		// Success is judged by a readable, non-empty file at the cache path, since downloadFileTo
		// reports nothing.
		downloadFileTo(url + urlParam, getDownloadedFilesPath());
			
		final File targetfile = new File(getDownloadedFilesPath());
		if (targetfile.exists() && targetfile.canRead() && targetfile.length()!=0) {
			// The listener runs on the calling thread before the path is returned.
			if (listener!=null)
				listener.onImageDownloaded(targetfile.getAbsolutePath());
			return targetfile.getAbsolutePath();
		}
		else {
			Log.w(LOG_TAG, "Image not found: " + url + urlParam);
			return null;
		}		
	}

	private String getDownloadedFilesPath() {
		return getDefaultFilePath(imageName);
	}

	/**
	 * Resolves a name under cacheDir/images, e.g. "match_7" gives <cache>/images/match_7.
	 */
	public static String getDefaultFilePath(String filename) {
		return KickItOutApplication.getInstance().getCacheDir() + File.separator+ FOLDER_NAME + File.separator + filename;
	}

}
