/*
 * A dialog base class that, once a layout is set, applies tag-based typefaces and scaling to the
 * view with id layout_root. When the amazon boolean resource is true, a tap on that root dismisses
 * the dialog, and taps on the content view are consumed so they never reach the root.
 */
package de.elvevio.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;

/**
 * Base dialog class for Kickitout App, scales the views and 
 * receives the custom font at creation
 */
public class KioDialog extends Dialog {

	public KioDialog(Context context) {
		super(context);
	}

	public KioDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout must be inflated first so findViewById can locate layout_root; a layout
		// without that id gets no fonts, scaling or click handling.
		super.setContentView(layoutResID);
		View view = findViewById(R.id.layout_root);
		if (view!=null) {
			GUITools.setTypefaceByTag(view);
			GUITools.scaleViewAndChildren(view);
			
			if (KickItOutApplication.getInstance().getResources().getBoolean(R.bool.amazon)) {
				// kill at click-anywhere on amazon
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
			
			View content = findViewById(R.id.content);
			if (content != null && KickItOutApplication.getInstance().getResources().getBoolean(R.bool.amazon)) {
				// swallow tap on amazon
				content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// swallow...
					}
				});
			}
				
		}
	}

	@Override
	public void show() {
		try {
			// Any exception from showing is dropped, so a failed show leaves the dialog hidden
			// with no error reported.
			super.show();
		} catch (Exception e) {
			
		}
	}
}
