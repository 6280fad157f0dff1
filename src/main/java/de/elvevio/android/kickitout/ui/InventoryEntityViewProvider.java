/*
 * Fills an inventory item tile that may come from several layouts, looking up each view under two
 * alternative ids and skipping optional buttons the layout lacks. Name, image and description come
 * from InventoryItemVisualizer; this class then adds upkeep, a count or percentage badge, and the
 * recycle, use and building site acceleration buttons depending on the item's physical entity
 * type. The whole tile carries the item id and count as tags and shares its listener with the
 * recycle and use buttons, while the acceleration buttons call activateInventoryEntity on the
 * activity in the background. setImageFilter has to be called before fillView for the dimmed image
 * to show.
 */
package de.elvevio.android.kickitout.ui;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.tools.AccelerateBuildingSiteListener;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;

public class InventoryEntityViewProvider extends ViewProvider {
	private InventoryEntity ie;
	/**
	 * Layout resource inflated in createView.
	 */
	private int resid;
	private boolean imageFilter;
	private BaseKickitoutActivity activity;
	private final int availableWorkers;
	/**
	 * Must exceed 1,000,000 for the cash acceleration button to be enabled.
	 */
	private long availableCash;
	
	public InventoryEntityViewProvider(BaseKickitoutActivity activity, 
			InventoryEntity ie, int resid, int availableWorkers, long availableCash, View.OnClickListener listener) {
		this.resid = resid;
		this.ie = ie;
		this.activity = activity;
		this.availableCash = availableCash;
		this.listener = listener;
		this.availableWorkers = availableWorkers;
	}
	private View.OnClickListener listener;
	@Override
	public View createView(LayoutInflater inflater) {
		View v = inflater.inflate(resid, null);
		GUITools.scaleViewAndChildren(v);
		fillView(v);
		return v;
	}

	
	@Override
	public void fillView(View v) {
		GUITools.setTypefaceByTag(v);
		TextView title = (TextView)v.findViewById(R.id.name);
		// Layouts name these views differently, so each lookup falls back to an alternative id.
		if (title == null) title = (TextView)v.findViewById(R.id.TextViewInventoryName);
		
		TextView descr = (TextView) v.findViewById(R.id.descr);
		if (descr == null) descr = (TextView) v.findViewById(R.id.info);
		
		ImageView image = (ImageView)v.findViewById(R.id.image);
		if (image == null) image = (ImageView)v.findViewById(R.id.ImageViewInventory);
		
		
		
		InventoryItemVisualizer visualizer = new InventoryItemVisualizer(activity, ie);
		visualizer.fillWithInventoryEntity(title, image, descr, null, null, false);
		
		
		// setAlpha(float) on views exists from API level 11, so older devices skip the dimming.
		if (imageFilter&& android.os.Build.VERSION.SDK_INT >= 11) image.setAlpha(.3f);
		
		
		TextView upkeep = (TextView)v.findViewById(R.id.upkeep);
		// Upkeep is only written when positive and the layout has the view; otherwise the layout's
		// own text stays.
		if(ie.getUpkeep() > 0 && upkeep != null) {
			upkeep.setText(getString(R.string.upkeep)+" "+GUITools.formatPrice(ie.getUpkeep()));
		}
		
		// These tags let the shared listener identify the tapped item and its count.
		v.setTag(R.id.TAGKEY_ITEM, ie.getId()); 
		v.setTag(R.id.TAGKEY_COUNT, ie.getCount()); 
		v.setOnClickListener(listener);
		
		TextView amount = (TextView)v.findViewById(R.id.amount5);
		if (amount == null) amount = (TextView)v.findViewById(R.id.amount);
		// A Clan Challenge shows opt1 as a percentage of opt3 in long arithmetic, e.g. opt1 30 and
		// opt3 120 give 3000/120 = 25%; other items hide the badge for a single piece and show the
		// count otherwise.
		if("Clan Challenge".equals(ie.getPhysicalEntityType())) {
			amount.setVisibility(View.VISIBLE);
			amount.setText((ie.getOpt1()*100L/ie.getInt("opt3"))+"%");
		} else if (ie.getCount() == 1) {
			amount.setVisibility(View.GONE);
		} else {
			amount.setVisibility(View.VISIBLE);
			amount.setText(""+ie.getCount());
		}
		
		//Process all possible buttons but don't activate them generally
		if (v.findViewById(R.id.ButtonAccelerateWithCash) != null) {
			// Both acceleration buttons start hidden and only the building site branch shows them
			// again; the ICU button is expected wherever the cash button exists.
			v.findViewById(R.id.ButtonAccelerateWithCash).setVisibility(View.GONE);
			v.findViewById(R.id.ButtonAccelerateWithIcu).setVisibility(View.GONE);
		}
		if (v.findViewById(R.id.ButtonRecycle) != null) {
			// Recycling is offered only when a positive recycling cash value exists for the type
			// and subtype.
			if (Settings.findRecyclingCashForPet(ie.getPhysicalEntityType(), ie.getSubtype()) > 0) {
				v.findViewById(R.id.ButtonRecycle).setVisibility(View.VISIBLE);
				v.findViewById(R.id.ButtonRecycle).setOnClickListener(new AnimatedButtonListener(activity, listener));
			} else {
				v.findViewById(R.id.ButtonRecycle).setVisibility(View.GONE);
			}
		}
		if (v.findViewById(R.id.container_buildingsite)!=null) {
			if ("Building Site".equals(ie.getPhysicalEntityType())) {
				v.findViewById(R.id.container_buildingsite).setVisibility(View.VISIBLE);
				if (v.findViewById(R.id.ButtonAccelerateWithCash) != null) {
					v.findViewById(R.id.ButtonAccelerateWithCash).setVisibility(View.VISIBLE);
					// For a building site the cash button is always visible but only enabled with
					// more than 1,000,000 cash and remaining building time; the first listener set
					// here is replaced right after by one wrapping the acceleration listener.
					if (availableCash > 1000000 && ie.getBuildingTime()>0) {
						v.findViewById(R.id.ButtonAccelerateWithCash).setVisibility(View.VISIBLE);
						v.findViewById(R.id.ButtonAccelerateWithCash).setEnabled(true);
						v.findViewById(R.id.ButtonAccelerateWithCash).setOnClickListener(new AnimatedButtonListener(activity, listener));
						// The callback runs the activation off the UI thread and returns 1; this
						// listener is built with 0 and null where the ICU one passes its cost
						// string.
						AccelerateBuildingSiteListener accelerateWithCashListener = new AccelerateBuildingSiteListener((entity, count, text, runnable) -> {
							activity.executeInBackground(() -> activity.activateInventoryEntity(ie, count, false, text));
							return 1;
						}, ie, 0, null);
						v.findViewById(R.id.ButtonAccelerateWithCash).setOnClickListener(new AnimatedButtonListener(activity, accelerateWithCashListener));		
					} else {
						v.findViewById(R.id.ButtonAccelerateWithCash).setEnabled(false);
					}
				}
				
				if (v.findViewById(R.id.ButtonAccelerateWithIcu) !=null) {
					// The ICU cost is derived from the remaining building hours and shown on the
					// button, which is enabled only when the cached inventory holds at least that
					// many ICU entities.
					int accCost = Settings.calcIcuAccelerationCost(ie.getBuildingTimeHours());
					Button b = (Button)v.findViewById(R.id.ButtonAccelerateWithIcu);
					b.setText(Integer.toString(accCost));
					if (CachedInventory.getInstance().countInventoryEntityByType("ICU") >= accCost ) {
						v.findViewById(R.id.ButtonAccelerateWithIcu).setEnabled(true);
						v.findViewById(R.id.ButtonAccelerateWithIcu).setVisibility(View.VISIBLE);
						AccelerateBuildingSiteListener accelerateWithIcuListener = new AccelerateBuildingSiteListener((entity, count, text, runnable) -> {	
							activity.executeInBackground(() -> activity.activateInventoryEntity(ie, count, false, text));
							return 1;
						}, ie, Integer.toString(accCost), null);
						v.findViewById(R.id.ButtonAccelerateWithIcu).setOnClickListener(new AnimatedButtonListener(activity, accelerateWithIcuListener));
					} else {
						v.findViewById(R.id.ButtonAccelerateWithIcu).setEnabled(false);
					}
				}			
			} else {
				v.findViewById(R.id.container_buildingsite).setVisibility(View.GONE);
				
			}
		}
		if (v.findViewById(R.id.ButtonUse) != null) {
			// Use is offered for activatable types except building sites, which rely on the
			// acceleration buttons.
			if (InventoryItemVisualizer.ACTIVATABLE_TYPES.contains(ie.getPhysicalEntityType()) 
					&& !"Building Site".equals(ie.getPhysicalEntityType())) {
				v.findViewById(R.id.ButtonUse).setVisibility(View.VISIBLE);
				v.findViewById(R.id.ButtonUse).setOnClickListener(new AnimatedButtonListener(activity, listener));
			} else {
				v.findViewById(R.id.ButtonUse).setVisibility(View.GONE);
			}
				
		}
		
	}
	
	public void setImageFilter(boolean imageFilter) {
		this.imageFilter = imageFilter;
	}
	public boolean isImageFilter() {
		return imageFilter;
	}

}
