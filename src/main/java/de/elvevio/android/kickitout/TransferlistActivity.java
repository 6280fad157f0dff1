/*
 * Shows the player transfer list as one ListView page per transfer-list mode inside a ViewPager,
 * and loads it in pages of LOAD_TL_COUNT entries through loadTransferlistAsync using a search
 * filter the user edits in a dialog. The activity passes itself as the PlayerlistUpdater. Entries
 * then arrive through clear and addPlayer into masterTransferlistPart, and notifyChanged pushes
 * that shared list to every TransferListAdapter on the UI thread. A new search saves params,
 * resets offset and empties the adapters before loading. The "show more" row advances offset by
 * one page and loads the next entries. The first load happens in updateUI, either when firstRun is
 * set or through the search dialog's Go button.
 */
package de.elvevio.android.kickitout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.adapter.ProspectsAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.adapter.ShopItemAdapter;
import de.elvevio.android.kickitout.adapter.TransferListAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.kickitout.view.ArrowDrawable;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.AnimatedClickListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;
import de.elvevio.android.tools.PlusMinusButtonListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as its own listener for button clicks, list item clicks, text edits in the quality fields
 * and page changes, and as the PlayerlistUpdater handed to loadTransferlistAsync.
 */
public class TransferlistActivity extends BaseKickitoutActivity implements PlayerlistUpdater, View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, ViewPager.OnPageChangeListener {
	/**
	 * Count of inventory entities of type "ICU", read in update(), shown in the header and handed
	 * to shop item adapters.
	 */
	private int icu;
	/**
	 * Read in update(); decides whether updateUI shows or hides the debt banner.
	 */
	private boolean hasDebt;
	private static final int LOAD_TL_COUNT = 20;
	/**
	 * Index of the first entry in the next page request; grows by LOAD_TL_COUNT per "show more"
	 * and returns to 0 for a new search.
	 */
	private int offset = 0;
	/**
	 * Shared search filter: loaded in onCreate, changed by the dialog and the feet button, and
	 * saved whenever updateTransferlist runs.
	 */
	PlayerSearchParams params = new PlayerSearchParams();

