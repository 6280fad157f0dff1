/*
 * Shows a list of string resources as buttons. setStringIds returns the adapter for chaining, and
 * it must be called before use, because getCount and getItem read the stored ids.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

public class ResourceStringsAdapter extends ArrayAdapter<String> {
	/**
	 * Holds resource ids that are resolved to text only when getItem runs.
	 */
	private List<Integer> stringIds;
	private Context mContext;

	public ResourceStringsAdapter(Context context, int resource) {
		super(context, resource);
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		return stringIds.size();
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
			button.setMinimumWidth(40);
			GUITools.scaleViewAndChildren(button);
		}
		
		// The text comes through getItem, so the button's label and the item value always match.
		button.setText(getItem(position));
		return button;
	}
	
	@Override
	public String getItem(int position) {
		return getContext().getResources().getString(stringIds.get(position));
	}
	
	public ResourceStringsAdapter setStringIds(List<Integer> stringList) {
		// The given list is stored as is, whereas the array overload builds a new list.
		this.stringIds = stringList;
		return this;
	}
	
	public ResourceStringsAdapter setStringIds(int[] stringIds) {
		this.stringIds = new ArrayList<>();
		for(int id : stringIds)
			this.stringIds.add(id);
		return this;
	}
}
