/*
 * Shows each entry of Settings.COUNTRIES as an ImageView whose drawable is looked up by the
 * country name. The list is always Settings.COUNTRIES, and every call to getView creates a new
 * view.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import de.elvevio.android.kickitout.Settings;

/**
 * Adapter for country images
 * 
 *
 */
@Deprecated
public class CountryListAdapter extends ArrayAdapter<String>{
	private Context mContext;		
	
	public CountryListAdapter(Context c, int layout){
		super(c,layout);				
		mContext = c;		
	}	
	

	@Override
	public int getCount() {
		return Settings.COUNTRIES.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		// convertView is ignored, so scrolling allocates a new ImageView for each row shown.
		ImageView iv = new ImageView(mContext);
		iv.setImageResource(parent.getResources().getIdentifier(
				this.getItem(position), "drawable", "de.elvevio.android.kickngoal"));
		return iv;
	}
	
	@Override
	public String getItem(int position) {
		return Settings.COUNTRIES[position];						
	}	

}
