package de.elvevio.android.kickitout.model;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An event shown in the main menu's event list: an icon, an HTML text and an optional click
 * action (null without one).
 */
public class ShownEvent {
	private Drawable drawable;
	private String text;
	private View.OnClickListener onClickListener;

	public ShownEvent(Drawable drawable, String text) {
		this(drawable, text, null);
	}

	public ShownEvent(Drawable drawable, String text, View.OnClickListener onClickListener) {
		this.drawable = drawable;
		this.text = text;
		this.onClickListener = onClickListener;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public String getText() {
		return text;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}
}
