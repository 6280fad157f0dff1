/*
 * Supplies one button per player position, labelled from a string resource or, failing that, the
 * raw position key, and reuses an earlier button when the list offers one.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.tools.GUITools;

public class PlayerPositionViewAdapter extends ArrayAdapter<String> {
	/**
	 * The number of buttons; it must not exceed the length of Settings.PLAYER_POSITIONS, because
	 * getView and getItem index that array by position.
	 */
	private int length;
	private Context mContext;

	public PlayerPositionViewAdapter(Context context, int resource, int length) {
		super(context, resource);
		this.mContext = context;
		this.length = length;
	}
	
	@Override
	public int getCount() {
		return length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button button;
		// reuse the existing button if there is one
		if (convertView != null && convertView instanceof Button) {
			button = (Button) convertView;
		}
		else {
			// no existing view. create new
			button = new Button(mContext);
			GUITools.setTypeface(button, mContext.getAssets());
			button.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
			button.setMinimumWidth(100);
			button.setPadding(0, 0, 0, 0);
			GUITools.scaleViewAndChildren(button);
		}
		
		String posKey = Settings.PLAYER_POSITIONS[position];
		// The resource name uses the key's first two characters, so keys need at least two.
		// getIdentifier returns 0 when nothing matches, and then the raw key is shown.
		int posId = mContext.getResources().getIdentifier("playerposition_"+posKey.substring(0,2), "string", "de.elvevio.android.kickngoal");
		button.setText(posId>0?mContext.getResources().getString(posId):posKey);
		return button;
	}
	
	@Override
	public String getItem(int position) {
		return Settings.PLAYER_POSITIONS[position];
	}

}
