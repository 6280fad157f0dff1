/*
 * Shows the team's inventory as swipeable pages, one list per entry of Settings.INVENTORY_TYPES,
 * with each list filtered by its page's type. update() reads the inventory, the Academy entity and
 * the Rookie Point count from CachedInventory before calling super.update(). updateUI() rebuilds
 * the pager, restores the last page from a setting and refreshes every list adapter created so
 * far. Clicking a row opens one of three dialogs. Using an item goes through the listener field
 * into InventoryEntityActivator, and on success events are polled and the data reloaded.
 * Notification messages about new items or reloads trigger an asynchronous update.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.InventoryAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryEntityUseListener;
import de.elvevio.android.tools.InventoryItemVisualizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InventoryActivity extends BaseKickitoutActivity implements ViewPager.OnPageChangeListener {
	public static final String SETTING_LAST_INVENTORY_PAGE = "INVENTORY_FILTER";
	private Runnable updateDlgRunnable;
	/**
	 * Maps each list adapter the pager creates to its page index, so updateUI can reapply the
	 * matching filter from Settings.INVENTORY_TYPES. Entries are only ever added in
	 * instantiateItem, so adapters of pages the pager has destroyed stay in the map and keep being
	 * refreshed.
	 */
	private Map<InventoryAdapter, Integer> adapters = new HashMap<InventoryAdapter, Integer>();
	private ViewPager pager;
	private InventoryPagerAdapter pagerAdapter;
	private List<InventoryEntity> inventory;
	/**
	 * Null when no "Academy" entity exists; in that case onListItemClick does not open the rookie
	 * contract dialog for contracts.
	 */
	private InventoryEntity academy;
	private int rookieTalents;
	private InventoryEntityActivator activator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory);

		PagerTabStrip pagerTabStrip=findViewById(R.id.pagerTabStrip);
		pagerTabStrip.setTabIndicatorColorResource(R.color.kio_highlight);
		activator = new InventoryEntityActivator(this);
	}

	protected void applyInventoryFilter(InventoryAdapter adapter, String filter) {
		adapter.setCurrentFilter(filter);
		adapter.setInventoryFilter(new InventoryItemVisualizer(null, null));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void updateUI() {
		// A fresh pager adapter is built on every UI update, so all pages are instantiated again.
		// The saved page is applied after setAdapter because ViewPager ignores setCurrentItem
		// while it has no adapter.
		pagerAdapter = new InventoryPagerAdapter();
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(getIntSetting(SETTING_LAST_INVENTORY_PAGE));
		pager.setOnPageChangeListener(this);

		// Loops over only the adapters already instantiated and pushes the new inventory list into
		// each one. Each adapter's filter is taken from its stored page index.
		for (InventoryAdapter adapter : adapters.keySet()) {
			adapter.setInventoryEntities(inventory);
			applyInventoryFilter(adapter, Settings.INVENTORY_TYPES[adapters.get(adapter)]);
			adapter.notifyDataSetChanged();
		}

		TextView tv = ((TextView) findViewById(R.id.TextViewInventoryEmpty));
		// Depends on the size of the whole inventory, so a page whose filter leaves its list empty
		// still shows no hint while other types hold items.
		tv.setVisibility(inventory.size() == 0 ? View.VISIBLE : View.GONE);

		tv = ((TextView) findViewById(R.id.TextViewTotalUpkeep));
		tv.setText(getString(R.string.total_upkeep) + ": "
				+ GUITools.formatPrice(CachedInventory.getInstance().calcTotalUpkeep()));

		// Holds the refresher returned by the last detail dialog opened. Re-running it after each
		// UI update keeps that dialog in line with the reloaded data.
		if (updateDlgRunnable != null)
			runOnUiThread(updateDlgRunnable);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows carry their entity as a view tag under TAGKEY_ITEM; rows without that tag are
		// ignored.
		InventoryEntity ie = (InventoryEntity) v.getTag(R.id.TAGKEY_ITEM);
		if (ie != null) {
			// Order matters here. A rookie contract gets the contract dialog only while an Academy
			// exists and otherwise falls through. A Scout whose opt3 is negative opens the offer
			// list only when isKng() is true. Everything else gets the detail dialog, whose
			// refresher is kept for updateUI.
			if ("Rookie Contract".equals(ie.get("pet")) && academy != null) {
				DialogTools.showRookieContractDialog(this, ie, rookieTalents, () -> updateAsync(), getTeam().getPrestige());
			} else if (isKng() && "Scout".equals(ie.get("pet")) && ie.getOpt3()<0) {
				DialogTools.showScoutsPlayerOfferList(this, ie);
			} else {
				updateDlgRunnable = DialogTools.showInventoryDetailDialog(this, ie, listener);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void update() {
		// All cached values are read before super.update() so that any refresh it triggers sees
		// the current inventory, academy and rookie count.
		inventory = CachedInventory.getInstance().getInventory();
		academy = CachedInventory.getInstance().findInventoryEntityByType("Academy");
		rookieTalents = CachedInventory.getInstance().countInventoryEntityByType("Rookie Point");
		super.update();
	}

	private class InventoryPagerAdapter extends PagerAdapter {

		/**
		 * Builds one ListView per page. position indexes Settings.INVENTORY_TYPES both for the
		 * filter and for the entry recorded in adapters.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Object instantiateItem(ViewGroup collection, int position) {
			ListView lv = new ListView(InventoryActivity.this);
			// A cache color hint of 0 makes the list draw a transparent background while
			// scrolling.
			lv.setCacheColorHint(0);
			lv.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
			lv.setOnItemClickListener(InventoryActivity.this);
			InventoryAdapter adapter=new InventoryAdapter(InventoryActivity.this, R.layout.inventoryrow, new ArrayList());
			adapter.setInventoryEntities(inventory);
			applyInventoryFilter(adapter, Settings.INVENTORY_TYPES[position]);
			adapters.put(adapter, position);
			lv.setAdapter(adapter);
			collection.addView(lv);
			return lv;
		}

		@Override
		public int getCount() {
			return Settings.INVENTORY_TYPES.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is the ListView itself, so identity comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The title is looked up by resource name, "inventoryfilter_" plus the lower-cased
			// type. Locale.ENGLISH keeps lower-casing from changing with the device locale, as it
			// would for a dotless i.
			return getString("inventoryfilter_" + Settings.INVENTORY_TYPES[position].toLowerCase(Locale.ENGLISH));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved; the current page survives through
			// SETTING_LAST_INVENTORY_PAGE instead.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	@Override
	public void onPageSelected(int position) {
		setIntSetting(SETTING_LAST_INVENTORY_PAGE, position);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	/**
	 * Hands the item to the activator and returns 1 at once, before activation finishes. The
	 * callback can arrive on a background thread, so UI work is posted with runOnUiThread. On a
	 * positive result it polls events, reloads the data and, for a Tournament Ticket, opens
	 * OrganizeTournamentActivity. onSuccessAction is posted whatever the result.
	 */
	private InventoryEntityUseListener listener = new InventoryEntityUseListener() {
		@Override
		public int use(InventoryEntity ie, int option, String strValue, Runnable onSuccessAction) {
			activator.activate(ie, (InventoryEntity inventoryEntity, int result)->{
				if(result>0){
					pollAndHandleEventsNow();
					update();
					runOnUiThread(()->{
						if (inventoryEntity.getPhysicalEntityType().equals("Tournament Ticket")) {
							startActivity(new Intent(InventoryActivity.this, OrganizeTournamentActivity.class));
						}
					});
				}
				runOnUiThread(onSuccessAction);
			}, option, strValue);
			return 1;
		}
	};

	@Override
	protected void onNotificationMessage(Message msg) {
		super.onNotificationMessage(msg);
		
		// Any of these four event types can change what the lists show, so each one triggers a
		// background reload.
		if(msg.what==EventType.NEW_ITEM || msg.what==EventType.NEW_ITEM_EXT || msg.what==EventType.RELOAD_TEAM || msg.what==EventType.RELOAD_INVENTORY){
			updateAsync();
		}
	}
}
