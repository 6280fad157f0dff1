/*
 * Lists inventory entities as inflated rows and can narrow them by an InventoryFilter together
 * with a category string. allInventoryEntities holds the full set passed to setInventoryEntities,
 * while inventoryEntities holds what is shown: either a filtered copy or that same list when no
 * filter is set. Each row shows the name and image through InventoryItemVisualizer, the stack
 * count, and an info line built from upkeep, a campaign per-match value and the building state.
 * The context must be a BaseKickitoutActivity, because it is cast to one when a row is bound.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryFilter;
import de.elvevio.android.tools.InventoryItemVisualizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for inventory entities
 *
 */
public class InventoryAdapter extends ArrayAdapter<InventoryEntity>{

	private Context mContext;
		
	/**
	 * The displayed list; the constructor uses the given products directly until
	 * setInventoryEntities replaces them.
	 */
	private List<InventoryEntity> inventoryEntities = new ArrayList<>();
	private List<InventoryEntity> allInventoryEntities = new ArrayList<>();
	
	private InventoryFilter inventoryFilter = null;

	/**
	 * Category passed to the filter; changing it with setCurrentFilter has no effect until the
	 * next call to setInventoryEntities or setInventoryFilter.
	 */
	private String currentFilter = "trophies";
	
	private boolean showUpkeep = true;

	public InventoryAdapter(Context context, int layout,
			List<InventoryEntity> products){
		super(context,layout,products);				
		this.mContext = context;
		if(products != null)
			this.inventoryEntities = products;

	}	
	
	public void setCurrentFilter(String currentFilter) {
		this.currentFilter = currentFilter;		
	}
	

	public int getCount() {			
		// A null list counts as empty.
		return inventoryEntities == null ? 0 : inventoryEntities.size();
	}

	@Override
	public InventoryEntity getItem(int position) {				
		return inventoryEntities.get(position);				
	}
	 
	

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();		
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		// Placeholder only; both branches below replace it.
		View v = new View(mContext);

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Scaling runs only on newly inflated rows, so a recycled row is not scaled a second
			// time.
			v = vi.inflate(R.layout.inventoryrow, null);
			GUITools.scaleViewAndChildren(v);
		}
		else {
			v = convertView;
		}

		InventoryEntity currentEntity = inventoryEntities.get(position);

		if (currentEntity != null) {
			
			TextView tvName = (TextView) v.findViewById(R.id.TextViewInventoryName);
			ImageView ivProduct = (ImageView) v.findViewById(R.id.ImageViewInventory);

			InventoryItemVisualizer inventoryItemVisualizer = new InventoryItemVisualizer((BaseKickitoutActivity)mContext, currentEntity);
			inventoryItemVisualizer.fillWithInventoryEntity(tvName, ivProduct, null, null, null, true);

			
			// Stores the entity on the row under TAGKEY_ITEM, so code that holds only the view can
			// get the entity back.
			v.setTag(R.id.TAGKEY_ITEM, currentEntity);			
			
			TextView tvAmount = (TextView) v.findViewById(R.id.amount);			
			int count = currentEntity.getCount();
                        // A single item shows no number; for example, a count of 1 leaves the
                        // field blank and a count of 3 shows "3".
                        tvAmount.setText(count > 1 ? Integer.toString(currentEntity.getCount()) : "");
			
			TextView tvInfo = (TextView) v.findViewById(R.id.info);
			String info = "";
			// Upkeep is shown as a total for the stack; for example, an upkeep of 50 with a count
			// of 3 formats 150.
			if(currentEntity.getInt("upkeep") > 0 && showUpkeep){
				info += (mContext.getString(R.string.upkeep)+ ": " + 
						 GUITools.formatPrice(currentEntity.getInt("upkeep")*currentEntity.getCount()));
			}
			
			// The campaign value is appended right after any upkeep text, with no separator.
			if(currentEntity.getPhysicalEntityType().equals("Campaign")){
				if(currentEntity.getOpt1() > 0){					
					info += (GUITools.formatPrice(currentEntity.getOpt1()) + " " + 
						((BaseKickitoutActivity)mContext).getString(R.string.perMatch));
				}
			}
			
			
			// Hidden first, because a recycled row may still have it visible from another entity.
			v.findViewById(R.id.building_site_acceleration).setVisibility(View.GONE);
			// A positive building time means the item is not ready: a building site shows the
			// remaining time and the acceleration control, and any other type is marked unusable.
			if(currentEntity.getBuildingTime() > 0){
				if("Building Site".equals(currentEntity.getPhysicalEntityType())){
					info += (" " + mContext.getString(R.string.ready)+ ": " + 
							GUITools.formatTimespan(mContext, currentEntity.getBuildingTime()));
					v.findViewById(R.id.building_site_acceleration).setVisibility(View.VISIBLE);
				}
				else
					info += (" " + mContext.getString(R.string.unusable));
			}
			
			tvInfo.setText(info);
						
		
		}
		GUITools.setTypefaceByTag(v);
		return v;
	}
	
	/**
	 * With a filter set, this builds a new list of the accepted entities; without one, the display
	 * list is the very same list as the full set. It does not notify the view itself.
	 */
	private void updateInternal(){
		if(inventoryFilter != null && allInventoryEntities != null){
			inventoryEntities = new ArrayList<>();
			for (InventoryEntity inventoryEntity : allInventoryEntities){
								
				if(inventoryFilter.acceptsPhysicalEntityType(inventoryEntity.getPhysicalEntityType(), inventoryEntity.getSubtype(), currentFilter))
					inventoryEntities.add(inventoryEntity);

				
			}
		}
		else {
			inventoryEntities = allInventoryEntities;
		}
	}
	

	public void setInventoryEntities(List<InventoryEntity> inventoryEntities) {
		this.allInventoryEntities = inventoryEntities;
		// The filter is applied before notifying, so the view redraws from the narrowed list.
		updateInternal();
		this.notifyDataSetChanged();
	}

	
	public InventoryFilter getInventoryFilter() {
		return inventoryFilter;
	}

	/**
	 * Refilters but does not call notifyDataSetChanged, so the caller must do that before the view
	 * shows the change.
	 */
	public void setInventoryFilter(InventoryFilter inventoryFilter) {
		this.inventoryFilter = inventoryFilter;
		updateInternal();
	}

	public void setShowUpkeep(boolean showUpkeep){
		this.showUpkeep = showUpkeep;
	}
}
