/*
 * Lists the friendly-match lounges the team can offer a match in, lets the user post a home or
 * away offer, and switches to a before-match box once an opponent is found. update() loads
 * lounges, team strength, cash and health, and then updateUI() rebuilds the rows. A click or an
 * "auto_offer" intent extra posts a PostFriendlyOfferRunnable, which sends the offer in the
 * background and redraws on the UI thread. The blocked flag stays set from a click until that
 * redraw, so only one offer is in flight. Notifications about the match or the opponent fill the
 * box through showNextMatch().
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.ui.FriendlyLoungeViewProvider;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

public class FriendlyLounges2Activity extends BaseKickitoutActivity implements
		View.OnClickListener {

	/**
	 * Seconds between automatic reloads, checked in regularJob() against lastUpdate.
	 */
	private static final int REFRESH_INTERVAL_SEC = 15;
	private Handler handler = new Handler();
	private List<FriendlyLounge> lounges = Collections.emptyList();
	private LayoutInflater inflater;
	private LinearLayout container;
	/**
	 * Set by a home or away click and cleared only by updateUI(), so further offer clicks are
	 * ignored until the list is redrawn.
	 */
	private boolean blocked;
	/**
	 * Makes the auto-offer from the launching intent fire at most once per activity instance,
	 * however often updateUI() runs.
	 */
	private boolean usedAutoOffer;
	private long teamCash;
	private Team matchTeam1;
	private Team matchTeam2;
	private int teamQ;
	private long lastUpdate;
	private Match currentMatch;
	/**
	 * Set to -1 before each load, and it stays -1 if loading fails before the health average is
	 * computed.
	 */
	private int avgHealth;

	@Override
	protected void onResume() {
		super.onResume();

		vanishView(R.id.beforeMatchBox);

		// loads the current tournament
		tournamentState.getCurrentTournament();

		// check for before match
		if (gameState.getCurrentMatch() != null
				&& !gameState.getCurrentMatch().isPlayed()) {
			// The activity is finished here, but the rest of this method still runs on the
			// finishing instance.
			startActivity(new Intent(this, BeforeMatchActivity.class));
			finish();
		}

		fillTextView(R.id.TextViewOfferInfo, "");

		// Restores the pending-offer note after the screen is resumed while an earlier offer is
		// still open.
		if (gameState.isCurrentlyOfferingFriendly())
			fillTextView(R.id.TextViewOfferInfo,
					getString(R.string.pendingOffer));
	}

	@Override
	protected void regularJob() {
		super.regularJob();
		// autoupdate after some time
		if (System.currentTimeMillis() > lastUpdate + REFRESH_INTERVAL_SEC
				* 1000)
			update();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.friendlylounges);
		container = (LinearLayout) findViewById(R.id.list);

		// AnimatedButtonListener gets this activity as the click target, so the press is handled
		// in onClick().
		findViewById(R.id.ButtonBeforeMatch).setOnClickListener(
				new AnimatedButtonListener(this, this));
		bindAnimatedButton(R.id.ButtonBuddies, BuddyActivity.class);
		findViewById(R.id.ButtonBuddies).setOnClickListener(
				createAnimatedClickListener(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(
								FriendlyLounges2Activity.this,
								BuddyActivity.class);
						// Opens BuddyActivity with its buttons shown and closes this screen.
						intent.putExtra("showButtons", true);
						startActivity(intent);
						finish();
					}
				}));

	}

	@Override
	public void onClick(View v) {

		// The lounge for the row is read from the button's tag, and the button stays disabled
		// until the list is rebuilt.
		if (v.getId() == R.id.ButtonHome && !blocked) {
			blocked = true;
			GUITools.playButtonAnim(this, v);
			v.setEnabled(false);
			// Posting to the handler makes onClick() return first; the runnable then runs on the
			// UI thread.
			handler.postDelayed(new PostFriendlyOfferRunnable(
					(FriendlyLounge) v.getTag(), true), 1);
			hideTutorialOverlay();
		}

		if (v.getId() == R.id.ButtonAway && !blocked) {
			blocked = true;
			GUITools.playButtonAnim(this, v);
			v.setEnabled(false);
			handler.postDelayed(new PostFriendlyOfferRunnable(
					(FriendlyLounge) v.getTag(), false), 1);
			hideTutorialOverlay();
		}

		if (v.getId() == R.id.ButtonBeforeMatch && gameState.getCurrentMatch() != null) {
			finish();
			Intent intent = new Intent(this, BeforeMatchActivity.class);
			intent.putExtra("matchId", Integer.valueOf(gameState.getCurrentMatch().getId()));
			startActivity(intent);
		}

	}

	private class PostFriendlyOfferRunnable implements Runnable {

		/**
		 * Boxed so that it can be null: the auto-offer path passes null instead of choosing home
		 * or away.
		 */
		private Boolean home;
		private FriendlyLounge lounge;

		public PostFriendlyOfferRunnable(FriendlyLounge lounge, Boolean home) {
			this.home = home;
			this.lounge = lounge;
		}

		@Override
		public void run() {

			// Runs on the UI thread, so the pending text is shown before the network call starts
			// in the background.
			fillTextView(R.id.TextViewOfferInfo,
					getString(R.string.pendingOffer));

			executeInBackground(this::postFriendlyOffer);

		}

		private void postFriendlyOffer() {
			try {
				int teamQ2 = MyPlayersHolder.getInstance().calcTeamQ();
				int prestige = team.getPrestige();
				int matchId = MatchCsvWebservice.getInstance()
						.offerLoungeFriendly(lounge, home, teamQ2, prestige);
				// A match id of 0 is treated as a failed offer and shows the connectivity warning;
				// any other id marks the game as offering and stores the lounge's "maxQ".
				if (matchId == 0) {
					runOnUiThread(() -> DialogTools.showWarning(FriendlyLounges2Activity.this,
							getString(R.string.warn_connectivity)));
				} else {
					gameState.setCurrentlyOfferingFriendly(true);
					gameState.setCurrentFriendlyLoungeMaxQ(lounge.getInt("maxQ"));
					pollAndHandleEventsNow();
				}
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
			// Runs after success, failure or a connectivity exception alike, so the list is
			// redrawn and blocked is cleared in every case.
			runOnUiThread(() -> updateUI());
		}
	}

	@Override
	protected void update() {

		try {

			currentMatch = gameState.getCurrentMatch();

			avgHealth = -1;
			Log.d("KiO", "loading friendly lounges");

			// If this call throws, the previous lounge list and lastUpdate are kept, so
			// regularJob() tries again on its next run.
			lounges = MatchCsvWebservice.getInstance().getFriendlyLounges();
			lastUpdate = System.currentTimeMillis();
			MyPlayersHolder.getInstance().getPlayers();
			teamQ = MyPlayersHolder.getInstance().calcTeamQ();
			teamCash = getTeam().getCash();
			avgHealth = MyPlayersHolder.getInstance()
					.calcSetupPlayersAverageHealth();
		} catch (ConnectivityException e) {
			Log.d("KiO", "could not load friendly lounges");
		}

		super.update();
	}

	@Override
	protected void updateUI() {
		container.removeAllViews();
		// On the last day of the season no lounges are listed, the buddy button is disabled and
		// blocked is not reset.
		if (KngCalendar.getInstance().isLastDayOfSeason(team.getDay())) {
			TextView offerInfo = (TextView) findViewById(R.id.TextViewOfferInfo);
			offerInfo.setText(getString(R.string.lastSeasonDay));
			offerInfo.setVisibility(View.VISIBLE);
			disableButton(findViewById(R.id.ButtonBuddies));
		} else {

			if (!CoachActionsHolder.getInstance().hasAnyAllowed()) {
				disableButton(findViewById(R.id.ButtonBuddies));
			}

			// The count is shared by both loops, so the fade-in keeps staggering across them: the
			// third row added starts 100 ms late, whichever loop added it.
			int count = 0;
			for (FriendlyLounge fl : lounges) {

				if (gameState.isFriendlyLoungeAllowed(fl, team.getPrestige(),
						MyPlayersHolder.getInstance().calcTeamQ())) {
					FriendlyLoungeViewProvider provider = new FriendlyLoungeViewProvider(
							fl, R.layout.friendlylounges_listrow,
							team.getPrestige(), teamQ, teamCash, team.getDay(),
							team.getId());
					provider.setListener(this);
					View view = provider.createView(inflater);
					Animation anim = AnimationUtils.loadAnimation(this,
							R.anim.fadein);
					anim.setStartOffset(count++ * 50);
					view.startAnimation(anim);
					container.addView(view);

					// auto-offer
					if (fl.get("name")
							.equalsIgnoreCase(
									getIntent().getStringExtra("auto_offer"))) {
						if (!usedAutoOffer) {
							usedAutoOffer = true;
							Log.d("KiO", "auto-offer...");
							handler.postDelayed(new PostFriendlyOfferRunnable(
									fl, null), 1);
						}
					}
				}
			}

			// Lounges the team is not allowed to use are added after the allowed ones, and only
			// when advanced features are shown.
			if (!hideAdvancedFeatures())
				for (FriendlyLounge fl : lounges) {

					if (!gameState.isFriendlyLoungeAllowed(fl, team
							.getPrestige(), MyPlayersHolder.getInstance()
							.calcTeamQ())) {
						FriendlyLoungeViewProvider provider = new FriendlyLoungeViewProvider(
								fl, R.layout.friendlylounges_listrow,
								team.getPrestige(), teamQ, teamCash,
								team.getDay(), team.getId());
						provider.setListener(this);
						View view = provider.createView(inflater);
						Animation anim = AnimationUtils.loadAnimation(this,
								R.anim.fadein);
						anim.setStartOffset(count++ * 50);
						view.startAnimation(anim);
						container.addView(view);

					}

				}

			TextView offerInfo = (TextView) findViewById(R.id.TextViewOfferInfo);
			offerInfo.setText(getString(R.string.pendingOffer));
			// INVISIBLE keeps the text's space in the layout while no offer is pending.
			offerInfo
					.setVisibility(gameState.isCurrentlyOfferingFriendly() ? View.VISIBLE
							: View.INVISIBLE);
			blocked = false;
		}

		// Hides the box when there is no unplayed match; showNextMatch() fills and shows it later.
		if (currentMatch == null || currentMatch.isPlayed()) {
			vanishView(R.id.beforeMatchBox);
		}

		GUITools.scaleViewAndChildren(container);
		super.updateUI();
	}

	@Override
	protected void onNotificationMessage(final Message m) {
		if (m.what == EventType.NO_FRIENDLY_OPPONENT) {
			fillTextView(R.id.TextViewOfferInfo, GUITools
					.addFontTagRed(getString(R.string.noFriendlyOpponent)));
			updateUI();
		} else if (m.what == EventType.GOTO_BEFORE_MATCH) {
			// Team lookups run off the UI thread, and updateForBeforeMatch() posts the display
			// back to it.
			executeInBackground(() -> updateForBeforeMatch(m.arg1));
		} else if (m.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
			// The cached teams are resolved again, so names and emblems show once the other-team
			// data has arrived.
			if (currentMatch != null) {
				matchTeam1 = getTeam1(currentMatch);
				matchTeam2 = getTeam2(currentMatch);
			}

			showNextMatch();

		} else {
			// Any other event goes to the shared notification handler.
			NotificationHandler.handleNotificationMessage(this, m);
		}

	}

	/**
	 * matchId is only logged; the match itself is always taken from gameState.
	 */
	private void updateForBeforeMatch(Integer matchId) {
		currentMatch = gameState.getCurrentMatch();
		Log.d("KiO", "update for before match, matchId " + matchId);
		matchTeam1 = getTeam1(currentMatch);
		matchTeam2 = getTeam2(currentMatch);
		runOnUiThread(this::showNextMatch);
	}

	public void showNextMatch() {

		// Either team may still be null while the other-team cache loads; the box stays hidden
		// until OTHER_TEAMS_CACHE_UPDATED fills both teams.
		if (currentMatch == null || matchTeam1 == null || matchTeam2 == null
				|| (currentMatch != null && currentMatch.isPlayed())) {
			vanishView(R.id.beforeMatchBox);
			return;
		}

		// fill infobox
		fillTextView(R.id.TextViewBeforeMatchTeam1, matchTeam1.getName());
		fillTextView(R.id.TextViewBeforeMatchTeam2, matchTeam2.getName());
		fillTextView(R.id.TextViewOfferInfo,
				getString(R.string.notification_friendly_opponent));

		// emblems
		EmblemView emblemView1 = (EmblemView) findViewById(R.id.emblem1);
		initEmblemWithTeam(matchTeam1, emblemView1, true);
		EmblemView emblemView2 = (EmblemView) findViewById(R.id.emblem2);
		initEmblemWithTeam(matchTeam2, emblemView2, true);

		// flags
		ImageView flag1View = (ImageView) findViewById(R.id.flag1);
		// The country code is used as a drawable name; getIdentifier returns 0 when it is not
		// found, and the flag is then left as it was.
		String rsc = matchTeam1.get("countryCode");
		if (rsc != null) {
			int resId = getResources().getIdentifier(rsc, "drawable",
					"de.elvevio.android.kickngoal");
			if (resId > 0)
				flag1View.setImageResource(resId);
		}
		ImageView flag2View = (ImageView) findViewById(R.id.flag2);
		rsc = matchTeam2.get("countryCode");
		if (rsc != null) {
			int resId = getResources().getIdentifier(rsc, "drawable",
					"de.elvevio.android.kickngoal");
			if (resId > 0)
				flag2View.setImageResource(resId);
		}

		View box = findViewById(R.id.beforeMatchBox);
		// The slide-in plays only when the box was GONE, so repeated calls do not replay it.
		if (box.getVisibility() == View.GONE) {
			Animation anim = AnimationUtils
					.loadAnimation(this, R.anim.moveinup);
			box.startAnimation(anim);
		}
		showView(R.id.beforeMatchBox);
	}

}
