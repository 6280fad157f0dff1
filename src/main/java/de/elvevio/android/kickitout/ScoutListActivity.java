/*
 * Shows the players found by the team's scout and lets the user start a new scout search. update
 * gathers the scout inventory entry, the scout list and the ICU count into fields, and updateUI
 * reads those fields to render the list, cash, ICU count and scout status. The scout status comes
 * from opt1 (return time in milliseconds) and opt2 (discovery flag). When the list holds a single
 * "ANONYMOUS" player, an exclusive offer appears with two purchase buttons. Each purchase asks for
 * confirmation and calls the server inside a progress dialog. The search button opens a dialog
 * that edits params, and searchRunnable starts the search in the background and refreshes the
 * screen afterwards.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.PlayerDetailActivity.PlayerDetailMode;
import de.elvevio.android.kickitout.adapter.PlayerSearchListAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScoutListActivity extends BaseKickitoutActivity implements
		OnClickListener {

	private ListView lv;
	private PlayerSearchListAdapter adapter;
	private List<Player> scoutList;
	/**
	 * Inventory entry of type "Scout", or null when the team has none; opt1 is compared against
	 * Date.getTime(), so it holds a time in epoch milliseconds.
	 */
	private InventoryEntity scout;
	/**
	 * Number of ICU inventory entries; it decides whether the exclusive-offer buttons are enabled.
	 */
	private int icu;
	/**
	 * Search criteria shared by the search dialog and searchRunnable; they are stored and restored
	 * under the "scout_" prefix.
	 */
	PlayerSearchParams params = new PlayerSearchParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scoutlist);
		TextView tv = (TextView) findViewById(R.id.TextViewScoutListHeader);
		GUITools.setTypeface(tv, getAssets());
		vanishView(R.id.LayoutExclusiveOffers);
		lv = (ListView) findViewById(R.id.ListViewScoutList);
		adapter = new PlayerSearchListAdapter(this, R.layout.playerslistrow,
				new ArrayList<Player>());
		// A row click opens PlayerDetailActivity in foreign-player mode, passing the id and Player
		// taken from the clicked view's tags.
		adapter.setListener(new OnClickListener() {
			public void onClick(View item) {
				Intent i = new Intent(ScoutListActivity.this, PlayerDetailActivity.class);
				i.setAction(PlayerDetailMode.PLM_FOREIGN_PLAYER.name());
				i.putExtra("playerId", (Integer) item.getTag(R.id.TAGKEY_PLAYER));
				i.putExtra("player", (Player) item.getTag(R.id.TAGKEY_PLAYER_DETAIL));
				startActivity(i);
			}
		});
		lv.setAdapter(adapter);
		
		loadSearchParams("scout_", params, searchRunnable);
		// Set after loading, so a stored value for this flag is always overridden here.
		params.allowAnyPosition = false;
		
		Button b = (Button)findViewById(R.id.buttonSearch);
		b.setOnClickListener(new AnimatedButtonListener(this, this));
		// Starts hidden; updateUI shows it only once the scout's return time has passed.
		hideView(R.id.buttonSearch);
	}

	@Override
	protected void update() {
		CachedInventory.getInstance().getInventory();
		scout = CachedInventory.getInstance().findInventoryEntityByType(
				"Scout");
		scoutList = getScoutList();
		icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
		super.update();
	}

	@Override
	protected void onResume() {
		// Shown before super.onResume; updateUI hides it again at its end.
		showView(R.id.ProgressBarScoutList);
		super.onResume();
	}

	@Override
	protected void updateUI() {

		adapter.setPlayers(scoutList);
		TextView tv = (TextView) findViewById(R.id.TextViewSearchPlayerCash);
		tv.setText(GUITools.formatPrice(team.getCash()));
		fillTextView(R.id.TextViewIcu, Integer.toString(icu));
		String info = getResources().getString(R.string.scoutListInfo);

		if (scout != null) {
			String absenceTime = scout.get("opt1");
			String isDiscovery = scout.get("opt2");
			// Remaining minutes are truncated toward zero: 150000 ms ahead gives 2, and 30000 ms
			// ahead gives 0, which counts as returned. A past return time gives a negative value.
			int mins = (int) ((Long.parseLong(absenceTime) - new Date().getTime()) / (1000 * 60));
			tv = (TextView) findViewById(R.id.TextViewScoutListInfo);
			// Hidden by default; only the branches below make it visible with a message.
			tv.setVisibility(View.GONE);
			if (mins > 0) {
				tv.setText(info.replace("$m", Integer.toString(mins)));
				tv.setVisibility(View.VISIBLE);
				hideView(R.id.buttonSearch);
			} else {
				if ("1".equals(isDiscovery)) {
					tv.setText(Html.fromHtml(GUITools.addFontTagHighlight(getString(R.string.scout_discovery_info))));
					tv.setVisibility(View.VISIBLE);
				}
				// Set after the discovery text, so when the squad is full this warning replaces
				// the discovery message.
				if (!MyPlayersHolder
						.getInstance().canHaveAnotherPlayer()) {
					tv.setText(R.string.warn_playermax);
					tv.setVisibility(View.VISIBLE);
				}

				showView(R.id.buttonSearch);
			}
			vanishView(R.id.LayoutExclusiveOffers);
			// The offer panel is hidden first and shown only for exactly one result whose teamName
			// is "ANONYMOUS".
			if (scoutList.size() == 1 && "ANONYMOUS".equals(scoutList.get(0).get("teamName"))) {
				showView(R.id.LayoutExclusiveOffers);
				final Player player = scoutList.get(0);
				fillTextView(R.id.playerPriceIcuOnly, player.getOpt1()); 
				fillTextView(R.id.playerPriceIcu, player.getOpt2());
				fillTextView(R.id.playerPriceCash, GUITools.formatPrice(player.getLong("opt3")));
				// An opt1 of "0" means there is no ICU-only price, so that option's layout is
				// removed.
				if ("0".equals(player.get("opt1"))) {
					vanishView(R.id.LayoutExclusiveOfferICUOnly);
				}
				
				// The ICU-only purchase needs at least opt1 ICU; for example, with icu 3 and opt1
				// 5 the button stays disabled.
				findViewById(R.id.ButtonBuyPlayerIcuOnly).setEnabled(icu >= Integer.parseInt(player.getOpt1()));
				findViewById(R.id.ButtonBuyPlayerIcuOnly).setOnClickListener(createAnimatedClickListener(new Runnable() {
					public void run() {
						String msg = getString(R.string.reallyBuy)
								.replace("$n", player.getName())
								.replace("$f", player.get("opt1") + " " + getString(R.string.icu))
								;
						de.elvevio.android.tools.DialogTools.showYesNoDialog(ScoutListActivity.this, msg,
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										DialogTools.doWithProgressDialog(ScoutListActivity.this, getString(R.string.waitforserver), new Runnable() {
											@Override
											public void run() {
												try {
													// When the call throws ConnectivityException, the
													// error is logged and the screen stays open.
													// Otherwise the activity finishes whatever the
													// returned code is.
													int resultErrorCode = TransferCsvWebservice.getInstance().buyPlayer(LoginTokenProvider.get(), player.getId(), Long.parseLong(player.get("opt1")));
												} catch (ConnectivityException e) {
													Log.e("KiO", "error buying player for ICU", e);
													return;
												}
												ScoutListActivity.this.finish();
											}
										});
									}
								},
								new OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								}
								);
						
					}
				}));				
				// The mixed purchase needs both icu >= opt2 and team cash >= opt3.
				findViewById(R.id.ButtonBuyPlayerIcu).setEnabled(icu >= Integer.parseInt(player.get("opt2")) && getTeam().getCash() >= Long.parseLong(player.get("opt3")));
				findViewById(R.id.ButtonBuyPlayerIcu).setOnClickListener(createAnimatedClickListener(new Runnable() {
					public void run() {
						String msg = getString(R.string.reallyBuy)
								.replace("$n", player.getName())
								.replace("$f", 
										GUITools.formatPrice(Long.parseLong(player.get("opt3"))) +
										" + " + player.get("opt2") + " " + getString(R.string.icu))
								;
						de.elvevio.android.tools.DialogTools.showYesNoDialog(ScoutListActivity.this, msg,
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										DialogTools.doWithProgressDialog(ScoutListActivity.this, getString(R.string.waitforserver), new Runnable() {
											@Override
											public void run() {
												try {
													// The server call receives the opt2 amount, while
													// the confirmation text above shows the opt3 cash
													// price plus opt2 ICU.
													int resultErrorCode = TransferCsvWebservice.getInstance().buyPlayer(LoginTokenProvider.get(), player.getId(), Long.parseLong(player.get("opt2")));
												} catch (ConnectivityException e) {
													Log.e("KiO", "error buying player for ICU", e);
													return;
												}
												ScoutListActivity.this.finish();
											}
										});
									}
								},
								new OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								}
								);
						
					}
				}));
			}			
		}

		vanishView(R.id.ProgressBarScoutList);
		super.updateUI();
	}

	/**
	 * Searches only when the scout exists and his return time opt1 has passed. Params are saved
	 * under the "scout_" prefix first. The search runs off the UI thread, then the dialog and
	 * refresh run back on it.
	 */
	private Runnable searchRunnable = new Runnable() { 
		@Override
		public void run() {
			if (scout != null && Long.parseLong(scout.get("opt1")) <= new Date().getTime()) {
				saveSearchParams("scout_", params);
				executeInBackground(new Runnable() {
					@Override
					public void run() {
						// updateAsync below reloads the data, so the scout's new absence shows
						// once the search has started.
						startScoutSearch(params);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogTools.showDialog(ScoutListActivity.this, R.string.scout_started, R.drawable.scout);
								updateAsync();
							}
						});
					}
				});
			} else {
				DialogTools.showWarning(ScoutListActivity.this, "you have no scout or he is absent");
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonSearch) {
			// The dialog edits params in place.
			DialogTools.showSearchDialog(this, params);
		}
	}
	
}
