/*
 * Shows a league's table, full schedule, league-cup schedule and top scorers as four swipeable
 * list pages under a header with league details. onCreate reads an optional league or cup id and
 * division from the intent. update, which regularJob triggers once 30 seconds have passed since
 * the last updateUI, calls loadLeague to resolve which league to show, and updateUI builds the
 * pager only while firstStart is set. Each page fetches its data on a background thread and posts
 * the results to the UI thread through handler. leagueId, leagueCupId, division and
 * showingMyLeague are shared state written by background runnables as well as by event handlers.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.LeagueScheduleCompleteAdapter;
import de.elvevio.android.kickitout.adapter.ScorerListAdapter;
import de.elvevio.android.kickitout.adapter.TableAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.LeagueCup;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Scorer;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;
import de.elvevio.android.tools.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaguesActivity extends BaseKickitoutActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	/**
	 * regularJob multiplies this by 1000 to compare it with millisecond timestamps: with
	 * lastUpdate at 100000, an update runs once currentTimeMillis exceeds 130000.
	 */
	private static final long REFRESH_INTERVAL_SEC = 30;
	/**
	 * Page positions must follow the order of LEAGUE_PAGES, because instantiateItem switches on
	 * the position and getPageTitle indexes LEAGUE_PAGES with it.
	 */
	private static final int TAB_TABLE = 0;
	private static final int TAB_SCHEDULE = 1;
	private static final int TAB_CUP = 2;
	private static final int TAB_SCORER = 3;
	/**
	 * Title keys passed to getString by getPageTitle; the array length also fixes the page count.
	 */
	public static final String[] LEAGUE_PAGES = { "table", "schedule", "leagueCup", "scorer" };
	private League league;
	/**
	 * 0 means no league chosen yet; loadLeague then falls back to the player's own league.
	 */
	private int leagueId = 0;
	/**
	 * 0 means no cup known; the cup page then calls loadLeagueCup before loading.
	 */
	private int leagueCupId = 0;
	private int division = 0;
	/**
	 * When true, loadLeagueCup asks for the player's own cup instead of the cup belonging to
	 * leagueId.
	 */
	private boolean showingMyLeague;
	/**
	 * Set only when the intent names a cup; updateUI then opens the pager on the cup page.
	 */
	private boolean showingALeagueCup;
	protected String country = "";

	/**
	 * Created with the activity on the UI thread, so runnables posted by the background loaders
	 * run on the UI thread.
	 */
	private Handler handler = new Handler();
	private ViewPager pager;
	private LeaguePagerAdapter pagerAdapter;
	/**
	 * Keyed by page position so onNotificationMessage can redraw the table and schedule lists.
	 */
	private Map<Integer, Adapter> adapters = new HashMap<Integer, Adapter>();
	/**
	 * Millisecond time of the last updateUI; onCreate sets it to 0 so the first regularJob check
	 * passes.
	 */
	private long lastUpdate;
	/**
	 * While true, the next updateUI rebuilds the pager and header; set in onCreate, after choosing
	 * another league and after joining one.
	 */
	private boolean firstStart;
	private KioDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leagues);
		Intent intent = getIntent();
		lastUpdate = 0;
		if (intent != null && intent.getExtras() != null) {
			// Read as a boxed Integer so a missing extra gives null and leagueId stays 0; a
			// "leaguecup" extra above 0 marks the id as a cup id.
			Integer id = (Integer) intent.getExtras().get("id");
			if (id != null) {
				boolean leagueCup = intent.getExtras().getInt("leaguecup") > 0;
				if (leagueCup) {
					this.leagueCupId = id;
					showingALeagueCup = true;
				} else {
					this.leagueId = id;
				}
			} else {
				this.leagueId = 0;
			}
			// A missing division gives 0; loadLeague later overwrites it with the level of the
			// loaded league.
			Integer division = (Integer) intent.getExtras().get("division");
			if (division != null) {
				this.division = division.intValue();
			} else {
				this.division = 0;
			}
		}

		((PagerTabStrip) findViewById(R.id.pagerTabStrip)).setTabIndicatorColorResource(R.color.kio_highlight);

		// After a league is picked in the definitions dialog, the dialog is dismissed and, on a
		// background thread, the tapped view's definition, division and group tags are resolved to
		// a league id, its cup is looked up, and update runs with firstStart set so the pager is
		// rebuilt.
		findViewById(R.id.ButtonOtherLeagues).setOnClickListener(createAnimatedClickListener(new Runnable() {

			@Override
			public void run() {
				dialog = DialogTools.showLeagueDefinitionsDlg(LeaguesActivity.this, new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						executeInBackground(new Runnable() {

							@Override
							public void run() {
								String ld = (String) v.getTag(R.id.TAGKEY_LD);
								Integer division = (Integer) v.getTag(R.id.TAGKEY_DIVISION);
								Integer group = (Integer) v.getTag(R.id.TAGKEY_GROUP);
								leagueId = findLeagueIdByDefinition(ld, division, group);
								// Cleared before loadLeagueCup so it looks up the cup of the
								// chosen league rather than the player's own cup.
								showingMyLeague = false;
								loadLeagueCup();
								firstStart = true;
								update();
							}
						});
					}
				});
			}
		}));

		// Fetches up to 100 upcoming leagues for the team's country in the background, then opens
		// the join dialog on the UI thread.
		findViewById(R.id.ButtonJoinLeague).setOnClickListener(createAnimatedClickListener(new Runnable() {

			@Override
			public void run() {
				executeInBackground(new Runnable() {

					@Override
					public void run() {
						final List<League> leagues = getLeagues(KickItOutApplication.GET_LEAGUES_MODE_UPCOMING, team.getCountryCode(), 0, 100);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								DialogTools.showJoinLeaguesDialog(LeaguesActivity.this, leagues);

							}
						});
					}
				});
			}
		}));
		// Stays hidden until updateUI finds no league or finds a league with a winner.
		hideView(R.id.ButtonJoinLeague);
		firstStart = true;
	}

	/**
	 * Takes the first cup returned, the player's own when showingMyLeague is set and otherwise the
	 * one for leagueId; a null or empty list gives 0. With neither case true, leagueCupId is left
	 * unchanged.
	 */
	private void loadLeagueCup() {
		if (showingMyLeague) {

			List<LeagueCup> leagueCups = getLeagueCups(0, 1);
			if (leagueCups != null && leagueCups.size() > 0) {
				leagueCupId = leagueCups.get(0).getId();
				Log.d("KiO", "found my leagueCup: " + leagueCupId);
			} else {
				leagueCupId = 0;
			}
		} else if (leagueId != 0) {

			List<LeagueCup> leagueCups = getLeagueCupsForLeague(leagueId);
			if (leagueCups != null && leagueCups.size() > 0) {
				leagueCupId = leagueCups.get(0).getId();
				Log.d("KiO", "found leagueCup for league: " + leagueCupId);
			} else {
				leagueCupId = 0;
			}
		}
	}

	@Override
	protected void regularJob() {
		super.regularJob();
		if (System.currentTimeMillis() > lastUpdate + REFRESH_INTERVAL_SEC * 1000) {
			update();
		}
	}

	@Override
	protected void update() {
		loadLeague();
		CachedInventory.getInstance().getInventory();
		super.update();
	}

	@Override
	protected void updateUI() {
		// Only the first pass after firstStart creates a new pager adapter; later calls just stamp
		// lastUpdate, so page data is reloaded only when a page is instantiated again.
		if (firstStart) {
			Log.d("KiO", "updateUI...");

			pager = (ViewPager) findViewById(R.id.pager);
			pager.setOnPageChangeListener(this);
			pagerAdapter = new LeaguePagerAdapter();
			pager.setAdapter(pagerAdapter);
			if (showingALeagueCup) {
				pager.setCurrentItem(TAB_CUP);
			}
			vanishView(R.id.LeagueChatNewMessage);
			if (league != null) {
				// A league whose winner is above 0 shows the join button, so the team can sign up
				// for another league.
				if (league.getWinner() > 0) {
					showView(R.id.ButtonJoinLeague);
				}
				vanishView(R.id.TextViewNoLeagueHint);
				showView(R.id.FrameLayoutMyLeague);
				pager.setVisibility(View.VISIBLE);
				DialogTools.fillLeagueInfos(this, league, findViewById(R.id.FrameLayoutMyLeague), null);
				vanishView(R.id.leagueParticipants);
			} else {
				// No league found: the join button and hint appear, and the pager is made
				// invisible rather than removed.
				showView(R.id.ButtonJoinLeague);
				hideView(R.id.FrameLayoutMyLeague);
				pager.setVisibility(View.INVISIBLE);
				showView(R.id.TextViewNoLeagueHint);
			}
			vanishView(R.id.ButtonLeagueChat);
			firstStart = false;
		}
		// Stamped on every call, so the 30-second wait in regularJob restarts after each UI
		// refresh.
		lastUpdate = System.currentTimeMillis();
		super.updateUI();
	}

	/**
	 * Order of lookup: a cup id without a league id loads the cup's league and returns even if
	 * that fails; then a league id loads that league; otherwise, or if that load gives null, the
	 * first of the player's own leagues is used. If nothing is found, league keeps its previous
	 * value.
	 */
	protected void loadLeague() {
		if (leagueId == 0 && leagueCupId != 0) {
			league = getLeagueForLeagueCup(leagueCupId);
			if (league == null) {
				return;
			}
			leagueId = league.getId();
			division = league.getLevel();
			showingMyLeague = false;
			Log.d("KiO", "showing a specific leaguecup and appr. league: " + leagueId + ", div " + division);
			return;
		}

		if (leagueId != 0) {
			league = getLeague(leagueId);
			if (league != null) {
				division = league.getLevel();
				showingMyLeague = false;
				Log.d("KiO", "showing a specific league: " + leagueId + ", div " + division);
				return;
			}
		}
		// Asks for at most one league in the own-leagues mode; setting showingMyLeague makes
		// loadLeagueCup look up the player's own cup afterwards.
		List<League> leagues = getLeagues(KickItOutApplication.GET_LEAGUES_MODE_MY, country, 0, 1);
		if (leagues != null && leagues.size() > 0) {
			league = leagues.get(0);
			leagueId = leagues.get(0).getId();
			division = leagues.get(0).getLevel();
			showingMyLeague = true;
			Log.d("KiO", "found my league: " + leagueId + ", div " + division);

		}
	}

	@Override
	public void onClick(View v) {
		// A match tag takes precedence over a team tag; the mere presence of the TAGKEY_MATCH_CA
		// tag becomes the boolean passed to showMatch. The chat button check below runs
		// independently of both.
		if (v.getTag(R.id.TAGKEY_MATCH) != null) {
			showMatch(((Long) v.getTag(R.id.TAGKEY_MATCH)).longValue(), v.getTag(R.id.TAGKEY_MATCH_CA) != null);
		} else if (v.getTag(R.id.TAGKEY_TEAM) != null) {
			Intent intent = new Intent(this, OtherTeamActivity.class);
			intent.putExtra("teamId", (Integer) v.getTag(R.id.TAGKEY_TEAM));
			startActivity(intent);
		}
		if (v.getId() == R.id.ButtonLeagueChat) {
			// Clears this league's new-message notice, then opens a chat page whose URL carries
			// the login token, league id, URL-encoded league display name and the first two
			// letters of the UI language.
			GameState.getInstance().clearNewChatMessageNotification("league_" + leagueId);
			String url = "https://chat.kickitout.example/leaguechat.html" + "?loginToken=" + LoginTokenProvider.get() + "&league=" + leagueId + "&leagueName=" + URLEncoder.encode(GUITools.formatLeagueDivisionNo(league) + " "+league.getName() + " "+league.getGroupName())+"&lang=" + getResources().getConfiguration().locale.getLanguage().substring(0, 2).toLowerCase();
			showUrl(url);
		}
	}

	/**
	 * Each page is a new ListView whose adapter is filled asynchronously; the adapter saves and
	 * restores no state.
	 */
	private class LeaguePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return LeaguesActivity.LEAGUE_PAGES.length;

		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(ViewGroup parent, int position) {
			// A cache colour hint of 0 is transparent, so the list draws correctly over a
			// non-solid background while scrolling.
			ListView lv = new ListView(LeaguesActivity.this);
			lv.setCacheColorHint(0);
			lv.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
			lv.setOnItemClickListener(LeaguesActivity.this);
			switch (position) {
			case TAB_TABLE:
				final TableAdapter adapter = new TableAdapter(LeaguesActivity.this, R.layout.tablelistrow, LeaguesActivity.this);
				lv.setAdapter(adapter);
				adapters.put(TAB_TABLE, adapter);
				executeInBackground(new Runnable() {

					@Override
					public void run() {
						// If the page is created before update has resolved the league, the loader
						// resolves it itself on this background thread.
						if (leagueId == 0) {
							loadLeague();
						}
						if (leagueId != 0) {
							Log.d("KiO", "loading table...");
							final List<TableEntry> table = getTable(leagueId);
							// A null table leaves the list empty and the progress indicator
							// visible.
							if (table != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										adapter.setTable(table);
										adapter.notifyDataSetChanged();
										vanishView(R.id.progress);
										// Finds the row of the player's team to scroll to; if the
										// team is absent the list stays at row 0. Example: the
										// team third in the table gives teamIndex 2.
										int teamIndex = 0;
										int currentIndex = 0;
										for (TableEntry entry : table) {
											if (entry.getTeamId() == team.getId()) {
												teamIndex = currentIndex;
												break;
											}
											currentIndex++;
										}
										// API level 8 and above scroll smoothly through the
										// helper; older versions jump with setSelection.
										if (android.os.Build.VERSION.SDK_INT >= 8) {
											Tools.SmoothScrollMethodHolder.smoothScrollToPosition(lv, teamIndex);
										} else {
											lv.setSelection(teamIndex);
										}
									}
								});

							}
						}
					}

				});
				break;
			case TAB_SCHEDULE:
				final LeagueScheduleCompleteAdapter adapter1 = new LeagueScheduleCompleteAdapter(LeaguesActivity.this, R.layout.matchrow);
				lv.setAdapter(adapter1);
				adapters.put(TAB_SCHEDULE, adapter1);

				adapter1.setListener(LeaguesActivity.this);
				executeInBackground(new Runnable() {

					@Override
					public void run() {
						if (leagueId == 0) {
							loadLeague();
						}
						if (leagueId != 0) {

							final List<Match> matches = getTournament(leagueId);
							handler.post(new Runnable() {

								@Override
								public void run() {
									adapter1.setMatches(matches);
									adapter1.notifyDataSetChanged();
									vanishView(R.id.progress);
									// Counts matches up to and including the first unplayed one
									// and keeps its round. Example: if the fifth match, in round
									// 2, is the first unplayed, currentIndex is 5 and the
									// older-API branch selects 5 + 2 = 7. If all are played,
									// currentIndex equals the list size.
									int currentIndex = 0;
									int round = 0;
									for (Match match : matches) {
										round = match.getRound();
										currentIndex++;
										if (!match.isPlayed()) {
											break;
										}
									}
									if (android.os.Build.VERSION.SDK_INT >= 8) {
										Tools.SmoothScrollMethodHolder.smoothScrollToPosition(lv, currentIndex);
									} else {
										lv.setSelection(currentIndex + round);
									}
								}
							});

						}
					}

				});
				break;
			case TAB_CUP:
				final LeagueScheduleCompleteAdapter adapter2 = new LeagueScheduleCompleteAdapter(LeaguesActivity.this, R.layout.matchrow);
				lv.setAdapter(adapter2);
				adapters.put(TAB_CUP, adapter2);

				adapter2.setListener(LeaguesActivity.this);
				executeInBackground(new Runnable() {

					@Override
					public void run() {
						// The cup page uses leagueCupId instead of leagueId, resolving it through
						// loadLeagueCup when it is still 0.
						if (leagueCupId == 0) {
							loadLeagueCup();
						}
						if (leagueCupId != 0) {

							final List<Match> matches = getTournament(leagueCupId);
							handler.post(new Runnable() {

								@Override
								public void run() {
									adapter2.setMatches(matches);
									adapter2.notifyDataSetChanged();
									vanishView(R.id.progress);
									for (Match match : matches) {
										match.getRound();
										if (!match.isPlayed()) {
											break;
										}
									}
								}
							});

						}
					}

				});

				break;
			case TAB_SCORER:
				final ScorerListAdapter adapter3 = new ScorerListAdapter(LeaguesActivity.this, 0, 0, new ArrayList<Scorer>());
				lv.setAdapter(adapter3);
				adapters.put(TAB_CUP, adapter3);
				executeInBackground(new Runnable() {

					@Override
					public void run() {
						if (leagueId == 0) {
							loadLeague();
						}
						if (leagueId != 0) {
							final List<Scorer> scorer = getScorer(leagueId);
							handler.post(new Runnable() {

								@Override
								public void run() {
									adapter3.setScorer(scorer);
									adapter3.notifyDataSetChanged();
									vanishView(R.id.progress);
								}
							});

						}
					}

				});
				break;
			}
			// The returned list is also the key object that isViewFromObject compares with the
			// page view.
			parent.addView(lv);
			return lv;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		// Removes the item's view from the parent ViewPager.
		@Override
		public void destroyItem(View parent, int position, Object item) {
			((ViewPager) parent).removeView((View) item);
		}

		/**
		 * Checks whether the view is the object returned from instantiateItem.
		 **/
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * No adapter state is saved.
		 **/
		@Override
		public Parcelable saveState() {
			return null;
		}

		/**
		 * No adapter state is restored.
		 **/
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Looks up the title by the page's key name, so position must lie between 0 and 3.
			return getString(LeaguesActivity.LEAGUE_PAGES[position]);
		}

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}

	@Override
	protected void onNotificationMessage(Message msg) {
		// Cached team data changed: the table and schedule lists are redrawn from their current
		// data and the header is refilled, without reloading from the server.
		if (msg.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
			ArrayAdapter<?> tableAdapter = (ArrayAdapter<?>) adapters.get(TAB_TABLE);
			if (tableAdapter != null) {
				tableAdapter.notifyDataSetChanged();
			}
			tableAdapter = (ArrayAdapter<?>) adapters.get(TAB_SCHEDULE);
			if (tableAdapter != null) {
				tableAdapter.notifyDataSetChanged();
			}
			DialogTools.fillLeagueInfos(this, league, findViewById(R.id.FrameLayoutMyLeague), null);

		} else if (msg.what == EventType.JOINED_LEAGUE) {
			// After joining, both ids are reset so loadLeague finds the player's new own league,
			// and firstStart makes updateUI rebuild the pager.
			firstStart = true;
			leagueId = 0;
			leagueCupId = 0;
			showingMyLeague = true;
			Log.d("KiO", "joined league event");
			updateAsync();
		} else {
			super.onNotificationMessage(msg);
		}
	}
}
