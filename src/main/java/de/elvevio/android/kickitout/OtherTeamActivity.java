/*
 * Shows another team's profile as a swipeable set of pages (main info, matches between the two
 * teams, trophies, achievements) under a header with name, stats, emblem, flag, clan and buddy
 * buttons. The pager adapter creates one fragment per page and records it by position. Each
 * fragment's view creation starts background work chosen by its index, which fetches data from the
 * team and tournament web services into shared fields and posts view changes back with
 * runOnUiThread. The header is built by updateUI from otherTeam, which update() and
 * updateOtherTeam load from the own team or TeamsCache. A cache-update notification reloads the
 * header and the first page.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.InventoryAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OtherTeamActivity extends BaseKickitoutActivity {

	/**
	 * Sets both the page count and the layout for each page index; FRAGMENT_TITLE_STRINGS is read
	 * by the same position, so the two arrays must stay aligned.
	 */
	private static final int[] FRAGMENT_LAYOUTS = Settings.OTHERTEAM_PAGES;
	private static final int[] FRAGMENT_TITLE_STRINGS = { R.string.team, R.string.ourMatches, R.string.inventoryfilter_trophies, R.string.achievements };
	/**
	 * Read from the "teamId" intent extra in onCreate; a missing extra gives 0.
	 */
	private int teamId = 0;
	/**
	 * Stays null until the team is found in the own team or TeamsCache; most UI methods return
	 * early or wait while it is null.
	 */
	private Team otherTeam;
	/**
	 * Set only when the shown team is not the own team; hides the add-buddy button.
	 */
	private boolean isBuddy;
	/**
	 * Refreshed in update(); controls visibility of the play and chat buddy buttons.
	 */
	private boolean hasBuddy;
	private TeamBuddy tb;
	private InventoryAdapter adapter;
	private InventoryAdapter adapter2;
	private Handler h = new Handler();
	/**
	 * Filled by getItem with each fragment it creates, keyed by page position; entries are never
	 * removed, so readers check both the entry and its getView() for null.
	 */
	private Map<Integer, OtherTeamFragment> fragments = new HashMap<Integer, OtherTeamActivity.OtherTeamFragment>();
	private ViewPager pager;
	private List<InventoryEntity> inventory;
	private MatchPairingStats stats;
	private List<Achievement> achievements;
	private OtherTeamPagerAdapter pagerAdapter;
	private Clan clan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.otherteam);
		Bundle e = getIntent().getExtras();
		teamId = e.getInt("teamId");
		Log.d("KiO", "showing other team info for team " + teamId);
		this.pagerAdapter = new OtherTeamPagerAdapter(getSupportFragmentManager());
		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		PagerTabStrip pagerTabStrip = (PagerTabStrip)findViewById(R.id.pagerTabStrip);
		pagerTabStrip.setTabIndicatorColorResource(R.color.kio_highlight);
		
		// The buddy buttons start hidden; updateUI decides their visibility once team data is
		// loaded.
		vanishView(R.id.ButtonPlayBuddy);
		vanishView(R.id.ButtonAddBuddy);
		vanishView(R.id.ButtonChatBuddy);
	}

	/**
	 * Runs on a background thread from the fragment loader and needs the own team, since the
	 * history is between the own team and teamId. The summary line is hidden first and shown only
	 * if the archivist item is owned and at least one match exists.
	 */
	private void updateFragmentOurMatches(View fragmentRootView) {
		if (team == null)
			return;
		stats = getHistory(team.getId(), teamId);
		updateOurMatches((ViewGroup) fragmentRootView.findViewById(R.id.container_matches_against), 100, team.getId(), teamId);
		runOnUiThread(() -> {
			TextView tv = (TextView) fragmentRootView.findViewById(R.id.TextViewBeforeMatchHistory);
			tv.setVisibility(View.GONE);
			if (CachedInventory.getInstance().hasArchivist()) {
				if (stats != null && stats.getMatchesCount() > 0) {
					int won = stats.getWinCount();
					int lost = stats.getLostCount();
					// For 10 matches with 6 won, 1 tied and 3 lost this yields "10 matches, 6 won,
					// 1 tied, 3 lost", with the win part highlighted and the loss part in red.
					tv.setText(Html.fromHtml(
							(stats.getMatchesCount() + " " + getResources().getString(R.string.matches)) + ", " + GUITools.addFontTagHighlight((won + " " + getResources().getString(R.string.won)) + ""
							) + ", " + ((stats.getRemisCount() + " " + getResources().getString(R.string.tied)) + ", " + GUITools.addFontTagRed(lost + " " + getResources().getString(R.string.lost))) + ""));
					tv.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void updateFragmentAchievements(View fragmentRootView) {
		// On a connectivity failure the exception is swallowed and the achievements container
		// keeps its current content.
		try {
			achievements = TeamCsvWebservice.getInstance().getAchievements(teamId);
			runOnUiThread(new Runnable() {
				public void run() {
					updateAchievements((ViewGroup) fragmentRootView.findViewById(R.id.container_achievements), achievements);
				}
			});
		} catch (ConnectivityException ce) {

		}

	}

	private void updateFragmentTrophies(View fragmentRootView) {
		// Fetches the inventory again on this background thread; if the fetch fails, the previous
		// list (possibly null) is filtered and shown.
		updateOtherTeamInventory();
		this.adapter = new InventoryAdapter(this, R.layout.inventoryrow, null);
		this.adapter.setInventoryEntities(inventory);
		applyInventoryFilter(adapter, "trophies");
		runOnUiThread(() -> {
			updateContainer((ViewGroup) fragmentRootView.findViewById(R.id.container_trophies), adapter);
		});

	}

	private List<League> teamLeagues;

	/**
	 * Background loader for the first page: it reloads team and inventory synchronously, starts
	 * separate background tasks for league and top scorer (not in kng mode), loads the last
	 * matches, then fills the rest on the UI thread. It is also re-run when the team cache reports
	 * an update.
	 */
	private void updateFragmentMain(View fragmentRootView) {
		updateOtherTeam();
		updateOtherTeamInventory();
		if (!this.isKng()) {
			executeInBackground(() -> {
				try {
					teamLeagues = TournamentCsvWebservice.getInstance().getLeague(teamId);
					runOnUiThread(() -> {
						if (teamLeagues != null && teamLeagues.size() > 0) {
							TextView tv = (TextView) fragmentRootView.findViewById(R.id.current_league);
							// Only the first returned league is shown, and tapping it opens
							// LeaguesActivity with that league's id.
							final League l = teamLeagues.get(0);
							if (l != null) {
								tv.setText(GUITools.formatLeagueDivisionNo(l) + " " + l.getName() + l.getGroupName() + " " + getResources().getString(R.string.season) + " " + l.get("season"));
								tv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(OtherTeamActivity.this, LeaguesActivity.class);
										intent.putExtra("id", l.getId());
										startActivity(intent);
									}
								});
							}
						}
					});

				} catch (ConnectivityException e) {

				}
			});

			executeInBackground(() -> {
				try {
					final Player topScorer = TeamCsvWebservice.getInstance().getTeamScorer(LoginTokenProvider.get(), teamId);
					if (topScorer != null && topScorer.getPlayerPosition() != null) {
						// make sure otherTeam is loaded
						int wait = 5000;
						while (otherTeam == null) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								return;
							}
							wait -= 500;
							if (wait <= 0)
								return;
						}
						runOnUiThread(() -> {
							PlayerViewProvider pvp = new PlayerViewProvider(this, otherTeam, topScorer, this.h, false);
							pvp.setBig(false);
							View view = getLayoutInflater().inflate(R.layout.playerslistrow_scorer, null);
							pvp.fillView(view);
							ViewGroup scorerContainer = (ViewGroup) fragmentRootView.findViewById(R.id.container_scorer);
							// Cleared first so a repeated load of the page replaces the scorer row
							// instead of adding a second one.
							scorerContainer.removeAllViews();
							scorerContainer.addView(view);
						});
					}
				} catch (ConnectivityException e) {

				}

			});

		}

		updateLastMatches((ViewGroup) fragmentRootView.findViewById(R.id.container_matchhistory), 5, teamId, null, null);

		runOnUiThread(() -> {
			updateFragmentMainUI(fragmentRootView);
		});

	}

	/**
	 * Must run on the UI thread; the infrastructure and fans list is built even without otherTeam,
	 * while everything after the null check depends on it.
	 */
	public void updateFragmentMainUI(View fragmentRootView) {
		this.adapter2 = new InventoryAdapter(this, R.layout.inventoryrow, null);
		this.adapter2.setInventoryEntities(inventory);
		applyInventoryFilter(adapter2, "infrastructure,fans");
		// Upkeep is not shown for another team's items.
		adapter2.setShowUpkeep(false);
		updateContainer((ViewGroup) fragmentRootView.findViewById(R.id.container_other), adapter2);

		if (otherTeam == null)
			return;

		ImageView ivStadiumType = (ImageView) fragmentRootView.findViewById(R.id.ImageViewStadium);
		ivStadiumType.setImageDrawable(getDrawable(otherTeam.getStadiumType()));
		ivStadiumType.setVisibility(View.VISIBLE);

		TextView stadiumName = (TextView) fragmentRootView.findViewById(R.id.TextViewStadiumName);
		String stadiumLabel = otherTeam.getStadiumName();
		// Detects a placeholder name: "stadium_" is 8 characters, so a name like "Stadium_3" (9
		// characters, case ignored) is replaced by the stadium type's name.
		if (stadiumLabel.toLowerCase(Locale.ENGLISH).startsWith("stadium_") && stadiumLabel.length() == 9) {
			// non-custom stadium names are just a placeholder. show the type instead.
			stadiumLabel = getString(otherTeam.getStadiumType());
		}

		String stadiumType = getString(otherTeam.getStadiumType());

		String stadiumNameStr = stadiumLabel;
		// The type is appended only when it differs from the label, so "Elm Park" with type
		// "Arena" becomes "Elm Park (Arena)", while a replaced placeholder shows just "Arena".
		if (!stadiumType.equals(stadiumNameStr)) {
			stadiumNameStr += " (" + stadiumType + ")";
		}
		stadiumName.setText(stadiumNameStr);

		TextView tvEstablished = (TextView) fragmentRootView.findViewById(R.id.established);
		Date regDate = otherTeam.getRegistrationDate();
		tvEstablished.setText(Html.fromHtml(getString(R.string.established) + " " + GUITools.addFontTagHighlight(GUITools.formatDate(regDate, getResources().getConfiguration().locale))));

		ImageView ivYears = (ImageView) fragmentRootView.findViewById(R.id.years);
		initImageViewWithYears(otherTeam.calcYearsInGame(), ivYears);

		// In kng mode season, prestige, scorer, transfer and league boxes are hidden; some of
		// their texts are still set below, but the views stay gone.
		if (isKng()) {
			fragmentRootView.findViewById(R.id.matches_season).setVisibility(View.GONE);

			fragmentRootView.findViewById(R.id.prestige_per_match).setVisibility(View.GONE);
			fragmentRootView.findViewById(R.id.prestigePerSeasonBox).setVisibility(View.GONE);

			fragmentRootView.findViewById(R.id.topScorerBox).setVisibility(View.GONE);

			fragmentRootView.findViewById(R.id.last_transfer_box).setVisibility(View.GONE);

			// tournament/league
			fragmentRootView.findViewById(R.id.LinearLayoutTeamLeague).setVisibility(View.GONE);
		} else {

			TextView tvPrestigePerMatch = (TextView) fragmentRootView.findViewById(R.id.prestige_per_match);

			// The $pm placeholder gets prestige divided by matches with two decimals, e.g. 150
			// prestige over 60 matches gives "2.50"; zero matches gives 0 instead of dividing by
			// zero. The decimal separator follows the device's default locale.
			String text = getString(R.string.prestigePerMatch).replace("$pm",
					GUITools.addFontTagHighlight(String.format("%.2f", otherTeam.getMatches() > 0 ? otherTeam.getPrestige() * 1f / otherTeam.getMatches() : 0)));
			tvPrestigePerMatch.setText(Html.fromHtml(text));
		}
		TextView tvPrestigeSeason = (TextView) fragmentRootView.findViewById(R.id.prestige_season);
		tvPrestigeSeason.setText(
				Html.fromHtml(getString(R.string.prestige) + "/" + getString(R.string.season) + ": " + GUITools.addFontTagHighlight(otherTeam.get("prestigeSeason"))));

		TextView tvMatchesSeason = (TextView) fragmentRootView.findViewById(R.id.matches_season);
		tvMatchesSeason.setText(
				Html.fromHtml(getString(R.string.matches) + "/" + getString(R.string.season) + ": " + GUITools.addFontTagHighlight(otherTeam.get("matchesSeason"))));

		TextView tvLastTournament = (TextView) fragmentRootView.findViewById(R.id.last_tournament);
		Date d = otherTeam.getLastTournamentDate();
		tvLastTournament.setText(
				Html.fromHtml(getString(R.string.last_tournament) + ": " + GUITools.addFontTagHighlight(GUITools.formatDate(d, getResources().getConfiguration().locale))));

		TextView tvLastTransfer = (TextView) fragmentRootView.findViewById(R.id.last_transfer);
		Date d2 = otherTeam.getLastTransferDate();
		tvLastTransfer.setText(
				Html.fromHtml(getString(R.string.last_transfer) + ": " + GUITools.addFontTagHighlight(GUITools.formatDate(d2, getResources().getConfiguration().locale))));

		((TextView) fragmentRootView.findViewById(R.id.TextViewStadiumSeatsValue)).setText(otherTeam.get("stadiumSize"));

	}

	@Override
	protected void update() {
		// The team and the buddy fields are refreshed before delegating to the base update.
		updateOtherTeam();
		tb = BuddiesCache.getInstance().findBuddyById(teamId);
		hasBuddy = BuddiesCache.getInstance().hasBuddy(teamId);
		super.update();

	}

	private void updateOtherTeamInventory() {
		try {
			// On a connectivity failure the previous inventory is kept.
			this.inventory = TeamCsvWebservice.getInstance().getOtherTeamInventory(teamId);
		} catch (ConnectivityException e) {

		}
	}

	private void updateOtherTeam() {
		// Viewing the own team uses the already loaded team directly, bypassing the cache and
		// leaving isBuddy unchanged.
		if (this.team != null && teamId == this.team.getId()) {
			otherTeam = this.team;
		} else {
			// A cache miss schedules a fetch and returns null now; the OTHER_TEAMS_CACHE_UPDATED
			// handler below reloads the header and first page.
			if (!TeamsCache.getInstance().isInTeamCache(teamId)) {
				// not in cache. schedule it to get it into it
				TeamsCache.getInstance().putTeamInfoIntoCacheLater(teamId);
			}
			// get from cache
			otherTeam = TeamsCache.getInstance().getCachedTeam(teamId);
			if (otherTeam == null)
				Log.d("KiO", "team not in cache");
			isBuddy = BuddiesCache.getInstance().hasBuddy(teamId);

		}

		if (otherTeam != null) {
			// The clan is looked up by the team's clan field and used for the clan icon in
			// updateUI.
			clan = ClansHolder.getInstance().findClanById(this.otherTeam.getClan());
		}

	}

	@Override
	protected void updateUI() {

		TextView tvName = (TextView) findViewById(R.id.TextViewTeamNameHeader);
		// Returns without changes while the header layout is missing or the team is not yet
		// loaded.
		if (tvName == null || otherTeam == null)
			return;
		tvName.setText(otherTeam.getName());
		((TextView) findViewById(R.id.TextViewTeamName)).setText(otherTeam.getName());

		((TextView) findViewById(R.id.TextViewPower)).setText(Integer.toString(otherTeam.getQ()));
		((TextView) findViewById(R.id.TextViewMatches)).setText(Integer.toString(otherTeam.getMatches()));
		// kng mode hides prestige and level; the level text below is still set on the hidden view.
		if (isKng()) {
			vanishView(R.id.TextViewPrestige);
			vanishView(R.id.TextViewMainMenuLevel);
		} else
			((TextView) findViewById(R.id.TextViewPrestige)).setText(Integer.toString(otherTeam.getPrestige()));
		((TextView) findViewById(R.id.TextViewMainMenuLevel)).setText(Integer.toString(otherTeam.calcLevel()));

		if (otherTeam.isAI())
			showView(R.id.TextViewBot);
		else
			vanishView(R.id.TextViewBot);

		ImageView ivFlag = (ImageView) findViewById(R.id.ImageViewFlag);
		String countryFlag = otherTeam.get("countryCode");
		if (countryFlag != null) {
			// Looks up a drawable named by the country code in the given package; 0 means no such
			// resource, and the flag is then left as it is.
			int flagId = getResources().getIdentifier(countryFlag, "drawable", "de.elvevio.android.kickngoal");
			if (flagId > 0) {
				ivFlag.setImageResource(flagId);
			}
		}

		EmblemView ivEmblem = (EmblemView) findViewById(R.id.emblem);
		initEmblemWithTeam(otherTeam, ivEmblem, true);
		ivEmblem.setOnClickListener(null);
		Button btnAddBuddy = (Button) findViewById(R.id.ButtonAddBuddy);
		// Adding a buddy is offered only for a human team that is neither the own team nor already
		// a buddy.
		btnAddBuddy.setVisibility(teamId == team.getId() || isBuddy || otherTeam.isAI() ? View.GONE : View.VISIBLE);
		btnAddBuddy.setOnClickListener(createAnimatedClickListener(new Runnable() {

			@Override
			public void run() {
				executeInBackground(new Runnable() {

					@Override
					public void run() {
						// The invitation is sent off the UI thread; the confirmation dialog
						// appears only when it reports success.
						if (createNewBuddyInvitation(teamId)) {
							runOnUiThread(new Runnable() {
								public void run() {
									DialogTools.showDialog(OtherTeamActivity.this, R.string.message_sent, R.drawable.menuicon_buddies);
								}
							});
						}
					}
				});

			}
		}));

		Button btnPlayBuddy = (Button) findViewById(R.id.ButtonPlayBuddy);
		btnPlayBuddy.setVisibility(hasBuddy ? View.VISIBLE : View.GONE);
		// Enabled only once 20 seconds (20 * 1000 ms) have passed since the last buddy invite,
		// e.g. an invite at time t re-enables the button from t + 20000 ms; this is only
		// re-evaluated when updateUI runs.
		btnPlayBuddy.setEnabled(gameState.lastBuddyInvite + 20 * 1000 <= System.currentTimeMillis());
		btnPlayBuddy.setOnClickListener(createAnimatedClickListener(new Runnable() {

			@Override
			public void run() {
				executeInBackground(new Runnable() {

					@Override
					public void run() {
						// A positive result counts as success and opens the invitation dialog; any
						// other value shows a warning. The result reaches the UI through the
						// activity's handler h.
						final int res = inviteBuddyForFriendly(teamId);
						h.post(new Runnable() {

							@Override
							public void run() {
								if (res > 0) {
									DialogTools.showBuddyInvitation(OtherTeamActivity.this, otherTeam, true);
								} else
									DialogTools.showWarning(OtherTeamActivity.this, getResources().getString(R.string.warn_inviteBuddyForFriendlyFailed));

							}
						});
					}
				});
			}
		}));

		Button btnChatBuddy = (Button) findViewById(R.id.ButtonChatBuddy);
		btnChatBuddy.setVisibility(hasBuddy ? View.VISIBLE : View.GONE);
		btnChatBuddy.setOnClickListener(createAnimatedClickListener(new Runnable() {

			@Override
			public void run() {
				showBuddyChat(otherTeam.getId(), otherTeam.getName());
			}
		}));

		final ImageView ivClan = (ImageView) findViewById(R.id.ImageViewClan);
		if (this.clan != null && !TextUtils.isEmpty(this.clan.getImage())) {
			// The clan image name is passed without its ".png" suffix; if the image has to be
			// downloaded first, the listener swaps in the downloaded image on the UI thread.
			ivClan.setImageDrawable(getDrawable(this.clan.getImage().replace(".png", ""), new ImageDownloader.ImageLoaderListener() {

				@Override
				public void onImageDownloaded(final String path) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ivClan.setImageDrawable(ImageDownloader.getDownloadedImage(getResources(), path));
						}
					});

				}
			}));
			ivClan.setOnClickListener(createAnimatedClickListener(new Runnable() {

				@Override
				public void run() {
					// Checks the clan again at click time because the field can change after the
					// listener was set.
					if (clan != null) {
						DialogTools.showClanDetailsDialog(OtherTeamActivity.this, clan);
					}

				}
			}));
		}

		super.updateUI();
	}

	/**
	 * Compares the team's clan field with the own clan's abbreviation; without an own clan the
	 * result is false.
	 */
	private boolean isInSameClan(Team team) {
		if (getMyClan() == null)
			return false;
		return TextUtils.equals(team.getClan(), getMyClan().getAbbreviation());
	}

	/**
	 * The filter is a comma-separated category string, as in "trophies" or "infrastructure,fans".
	 */
	protected void applyInventoryFilter(InventoryAdapter adapter, String filter) {
		adapter.setCurrentFilter(filter);
		adapter.setInventoryFilter(new InventoryItemVisualizer(null, null));

	}

	/**
	 * Inflates every adapter row straight into the container rather than using a list view, so it
	 * must run on the UI thread; old rows are cleared first so repeated loads do not duplicate
	 * them.
	 */
	private void updateContainer(ViewGroup container, InventoryAdapter adapter) {

		container.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, container);
			container.addView(view);
		}

	}

	private void updateAchievements(ViewGroup container, List<Achievement> achievements) {
		container.removeAllViews();
		fillAchievementsInContainer(achievements, container, false);
	}

	@Override
	protected void onNotificationMessage(Message msg) {
		// A cache update refreshes the header, then reloads the first page in the background, but
		// only if that page's fragment exists and still has a view.
		if (msg.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
			updateAsync();
			executeInBackground(new Runnable() {

				@Override
				public void run() {
					if (fragments == null || fragments.isEmpty() || fragments.get(0) == null)
						return;
					// update the first page
					OtherTeamFragment firstFragment = fragments.get(0);
					View fragmentRootView = firstFragment.getView();
					if (fragmentRootView != null)
						updateFragmentMain(fragmentRootView);
				}
			});
		} else if (msg.what == EventType.UPDATE_OTHERTEAM_FORMATION_INFO) {
			// The payload is "teamId,formation", e.g. "42,4-4-2" updates the formation line when
			// teamId is 42; messages for other teams or without a formation part are ignored.
			String[] teamFormationInfo = ((String) msg.obj).split(",");
			if (Long.parseLong(teamFormationInfo[0]) == teamId) {
				if (teamFormationInfo.length > 1) {
					updateLastPlayedFormation(teamFormationInfo[1]);
				}
			}
		} else if (msg.what == EventType.GOTO_BEFORE_MATCH) {
			// ignore that
		} else
			super.onNotificationMessage(msg);

	}

	/**
	 * Writes the last played formation and its counter tactics into the first page, doing nothing
	 * if that page or its view is not there.
	 */
	private void updateLastPlayedFormation(String formation) {
		if (fragments == null || fragments.size() == 0 || fragments.get(0) == null)
			return;
		// update the first page
		OtherTeamFragment firstFragment = fragments.get(0);
		View fragmentRootView = firstFragment.getView();
		if (fragmentRootView != null) {
			TextView formationTV = (TextView) fragmentRootView.findViewById(R.id.last_formation);
			formationTV
					.setText(Html.fromHtml(getString(R.string.last_played_tactics) + ": " + GUITools.addFontTagHighlight(formation) + ", "
							+ getString(R.string.counter_tactics) + ": "
							+ Settings.getCounterTactics(formation)));
		}
	}

	// ************************** PAGING ******************************************

	public static class OtherTeamFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final Bundle args = getArguments();
			// The "index" argument set by getItem selects both the layout and the loader below.
			final View view = inflater.inflate(FRAGMENT_LAYOUTS[args.getInt("index")], container, false);
			final OtherTeamActivity activity = (OtherTeamActivity) getActivity();
			// The loaders run off the UI thread with the just-inflated view captured; each one
			// posts its own view changes back.
			activity.executeInBackground(() -> {
				switch (args.getInt("index")) {
				case 0:
					activity.updateFragmentMain(view);
					break;
				case 1:
					activity.updateFragmentOurMatches(view);
					break;
				case 2:
					activity.updateFragmentTrophies(view);
					break;
				case 3:
					activity.updateFragmentAchievements(view);
					break;
				default:
					break;
				}

			});

			// Fonts are applied synchronously, before loaded data arrives.
			GUITools.setTypefaceByTag(view);

			return view;
		}
	}

	public class OtherTeamPagerAdapter extends FragmentStatePagerAdapter {

		public OtherTeamPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each created fragment is recorded by position so notification handlers can reach
			// page 0; when the adapter recreates a page, the entry is overwritten.
			final OtherTeamFragment f = (OtherTeamFragment) OtherTeamFragment.instantiate(OtherTeamActivity.this, OtherTeamFragment.class.getName());
			Bundle args = new Bundle();
			args.putInt("index", position);
			f.setArguments(args);
			fragments.put(position, f);
			return f;
		}

		@Override
		public int getCount() {
			// One page per entry of FRAGMENT_LAYOUTS.
			return FRAGMENT_LAYOUTS.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from FRAGMENT_TITLE_STRINGS at the same index as the layout.
			return getString(FRAGMENT_TITLE_STRINGS[position]);
		}

	}

}
