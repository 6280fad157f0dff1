/*
 * Shows the result of one match and, once the view provider reports the display as finished,
 * applies the side effects of having seen it. The match id comes from the launching intent or,
 * failing that, from the game state's current match. update loads the match and the coach entity,
 * and updateUI builds the result view through MatchResultViewProvider. Until the complete flag is
 * set, notification messages are postponed and the regular job only refreshes the current match
 * icon. Leaving early through onPause still records a played match as shown, but with effects
 * switched off, so no broadcast, dialog or analytics event fires.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.ShownMatchReportsHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.ui.MatchResultViewProvider;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MatchResultActivity extends BaseKickitoutActivity implements View.OnClickListener {

	private List<Message> enqueuedMessages = new ArrayList<Message>();

	private ViewGroup container;

	private List<Player> preloadedPlayers = new ArrayList<Player>();
	/**
	 * Set once the completion handler has run; regularJob and onNotificationMessage use it to hold
	 * back other work while the match is still being played out.
	 */
	private boolean complete = false;
	/**
	 * Taken from the "show" intent extra, default true; cleared in onPause when the user leaves
	 * before completion.
	 */
	private boolean showEffects = true;
	private InventoryEntity coach;
	private MatchResultViewProvider vp;
	private Match currentMatchDisplay;
	/**
	 * 0 means no id was given; update then falls back to the game state's current match.
	 */
	private long matchId;

	private Handler handler = new Handler();

	private boolean coachActionEnabled = false;

	/**
	 * Linear search by id over the preloaded players; null entries are skipped and null is
	 * returned when nothing matches.
	 */
	@Override
	public Player getPlayer(long id) {
		for (Player p : preloadedPlayers) {
			if (p != null && p.getId() == id)
				return p;
		}
		return null;
	}

	private void displayMatchResult() {
		if (currentMatchDisplay == null) {
			Log.d("KiO", "currentMatchDisplay is null");
			return;
		}
		Team oppTeam = getTeam1(currentMatchDisplay);
		View v = findViewById(R.id.container);
		if (v == null || oppTeam == null)
			return;
		// The background follows the stadium type of team 1, e.g. stadium type 3 selects the
		// drawable "bg_3".
		v.setBackgroundDrawable(getBitmapDrawable("bg_" + oppTeam.getStadiumType()));

		boolean shown = gameState.isMatchShown(currentMatchDisplay.getId());
		// Effects and match action playback run only when effects are on and the match is not yet
		// marked shown, so reopening a seen match renders it without them.
		vp = new MatchResultViewProvider(this, currentMatchDisplay, coach, (showEffects && !shown), getBooleanSetting("show_matchactions", isKng()) && showEffects && !shown, handler);
		View view = vp.createView(getLayoutInflater());
		// The leave button is hidden; the back view is shown on completion instead.
		view.findViewById(R.id.ButtonLeave).setVisibility(View.GONE);
		// Wrapped in runOnUiThread so the completion handler touches views on the UI thread
		// whichever thread invokes the runnable.
		vp.setDisplayCompleteRunnable(() -> runOnUiThread(() -> onMatchDisplayCompleted(vp)));
		container.removeAllViews();
		container.addView(view);
	}

	private void onMatchDisplayCompleted(MatchResultViewProvider vp) {
		showView(R.id.back);
		gameState.notifyMatchShown(currentMatchDisplay.getId());
		// Stamps the local copy of the match with the current time in milliseconds as its played
		// date.
		currentMatchDisplay.getMap().put("playeddate", Long.toString(new Date().getTime()));

		if (showEffects) {
			Intent intent = new Intent(this, KioAppWidgetProvider.class);
			intent.setAction("de.elvevio.android.kickitout.widget.update");
			sendBroadcast(intent);
			// A draw counts as neither lost nor won, so it triggers neither the coach comment nor
			// the won-match dialogs.
			if (coach != null && lostMatch()) {
				DialogTools.showCoachComment(this, coach, currentMatchDisplay, team);
			}

			if (wonMatch() && !isKng()) {
				InventoryEntity mascot = CachedInventory.getInstance().findRandomMascot();
				// The mascot dialog needs a mascot, an unrecorded report, morale below 10 and a
				// random roll of 0 to 99 under the computed probability; with probability 30,
				// rolls 0 to 29 show it. This check reads alreadyShown before the report is
				// recorded further down.
				if (mascot != null && !ShownMatchReportsHolder.getInstance().alreadyShown(matchId) && team.getMorale() < 10 && rnd.nextInt(100) < MyPlayersHolder.getInstance().calcMascotMoralePropability()) {
					// Any exception from the dialog is dropped so the remaining completion steps
					// still run.
					try {
						DialogTools.showMascotMoraleDialog(MatchResultActivity.this, mascot);
					} catch (Exception e) {
					}
				} else if (vp != null && (vp.getPrestige() > 0 || vp.getPayout() > 0) && team.getPrestige() < 1_000) {
					showWonMatchDialog(vp);
				}
			}

			// The analytics event is logged only after the team's first match.
			if (!isKng() && team.getMatches() == 1) {
				Bundle bundle = new Bundle();
				bundle.putString("value", "" + team.getMatches());
				mFirebaseAnalytics.logEvent("played_match", bundle);
			}
		}

		// The event message is enqueued once per match id and only when the own team took part;
		// the report is then recorded and coach actions are reset.
		if (!ShownMatchReportsHolder.getInstance().alreadyShown(matchId) && (getTeam1(currentMatchDisplay).getId() == team.getId() || getTeam2(currentMatchDisplay).getId() == team.getId())) {
			EventMessageQueue.getInstance().enqueue(EventType.MATCH_COMPLETED, (int) matchId, getTeam1(currentMatchDisplay).getName() + " -" + getTeam2(currentMatchDisplay).getName() + " " + GUITools.addBoldTag(currentMatchDisplay.getGoals1() + ":" + currentMatchDisplay.getGoals2()));
			ShownMatchReportsHolder.getInstance().notifyShownReport(matchId);
			CoachActionsHolder.getInstance().reset();
		}
		complete = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.matchresult);

		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			showEffects = intent.getBooleanExtra("show", true);
			// A "show_match" command overrides the long "match" extra with the int "id" extra.
			matchId = intent.getLongExtra("match", 0);
			if ("show_match".equals(intent.getStringExtra("command"))) {
				matchId = intent.getIntExtra("id", 0);
			}

			if (matchId == 0) {
				Log.w("KiO", "matchresult without matchId!");
				// finish only schedules closing; the remaining setup below still runs.
				finish();
			}

			coachActionEnabled = intent.getBooleanExtra("coachactions", false);
			if (coachActionEnabled) {
				Log.d("KiO", "planned coachaction enabled");
			}
		}

		vanishView(R.id.footer2);
		container = (ViewGroup) findViewById(R.id.container);
		// Hidden until the match display completes.
		hideView(R.id.back);
	}

	@Override
	protected void update() {
		if (matchId == 0) {
			if (gameState.getCurrentMatch() == null)
				return;
			matchId = gameState.getCurrentMatch().getId();
		}
		if (matchId > 0) {
			// Reset before reloading so a refresh gates notifications again until the new display
			// completes.
			complete = false;
			try {
				currentMatchDisplay = MatchCsvWebservice.getInstance().get(matchId, true, true);
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
				// Returns without calling super.update after showing the connectivity warning.
				return;
			}
		}
		CachedInventory.getInstance().getInventory();
		coach = CachedInventory.getInstance().findInventoryEntityByType("Coach");

		super.update();

	}

	@Override
	protected void updateUI() {
		super.updateUI();
		displayMatchResult();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ButtonLeave) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (vp != null) {
			// Stops the running playback before the completion handler may run below.
			vp.stop();
		}
		enqueuedMessages.clear();
		if (!complete) {
			showEffects = false;
			// An unfinished but already played match is completed silently so it is still marked
			// shown and its report recorded.
			if (currentMatchDisplay != null && currentMatchDisplay.isPlayed())
				onMatchDisplayCompleted(vp);
		}
		super.onPause();

	}

	@Override
	protected void onStop() {
		enqueuedMessages.clear();
		super.onStop();
	}

	/**
	 * A win needs strictly more goals on the own team's side; if the own team matches neither team
	 * id, the result is false.
	 */
	protected boolean wonMatch() {
		if (team.getId() == currentMatchDisplay.getTeam1Id() && currentMatchDisplay.getGoals1() > currentMatchDisplay.getGoals2())
			return true;
		if (team.getId() == currentMatchDisplay.getTeam2Id() && currentMatchDisplay.getGoals1() < currentMatchDisplay.getGoals2())
			return true;
		return false;
	}

	protected boolean lostMatch() {
		if (team.getId() == currentMatchDisplay.getTeam1Id() && currentMatchDisplay.getGoals1() < currentMatchDisplay.getGoals2())
			return true;
		if (team.getId() == currentMatchDisplay.getTeam2Id() && currentMatchDisplay.getGoals1() > currentMatchDisplay.getGoals2())
			return true;
		return false;
	}

	@Override
	protected void regularJob() {
		// While the match is playing, only the current match icon is refreshed, on the UI thread.
		if (!complete)
			runOnUiThread(this::updateCurrentMatchIcon);
		else
			super.regularJob();
	}

	@Override
	protected void onNotificationMessage(Message msg) {
		if (!complete) {
			Log.d("KiO", "enqueing message " + msg.what + " again...");
			// Re-posted every 3000 ms until the match display completes.
			delayMessage(msg, 3_000L);
		} else {
			super.onNotificationMessage(msg);
		}
	}
}
