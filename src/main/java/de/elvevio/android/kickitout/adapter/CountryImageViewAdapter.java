/*
 * Shows each entry of a country-name array as an ImageView whose drawable is found by that name at
 * runtime, so each name must match a drawable resource. Views are reused when the recycled view is
 * an ImageView.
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
public class CountryImageViewAdapter extends ArrayAdapter<String>{
	private Context mContext;		
	/**
	 * Starts as Settings.COUNTRIES and can be swapped with setCountries; the count and the items
	 * come from this array, not from ArrayAdapter's own storage.
	 */
	private String countries[] = Settings.COUNTRIES;
	
	public CountryImageViewAdapter(Context c, int layout){
		super(c,layout);				
		mContext = c;		
	}	
	

	@Override
	public int getCount() {
		return countries.length;
	}

	/**
	 * get the view for the country images
	 * 
	 * just get an ImageView and set the image
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		ImageView iv;
		if (convertView != null && convertView instanceof ImageView){
			iv = (ImageView)convertView;						
		}
		else {						
			iv = new ImageView(mContext);			
		}
	
		// Looks up the drawable id by the country name in a fixed package rather than through a
		// generated R constant.
		iv.setImageResource(parent.getResources().getIdentifier(
				this.getItem(position), "drawable", "de.elvevio.android.kickngoal"));
						
		return iv;
	}
	
	@Override
	public String getItem(int position) {
		return countries[position];
	}
	
	public void setCountries(String[] countries) {
		this.countries = countries;		
	}
	
	public String[] getCountries(){
		return countries;
	}

}
