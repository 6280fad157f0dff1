/*
 * Shows the stadium, its add-ons and any stadium building site, and lets the player set seat and
 * stand ticket prices, refurbish, expand or speed up construction. update() gathers inventory,
 * stadium, building site, decay and cash from CachedInventory and refreshes ShopHolder. updateUI
 * then binds views and buttons from those fields, so it depends on update having filled stadium
 * first. Turning a price spinner pulses the save button. Item, team or inventory notifications
 * rerun the whole cycle through updateAsync.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.elvevio.android.kickitout.adapter.TicketPriceAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.ui.StadiumViewProvider;
import de.elvevio.android.kickitout.view.TinyFBSpinner;
import de.elvevio.android.tools.AccelerateBuildingSiteListener;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryEntityUseListener;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

/**
 * shows stadium + infrastructure
 * also lets you change ticket price
 * shows building sites and allows you to accelerate them
 */
public class StadiumActivity extends BaseKickitoutActivity implements View.OnClickListener  {
	
	/**
	 * Set only when the ShopHolder refresh succeeds; after a connectivity failure it keeps its
	 * previous value.
	 */
	private boolean canExpandStadium;
	/**
	 * Stays null until the first spinner turn, so the pulse animation is started at most once per
	 * activity.
	 */
	private Animation saveButtonAnimation;
	/**
	 * Sum of seat and stand decay; the refurbish button is shown only when this is above zero.
	 */
	private int decay;
	/**
	 * Null when no stadium is under construction, which hides the whole building-site section.
	 */
	private InventoryEntity buildingSiteFor;
	private long availableCash;
	private List<InventoryEntity> inventory;
	private InventoryEntity stadium;
	private TinyFBSpinner spinnerPriceSeat;
	private TinyFBSpinner spinnerPriceStand;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stadium);
		
		spinnerPriceSeat = (TinyFBSpinner) findViewById(R.id.spinnerPriceSeat);
		// Both spinners report turns to onClick, which pulses the save button.
		spinnerPriceSeat.setOnSpinListener(this);
		TicketPriceAdapter tpa = new TicketPriceAdapter(this, android.R.layout.simple_spinner_item, 61);
		spinnerPriceSeat.setAdapter(tpa);
		
		spinnerPriceStand = (TinyFBSpinner) findViewById(R.id.spinnerPriceStand);
		spinnerPriceStand.setOnSpinListener(this);
		TicketPriceAdapter tpa2 = new TicketPriceAdapter(this, android.R.layout.simple_spinner_item, 21);
		spinnerPriceStand.setAdapter(tpa2);

	}
	
	@Override
	protected void update() {
		inventory = CachedInventory.getInstance().getInventory();
		stadium = CachedInventory.getInstance().findStadium();
		buildingSiteFor = CachedInventory.getInstance().findBuildingSiteFor("stadium");
		decay = CachedInventory.getInstance().findStadiumDecaySeats()+CachedInventory.getInstance().findStadiumDecayStands();
		availableCash = getTeam().getCash();
		// A connectivity failure is swallowed, so the screen still shows using cached inventory
		// data.
		try {
			ShopHolder.getInstance().update();
			canExpandStadium = ShopHolder.getInstance().canExpandStadium();
		} catch (ConnectivityException e) {
		}
		
		super.update();
	}
	
	@Override
	protected void updateUI() {
		updateStadium();
		
		bindAnimatedButton(R.id.ButtonShop, ShopActivity.class);
		// In kng mode the buddy and tournament buttons are hidden, though they are still bound
		// below.
		if (isKng()) {
			vanishView(R.id.ButtonPlayBuddy);
			vanishView(R.id.ButtonPlayTournament);
		}
		bindAnimatedButton(R.id.ButtonPlayBuddy, FriendlyLounges2Activity.class);
		bindAnimatedButton(R.id.ButtonPlayTournament, TournamentLoungeActivity.class);
		findViewById(R.id.ButtonRefurbish).setVisibility(decay>0?View.VISIBLE:View.GONE);
		// Refurbishing costs a fixed 1,000,000, the same amount shown in the confirm dialog, so
		// the button is enabled only when cash covers it.
		findViewById(R.id.ButtonRefurbish).setEnabled(team.getCash()>=1000000L);
		// The expand button is shown only when the shop offers a stadium after the current
		// subtype; its dialog looks the next stadium up again when tapped.
		findViewById(R.id.ButtonExpandStadium).setVisibility(ShopHolder.getInstance().getNextStadium(stadium.getSubtype())!=null?View.VISIBLE:View.GONE);
		
		// A stadium whose opt1 is zero has its seat section hidden.
		if (stadium.getInt("opt1")==0) {
			hideView(R.id.llSeats);
		}
		
		bindAnimatedButton(R.id.ButtonExpandStadium, () -> DialogTools.showShopItemDetailDialog(StadiumActivity.this, ShopHolder.getInstance().getNextStadium(stadium.getSubtype())));
		
		// Reads the spinners' current selections, saves them while a progress dialog is shown,
		// then closes the screen.
		bindAnimatedButton(R.id.ButtonSaveTicketPrices, () -> DialogTools.doWithProgressDialog(StadiumActivity.this, getResources().getString(R.string.waitforserver), () -> {
			TinyFBSpinner spinnerPriceSeat =  (TinyFBSpinner) findViewById(R.id.spinnerPriceSeat);
			TinyFBSpinner spinnerPriceStand =  (TinyFBSpinner) findViewById(R.id.spinnerPriceStand);
			saveTicketPrices(spinnerPriceSeat.getSelection(), spinnerPriceStand.getSelection());
			finish();
		}));
		
		bindAnimatedButton(R.id.ButtonRefurbish, () -> DialogTools.showYesNoDialog(StadiumActivity.this,
				getString(R.string.stadium_refurbishment_descr) + " " + GUITools.addFontTagRed(GUITools.formatPrice(1000000L)),
				v -> DialogTools.doWithProgressDialog(StadiumActivity.this, getResources().getString(R.string.waitforserver), () -> {
					// Refurbishing is done by activating the stadium entity itself; the reload is
					// posted to the UI thread once the call returns.
					activateInventoryEntity(stadium, 0L, false, "");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateAsync();
						}
					});
				}), null));
		super.updateUI();
	}
	
	@Override
	public void onClick(View view) {
		if (view==spinnerPriceSeat || view==spinnerPriceStand) {
			// Only the first spin starts the pulse; later spins find the animation already set.
			if (saveButtonAnimation==null) {
				saveButtonAnimation = AnimationUtils.loadAnimation(this, R.anim.pump_size);
				findViewById(R.id.ButtonSaveTicketPrices).startAnimation(saveButtonAnimation);
			}
		}
	}
	
	private void updateStadium() {
		StadiumViewProvider svp = new StadiumViewProvider(team);
		// set listener to itself (for spinner listener)
		svp.setListener(this);
		svp.fillView(findViewById(R.id.root));

		// Add-on icons carry their entity id as a tag; a tap opens that entity's detail dialog,
		// and untagged views do nothing.
		final View.OnClickListener clickL = v -> {
			Integer id = (Integer) v.getTag(R.id.TAGKEY_ITEM);
			if (id!=null) {
				InventoryEntity item = CachedInventory.getInstance().getInventoryEntityById(id);
				de.elvevio.android.tools.DialogTools.showInventoryDetailDialog(StadiumActivity.this, item, null);
			}
		};
		
		// if a stadium is being built, show some more details
		if (buildingSiteFor!=null) {
			View v = findViewById(R.id.container_buildingsite);
			GUITools.playFadeInAnim(this, v);
			v.setVisibility(View.VISIBLE);
			fillTextView(R.id.TextViewBuildingSite, getString(buildingSiteFor.getName()));
			fillTextView(R.id.TextViewBuildingSiteDuration, getResources().getString(R.string.building_site_descr).replace("$t", GUITools.formatTimespan(this, buildingSiteFor.getBuildingTime())));
			View b = findViewById(R.id.ButtonAccelerateWithCash);
			// Cash acceleration needs at least 1,000,000 cash, at least one worker, and a building
			// time of either zero or at least 6*60*60 = 21600 units.
			b.setEnabled(availableCash>=1000000L && buildingSiteFor != null && (buildingSiteFor.getBuildingTime()>=6*60*60 || buildingSiteFor.getBuildingTime()==0) && 
					buildingSiteFor.getInt("workers")>0);
			// The activation runs in the background and the listener returns 1 at once, without
			// waiting for the result.
			InventoryEntityUseListener listener = (entity, alsoUse, promoDescription, afterUseHandler) -> {
				executeInBackground(() -> activateInventoryEntity(entity, alsoUse, false, promoDescription));
				return 1;
			};
			findViewById(R.id.ButtonAccelerateWithCash).setOnClickListener(new AnimatedButtonListener(this, new AccelerateBuildingSiteListener(
					listener, buildingSiteFor, null, null)));
			
			// ICU cost comes from the remaining building hours; the button always shows it but
			// reacts only when the player owns at least that many ICU.
			int icuacccost = Settings.calcIcuAccelerationCost(buildingSiteFor.getBuildingTimeHours());
			fillTextView(R.id.ButtonAccelerateWithIcu, Integer.toString(icuacccost));
			if (CachedInventory.getInstance().countInventoryEntityByType("ICU")>=icuacccost) {
				findViewById(R.id.ButtonAccelerateWithIcu).setOnClickListener(new AnimatedButtonListener(this, new AccelerateBuildingSiteListener(
						listener, buildingSiteFor, Integer.toString(icuacccost), null)));
			} else {
				findViewById(R.id.ButtonAccelerateWithIcu).setOnClickListener(null);
			}
			
		} else {
			vanishView(R.id.container_buildingsite);
		}

		// Each call rebuilds one row of add-on icons, matched by exact physical type name.
		fillStadiumEnhancements(R.id.containerExtBeer, "Beerstand", clickL);
		fillStadiumEnhancements(R.id.containerExtSausages, "Sausagestand", clickL);
		fillStadiumEnhancements(R.id.containerExtFanshop, "Fanshop", clickL);
		fillStadiumEnhancements(R.id.containerExtFanclubs, "Fan Club", clickL);
		fillStadiumEnhancements(R.id.containerExtVipBoxes, "VIP Box", clickL);
		fillStadiumEnhancements(R.id.containerExtRestaurants, "Restaurant", clickL);
	}

	/**
	 * Clears the container, then adds one icon per unit of count for every matching inventory
	 * entity. For example, a Beerstand entity with count 3 yields three icons, all tagged with the
	 * same id. The container is hidden when nothing matched.
	 */
	public void fillStadiumEnhancements(int containerId, String physicalItemType, View.OnClickListener clickListener) {
		ViewGroup container = (ViewGroup) findViewById(containerId);
		container.removeAllViews();
		for (InventoryEntity ie : inventory) {
			if (physicalItemType.equals(ie.getPhysicalEntityType())) {
				// this one is a modifier
				for (int i=0; i<ie.getCount(); i++) {
					ImageView iv = new ImageView(this);
					// 40 is passed through scale for the layout size, and the view is then scaled
					// again along with its children.
					iv.setLayoutParams(new LinearLayout.LayoutParams(scale(40 ), scale(40)));
					GUITools.scaleViewAndChildren(iv);
					int resId = new InventoryItemVisualizer(this, ie).getDrawableResId();
					iv.setImageResource(resId);
					iv.setTag(R.id.TAGKEY_ITEM, ie.getId());
					iv.setOnClickListener(clickListener);
					container.addView(iv);
				}
			}
		}
		container.setVisibility(container.getChildCount()==0 ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void onNotificationMessage(Message m) {
		// Any of these four events reloads the data and rebinds the whole screen.
		if (m.what==EventType.NEW_ITEM || m.what==EventType.NEW_ITEM_EXT ||m.what==EventType.RELOAD_TEAM || m.what==EventType.RELOAD_INVENTORY) {
			updateAsync();
		}
		super.onNotificationMessage(m);
	}
}
