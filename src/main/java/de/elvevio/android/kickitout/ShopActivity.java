/*
 * Shows the shop as swipeable tabs, one per entry in pages, each tab being a ListView whose
 * adapter type depends on the page name. Each tab's data is loaded in the background, then
 * configured and attached on the main thread through handler. update() reads the debt flag and ICU
 * count, updateUI paints cash, prestige and ICU, then reopens the tab saved by onPageSelected.
 * RELOAD_SHOP refetches the shop and reconfigures every adapter already registered in adapters,
 * while payment-info updates refresh only packs adapters.
 */
package de.elvevio.android.kickitout;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.PacksAdapter;
import de.elvevio.android.kickitout.adapter.ShopItemAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShopActivity extends BaseKickitoutActivity implements ViewPager.OnPageChangeListener, BasePaymentManager.OnUpdatePaymentInfoListener {
	/**
	 * Key for the persisted index of the last selected tab; updateUI reads it with default 3, and
	 * onPageSelected writes it.
	 */
	private static final String SETTING_LAST_SHOP_PAGE = "last_shop_page";

	/**
	 * The no-argument Handler binds to the looper of the thread creating the activity, so
	 * runnables posted from background loads run where views may be touched.
	 */
	private Handler handler = new Handler();

	private ViewPager pager;
	private ShopPagerAdapter pagerAdapter;

	/**
	 * Page name to adapter, filled only after a tab's first load finishes. It is written on the
	 * main thread but read from background reloads, hence the synchronized map. Pages never
	 * instantiated have no entry and are skipped by reloads.
	 */
	private Map<String, ArrayAdapter> adapters = Collections.synchronizedMap(new HashMap<String, ArrayAdapter>());

	/**
	 * Written by update() and by the background reload, read when painting the ICU label and
	 * configuring item adapters.
	 */
	private int icu = 0;
	private boolean hasDebt;
	/**
	 * Chosen once in onCreate; a pager position indexes this array, and the name picks both the
	 * adapter type and the tab title key.
	 */
	private String[] pages;

	/**
	 * Filled only in kng mode during a tab load, and handed to packs adapters together with
	 * extensionInfos.
	 */
	private List<Extension> yourExtensions;

	@Override
	protected void update() {
		hasDebt = CachedInventory.getInstance().hasDebt();
		icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");

		super.update();
	}

	@Override
	public void updateUI() {
		{
			TextView et = (TextView) findViewById(R.id.TextViewMainMenuCash);
			et.setText(GUITools.formatPrice(team.getCash()));
			if (hasDebt) {
				et.setTextColor(GUITools.KIO_RED_INT);
				showView(R.id.llDebt);
			} else {
				et.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
				vanishView(R.id.llDebt);
			}
		}

		{
			TextView et = (TextView) findViewById(R.id.TextViewMainMenuPrestige);
			et.setText(Integer.toString(team.getPrestige()));
		}

		fillTextView(R.id.TextViewIcu, Integer.toString(icu));

		// Runs on every UI refresh, so the pager snaps back to the saved tab each time; with
		// nothing saved it opens position 3.
		pager.setCurrentItem(getIntSettingDefault(SETTING_LAST_SHOP_PAGE, 3));
		super.updateUI();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);

		// Scenarios without ICU get the non-premium page list, which also fixes getCount for the
		// pager.
		pages = currentScenarioAllowsIcu() ? Settings.SHOP_PAGES : Settings.SHOP_PAGES_NON_PREMIUM;

		pagerAdapter = new ShopPagerAdapter();
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// Registering this activity makes every tab change persist through onPageSelected.
		pager.setOnPageChangeListener(this);
		PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
		tabStrip.setTabIndicatorColorResource(R.color.kio_highlight);

		bindActivity(findViewById(R.id.getFreeICU), PromotionActivity.class);

		// Payment is set up only in kng mode; the listener later calls onUpdatePaymentInfo.
		if (isKng()) {
			paymentManager.prepare();
			paymentManager.setOnUpdatePaymentInfoListener(this);
		}
	}

	@Override
	public void onPageScrolled(int i, float v, int i1) {
	}

	@Override
	public void onPageSelected(int i) {
		setIntSetting(SETTING_LAST_SHOP_PAGE, i);
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	@Override
	public void onUpdatePaymentInfo() {
		for (String page : pages) {
			// Null for pages not loaded yet; instanceof is false for null, so those are skipped.
			ArrayAdapter adapter = adapters.get(page);
			if (adapter instanceof PacksAdapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private ArrayAdapter createAdapter(String page) {
		// The match ignores case, so "Packs" or "packs" both get a PacksAdapter; every other name
		// gets an empty ShopItemAdapter, filled later per page.
		if ("packs".equalsIgnoreCase(page)) {
			return new PacksAdapter(this, R.layout.getpacks_row);
		} else {
			return new ShopItemAdapter(this, R.layout.shoprow, new ArrayList());
		}
	}

	@Override
	protected void onNotificationMessage(Message m) {
		if (m.what == EventType.RELOAD_SHOP) {
			// Header values are repainted first, then the lists are reloaded off the main thread.
			updateUI();
			Log.d("KiO", "reloading shop...");
			hideTutorialOverlay();
			executeInBackground(() -> {
				try {
					// If this throws ConnectivityException, only a warning is shown and all
					// adapters keep their old contents.
					final List<ShopItem> shop = ShopHolder.getInstance().get();
					icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
					for (String page : pages) {
						final ArrayAdapter adapter = adapters.get(page);
						if (adapter != null) {
							// Adapters may be changed only on the main thread, so each page's
							// reconfiguration is posted; icu is read when the runnable runs.
							handler.post(() -> {
								if (adapter instanceof ShopItemAdapter) {
									configureShopItemAdapter((ShopItemAdapter) adapter, shop, page);
								} else if (adapter instanceof PacksAdapter) {
									configurePacksAdapter((PacksAdapter) adapter);
								}
								fillTextView(R.id.TextViewIcu, Integer.toString(icu));
							});
						}
					}
				} catch (ConnectivityException e) {
					showConnectivityWarningUsingHandler();
				}
			});
		}
		// Inventory and extension events only rerun update/updateUI; the shop lists are left as
		// they are.
		if (m.what == EventType.RELOAD_INVENTORY) {
			updateAsync();
		}
		if (m.what == EventType.NEW_ITEM_EXT) {
			updateAsync();
		}

		super.onNotificationMessage(m);
	}

	private void configurePacksAdapter(PacksAdapter adapter) {
		// Without ICU the packs page is emptied instead of being given extensions and the payment
		// manager.
		if (currentScenarioAllowsIcu()) {
			adapter.setExtensions(extensionInfos, yourExtensions);
			adapter.setPaymentManager(paymentManager);
			Log.d("KiO", "extension count " + extensionInfos.size());
			paymentManager.setAvailableExtensionsIds(extensionInfos);
		} else {
			adapter.setExtensions(Collections.emptyList(), Collections.emptyList());
		}
	}

	private void configureShopItemAdapter(ShopItemAdapter adapter, List<ShopItem> shop, String page) {
		// Items are narrowed to this page's name before the current ICU count is applied.
		adapter.setShopItems(filterShopItems(shop, page));
		adapter.setIcu(icu);
	}

	/**
	 * Builds a fresh ListView each time a page is instantiated, and keeps no pager state, since
	 * saveState returns null and restoreState ignores its input.
	 */
	private class ShopPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final ListView lv = new ListView(ShopActivity.this);
			lv.setCacheColorHint(Color.TRANSPARENT);
			lv.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
			// The adapter exists at once but is attached only after the background load, so a new
			// tab shows an empty list until then.
			final ArrayAdapter adapter = createAdapter(pages[position]);
			executeInBackground(() -> {
				try {
					final List<ShopItem> shop = ShopHolder.getInstance().get();
					if (isKng()) {
						// In kng mode the extension lists are fetched here in the background and
						// stored in fields that configurePacksAdapter reads.
						extensionInfos = getExtensionInfos();
						yourExtensions = getYourExtensions();
					}
					handler.post(() -> {
						if (adapter instanceof ShopItemAdapter) {
							configureShopItemAdapter((ShopItemAdapter) adapter, shop, pages[position]);
						} else if (adapter instanceof PacksAdapter) {
							configurePacksAdapter((PacksAdapter) adapter);
						}
						lv.setAdapter(adapter);
						// Registered only after configuration, so a RELOAD_SHOP that arrives while
						// a tab is still loading skips that tab.
						adapters.put(pages[position], adapter);
					});
				} catch (ConnectivityException e) {
					showConnectivityWarningUsingHandler();
				}
			});

			// The returned ListView itself is the page key; isViewFromObject matches it by
			// identity.
			container.addView(lv, 0);
			return lv;
		}

		@Override
		public void destroyItem(View view, int i, Object o) {
			((ViewPager) view).removeView((View) o);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The title key is "inventoryfilter_" plus the page name lower-cased with a fixed
			// English locale, so "Packs" maps to inventoryfilter_packs whatever the device locale.
			return getString("inventoryfilter_" + pages[position].toLowerCase(Locale.ENGLISH));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

}