	/**
	 * Entries collected from the loader; every TransferListAdapter is given this same list in
	 * notifyChanged, and only the clear callback empties it.
	 */
	private List<TransferlistEntry> masterTransferlistPart = new ArrayList<TransferlistEntry>();
	private ViewPager pager;
	private TransferListPagerAdapter pagerAdapter;
	/**
	 * Maps each adapter to the pager page index it serves; instantiateItem finds a page's adapter
	 * by scanning for that value.
	 */
	private Map<ArrayAdapter, Integer> adapters = new HashMap<ArrayAdapter, Integer>();
	/**
	 * When true, the next updateUI (without SHOW_DIALOG) starts a fresh load and resets the flag;
	 * set in onCreate and on NEW_PLAYER notifications.
	 */
	private boolean firstRun = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transferlist);

		// The pager shows one page fewer when currentScenarioAllowsIcu returns false.
		pagerAdapter = new TransferListPagerAdapter(this.currentScenarioAllowsIcu());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
		tabStrip.setTabIndicatorColorResource(R.color.kio_highlight);
		// Restores the page stored by onPageSelected; the listener is registered afterwards, so
		// this restore does not run onPageSelected.
		pager.setCurrentItem(getIntSetting("TRANSFERLIST_TYPE"));
		pager.setOnPageChangeListener(this);

		((ProgressBar) findViewById(R.id.progress1)).setVisibility(View.GONE);

		findViewById(R.id.buttonSearch).setOnClickListener(new AnimatedButtonListener(this, this));

		// One adapter per mode, keyed by index, is built up front so that loads and
		// notifyThereIsMore calls reach it before its page is instantiated; the premium flag
		// decides which notifyThereIsMore calls it obeys.
		for (int i = 0; i < Settings.TRANSFERLIST_MODES.length; i++) {
			boolean premium = "tlist_type_premium".equalsIgnoreCase(Settings.TRANSFERLIST_MODES[i]);
			TransferListAdapter adapter = new TransferListAdapter(this, 0, 0,premium);
			setTransferlistMode(adapter, Settings.TRANSFERLIST_MODES[i]);
			adapters.put(adapter, i);
		}


		// Uses the same key that updateTransferlist passes to saveSearchParams, so the last search
		// is restored.
		loadSearchParams("",params, null);
		firstRun = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When nothing is listed yet, any load started after returning to the screen begins again
		// at the first page.
		if (masterTransferlistPart.isEmpty()) {
			offset=0;
		}
	}
	
	protected void setTransferlistMode(TransferListAdapter adapter, String key) {
		adapter.setMode(key);
		adapter.notifyDataSetChanged();
	}

	protected void updateTransferlist() {
		// The lists are emptied below, so the load starts again at the first page.
		offset = 0;
		// Saved before the load so that the next onCreate restores this exact filter.
		saveSearchParams("", params);
		
		// TransferListAdapters are emptied until new entries arrive; ShopItemAdapters instead get
		// the cached shop items filtered to "player" and the current ICU count.
		for (ArrayAdapter a : adapters.keySet()) {
			if (a instanceof TransferListAdapter) {
				a.clear();
			} else if (a instanceof ShopItemAdapter) {
				ShopItemAdapter x = (ShopItemAdapter) a;
				x.setShopItems(this.filterShopItems((List) ShopHolder.getInstance().getCached(), "player"));
				x.setIcu(icu);
			}
		}

		// Stays visible until notifyChanged hides it.
		showView(R.id.progress1);
		loadTransferlistAsync(params, LOAD_TL_COUNT, offset, this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// For example, with offset 0 a tap requests 20 entries starting at 20.
		if (v.getId() == R.id.showmore) {
			offset += LOAD_TL_COUNT;
			showView(R.id.progress1);
			loadTransferlistAsync(params, LOAD_TL_COUNT, offset, this);
		}
	}

	@Override
	protected void update() {
		// Fills hasDebt and icu before super.update, so updateUI can display them.
		hasDebt = CachedInventory.getInstance().hasDebt();
		icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
		// A ConnectivityException is swallowed, so the screen still updates and updateTransferlist
		// works with whatever getCached returns.
		try {
			ShopHolder.getInstance().get();
		} catch (ConnectivityException e) {
		}
		super.update();
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		((TextView) findViewById(R.id.TextViewTransferlistCash)).setText(GUITools.formatPrice(team.getCash()));
		((TextView) findViewById(R.id.TextViewTransferlistIcu)).setText(Integer.toString(icu));

		// Stays empty unless isKng, so the info line is blank otherwise.
		String infoTxt="";
		TextView tvInfo = ((TextView) findViewById(R.id.TextViewTransferlistInfo));

		if (isKng()) {
			infoTxt=getString(R.string.transferlistMaxStrengthInfo);
			// Placeholders: $q is the squad's average quality plus 15, $p is 15, $r is the average
			// plus 30; an average of 60 gives 75, 15 and 90.
			infoTxt=infoTxt.replace("$q", Integer.toString(MyPlayersHolder.getInstance().calcAveragePlayerQ() + 15));
			infoTxt=infoTxt.replace("$p", Integer.toString(15));
			infoTxt=infoTxt.replace("$r", Integer.toString(MyPlayersHolder.getInstance().calcAveragePlayerQ() + 30));

			showView(R.id.containerPersonalities);
			fillPersonalitiesInfo(findViewById(R.id.containerPersonalities));
		}
		tvInfo.setText(infoTxt);

		if (hasDebt) {
			this.showView(R.id.llDebt);
		} else {
			this.vanishView(R.id.llDebt);
		}
		
		// When the intent carries SHOW_DIALOG, the next updateUI opens the search dialog once and
		// firstRun is left set. The list is then loaded by the dialog's Go button.
		if (this.getIntent().getBooleanExtra("SHOW_DIALOG", false)) {
			this.getIntent().removeExtra("SHOW_DIALOG");
			showSearchDialog();
		} else if (firstRun) {
			updateTransferlist();
			// Cleared after the load, so later updateUI calls don't reload the list.
			firstRun = false;
		}
	}

	@Override
	public void addPlayer(final TransferlistEntry p) {
		// Only collects entries; the adapters see them once notifyChanged runs.
		masterTransferlistPart.add(p);

	}

	@Override
	public void clear() {
		masterTransferlistPart.clear();

	}

	@Override
	public void notifyChanged() {
		// Adapter changes are posted to the UI thread. Every TransferListAdapter gets the shared
		// list, all adapters redraw and the progress bar is hidden.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ArrayAdapter a : adapters.keySet()) {
					if (a instanceof TransferListAdapter) {
						((TransferListAdapter) a).setMasterTransferlistPart(masterTransferlistPart);
					}
					a.notifyDataSetChanged();
				}
				vanishView(R.id.progress1);
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Each tap moves the feet filter through null, LEFT, RIGHT, BOTH and back to null, with a
		// matching image. It changes params only; no reload happens until a search runs.
		if (v.getId() == R.id.buttonFeet) {
			ImageButton feet = (ImageButton) v;
			if (params.feet == null) {
				feet.setImageResource(R.drawable.playerfeet_left);
				params.feet = "LEFT";
			} else if ("LEFT".equals(params.feet)) {
				feet.setImageResource(R.drawable.playerfeet_right);
				params.feet = "RIGHT";
			} else if ("RIGHT".equals(params.feet)) {
				feet.setImageResource(R.drawable.playerfeet_both);
				params.feet = "BOTH";
			} else {
				feet.setImageResource(R.drawable.empty);
				params.feet = null;
			}

		}

		if (v.getId() == R.id.buttonSearch) {
			showSearchDialog();
		}

	}

	/**
	 * Builds the search dialog prefilled from params; Go writes the fields back into params and
	 * starts a new search from the first page.
	 */
	private void showSearchDialog() {
		KioDialog dlg = new KioDialog(this, DialogTools.DLG_THEME);
		dlg.setContentView(R.layout.dlg_transferlist_params);
		this.getSharedPreferences("KickItOutPrefs", MODE_PRIVATE);
		final EditText qminView = ((EditText) dlg.findViewById(R.id.qmin));
		final EditText qmaxView = ((EditText) dlg.findViewById(R.id.qmax));
		final EditText ageminView = ((EditText) dlg.findViewById(R.id.agemin));
		final EditText agemaxView = ((EditText) dlg.findViewById(R.id.agemax));
		dlg.findViewById(R.id.price_range).setVisibility(View.VISIBLE);
		final EditText feeminView = ((EditText) dlg.findViewById(R.id.fee_min));
		final EditText feemaxView = ((EditText) dlg.findViewById(R.id.fee_max));

		final FBSpinner sp = (FBSpinner) dlg.findViewById(R.id.spinnerPosition);
		final FBSpinner sp2 = (FBSpinner) dlg.findViewById(R.id.spinnerSpecialist);
		final FBSpinner sp3 = (FBSpinner) dlg.findViewById(R.id.spinnerProspects);
		sp.setAdapter(new PlayerPositionViewAdapter(this, android.R.layout.simple_spinner_item, Settings.PLAYER_POSITIONS.length));
		sp.setSelection(Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(params.position));
		// In this mode, prospects and scout fields are hidden and their spinners get no adapters;
		// Go then sets specialist to null and plussigns to 0.
		if (isKng()) {
			dlg.findViewById(R.id.ProspectsGroup).setVisibility(View.GONE);
			dlg.findViewById(R.id.paramsScout).setVisibility(View.GONE);
		} else {
			sp2.setAdapter(new ResourceStringsAdapter(this, 0).setStringIds(Settings.SPECIALIST_STRING_RESIDS));
			int spSpPos = Settings.SPECIALIST_SEARCHPARAM.indexOf(params.specialist);
			// The specialist spinner keeps its default selection when params.specialist isn't in
			// the list.
			if (spSpPos >= 0) {
				sp2.setSelection(spSpPos);
			}
			sp3.setAdapter(new ProspectsAdapter(this, android.R.layout.simple_spinner_item));
			sp3.setSelection(ProspectsAdapter.signsToPos(params.plussigns));
		}
		
		final ImageButton buttonFeet = (ImageButton) dlg.findViewById(R.id.buttonFeet);
		// Routed to the activity's onClick, so the feet filter changes params at once and the
		// change stays even if the dialog is closed without Go.
		buttonFeet.setOnClickListener(new AnimatedButtonListener(this, this));

		View.OnClickListener closeAction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Failures while dismissing are ignored.
				try {
					dlg.dismiss();
				} catch (Exception e) {
				}
			}
		};

		dlg.findViewById(R.id.close).setOnClickListener(closeAction);

		buttonFeet.setVisibility(View.VISIBLE);

		dlg.findViewById(R.id.buttonGo).setOnClickListener(new AnimatedClickListener(this, R.anim.buttonpress, new Runnable() {
			@Override
			public void run() {
				dlg.dismiss();
				params.minQ = GUITools.parseIntSafe(qminView.getText().toString());
				params.maxQ = GUITools.parseIntSafe(qmaxView.getText().toString());
				params.minAge = GUITools.parseIntSafe(ageminView.getText().toString());
				params.maxAge = GUITools.parseIntSafe(agemaxView.getText().toString());
				params.minFee = GUITools.parseIntSafe(feeminView.getText().toString());
				params.maxFee = GUITools.parseIntSafe(feemaxView.getText().toString());
				
				// A maximum fee of 0 is stored as -1. The prefill below shows an empty field for
				// any value not above 0, so a zero or blank field reappears blank.
				if (params.maxFee == 0) params.maxFee = -1;
				// The spinner's selected index maps straight into PLAYER_POSITIONS.
				params.position = Settings.PLAYER_POSITIONS[sp.getSelection()];
				if (isKng()) {
					params.specialist = null;
					params.plussigns = 0;
				} else {
					params.specialist = Settings.SPECIALIST_SEARCHPARAM.get(sp2.getSelection());
					params.plussigns = ((ProspectsAdapter) sp3.getAdapter()).getPlusSigns(sp3.getSelection());
				}

				offset = 0;
				updateTransferlist();
			}
		}));

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		qminView.setText(Integer.toString(params.minQ));
		qminView.setInputType(InputType.TYPE_CLASS_NUMBER);

		qmaxView.setText(Integer.toString(params.maxQ));
		qmaxView.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		ageminView.setText(Integer.toString(params.minAge));
		ageminView.setInputType(InputType.TYPE_CLASS_NUMBER);

		agemaxView.setText(Integer.toString(params.maxAge));
		agemaxView.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		feeminView.setText(Long.toString(params.minFee));
		feeminView.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// Shown only when positive; otherwise the field is left empty.
		feemaxView.setText(params.maxFee > 0L ? Long.toString(params.maxFee) : "");
		feemaxView.setInputType(InputType.TYPE_CLASS_NUMBER);

		imm.hideSoftInputFromWindow(qminView.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(qmaxView.getWindowToken(), 0);
		
		
		// Same value-to-image mapping as the cycle in onClick, so the button shows the current
		// filter.
		if (params.feet == null) {
			buttonFeet.setImageResource(R.drawable.empty);
		} else if ("LEFT".equals(params.feet)) {
			buttonFeet.setImageResource(R.drawable.playerfeet_left);
		} else if ("RIGHT".equals(params.feet)) {
			buttonFeet.setImageResource(R.drawable.playerfeet_right);
		} else {
			buttonFeet.setImageResource(R.drawable.playerfeet_both);
		}

		((ImageView) dlg.findViewById(R.id.qminminus)).setImageDrawable(new ArrowDrawable('W'));
		((ImageView) dlg.findViewById(R.id.qmaxminus)).setImageDrawable(new ArrowDrawable('W'));
		((ImageView) dlg.findViewById(R.id.agemaxminus)).setImageDrawable(new ArrowDrawable('W'));
		((ImageView) dlg.findViewById(R.id.ageminminus)).setImageDrawable(new ArrowDrawable('W'));
		
		((ImageView) dlg.findViewById(R.id.qminplus)).setImageDrawable(new ArrowDrawable('E'));
		((ImageView) dlg.findViewById(R.id.qmaxplus)).setImageDrawable(new ArrowDrawable('E'));
		((ImageView) dlg.findViewById(R.id.agemaxplus)).setImageDrawable(new ArrowDrawable('E'));
		((ImageView) dlg.findViewById(R.id.ageminplus)).setImageDrawable(new ArrowDrawable('E'));

		// Each arrow button steps its field by -1 or +1 through PlusMinusButtonListener.
		dlg.findViewById(R.id.qminminus).setOnClickListener(createAnimatedClickListener(new PlusMinusButtonListener(-1, qminView)));
		dlg.findViewById(R.id.qminplus).setOnClickListener(createAnimatedClickListener(new PlusMinusButtonListener(1, qminView)));
		dlg.findViewById(R.id.qmaxminus).setOnClickListener(createAnimatedClickListener(new PlusMinusButtonListener(-1, qmaxView)));
		dlg.findViewById(R.id.qmaxplus).setOnClickListener(createAnimatedClickListener(new PlusMinusButtonListener(1, qmaxView)));

		dlg.findViewById(R.id.agemaxminus).setOnClickListener(createAnimatedClickListener(new PlusMinusButtonListener(-1, agemaxView)));
		dlg.findViewById(R.id.agemaxplus).setOnClickListener(createAnimatedClickListener(new PlusMinusButtonListener(1, agemaxView)));
		dlg.findViewById(R.id.ageminminus).setOnClickListener(createAnimatedClickListener(new PlusMinusButtonListener(-1, ageminView)));
		dlg.findViewById(R.id.ageminplus).setOnClickListener(createAnimatedClickListener(new PlusMinusButtonListener(1, ageminView)));
		// Only the two quality fields get the 1 to 199 clamp; age and fee fields are not clamped.
		qminView.addTextChangedListener(this);
		qmaxView.addTextChangedListener(this);
		dlg.show();
	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			int q = Integer.parseInt(s.toString());
			if (q > 199) {
				q = 199;
			}
			if (q < 1) {
				q = 1;
			}
			if (!s.toString().equals(Integer.toString(q)))
				s.replace(0, s.length(), Integer.toString(q));
		} catch (NumberFormatException e) {
		}

	}
	
	
	@Override
	protected void onNotificationMessage(Message msg) {
		// Sets firstRun before updateAsync so that the resulting updateUI reloads the list from
		// the first page.
		if (msg.what == EventType.NEW_PLAYER) {
			firstRun = true;
			updateAsync();
		}
		
		super.onNotificationMessage(msg);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void notifyThereIsMore(boolean t,boolean premium) {
		for (ArrayAdapter a : adapters.keySet()) {
			if (a instanceof TransferListAdapter) {
				TransferListAdapter tla = (TransferListAdapter) a;
				if (tla.isPremium()==premium)
					tla.setThereIsMore(t);
			}
		}		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Stored so onCreate can reopen the same page.
		setIntSetting("TRANSFERLIST_TYPE", arg0);
	}
	/**
	 * Builds each pager page on demand as a ListView backed by the adapter registered for that
	 * index.
	 */
	private class TransferListPagerAdapter extends PagerAdapter {
		private final boolean withPremium;

		public TransferListPagerAdapter(boolean withPremium) {
			this.withPremium = withPremium;
		}

		@Override
		public int getCount() {
			// For example, with three modes the pager shows 3 pages with premium and 2 without.
			return Settings.TRANSFERLIST_MODES.length-(withPremium?0:1);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the ListView itself as the page key, so identity comparison
			// suffices.
			return arg0 == arg1;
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

		@Override
		public Object instantiateItem(ViewGroup arg0, int arg1) {

			ListView lv = new ListView(TransferlistActivity.this);
			lv.setCacheColorHint(0);
			lv.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
			ArrayAdapter ad = null;

			// Looks up the adapter registered for this page; a new one is created only if none
			// exists, and it is then put into the map so later notifications reach it.
			for (Map.Entry<ArrayAdapter, Integer> a : adapters.entrySet()) {
				if (a.getValue().intValue() == arg1) {
					ad = a.getKey();
				}
			}

			if (ad == null) {
				if ("tlist_type_premium".equalsIgnoreCase(Settings.TRANSFERLIST_MODES[arg1])) {
					ad = new TransferListAdapter(TransferlistActivity.this, 0, 0,true);
				} else {
					ad = new TransferListAdapter(TransferlistActivity.this, 0, 0,false);			
				}
			}
			if (ad instanceof TransferListAdapter) {
				TransferListAdapter tla = (TransferListAdapter) ad;
				setTransferlistMode(tla, Settings.TRANSFERLIST_MODES[arg1]);
			
				// The "show more" row advances offset and loads the next page, as onListItemClick
				// does. Any other view carries its Player as a tag and opens PlayerDetailActivity
				// in foreign-player mode with the id and auction factor.
				tla.setDetailClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.showmore) {
						offset += LOAD_TL_COUNT;
						showView(R.id.progress1);
						loadTransferlistAsync(params, LOAD_TL_COUNT, offset, TransferlistActivity.this);
					} else {
						Player p = (Player) v.getTag(R.id.TAGKEY_PLAYER);
						Intent i = new Intent(TransferlistActivity.this, PlayerDetailActivity.class);
						i.setAction(PlayerDetailActivity.PlayerDetailMode.PLM_FOREIGN_PLAYER.name());
						i.putExtra("playerId", p.getId());
						i.putExtra("playerAuctionFactor", p.getAuctionFactor());
						startActivity(i);
					}
				
				}
			});
				lv.setOnItemClickListener(TransferlistActivity.this);
			}
	
			adapters.put(ad, arg1);
			lv.setAdapter(ad);
			arg0.addView(lv, 0);
			return lv;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);

		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Lowercasing uses Locale.ENGLISH so the key does not depend on the device language;
			// the lowercased key is resolved through the String overload of getString.
			String head = TransferlistActivity.this.getString(Settings.TRANSFERLIST_MODES[position].toLowerCase(Locale.ENGLISH));
			return head;
		}

	}


}
