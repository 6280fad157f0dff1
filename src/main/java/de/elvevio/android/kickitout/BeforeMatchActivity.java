/*
 * Runs the pre-kickoff screen for the current match. It shows both teams, their emblems, flags,
 * strengths, the stadium, the head-to-head record and a countdown, with buttons to set up the
 * squad, open the stadium or inventory, or declare ready. update() refreshes the match, fetches
 * pairing stats once and looks up the slot machine item, then updateUI() fills the views and, when
 * isKng() holds, loads coach actions in the background. Declaring ready hides the setup controls
 * and can reveal the slot machine once per match. Notification messages end the screen, and
 * waitingForOpponent links the slot machine's tap and finish handlers to match-result handling.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import de.elvevio.android.kickitout.adapter.CoachActionAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.ui.CoachActionViewProvider;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.view.SlotmachineView;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;
import java.util.Locale;

public class BeforeMatchActivity extends BaseKickitoutActivity {
	private int usedPrematchActions;
	/**
	 * True from onCreate until a match result event arrives or stopCountdown runs; while true,
	 * taps spin the slot machine and a finished spin leaves it on screen.
	 */
	private boolean waitingForOpponent;
	private SlotmachineView slotmachineView;
	/**
	 * Found again on every update(); when null, declaring ready never reveals the slot machine.
	 */
	private InventoryEntity slotmachineIE;
	/**
	 * Fetched once in update() while null, so a failed connection leaves it null and the next
	 * update retries; won/lost are read as team1's counts and swapped for away matches.
	 */
	private MatchPairingStats stats = null;
	/**
	 * Set only by showSetupWarning; once true, every countdown refresh prefixes the warning text.
	 */
	private boolean squad_invalid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Integer matchId = null;
		if (intent != null && intent.getExtras() != null) {
			Object o = intent.getExtras().get("matchId");
			if (o != null) {
				matchId = (Integer) o;
			}
		}
		squad_invalid = false;
		waitingForOpponent = true;
		setContentView(R.layout.beforematch);
		bindAnimatedButton(R.id.ButtonSetupSquad, SetupSquadActivity.class);
		bindAnimatedButton(R.id.ButtonStadium, StadiumActivity.class);
		bindAnimatedButton(R.id.ButtonInventory, InventoryActivity.class);
		// The ready button runs declareReadyRunnable instead of opening an activity.
		bindAnimatedButton(R.id.ButtonReady, declareReadyRunnable);
		// Starts hidden; updateUIPartly shows it only for a home match not yet declared ready.
		hideView(R.id.ButtonStadium);

		slotmachineView = (SlotmachineView) findViewById(R.id.slotmachine);
		// Places the slot machine's surface above the activity window so the board views do not
		// cover it.
		slotmachineView.setZOrderOnTop(true);
		// Stays gone until declareReadyRunnable makes it visible.
		slotmachineView.setVisibility(View.GONE);
		slotmachineView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once the match result has arrived, taps no longer start a spin.
				if (waitingForOpponent) {
					slotmachineView.start();
				}
			}
		});
		// The spin result is handled on the UI thread because it touches views and toasts.
		slotmachineView.setFinishedListener((win) -> {
			runOnUiThread(() -> {
				// A non-null win is a prize: the Slotmachine item is activated with it in the
				// background, then events are polled at once so the outcome shows without waiting.
				if (win != null) {
					showFireworksToast();
					executeInBackground(()->{
						activateInventoryEntity(slotmachineIE, 0, false, win);
						pollAndHandleEventsNow();
					});
				}
				// If the result event arrived during the spin, the machine slides out only now
				// that the spin has finished.
				if (!waitingForOpponent) {
					hideSlotmachine();
				}
			});
		});
	}

	/**
	 * Slides the machine out to the left and sets it INVISIBLE only when the animation ends, so it
	 * stays drawn while moving.
	 */
	private void hideSlotmachine() {
		// play anim
		Animation animationout = AnimationUtils.loadAnimation(this, R.anim.moveoutleft);
		animationout.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				slotmachineView.setVisibility(View.INVISIBLE);
			}
		});
		slotmachineView.startAnimation(animationout);

	}

	/**
	 * Besides the toast, the flag makes updateCurrentMatchIcon keep the warning in the countdown
	 * line.
	 */
	protected void showSetupWarning() {
		Toast.makeText(this, R.string.warn_squad_invalid, Toast.LENGTH_SHORT).show();
		squad_invalid = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The indicator stays hidden until updateUI shows it again with fresh data.
		vanishView(R.id.current_match);
	}

	@Override
	protected void update() {
		try {
			Match currentMatch = updateCurrentMatch();
			// kick out immediately, if played!
			if (currentMatch == null || currentMatch.isPlayed()) {
				Log.d("KiO", "finishing beforematch, currentmatch is " + (currentMatch == null ? "null" : "played"));
				finish();
			}
			else {
				// Stats are requested only while still null, so one successful fetch serves the
				// whole lifetime of this activity.
				if (stats == null && currentMatch != null) {
					stats = getHistory(currentMatch.getTeam1Id(), currentMatch.getTeam2Id());
				}
			}
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
		// Runs even after a connectivity failure, so the slot machine item stays current.
		slotmachineIE = CachedInventory.getInstance().findInventoryEntityByType("Slotmachine");
		updateTeamInfosAsync(true,true);
		super.update();
	}

	@Override
	protected void updateUI() {
		// Unlike the partial refresh used for cache updates, a full UI update replays the
		// roll-down animation of the board.
		GUITools.playRollDownAnim(this, findViewById(R.id.LLBoard));
		updateUIPartly();

		((TextView) findViewById(R.id.TextViewCountdown)).setText("");
		showView(R.id.current_match);

		((TextView) findViewById(R.id.TextViewBeforeMatchWarning)).setVisibility(isTiredPlayerSetup() ? View.VISIBLE : View.GONE);

		final Match match = gameState.getCurrentMatch();

		// finish() does not return, so the coach block below checks match for null again.
		if (match == null) {
			Log.d("KiO", "no match currently...");
			finish();
		}
		if (isKng() && match != null && !match.isPlayed()) {
			InventoryEntity coachInventory = CachedInventory.getInstance().findInventoryEntityByType("Coach");
			if (coachInventory != null) {
				// The coach item's "opt3" value decides how many pre-match actions the adapter
				// offers.
				final int totalNumberOfAvailableActions = CoachActionViewProvider.availablePrematchActions(coachInventory.get("opt3"));
				final CoachActionAdapter adapter = new CoachActionAdapter(this, R.layout.coachactionrow);
				adapter.setTotalNumberOfAvailableActions(totalNumberOfAvailableActions);
				adapter.setCoach(coachInventory);
				adapter.setMatchId(match.getId());
				((ListView) findViewById(R.id.coach_actions)).setAdapter(adapter);

				// async initialize!
				executeInBackground(() -> {
					final List coachActions = getAvailableCoachActions(match.getId());
					runOnUiThread(() -> {
						// TODO handle errors!
						adapter.setCap(1);
						adapter.setCoachActions(coachActions);
						adapter.notifyDataSetChanged();
					});
				});

			}
		}

		updateTeamInfos();
		super.updateUI();
	}

	/**
	 * Refreshes the board contents without animation; returns early when no current match or no
	 * own team is known yet.
	 */
	private void updateUIPartly() {
		Match m = gameState.getCurrentMatch();
		if (m == null) {
			return;
		}
		if (team == null) {
			return;
		}
		// determine match info
		TextView tvMatchInfo = (TextView) findViewById(R.id.TextViewMatchInfo);
		// League: #1, Tournamentname: Quarterfinals (#..)

		if (m.isLeague()) {
			// Match type "P" gets the cup label, e.g. round 3 becomes the leagueCup text plus "
			// #3".
			if ("P".equals(m.getMatchType()))
				tvMatchInfo.setText(getResources().getString(R.string.leagueCup) + " #" + Integer.toString(m.getRound()));
			else
				tvMatchInfo.setText(getResources().getString(R.string.leagues) + " #" + Integer.toString(m.getRound()));
		} else if (m.isFriendly()) {
			tvMatchInfo.setText(getResources().getText(R.string.friendly));
		} else {
			if (tournamentState.getCurrentTournament() != null && m != null) {
				// The round name depends on how many matches share this round and on the knockout
				// flags; without a current tournament the previous text remains.
				tvMatchInfo.setText(tournamentState.getCurrentTournament().getName() + " " + GUITools.getTournamentRoundName(this, tournamentState.countMatchesInCurrentTournamentRound(m.getRound()), m.getRound(), tournamentState.getCurrentTournament().isKO() || tournamentState.getCurrentTournament().isKORematch(), false, tournamentState.getCurrentTournament().isKORematch()));
			}
		}
		
		Team team1 = getTeam1(m);
		Team team2 = getTeam2(m);


		final String qualityInfo = getPairingInfo(m);
		// Home means the player's own team is team1, which drives the stadium button and the
		// history swap below.
		boolean homeMatch = team1.getId() == team.getId();
		boolean readyForMatchAlready = gameState.isDeclaredReady(m.getId());
		// Every setup button is offered only until the player has declared ready for this match;
		// the stadium button additionally needs a home match.
		if (homeMatch && !readyForMatchAlready) {
			showView(R.id.ButtonStadium);
		} else {
			hideView(R.id.ButtonStadium);
		}
		if (!readyForMatchAlready) {
			showView(R.id.ButtonReady);
		} else {
			hideView(R.id.ButtonReady);
		}
		if (!readyForMatchAlready) {
			showView(R.id.ButtonSetupSquad);
		} else {
			hideView(R.id.ButtonSetupSquad);
		}
		if (!readyForMatchAlready) {
			showView(R.id.ButtonInventory);
		} else {
			hideView(R.id.ButtonInventory);
		}
		
		((TextView) findViewById(R.id.TextViewBeforeMatchTeam1)).setText(team1.getName());
		((TextView) findViewById(R.id.TextViewBeforeMatchTeam2)).setText(team2.getName());
		
		initEmblemWithTeam(team1, (EmblemView) findViewById(R.id.emblem1), true);
		initEmblemWithTeam(team2, (EmblemView) findViewById(R.id.emblem2), true);
		
		ImageView imageView = (ImageView) findViewById(R.id.flag1);
		String countryCode = team1.get("countryCode");
		if (countryCode != null) {
			// The country code is used as a drawable name; a result of 0 means no such flag,
			// leaving the previous image.
			int res = getResources().getIdentifier(countryCode, "drawable", "de.elvevio.android.kickngoal");
			if (res > 0) {
				imageView.setImageResource(res);
			}
		}
		
		imageView = (ImageView) findViewById(R.id.flag2);
		countryCode = team2.get("countryCode");
		if (countryCode != null) {
			int res = getResources().getIdentifier(countryCode, "drawable", "de.elvevio.android.kickngoal");
			if (res > 0) {
				imageView.setImageResource(res);
			}
		}
		
		((TextView) findViewById(R.id.TextViewPairingInfo)).setText(getResources().getText(R.string.quality) + ": " + qualityInfo);
		((TextView) findViewById(R.id.TextViewMainMenuPower1)).setText(getTeam1Q(m));
		((TextView) findViewById(R.id.TextViewMainMenuPower2)).setText(getTeam2Q(m));
		// With isKng() the level backgrounds are removed; otherwise prestige and calculated levels
		// are shown for both teams.
		if (isKng()) {
			vanishView(R.id.levelBackground1);
			vanishView(R.id.levelBackground2);
		} else { //kogs
			((TextView) findViewById(R.id.TextViewMainMenuPrestige1)).setText("(" + getTeam1(m).get("prestige") + ")");
			((TextView) findViewById(R.id.TextViewMainMenuPrestige2)).setText("(" + getTeam2(m).get("prestige") + ")");
			((TextView) findViewById(R.id.TextViewMainMenuLevel)).setText(Integer.toString(getTeam1(m).calcLevel()));
			((TextView) findViewById(R.id.TextViewLevelGuest)).setText(Integer.toString(getTeam2(m).calcLevel()));
		}

		final TextView TextViewBeforeMatchHistory = (TextView) findViewById(R.id.TextViewBeforeMatchHistory);
		TextViewBeforeMatchHistory.setVisibility(View.GONE);

		// History needs the archivist item or isKng(), plus at least one earlier match.
		if (CachedInventory.getInstance().hasArchivist() || isKng()) {
			// check history
			if (stats != null && stats.getMatchesCount() > 0) {
				int won = stats.getWinCount();
				int lost = stats.getLostCount();
				// reverse if not homematch
				if (!homeMatch) {
					// Swaps so the counts read from the player's side, e.g. stats of 5 won and 2
					// lost on an away match show 2 won, 5 lost.
					int t = won;
					won = lost;
					lost = t;
				}


				TextViewBeforeMatchHistory.setText(getResources().getString(R.string.history) + ": " + stats.getMatchesCount() + " " + getResources().getString(R.string.matches) + ", " + won + " " + getResources().getString(R.string.won) + ", " + stats.getRemisCount() + " " + getResources().getString(R.string.tied) + ", " + lost + " " + getResources().getString(R.string.lost));
				TextViewBeforeMatchHistory.setVisibility(View.VISIBLE);
			}
		}

		ImageView background = (ImageView) findViewById(R.id.background);
		Drawable bitmapDrawable = getBitmapDrawable("bg_" + team1.getStadiumType());
		background.setImageDrawable(bitmapDrawable);
		TextView tv = (TextView) findViewById(R.id.TextViewStadiumName);
		String name = team1.getStadiumName();
		// "stadium_" is 8 characters, so a length of 9 matches default names with one trailing
		// character, which get the localized stadium type instead.
		if (name.toLowerCase(Locale.ENGLISH).startsWith("stadium_") && name.length() == 9) {
			// team has default name, render it localized:
			name = getString(team1.getStadiumType());
		}
		String localizedStadiumType = getString(team1.getStadiumType());

		// A name equal to the localized type is shown once; otherwise as "Name (Type)".
		tv.setText(localizedStadiumType.equals(name) ? name : (name + " (" + localizedStadiumType + ")"));
		((TextView)findViewById(R.id.TextViewStadiumSeatsValue)).setText(team1.get("stadiumSize"));
	}

	@Override
	public void updateCurrentMatchIcon() {
		super.updateCurrentMatchIcon();
		GameState gs = GameState.getInstance();
		Match m = gs.getCurrentMatch();
		View current_matchV = findViewById(R.id.container_countdown).findViewById(R.id.current_match);
		TextView countdownView = (TextView) findViewById(R.id.TextViewCountdown);
		if (m != null && !m.isPlayed()) {
			current_matchV.setVisibility(View.VISIBLE);
			// The same value feeds the progress ring and the text below.
			int seconds = m.getCountdownSeconds();

			CircularProgressBar cpbar = (CircularProgressBar) findViewById(R.id.container_countdown).findViewById(R.id.current_match_progress);

			if (cpbar != null) {
				cpbar.setColor(ContextCompat.getColor(this, R.color.kio_highlight));
				cpbar.setProgress(seconds);
				// Tapping the countdown indicator reopens this activity.
				bindActivity(findViewById(R.id.current_match), BeforeMatchActivity.class);

			}


			// Values above 100 are capped in the text, e.g. 150 seconds shows ">100".
			String secondsS = (seconds <= 100 ? Integer.toString(seconds) : ">100");
			countdownView.setText(
					(squad_invalid ? getResources().getString(R.string.warn_squad_invalid) + " - " : "") +
							getResources().getString(R.string.countdownUntilKickoff) + ": " + secondsS + " " + getResources().getString(R.string.seconds)
			);
		} else {
			// Without an unplayed match the indicator is hidden.
			current_matchV.setVisibility(View.GONE);
		}

	}

	/**
	 * Used when the result arrives while the slot machine spins: it ends waiting and replaces the
	 * countdown with the in-progress text.
	 */
	private void stopCountdown() {
		this.waitingForOpponent = false;

		((TextView) findViewById(R.id.TextViewCountdown)).setText(getResources().getString(R.string.matchInProgress));
		hideView(R.id.ButtonReady);
		hideView(R.id.ButtonSetupSquad);
		hideView(R.id.ButtonStadium);
		hideView(R.id.ButtonInventory);
	}

	private Runnable declareReadyRunnable = new Runnable() {
		@Override
		public void run() {
			// Hiding the controls first prevents a second ready tap while the notification is in
			// flight.
			hideView(R.id.ButtonReady);
			hideView(R.id.ButtonSetupSquad);
			hideView(R.id.ButtonStadium);
			hideView(R.id.ButtonInventory);
			hideView(R.id.coach_actions);
			// hide tutorial overlay
			hideTutorialOverlay();
			executeInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						// The network call runs off the UI thread; a failure is only logged and
						// the buttons stay hidden.
						notifyReadyForCurrentMatch(false);
					} catch (ConnectivityException e) {
						Log.e("KiO", "could not notify ready");
					}
				}
			});
			final Match m = gameState.getCurrentMatch();
			// play slotmachine, if once per match and valid
			if (m != null && slotmachineIE != null && getIntSettingDefault("LAST_SLOTMACHINE_MATCH_ID", 0) != m.getId()) {
				slotmachineView.setVisibility(View.VISIBLE);
				setIntSetting("LAST_SLOTMACHINE_MATCH_ID", m.getId());
			}
		}
	};

	@Override
	protected void onNotificationMessage(Message msg) {
		if (msg.what == EventType.GOTO_MATCH_RESULT) {
			Log.i("KiO", "matchresult event");
			// if slotmachine is running, queue up event and stop it
			waitingForOpponent = false;
			if (slotmachineView.isRunning()) {
				Log.i("KiO", "slotmachine is running, delaying event and stopping slotmachine...");
				// The result event is re-delivered after 1000 ms and the superclass does not see
				// it now, giving the blocked machine time before the screen changes.
				delayMessage(msg, 1000);
				stopCountdown();
				slotmachineView.block();
				return;
			}
			else {
				// With no spin running, the machine slides out at once and the event falls through
				// to the superclass.
				hideSlotmachine();
			}
		}
		else if (msg.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
			// update user interface partly (only icon, no badges, counters, etc)
			updateUIPartly();
		}
		else if (msg.what == EventType.UPDATE_TEAM_INFOS) {
			teamInfos = (List) msg.obj;
			updateTeamInfos();
		}
		// Any event type outside this list is re-queued every 1000 ms instead of being handled on
		// this screen.
		if (msg.what != EventType.GOTO_MATCH_RESULT && msg.what != EventType.COACH_ACTION && msg.what != EventType.CONSUMED_ENERGYDRINK && msg.what != EventType.NEW_ITEM_EXT && msg.what != EventType.MATCH_PLAYER_Q_EXCEEDED && msg.what != EventType.OTHER_TEAMS_CACHE_UPDATED && msg.what != EventType.REFRESH_PLAYERS && msg.what != EventType.UPDATE_TEAM_INFOS && msg.what != EventType.GOTO_BEFORE_MATCH) {
			Log.v("KiO", "enqueing message " + msg.what + " again...");
			delayMessage(msg, 1000);
		} else {
			// GOTO_BEFORE_MATCH is swallowed, since this screen is already showing.
			if(msg.what != EventType.GOTO_BEFORE_MATCH)
				super.onNotificationMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("KiO","BMA onDestroy");
		// The null check covers destruction before onCreate reached the slot machine lookup.
		if (slotmachineView != null) {
			slotmachineView.cleanup();
		}
	}

}
