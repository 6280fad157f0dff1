/*
 * Shows an int array as buttons labelled with the formatted price of each value. setValues must be
 * called before the list is shown, because getCount reads values.length and throws
 * NullPointerException while values is null.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.tools.GUITools;

public class IntValuesAdapter extends ArrayAdapter<String>{
	private Context mContext;		
	private int values[];

	public IntValuesAdapter(Context c, int layout){
		super(c,layout);				
		mContext = c;		
		
	}	
	

	public int getCount() {				
		return values.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// Only Button views are reused; font, colour and width are set once when a button is
		// created and stay on recycled buttons.
		if(convertView != null && convertView instanceof Button){
			v = (Button)convertView;
		}
		else {
			Button b = new Button(mContext);					
			GUITools.setTypeface(b, mContext.getAssets());
			b.setTextColor(Color.rgb(80, 136, 20));						
			b.setMinimumWidth(40);
			v = b;
		}
		((Button)v).setText(getItem(position));
		return v;
	}

	@Override
	public String getItem(int position) {
		return GUITools.formatPrice(values[position]);
	}	
	
	/**
	 * Returns this so a caller can set the values in the same expression that creates the adapter.
	 */
	public IntValuesAdapter setValues(int[] values){
		this.values = values;
		return this;
	}
	
	/**
	 * Gives the raw number behind a button, while getItem gives its formatted label.
	 */
	public int getValue(int position){
		return values[position];
	}

}
