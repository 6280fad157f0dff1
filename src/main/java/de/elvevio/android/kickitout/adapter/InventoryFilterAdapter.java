/*
 * Provides one button per entry of Settings.INVENTORY_TYPES, labelled with a localised string
 * found by name. When no such string exists, the raw type name is shown instead. Recycled buttons
 * keep the font, colour and width set when they were created.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.tools.GUITools;

import java.util.Locale;

/**
 * Adapter for inventory filter buttons
 * 
 *
 */
public class InventoryFilterAdapter extends ArrayAdapter<String>{
	private Context mContext;		
	
	public InventoryFilterAdapter(Context c, int layout){
		super(c,layout);				
		mContext = c;		
	}	
	

	@Override
	public int getCount() {
		return Settings.INVENTORY_TYPES.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		Button b;
		if(convertView != null && convertView instanceof Button){
			b = (Button)convertView;
		}
		else {
			b = new Button(mContext);			
			GUITools.setTypeface(b, mContext.getAssets());
			b.setTextColor(Color.rgb(80, 136, 20));						
			b.setMinimumWidth(100);		
		}
		
		
		
		String type = Settings.INVENTORY_TYPES[position];
		// The resource name is "inventoryfilter_" plus the type in lower case, so a type
		// "Trophies" looks up inventoryfilter_trophies; Locale.ENGLISH keeps the lowercasing the
		// same on every device locale.
		int resId = mContext.getResources().getIdentifier("inventoryfilter_"+type.toLowerCase(Locale.ENGLISH), "string", "de.elvevio.android.kickngoal");
		
		// getIdentifier returns 0 when no string has that name, which selects the raw type as the
		// label.
		b.setText(resId>0?mContext.getResources().getString(resId):type);
		return b;
	}
	
	@Override
	public String getItem(int position) {
		return Settings.INVENTORY_TYPES[position];				
	}	

}
