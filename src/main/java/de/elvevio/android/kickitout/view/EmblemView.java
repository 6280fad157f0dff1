/*
 * Shows a team emblem image fetched through ImageDownloader, either by team id or by stars, two
 * colour names and an emblem type. Each load first clears the image, cancels the previous
 * downloader and removes any callbacks already posted to the handler. The download callback posts
 * the decoding of the saved file to the handler, and if the downloader already holds an image, it
 * is shown at once. The colour, type and star fields are only stored and returned by their setters
 * and getters; the loading methods take their own arguments instead.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.elvevio.android.tools.RGB;
import de.elvevio.android.transport.ImageDownloader;

public class EmblemView extends ImageView {
	private RGB color1;
	private RGB color2;
	private int emblemType;
	private int stars;
	
	/**
	 * A Handler made with no arguments is bound to the Looper of the thread that builds this view,
	 * so posted decoding runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * The downloader of the latest request. It is kept so the next load can cancel it.
	 */
	private ImageDownloader currentDownloader;
	
	public EmblemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor();
	}

	public EmblemView(Context context) {
		super(context);
		commonConstructor();
	}

	public EmblemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonConstructor();
	}

	private void commonConstructor() {
		// These are raw pixels, not dp, so the inset looks smaller on dense screens.
		setPadding(6,6,6,6);
		this.color1 = new RGB("blue");
		this.color2 = new RGB("red");
		// -1 is the default type until setEmblemType is called.
		this.emblemType=-1;
		this.stars=0;
	}

	public RGB getColor1() {
		return color1;
	}
	public void setColor1(RGB color1) {
		this.color1 = color1;
	}
	public RGB getColor2() {
		return color2;
	}
	public void setColor2(RGB color2) {
		this.color2 = color2;
	}
	public int getStars() {
		return stars;
	}
	public void setStars(int stars) {
		this.stars = stars;
	}
	public int getEmblemType() {
		return emblemType;
	}
	public void setEmblemType(int emblemType) {
		this.emblemType = emblemType;
	}

	public void loadEmblemForTeamAsync(final long teamId) {
		setImageDrawable(null);
		if (currentDownloader != null) currentDownloader.cancel(true);
		handler.removeCallbacksAndMessages(null);
		// The callback receives the path of the saved file. Decoding and setting the drawable are
		// posted, so they happen on the handler's thread.
		currentDownloader = new ImageDownloader(getContext(), teamId, filename -> handler.post(() -> {
			Bitmap decoded = BitmapFactory.decodeFile(filename);
			setImageDrawable(new BitmapDrawable(getContext().getResources(), decoded));
			invalidate();
		}));
		// Shows an image the downloader can already supply without waiting for the callback.
		Drawable d = currentDownloader.getDownloadedImage();
		if (d != null) {
			setImageDrawable(currentDownloader.getDownloadedImage());
			invalidate();
		}
	}

	/**
	 * Same sequence as loadEmblemForTeamAsync, but the emblem is described by its parts instead of
	 * a team id.
	 */
	public void loadEmblem(final int stars, final String color1, final String color2, final int emblemType) {
		setImageDrawable(null);
		if (currentDownloader != null) currentDownloader.cancel(true);
		handler.removeCallbacksAndMessages(null);
		currentDownloader = new ImageDownloader(getContext(), stars, color1, color2, emblemType, filename -> handler.post(() -> {
			Bitmap decoded = BitmapFactory.decodeFile(filename);
			setImageDrawable(new BitmapDrawable(getContext().getResources(), decoded));
			invalidate();
		}));
		Drawable d = currentDownloader.getDownloadedImage();
		if (d != null) {
			setImageDrawable(currentDownloader.getDownloadedImage());
			invalidate();
		}
	}

	
}
