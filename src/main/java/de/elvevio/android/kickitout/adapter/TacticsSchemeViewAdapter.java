/*
 * Shows a caller-supplied array of tactics schemes as styled buttons, one per array entry in array
 * order. getCount, getItem and getView all read the same schemes array, so a position maps
 * straight to an array index and the items held by the ArrayAdapter base are not consulted.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.tools.GUITools;

/**
 * One button per tactics scheme ("4-4-2" etc.), in the order given.
 */
public class TacticsSchemeViewAdapter extends ArrayAdapter<String> {
	private Context mContext;
	private String[] schemes;

	public TacticsSchemeViewAdapter(Context context, int resource, String[] schemes) {
		super(context, resource);
		this.mContext = context;
		this.schemes = schemes;
	}

	@Override
	public int getCount() {
		return schemes.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button button;
		// A reused Button keeps the typeface, colour, size and scaling it got when it was first
		// made, so only its text is reset here.
		if (convertView instanceof Button) {
			button = (Button) convertView;
		} else {
			button = new Button(mContext);
			GUITools.setTypeface(button, mContext.getAssets());
			button.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
			button.setMinimumWidth(100);
			button.setPadding(0, 0, 0, 0);
			GUITools.scaleViewAndChildren(button);
		}
		button.setText(getItem(position));
		return button;
	}

	@Override
	public String getItem(int position) {
		return schemes[position];
	}
}
