/*
 * Shows one tournament: pages for participants, matches, scorers or league table, plus the
 * countdown, trophy, info lines and a box announcing the next own match. update() decides which
 * tournament to show, refreshes the tournament state and loads scorers and table in background
 * tasks. updateUI() then fills the info texts and calls updateButtons, which gets the match list
 * either from tournamentState or from the webservice and hands it to updateMatches. updateMatches
 * picks the own unplayed match and passes it to updateForBeforeMatch, which opens
 * BeforeMatchActivity when isKng() is true and otherwise shows the before-match box. regularJob
 * repeats update after UPDATE_INTERVAL and keeps the countdown moving between updates through
 * shadowTimer.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.LeagueScheduleCompleteAdapter;
import de.elvevio.android.kickitout.adapter.ListPagerAdapter;
import de.elvevio.android.kickitout.adapter.ParticipantsAdapter;
import de.elvevio.android.kickitout.adapter.ScorerListAdapter;
import de.elvevio.android.kickitout.adapter.TableAdapter;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.TableHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;

public class TournamentActivity extends BaseKickitoutActivity implements View.OnClickListener {

	/**
	 * Interval in seconds; regularJob multiplies it by 1000 to compare with the millisecond
	 * timestamp in lastUpdate, so 60 means an update once more than 60000 ms have passed.
	 */
	protected int UPDATE_INTERVAL = 60;

	private LeagueScheduleCompleteAdapter matchesAdapter;
	private ScorerListAdapter scorerListAdapter;
	private ParticipantsAdapter participantsAdapter;
	private Match currentMatch;
	private Team matchTeam1;
	private Team matchTeam2;
	private boolean finished;
	private TableAdapter tableAdapter;
	private ListView listViewWithMatchAdapter;
	private ViewPager pager;
	private ListPagerAdapter pagerAdapter;
	private long myTeamId;
	private int tournamentId;
	private long lastUpdate;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; the delayed fade-out, list scroll and webservice results are run
	 * through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Ids of teams already shown in the joined-team box, so showAJoinedTeam never presents the
	 * same team twice during the lifetime of this activity.
	 */
	private List<Long> alreadyShownJoinedTeams = new ArrayList<Long>();
	private List<TableEntry> table = new ArrayList<TableEntry>();

	/**
	 * Time in milliseconds that the joined-team box stays visible between the end of the fade-in
	 * and the start of the fade-out.
	 */
	private static final long SHOW_JOINED_TEAM_FOR_MS = 7000;

	/**
	 * Local copy of the registration countdown in seconds, seeded by updateCountdown(Tournament)
	 * and lowered by one on each regularJob call while above 1, so the display keeps counting
	 * between server updates; shadowVac is the free-slot count shown next to it.
	 */
	private int shadowTimer;
	private int shadowVac;

	/**
	 * Id of the match last passed to updateForBeforeMatch from the match list, or -1.
	 */
	private int beforeMatchDispatchedId = -1;

	private Tournament tournament;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tournament);
		pager = (ViewPager) findViewById(R.id.pager);
		scorerListAdapter = new ScorerListAdapter(this, 0, 0, new ArrayList<>());
		participantsAdapter = new ParticipantsAdapter(this, R.layout.tournamentparticipantrow, new ArrayList<Team>(), 0);
		tableAdapter = new TableAdapter(this, 0, this);
		matchesAdapter = new LeagueScheduleCompleteAdapter(this, R.layout.matchrow);
		pagerAdapter = new ListPagerAdapter(this, this);
		// The page set depends on the variant: non-Kng shows participants, matches and scorers;
		// Kng with extra "cup" (exact case) or "euroCup" (any case) shows only the matches page;
		// any other Kng screen shows table, matches and scorers. Each matches page passes a
		// callback so its ListView can be scrolled later.
		if(!isKng()) {
			pagerAdapter.addPage(participantsAdapter, getString(R.string.participants), null);
			pagerAdapter.addPage(matchesAdapter, getString(R.string.matches), this::saveListViewWithMatchesAdapter);
			pagerAdapter.addPage(scorerListAdapter, getString(R.string.scorer), null);
		} else if("cup".equals(getIntent().getStringExtra("extra"))) {
			pagerAdapter.addPage(matchesAdapter, getString(R.string.leagueCup), this::saveListViewWithMatchesAdapter);
		} else if("euroCup".equalsIgnoreCase(getIntent().getStringExtra("extra"))) {
			pagerAdapter.addPage(matchesAdapter, getString(R.string.european_cup), this::saveListViewWithMatchesAdapter);
		} else {
			pagerAdapter.addPage(tableAdapter, getString(R.string.table), null);
			pagerAdapter.addPage(matchesAdapter, getString(R.string.matches), this::saveListViewWithMatchesAdapter);
			pagerAdapter.addPage(scorerListAdapter, getString(R.string.scorer), null);
		}

		pager.setAdapter(pagerAdapter);

		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Remembers the selected page; onResume restores it only when the index is below
				// the current page count, since the count differs between variants.
				setIntSetting("tournament_last_page", pager.getCurrentItem());
			}
		});

		findViewById(R.id.ButtonSetupSquad).setOnClickListener(new AnimatedButtonListener(this, this));
		findViewById(R.id.ButtonStadium).setOnClickListener(new AnimatedButtonListener(this, this));
		findViewById(R.id.ButtonInventory).setOnClickListener(new AnimatedButtonListener(this, this));

		Button leaveButton = (Button) findViewById(R.id.ButtonTournamentLeave);
		// The leave button starts hidden; updateButtons shows it once the own team is out of the
		// tournament (non-Kng) or the tournament has a winner (Kng).
		vanishView(R.id.ButtonTournamentLeave);
		GUITools.setTypeface(leaveButton, this.getAssets());
		leaveButton.setOnClickListener(new AnimatedButtonListener(this, this));
		vanishView(R.id.ButtonTable);
		findViewById(R.id.ButtonBeforeMatch).setOnClickListener(new AnimatedButtonListener(this, this));
		View viewById = findViewById(R.id.ButtonContinue);
		// Continue exists only for Kng and stays disabled until updateButtons finds that today's
		// event tournament is the one shown.
		if(isKng()) {
			viewById.setEnabled(false);
			viewById.setOnClickListener(new AnimatedButtonListener(this, this));
		} else {
			viewById.setVisibility(View.GONE);
		}

		Intent intent = getIntent();
		// The "id" extra is cast to Integer, so any other boxed type there throws a
		// ClassCastException; without it tournamentId stays 0, which update treats as no
		// tournament chosen.
		if (intent != null && intent.getExtras() != null && intent.getExtras().get("id") != null) {
			tournamentId = (Integer) intent.getExtras().get("id");
			Log.d("KiO", "tournament id is " + tournamentId);
		}
	}

	/**
	 * Stores the ListView created for the matches page, which updateMatches needs for its
	 * first-load scroll; it stays null until the pager has built that page.
	 */
	private void saveListViewWithMatchesAdapter(ListView listView) {
		listViewWithMatchAdapter = listView;
	}

	/**
	 * Fills the joined-team box with name, prestige, level, last tactics, emblem and stadium,
	 * fades it in, keeps it for SHOW_JOINED_TEAM_FOR_MS, fades it out and then calls
	 * showAJoinedTeam, so the boxes form a chain that ends when showAJoinedTeam finds nothing to
	 * show.
	 */
	public void showJoinedTeam(Team team) {
		if(isKng())
			return;

		fillTextView(R.id.JoinedTeamName, team.getName());
		if(isKng())
			vanishView(R.id.JoinedTeamPrestige);
		else
			fillTextView(R.id.JoinedTeamPrestige, getString(R.string.prestige) + ": " + team.getPrestige() + " " + getString(R.string.level) + ": " + team.calcLevel());
		fillTextView(R.id.JoinedTeamLastTactics, getString(R.string.last_played_tactics) + ": " + team.get("tactics"));

		initEmblemWithTeam(team, (EmblemView) findViewById(R.id.JoinedTeamEmblem), true);
		((ImageView) findViewById(R.id.JoinedTeamStadium)).setImageDrawable(getBitmapDrawable(team.getStadiumType()));

		final Animation animationIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
		animationIn.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				showView(R.id.JoinedTeamBox);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						final Animation animationOut = AnimationUtils.loadAnimation(TournamentActivity.this, R.anim.fadeout);
						animationOut.setAnimationListener(new SimpleAnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								vanishView(R.id.JoinedTeamBox);
								showAJoinedTeam();
							}
						});
						findViewById(R.id.JoinedTeamBox).startAnimation(animationOut);
					}
				}, SHOW_JOINED_TEAM_FOR_MS);

			}
		});
		findViewById(R.id.JoinedTeamBox).startAnimation(animationIn);
	}

	/**
	 * The box is hidden if there is no current match, the tournament is finished, a team is
	 * missing, the own team has dropped out or the match is already played; otherwise names,
	 * emblems and flags are filled in.
	 */
	public void showNextMatch() {
		if (currentMatch == null || finished || matchTeam1 == null
				|| matchTeam2 == null 
				|| !tournamentState.stillInTournament(team.getId()) || currentMatch.isPlayed()) {
			vanishView(R.id.beforeMatchBox);
		} else {
			// Builds a log message listing which of the display conditions hold; it has no effect
			// on what is shown.
			String cause = "";
			if (currentMatch != null) {
				cause += "cm!=null ";
			}
			if (!finished) {
				cause += "!finished ";
			}
			if (matchTeam1 != null) {
				cause += "mt1!=null ";
			}
			if (matchTeam2 != null) {
				cause += "mt2!=null ";
			}
			if (team != null && tournamentState.stillInTournament(team.getId())) {
				cause += "inT ";
			}
			if (currentMatch != null && !currentMatch.isPlayed()) {
				cause += "!played ";
			}

			Log.d("ta", "showing beforeMatchBox because: " + cause);

			showView(R.id.beforeMatchBox);
			fillTextView(R.id.TextViewBeforeMatchTeam1, matchTeam1.getName());
			fillTextView(R.id.TextViewBeforeMatchTeam2, matchTeam2.getName());
			EmblemView emblem = (EmblemView) findViewById(R.id.emblem1);
			initEmblemWithTeam(matchTeam1, emblem, true);
			emblem = (EmblemView) findViewById(R.id.emblem2);
			initEmblemWithTeam(matchTeam2, emblem, true);

			ImageView flag = (ImageView) findViewById(R.id.flag1);
			String countryCode = matchTeam1.get("countryCode");
			if (countryCode != null) {
				// The flag is looked up as a drawable named by the country code in the kickngoal
				// package; getIdentifier returns 0 when there is no such drawable, and the flag
				// image is then left unchanged.
				int countryIcon = getResources().getIdentifier(countryCode, "drawable", "de.elvevio.android.kickngoal");
				if (countryIcon > 0)
					flag.setImageResource(countryIcon);
			}
			flag = (ImageView) findViewById(R.id.flag2);
			countryCode = matchTeam2.get("countryCode");
			if (countryCode != null) {
				int countryIcon = getResources().getIdentifier(countryCode, "drawable", "de.elvevio.android.kickngoal");
				if (countryIcon > 0)
					flag.setImageResource(countryIcon);
			}

			View beforeMatchBox = findViewById(R.id.beforeMatchBox);
			if(beforeMatchBox.getVisibility() == View.GONE) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.moveinup);
				beforeMatchBox.startAnimation(animation);
			}
		}
	}

	@Override
	public void onClick(final View src) {

		if (src.getId() == R.id.ButtonSetupSquad) {
			startActivity(new Intent(TournamentActivity.this, SetupSquadActivity.class));
		} else if (src.getId() == R.id.ButtonStadium) {
			startActivity(new Intent(TournamentActivity.this, StadiumActivity.class));
		} else if (src.getId() == R.id.ButtonInventory) {
			startActivity(new Intent(TournamentActivity.this, InventoryActivity.class));
		} else if (src.getId() == R.id.ButtonTournamentLeave) {
			// leave tournament
			if (!tournamentState.stillInTournament(team.getId())) {
				tournamentState.setCurrentTournament(null);
				finish();
			} else {
				hideView(R.id.ButtonTournamentLeave);
			}
		} else if (src.getId() == R.id.ButtonTable && tournament != null) {
			Intent intent = new Intent(this, TableActivity.class);
			intent.putExtra("id", tournament.getId());
			startActivity(intent);
		}

		if (src.getTag(R.id.TAGKEY_MATCH) != null) {
			Intent intent = new Intent(this, MatchResultActivity.class);
			intent.putExtra("show", false);
			// The match tag must be a Long and the team tag below an Integer, or the casts throw.
			intent.putExtra("match", (Long) src.getTag(R.id.TAGKEY_MATCH));
			startActivity(intent);
		}

		if (src.getTag(R.id.TAGKEY_TEAM) != null) {
			showOtherTeam(((Integer) src.getTag(R.id.TAGKEY_TEAM)).intValue());
		}

		if (src.getId() == R.id.ButtonBeforeMatch) {
			// Without a current match in gameState the click only refreshes the before-match box;
			// with one it opens the before-match screen.
			if(gameState.getCurrentMatch() == null) {
				showNextMatch();
			} else {
				gotoBeforeMatch();
			}
		}

		if(src.getId() == R.id.ButtonContinue) {
			// Disabled at once so the ready notice is not sent twice; notifyReadyTournament
			// enables it again only when the request fails.
			src.setEnabled(false);
			executeInBackground(this::notifyReadyTournament);
			DialogTools.showIconToast(this, getDrawable(R.drawable.event_whistle));
		}
	}

	/**
	 * Opens BeforeMatchActivity for the match stored in gameState, passing its id as an Integer
	 * extra; does nothing if there is none.
	 */
	private void gotoBeforeMatch() {
		Match match = gameState.getCurrentMatch();

		if(match == null)
			return;

		Intent intent = new Intent(this, BeforeMatchActivity.class);
		intent.putExtra("matchId", Integer.valueOf(match.getId()));
		startActivity(intent);

		// For a Kng league tournament with 16 teams that is not KO, this screen is closed as well,
		// so going back from the match does not return here.
		if(isKng() && tournament != null && tournament.getTeamCount() == 16 && !tournament.isKO()) {
			finish();
		}
	}

	/**
	 * Runs on a background thread: finds today's event tournament from KngCalendar for the team's
	 * day and id, tells the webservice the team is ready, and if a match comes back stores it as
	 * current and dispatches it through updateForBeforeMatch.
	 */
	private void notifyReadyTournament() {
		try {
			Tournament eventTournament = new KngCalendar(tournamentState).getTodaysTournament(team.getDay(), team.getId());
			Match match = TournamentCsvWebservice.getInstance().notifyReady(LoginTokenProvider.get(), eventTournament.getId());
			if(match != null) {
				gameState.setCurrentMatch(match);
				updateForBeforeMatch(match.getId());
			}
		} catch (ConnectivityException e) {
			Log.d("KiO", "could not notify ready for tournament");
			showConnectivityWarningUsingHandler();
			// The button is touched on the UI thread because this method runs in the background.
			runOnUiThread(() -> findViewById(R.id.ButtonContinue).setEnabled(true));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resetting the timestamp makes regularJob wait a full UPDATE_INTERVAL before its next
		// update.
		lastUpdate = System.currentTimeMillis();
		// Cleared so the current match can be dispatched again after the user returns from another
		// screen.
		beforeMatchDispatchedId = -1;
		vanishView(R.id.beforeMatchBox);
		teamInfos.clear();

		if (gameState.getCurrentMatch() != null) {
			currentMatch = gameState.getCurrentMatch();
		}
		showNextMatch();
		// The progress indicator stays until updateUI or the webservice match load hides it.
		showView(R.id.progress);
		((ImageView) findViewById(R.id.image1)).setVisibility(View.INVISIBLE);
		vanishView(R.id.JoinedTeamBox);
		updateButtons(tournament);

		int lastPage = getIntSettingDefault("tournament_last_page", 0);
		if(lastPage < pager.getAdapter().getCount())
			pager.setCurrentItem(lastPage);
	}

	@Override
	protected void update() {
		if (team != null) {
			myTeamId = team.getId();

			if (tournamentId == 0 && tournamentState.getCurrentTournament() == null) {
				boolean rejoined = rejoinTournament();
				if (!rejoined) {
					// not found - distribute to tournament lounge
					startActivity(new Intent(TournamentActivity.this, TournamentLoungeActivity.class));
					finish();
					return;
				}
				if (tournamentState.getCurrentTournament() != null)
					tournamentId = tournamentState.getCurrentTournament().getId();
			}

			if (tournamentState.getCurrentTournament() == null && tournamentId > 0) {
				tournament = getTournamentById(tournamentId);
				if(tournament != null)
					participantsAdapter.setTournamentMaxStrength(tournament.getMaxQ());
			} else if (tournamentState.getCurrentTournament() == null) {
				tournamentId = tournamentState.getLastTournamentId();
				tournament = getTournamentById(tournamentId);
				if(tournament != null)
					participantsAdapter.setTournamentMaxStrength(tournament.getMaxQ());
			} else {
				tournamentState.refreshTournament();
				if(isKng() && tournamentId > 0) {
					tournament = getTournamentById(tournamentId);
				} else if(isKng() && "cup".equalsIgnoreCase(getIntent().getStringExtra("extra"))) {
					tournament = tournamentState.getMyCurrentTournament(TournamentState.TournamentType.CUP);
				} else if(isKng() && "eurocup".equalsIgnoreCase(getIntent().getStringExtra("extra"))) {
					tournament = tournamentState.getMyCurrentTournament(TournamentState.TournamentType.EUROCUP);
				} else if(isKng() && "league".equalsIgnoreCase(getIntent().getStringExtra("extra"))) {
					tournament = tournamentState.getMyCurrentTournament(TournamentState.TournamentType.LEAGUE);
				} else if(isKng()) {
					tournament = tournamentState.getMyCurrentTournament(TournamentState.TournamentType.LEAGUE);
				} else {
					tournament = tournamentState.getCurrentTournament();
				}
				getEventListener().notifyAnyUserAction();
				updateCurrentTournamentMatches();
				if (tournamentState.getCurrentTournament() != null && tournamentState.getCurrentTournament().getCountdown() == 0)
					tournamentState.startTournamentMatch(myTeamId);
				if(tournament != null) {
					participantsAdapter.setTournamentMaxStrength(tournament.getMaxQ());

					executeInBackground(() -> {
						// The scorer list is fetched off the UI thread and applied to the adapter
						// on the UI thread, where the pager is also told to refresh.
						List scorer = getScorer(tournament.getId());
						runOnUiThread(() -> {
							scorerListAdapter.setScorer(scorer);
							pagerAdapter.notifyDataSetChanged();
						});
					});

					// A table only exists for league formats, so KO and KO rematch tournaments
					// skip the table fetch.
					if(!tournament.isKORematch() && !tournament.isKO()) {
						executeInBackground(() -> {
							try {
								// The holder is reset before each fetch; a connectivity error only
								// shows the warning and leaves the old table in the adapter.
								TableHolder.getInstance().reset();
								table = TableHolder.getInstance().getForTournament(tournament.getId());
								runOnUiThread(() -> {
									tableAdapter.setTable(table);
									tableAdapter.notifyDataSetChanged();
								});
							} catch (ConnectivityException e) {
								// show connectivity warning
								showConnectivityWarningUsingHandler();
							}
						});
					}
				}
				if(!isKng()) {
					finished = checkForTournamentFinish();
				}
			}
		}

		// Stamped after the work above, so the interval in regularJob is measured from the end of
		// the last update.
		lastUpdate = System.currentTimeMillis();
		super.update();
	}

	@Override
	protected void regularJob() {
		super.regularJob();

		// Example: with lastUpdate at 1000000 ms and UPDATE_INTERVAL 60, update runs on the first
		// call after 1060000 ms.
		if (System.currentTimeMillis() > lastUpdate + UPDATE_INTERVAL * 1000) {
			update();
		}

		// progress bar
		if (shadowTimer > 1) {
			shadowTimer -= 1;
			runOnUiThread(new Runnable() {
				public void run() {
					updateProgressBar(shadowTimer);
					updateCountdown(shadowVac, shadowTimer);
				}
			});
		}
	}

	/**
	 * Feeds the match list to the adapter, scrolls and switches page on the first load, then walks
	 * the own team's unplayed matches to find the one to announce.
	 */
	private void updateMatches(List<Match> matches, long team) {
		if (tournament == null)
			return;

		ListView matchesListView = new ListView(this);
		matchesListView.setCacheColorHint(0);
		matchesListView.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
		matchesListView.setOnItemClickListener(this);

		boolean ko = tournament.isKO() || tournament.isKORematch();

		// Taken before setMatches, so it is true only while the adapter was still empty, which is
		// what limits the scroll and page jump to the first load.
		final boolean firstTimeUpdate = matchesAdapter.getCount() == 0;

		scorerListAdapter.notifyDataSetChanged();
		matchesAdapter.setMatches(matches);
		matchesAdapter.setKo(ko);
		matchesAdapter.setKoRematch(tournament.isKORematch());
		matchesAdapter.setListener(this::onClick);
		if(listViewWithMatchAdapter != null && firstTimeUpdate) {
			int firstRoundWithUnplayedMatch = findFirstRoundWithUnplayedMatch(matches);
			// Example: matches played, played, unplayed give 3, so the list scrolls to position 1
			// and the first unplayed row appears second from the top; the 200 ms delay gives the
			// list time to take the new data.
			handler.postDelayed(() -> listViewWithMatchAdapter.smoothScrollToPositionFromTop(firstRoundWithUnplayedMatch - 2, 0, 0), 200);
		}

		// jump to matches tab at first loading
		if(!isKng() && !matches.isEmpty() && pager.getCurrentItem() == 0 && firstTimeUpdate)
			pager.setCurrentItem(1, true);

		for (Match match : matches) {
			// If gameState already holds an unplayed current match, that one is dispatched instead
			// of the loop's match, and only once per id thanks to beforeMatchDispatchedId;
			// otherwise the match is dispatched only when setCurrentMatch accepts it.
			if (!match.isPlayed() && (match.getTeam1Id() == team || match.getTeam2Id() == team)) {
				Match current = gameState.getCurrentMatch();
				if (current != null && (!current.isPlayed())) {
					// mark as before match
					Log.d("KiO", "current match is: " + current + ", played: " + current.isPlayed());
					if (current.getId() != beforeMatchDispatchedId) {
						beforeMatchDispatchedId = current.getId();
						updateForBeforeMatch(current.getId());
					}
					continue;
				}

				if (gameState.setCurrentMatch(match)) {
					beforeMatchDispatchedId = match.getId();
					updateForBeforeMatch(match.getId());
				}
			}
		}
	}

	/**
	 * Swaps the participants page for the table once the tournament has started, but only for
	 * non-Kng, non-KO tournaments and only if no table page exists yet.
	 */
	private void replaceParticipantsWithTable()
	{
		if(!pagerAdapter.containsPageWithAdapter(tableAdapter) && pagerAdapter.containsPageWithAdapter(participantsAdapter)
				&& !tournament.isKO() && !isKng()) {
			pagerAdapter.replaceListPageAdapter(participantsAdapter, tableAdapter, getString(R.string.table));
		}
	}

	/**
	 * Counts matches rather than rounds: returns the 1-based position of the first unplayed match,
	 * the list size when all are played, and 0 for an empty list.
	 */
	private int findFirstRoundWithUnplayedMatch(List<Match> matches) {
		int i = 0;
		for(Match m : matches) {
			m.getRound();
			i++;
			if(!m.isPlayed())
				break;
		}

		return i;
	}


	/**
	 * Returns the list index where the round of the first unplayed match begins, or 0 when all are
	 * played. Example: rounds 1,1,2,2 with only the last unplayed give 2, the index where round 2
	 * starts.
	 */
	private int findLastRoundWithPlayedMatch(List<Match> matches) {
		int round = 0;
		int i = 0;
		int retVal = 0;

		for(Match m : matches) {
			if(round != m.getRound())
				retVal = i;
			round = m.getRound();
			i++;

			if(!m.isPlayed())
				return retVal;
		}

		return 0;
	}

	/**
	 * Adds teams not yet in the participants list (indexOf uses Team equality) and replaces
	 * entries that are not yet known with a fresh copy; any change starts the joined-team display
	 * and refreshes the list.
	 */
	private void updateParticipants() {
		if (tournament == null)
			return;

		List<Long> teamIds = tournament.getTeamIds();
		boolean update = false;
		for (Long id : teamIds) {
			Team otherTeam = getOtherTeam(id.intValue());
			int idx = participantsAdapter.getParticipants().indexOf(otherTeam);

			if (idx < 0) {
				// not yet in list
				participantsAdapter.getParticipants().add(otherTeam);
				update = true;
			} else if(!participantsAdapter.getParticipants().get(idx).isKnown()){
				// update unknown one
				Log.d("KiO", "replace ? team by " + otherTeam.getName());
				participantsAdapter.getParticipants().set(idx, otherTeam);
				update = true;
			}
		}
		if (update) {
			showAJoinedTeam();
			participantsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs only before any match exists. Makes one random pick per call and shows it only if it
	 * was never shown, is not the own team, the box is hidden and the name does not start with
	 * "?"; a rejected pick ends the chain until the next participant change.
	 */
	private void showAJoinedTeam() {
		if (tournament == null)
			return;

		if(matchesAdapter.getCount() > 0)
			return;

		List<Long> teamIds = tournament.getTeamIds();
		if (!teamIds.isEmpty()) {
			Long pick = teamIds.get(rnd.nextInt(teamIds.size()));
			if (!alreadyShownJoinedTeams.contains(pick) && (pick.longValue() != getTeam().getId())
					&& (findViewById(R.id.JoinedTeamBox).getVisibility() == View.GONE)) {
				Team otherTeam = getOtherTeam(pick.intValue());
				if (!otherTeam.getName().startsWith("?")) {
					showJoinedTeam(otherTeam);
					alreadyShownJoinedTeams.add(pick);
				}
			}
		}
	}

	@Override
	protected void updateUI() {
		// The spinner is hidden even when no tournament was resolved, so a failed lookup does not
		// leave it showing.
		vanishView(R.id.progress);
		if (tournament == null)
			return;

		updateTournamentInfos(tournament);
		updateButtons(tournament);
		showNextMatch();

		super.updateUI();
	}

	/**
	 * Fills title, trophy (training ball when none), tactical icon, size, rounds, mode, payouts,
	 * prestige bonus and the countdown or winner line.
	 */
	private void updateTournamentInfos(Tournament tournament) {
		vanishView(R.id.ButtonTournamentLeave);
		showView(R.id.ButtonStadium);
		showView(R.id.ButtonSetupSquad);

		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(tournament.getName());

		ImageView image = (ImageView) findViewById(R.id.image1);
		Drawable trophyDrawable = getTrophyDrawable(tournament);
		if (trophyDrawable != null) {
			image.setImageDrawable(trophyDrawable);
		} else {
			image.setImageResource(R.drawable.trainingball);
		}
		image.setVisibility(View.VISIBLE);

		image = (ImageView) findViewById(R.id.tactical);
		// A tactical value of 0 hides the icon; negative values switch it to the low variant.
		image.setVisibility((tournament.getTactical() == 0 ? View.GONE : View.VISIBLE));
		if (image != null) {
			if (tournament.getTactical() < 0)
				image.setImageResource(R.drawable.tactical_low);
		}
		image.setOnClickListener(v -> DialogTools.showDialog(this, R.string.help_tactical, R.drawable.tactical));

		TextView subtext = (TextView) findViewById(R.id.tournamentinfo1);
		String suffix = "";
		// The type checks compare against different strings, so at most one suffix applies.
		if ("LEAGUE_SINGLE_MATCH".equals(tournament.getType()))
			suffix = " (" + getString(R.string.leagueMode) + ")";
		if ("LEAGUE".equals(tournament.getType()))
			suffix = " (" + getString(R.string.leagueRematchMode) + ")";
		if ("KO_REMATCH".equals(tournament.getType()))
			suffix = " (" + getString(R.string.koRematchMode) + ")";
		subtext.setText(Html.fromHtml(getString(R.string.size) + ": " + GUITools.addFontTagHighlight(Integer.toString(tournament.getTeamCount())) + "  "
				+ getString(R.string.rounds) + ": " + GUITools.addFontTagHighlight(Integer.toString(tournament.getRounds()) + suffix)));

		subtext = (TextView) findViewById(R.id.tournamentinfo2);
		subtext.setText(Html.fromHtml(getString(R.string.payout) + ": " + GUITools.addFontTagHighlight(GUITools.formatPrice(tournament.getPayout())) + "/"
				+ GUITools.addFontTagHighlight(GUITools.formatPrice(tournament.getPayoutSecond()))));

		subtext = (TextView) findViewById(R.id.tournamentinfo3);
		subtext.setText(Html.fromHtml(tournament.getBonus() > 0 ? getString(R.string.prestige) + ": "
				+ GUITools.addFontTagHighlight(Integer.toString(tournament.getBonus())) : ""));

		updateCountdown(tournament);
		if (tournament.getCountdown() <= 0) {
			updateButtons(tournament);
		}
		if (tournament.getWinner() > 0) {
			int tid = tournament.getWinner();
			String name = "";
			// The winner's name comes from the own team or TeamsCache; a team missing from the
			// cache gives an empty name.
			if (tid == this.team.getId()) {
				name = this.team.getName();
			} else {
				Team team = TeamsCache.getInstance().getTeam(tid);
				if (team != null) {
					name = team.getName();
				}
			}
			((TextView) findViewById(R.id.tournamentinfo4)).setText(Html.fromHtml(getResources().getString(R.string.winner) + ": "
					+ GUITools.addFontTagHighlight(name)));
		}
	}

	/**
	 * Sets Continue, the leave, stadium and squad buttons, and loads matches. A tournament other
	 * than the current one gets its matches from the webservice in the background, with the
	 * buttons for playing hidden.
	 */
	private void updateButtons(Tournament showedTournament) {
		View viewById = findViewById(R.id.ButtonContinue);
		if(!isKng() || showedTournament == null) {
			viewById.setVisibility(View.GONE);
		} else {
			viewById.setVisibility(View.VISIBLE);
			Tournament eventTournament = new KngCalendar(tournamentState).getTodaysTournament(team.getDay(), team.getId());
			// Continue is enabled only when today's event tournament has the same id as the one
			// shown.
			viewById.setEnabled( eventTournament != null && eventTournament.getId() == showedTournament.getId());
			if(showedTournament.getWinner() != 0)
				showView(R.id.ButtonTournamentLeave);
		}

		if (showedTournament == null || tournamentState.getCurrentTournament() == null
				|| showedTournament.getId() != tournamentState.getCurrentTournament().getId()) {
			vanishView(R.id.ButtonTournamentLeave);
			vanishView(R.id.ButtonStadium);
			vanishView(R.id.ButtonSetupSquad);
			if (showedTournament != null) {
				executeInBackground(new Runnable() {
					public void run() {
						try {
							final List<Match> matches = TournamentCsvWebservice.getInstance().getTournamentMatches(showedTournament.getId(), true);
							handler.post(new Runnable() {
								public void run() {
									// The result is applied on the handler's thread and applied
									// again 5000 ms later.
									updateMatches(matches, myTeamId);
									vanishView(R.id.progress);
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											updateMatches(matches, myTeamId);
										}
									}, 5000);
								}
							});
						} catch (ConnectivityException e) {
							// show connectivity warning
							showConnectivityWarningUsingHandler();
						}
					}
				});
			}
		} else {
			// Passes a new list copy, so the adapter does not hold the tournamentState list
			// itself.
			updateMatches(new ArrayList<>(tournamentState.getCurrentTournamentMatches()), myTeamId);

			if (tournamentState.stillInTournament(team.getId())) {
				vanishView(R.id.ButtonTournamentLeave);
				showView(R.id.ButtonStadium);
				showView(R.id.ButtonSetupSquad);
			} else {
				if(!isKng())
					showView(R.id.ButtonTournamentLeave);
			}
		}
	}

	/**
	 * A positive countdown means registration is open: free slots are teamCount minus joined
	 * teams, for example 16 - 11 = 5, and the shadow values are reseeded. Otherwise the line shows
	 * the kickoff countdown when under 899 seconds, blank at 0, or a starts-soon text without a
	 * match.
	 */
	private void updateCountdown(Tournament tournament) {
		updateParticipants();
		if (tournament.getCountdown() > 0) {
			int vac = tournament.getTeamCount() - tournament.getTeamIds().size();
			shadowTimer = tournament.getCountdown();
			shadowVac = vac;
			updateCountdown(vac, tournament.getCountdown());
			updateProgressBar(tournament.getCountdown());
			tournamentState.setDropoutStatus(false);
		} else {
			shadowTimer = 0;
			Match match = gameState.getCurrentMatch();
			if (match != null && match.getCountdownSeconds() < 899) {
				TextView tv = (TextView) findViewById(R.id.tournamentinfo4);
				if (match.getCountdownSeconds() == 0) {
					tv.setText("");
				} else {
					tv.setText(Html.fromHtml(getString(R.string.countdownUntilKickoff) + ": "
							+ GUITools.addFontTagRed(Integer.toString(match.getCountdownSeconds()) + " " + getString(R.string.sec))));
				}
			}
			if (match == null) {
				((TextView) findViewById(R.id.tournamentinfo4)).setText(R.string.tournamentstartsoon);
			}
			replaceParticipantsWithTable();
		}
	}

	/**
	 * Below 60 seconds the value is shown in seconds, else in rounded minutes: 89 gives
	 * round(1.48) = 1 min, 90 gives round(1.5) = 2 min.
	 */
	private void updateCountdown(int vac, int seconds) {
		String sec;
		if (seconds < 60) {
			sec = Integer.toString(seconds) + " " + getString(R.string.sec);
		} else {
			sec = Long.toString(Math.round(1.0 * seconds / 60)) + " " + getString(R.string.min);
		}
		((TextView) findViewById(R.id.tournamentinfo4)).setText(Html.fromHtml(getString(R.string.deadline) + ": " + GUITools.addFontTagHighlight(sec) + " "
				+ getString(R.string.freeSlots) + ": " + GUITools.addFontTagHighlight(Integer.toString(vac))));
	}

	/**
	 * Progress is 100 minus a quarter of the countdown, capped: 400 seconds or more give 0, 200
	 * give 50, and 3 give 100 through integer division.
	 */
	private void updateProgressBar(int countdown) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.TournamentProgressBarCountdown);
		int secondsPrivileg = countdown / 4;
		progressBar.setProgress(100 - (secondsPrivileg >= 100 ? 100 : secondsPrivileg));
	}

	/**
	 * A teams-cache update redraws the screen and participants; a before-match event dispatches
	 * the match id from arg1 on a background thread.
	 */
	protected void onNotificationMessage(Message message) {
		if (message.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
			updateUI();
			participantsAdapter.notifyDataSetChanged();
		} else if(message.what == EventType.GOTO_BEFORE_MATCH) {
			executeInBackground(() -> updateForBeforeMatch(message.arg1));
		} else {
			super.onNotificationMessage(message);
		}
	}

	/**
	 * Works from the match in gameState, not the passed id, which is only logged; the teams are
	 * resolved on the calling thread and the screen changes are posted to the UI thread.
	 */
	private void updateForBeforeMatch(int matchId) {
		currentMatch = gameState.getCurrentMatch();
		Log.d("KiO", "update for before match, matchId " + matchId);
		matchTeam1 = getTeam1(currentMatch);
		matchTeam2 = getTeam2(currentMatch);
		if(isKng()) {
			runOnUiThread(() -> gotoBeforeMatch());
		} else {
			runOnUiThread(() -> showNextMatch());
		}
	}
}
