/*
 * Builds the report view for one match and replays its events over time. fillView binds the views
 * and starts a background thread running showMatchEventsRunnable. That thread walks the match
 * minutes, sleeps between them, and posts each event row, the progress and the goal effects
 * through the handler. getEventInfo turns each event into HTML text and an icon, and it also
 * updates the shown score, prestige and payout. When match action images are enabled,
 * showMatchActionAnimation posts timed image animations and returns how long the thread should
 * wait. Calling stop() ends the replay at the end of the current minute.
 */
package de.elvevio.android.kickitout.ui;

import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextUtils.SimpleStringSplitter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.MatchEvent;
import de.elvevio.android.kickitout.model.MatchEventInfo;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.tools.Tools;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * visualizes a Match via match events.
 */
public class MatchResultViewProvider extends ViewProvider {

	/**
	 * Image pools for the match action scenes; Tools.rndElem picks one entry from a pool each time
	 * an outcome image is shown.
	 */
	private static final int[] matchaction_goals = new int[] {R.drawable.matchaction_g1,
			R.drawable.matchaction_g2};

	private static final int[] matchaction_missed = new int[] {R.drawable.matchaction_m1,
			R.drawable.matchaction_m2};
	private static final int[] matchaction_saved = new int[] {R.drawable.matchaction_saved1,
			R.drawable.matchaction_saved2, R.drawable.matchaction_saved3};

	private static final int[] matchaction_goals_opp = new int[] {R.drawable.matchaction_gopp1,
			R.drawable.matchaction_gopp2};
	private static final int[] matchaction_missed_opp = new int[] {R.drawable.matchaction_mopp1,
			R.drawable.matchaction_mopp2, R.drawable.matchaction_mopp3};
	private static final int[] matchaction_opp_shot_saved = new int[] {R.drawable.matchaction_so1,
			R.drawable.matchaction_so2};

	/**
	 * Filled by preloadPlayersForMatchEvents on the worker thread and searched first by getPlayer.
	 * It starts empty, so a failed preload leaves getPlayer using only the cached players.
	 */
	private List<Player> otherPlayers = new ArrayList<Player>();

	private final Match match;
	private final BaseKickitoutActivity activity;
	private TextView tvResult;
	/**
	 * Posted once to the handler, either after the post-whistle events or when the replay is
	 * stopped; null means nothing is posted.
	 */
	private Runnable displayCompleteRunnable;
	private ViewGroup matchEventContainer;
	private ScrollView scrollViewEvents;
	/**
	 * When false, the worker skips the per-minute sleep, the goal effect and its 3000 ms wait.
	 * Rows then appear as fast as the loop and any match action animations allow.
	 */
	private boolean animated;
	/** whether to show the animated match action images */
	private final boolean showAnimatedMatchActions;
	private ProgressBar progressBar;
	private ImageView matchActionImage1;
	private ImageView matchActionImage2;
	private View baseView;
	/**
	 * Set by getEventInfo from a prestige event of the user's team; it stays 0 until such a row
	 * has been built on the handler thread.
	 */
	private int prestige = 0;
	/**
	 * Set the same way as prestige, from a payout event of the user's team.
	 */
	private int payout = 0;
	/**
	 * Every view change goes through this handler, because the replay loop runs on its own thread.
	 */
	private final Handler handler;
	private final InventoryEntity coach;
	private Team team1;
	private Team team2;
	/**
	 * Delay before the second image of a scene, derived in the constructor as 80% of the
	 * fade_in_out duration.
	 */
	private long matchactionSceneMs;
	private long matchactionFadeMs;
	/**
	 * Duration of fade_in_out_slow; it spaces the outcome image of a scene and adds to the wait
	 * time returned for most scenes.
	 */
	private final long matchactionFadeSlowMs;
	private LayoutInflater inflater;
	/**
	 * Holds the target id of the last free kick; a nonzero value makes the next shot or goal show
	 * only its outcome image, then it is reset to 0.
	 */
	private long justFreekick;
	/**
	 * Holds the target id of the last penalty, and works like justFreekick for the next shot or
	 * goal.
	 */
	private long afterPenalty;
	/**
	 * Written by stop() or stopReportDisplay() from another thread and read by the worker once per
	 * minute; fillView resets it to false before starting the thread.
	 */
	boolean poisonPill;

	/** runnable visualizing the match */
	private Runnable showMatchEventsRunnable = new Runnable() {
		// Last minute replayed: 91 for a normal match, raised to 121 when an extratime event is
		// met by the loop or built by getEventInfo.
		int minutesMax;
		/** actual result displayed in report */
		String currentResult = "";

		@Override
		public void run() {
			// With no events, nothing is posted at all, not even the completion runnable.
			if (match.getEvents() != null && !match.getEvents().isEmpty()) {
				// Runs on the worker thread because it blocks on a webservice call; the player
				// names in the rows depend on it having finished.
				preloadPlayersForMatchEvents(match.getEvents());
				minutesMax = 91;

				// Visitors and tactics events are posted at once, before the minute replay starts,
				// and the post-whistle pass below excludes them.
				for (final MatchEvent ev : match.getEvents()) {
					if (ev.isVisitors() || ev.isTactics()) {
						// show instant
						handler.post(() -> addMatchEvent(ev));
					}
				}
				// loop over all match minutes
				for (int minute = 0; minute <= minutesMax; minute++)
				{
					// Each minute scans the whole event list, so events of the same minute are
					// shown in list order.
					for (int eventIndex = 0; eventIndex < match.getEvents().size(); eventIndex++) {
						MatchEvent ev = match.getEvents().get(eventIndex);
						if (ev.getMinute() == minute) {
							// The outer loop re-reads minutesMax on each pass, so raising it here
							// extends the current replay to minute 121.
							if (ev.isExtratime())
								minutesMax = 121;
							if (showAnimatedMatchActions) {
								// The returned time is how long the scene takes. Sleeping for it
								// makes the row appear after the animation, and an interrupt just
								// cuts the wait short.
								long time = showMatchActionAnimation(ev);
								try {// wait until animation finished
									Thread.sleep(time);
								} catch (InterruptedException e) {
								}
							}

							// show event
							handler.post(() -> addMatchEvent(ev));
							// do goal effects if goals were scored by player's
							// team
							if (ev.isGoal()
									&& ev.getTargetId() == MatchResultViewProvider.this.activity.getTeam().getId()) {
								// The 3000 ms sleep keeps the next events from appearing while the
								// goal effect is still on screen.
								if (animated) {
									handler.post(() -> goalEffect(getPlayer(ev.getSourceId()), currentResult));
									try { // wait until animation finished
										Thread.sleep(3000);
									} catch (InterruptedException e) {
									}
								}
							}
						} // min ==
					} // events.size
					// Each minute waits 400 ms, so a 91-minute match takes about 36 seconds plus
					// scenes and goal effects. After minute 85 with a close result, the wait is
					// 800 ms.
					long delay = 400;
					try {
						if (minute > 85 && GUITools.isCloseResult(currentResult))
							delay = 800;// wait a bit longer during close
										// finish

						final int curMin = minute;
						// Integer percent of the replay. For example, minute 45 of 91 gives 4500 /
						// 91 = 49, and minute 91 of 121 gives 75.
						handler.post(() -> progressBar.setProgress(curMin * 100 / minutesMax));
						// Without animation, the minutes run back to back with no sleep.
						if (animated)
							Thread.sleep(delay);

						// The stop flag is checked only once per minute, after that minute's
						// sleep, so a stop takes effect at the end of the current minute. It then
						// skips the post-whistle events and the tactical image, but still posts the
						// completion runnable to the handler.
						if (MatchResultViewProvider.this.poisonPill) {
							// don't animate anymore!
							if (displayCompleteRunnable != null) {
								// This runs through the handler, after the events posted before it.
								handler.post(displayCompleteRunnable);
							}
							// Returning here skips the post-whistle events and the tactical image.
							return;
						}
					} catch (InterruptedException e) {
					}

				} // for(minute)
				  // write the events after the final whistle here
				for (MatchEvent ev : match.getEvents()) {
					// Minute 999 marks events after the final whistle. Analysis events among them
					// are dropped when the HIDE_ANALYSES setting is true.
					if (ev.getMinute() == 999 && !ev.isVisitors() && !ev.isTactics()) {
						if (!ev.isAnalysis() || !MatchResultViewProvider.this.activity.getBooleanSetting("HIDE_ANALYSES"))
							handler.post(() -> addMatchEvent(ev));
					}
				}

				// show a tactical situation in screen
				if (activity.isKng()) {
					// The tactical setup image is added only for kng matches, after all event
					// rows.
					handler.post(() -> addTacticalSetupImage());
				}

				// add a "complete" runnable if we have one
				if (displayCompleteRunnable != null) {
					// This runs through the handler, after the events posted before it.
					handler.post(displayCompleteRunnable);
				}
			}// if empty
		}// run

		// A goal with no known scorer shows no effect at all. Otherwise the goal banner, the
		// scorer's face and "score name" each scale in, then fade out through FadeRunnable.
		private void goalEffect(final Player player, final String result) {
			if (player == null)
				return;
			baseView.findViewById(R.id.goal).setVisibility(View.VISIBLE);
			GUITools.playAnimationThenRun(baseView.getContext(), baseView.findViewById(R.id.goal),
					R.anim.scalein, new FadeRunnable(baseView.findViewById(R.id.goal)));
			baseView.findViewById(R.id.face).setVisibility(View.VISIBLE);
			GUITools.playAnimationThenRun(baseView.getContext(), baseView.findViewById(R.id.face),
					R.anim.scalein, new FadeRunnable(baseView.findViewById(R.id.face)));
			((ImageView) baseView.findViewById(R.id.face)).setImageBitmap(FaceBitmapProducer
					.faceBig(baseView.getContext(), player.getId(), player.getFace(), activity.getTeam()
							.get("color1"), activity.getTeam().get("color2")));
			baseView.findViewById(R.id.playername).setVisibility(View.VISIBLE);
			((TextView) baseView.findViewById(R.id.playername)).setText(result + " "
					+ player.getName());
			GUITools.playAnimationThenRun(baseView.getContext(),
					baseView.findViewById(R.id.playername), R.anim.scalein,
					new FadeRunnable(baseView.findViewById(R.id.playername)));
		}

		// Runs when the scale-in ends. It waits 2000 ms, plays the fadeout animation, then sets
		// the view to GONE so it is hidden again, as fillView left it.
		class FadeRunnable implements Runnable {
			View	fade;

			public FadeRunnable(View fade) {
				this.fade = fade;
			}

			@Override
			public void run() {
				if (fade == null)
					return;
				// The delayed post keeps the goal views on screen for 2 seconds before they fade.
				handler.postDelayed(() -> GUITools.playAnimationThenRun(
						baseView.getContext(),
						fade, R.anim.fadeout, new Runnable() {

							@Override
							public void run() {
								if (fade != null)
									fade.setVisibility(View.GONE);
							}
						}), 2000);
			}
		}

		/**
		 * add a match event to screen
		 * 
		 * @param ev
		 */
		private void addMatchEvent(MatchEvent ev) {
			// getEventInfo has side effects on score, prestige, payout and minutesMax, and here it
			// is called only from this method, once per displayed event.
			MatchEventInfo matchEventInfo = getEventInfo(ev);

			// don't display random messages, or messages that won't be known
			// anyway
			if (TextUtils.isEmpty(matchEventInfo.getEventString()))
				return;

			// Only goals refresh the label, although headers and hammers also change
			// currentResult. For example, "2:1" is shown as "2 : 1".
			if (ev.isGoal()) {
				// show the current score
				tvResult.setText(currentResult.replace(":", " : "));
			}

			// The row is scaled and its typefaces set before the text goes in, matching how
			// createView prepares the main box.
			View view = inflater.inflate(R.layout.matchevent, null);
			GUITools.scaleViewAndChildren(view);
			ImageView iv = (ImageView) view.findViewById(R.id.ImageViewEventIcon);
			iv.setImageDrawable(iv.getResources().getDrawable(matchEventInfo.getIconId()));
			TextView tv = (TextView) view.findViewById(R.id.TextViewEventMessage);
			GUITools.setTypefaceByTag(view);
			tv.setText(Html.fromHtml(matchEventInfo.getEventString()));
			matchEventContainer.addView(view);
			// The 100 ms delay lets the new row be laid out before scrolling to the bottom; plain
			// reports are not scrolled.
			if (showAnimatedMatchActions)
				scrollViewEvents.postDelayed(() -> scrollViewEvents.fullScroll(View.FOCUS_DOWN), 100);
		}

		/** add an image visualizing the kng tactical setup */
		private void addTacticalSetupImage() {
			// The view is added at once and the image arrives later: ImageDownloader fetches it
			// for this match id, and its callback posts the drawable to the handler.
			View view = inflater.inflate(R.layout.include_tacticalsetup, null);
			new ImageDownloader(activity, imagePath ->
							handler.post(() -> ((ImageView) view.findViewById(R.id.tacticalSetup))
		                                    .setImageDrawable(ImageDownloader.getDownloadedImage(activity.getResources(), imagePath))),
					match.getId()).start();
			matchEventContainer.addView(view);
		}

		/**
		 * return text and icon id of a match event
		 * 
		 * @param ev
		 * @return
		 */
		public MatchEventInfo getEventInfo(MatchEvent ev) {
			// The checks below are separate ifs, not else-ifs, so when an event has several flags
			// the last matching block sets the message and icon. The defaults are an empty message
			// and the ball icon.
			String msg = "";
			int icon = R.drawable.event_ball;

			if (ev.isGoal()) {
				Player p = getPlayer(ev.getSourceId());
				currentResult = ev.getText();
				// The red-or-green flag is true when the goal's target is not the user's team, so
				// the two teams' goals are coloured differently.
				msg = GUITools.addFontTagRedOrGreen(activity.getString(R.string.goal).toUpperCase() + "! ",
						ev.getTargetId() != activity.getTeam().getId())
						+ ev.getMinute() + ". " + ev.getText() + " "
						+ (p == null ? "" : p.getName());
				if (ev.getTargetId() != activity.getTeam().getId()) {
					icon = R.drawable.event_ball2;
				} else
					icon = R.drawable.event_ball;
			}
			// The amount is shown and also parsed into prestige; text that is not an integer
			// throws NumberFormatException.
			if (ev.isPrestige() && ev.getSourceId() == activity.getTeam().getId()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.prestige)) + " +"
						+ ev.getText();
				prestige = Integer.parseInt(ev.getText());
				icon = R.drawable.event_plus;
			}
			if (ev.isKickoff()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.kickoff).toUpperCase()
						+ "!");
				// The played date is appended only when the match was played more than 24 hours
				// before now.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.HOUR, -24);
				if (match.getPlayedDate() != null && match.getPlayedDate().before(cal.getTime())) {
					// add text to kickoff for already played games
					msg += " " + GUITools.formatDateTime(match.getPlayedDate(), Locale.getDefault());
				}
				icon = R.drawable.event_whistle;
			}
			if (ev.isNotSetup()) {
				msg = GUITools.addFontTagRed(activity.getString(R.string.notElevenPlayer).toUpperCase()
						+ "!");
				icon = R.drawable.event_whistle;
			}
			if (ev.isFinalWhistle()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.finalwhistle).toUpperCase()
						+ "!");
				icon = R.drawable.event_whistle;
			}
			if (ev.isExtratime()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.extratime));
				// Raising minutesMax here lets the replay continue to minute 121 even when the
				// worker loop did not see the flag first.
				minutesMax = 121;
				icon = R.drawable.event_whistle;
			}
			if (ev.isPenaltyShootout()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.penaltyshootout));
				icon = R.drawable.event_whistle;
			}
			if (ev.isVisitors()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.visitors)) + " "
						+ ev.getText();
				icon = R.drawable.event_visitors;
			}
			if (ev.isPayout() && ev.getSourceId() == activity.getTeam().getId()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.payout)) + " +"
						+ ev.getText();
				// The payout amount is parsed and stored like prestige, and the same number-format
				// rule applies.
				payout = Integer.parseInt(ev.getText());
				icon = R.drawable.event_payout;
			}
			if (ev.isSalary() && ev.getSourceId() == activity.getTeam().getId()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.salary)) + " -"
						+ ev.getText();
				icon = R.drawable.event_payout;
			}
			if (ev.isTicketSales() && ev.getSourceId() == activity.getTeam().getId()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.ticketSales)) + " +"
						+ ev.getText();
				icon = R.drawable.event_payout;
			}
			if (ev.isAddIncome() && ev.getSourceId() == activity.getTeam().getId()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.addIncome)) + " +"
						+ ev.getText();
				icon = R.drawable.event_payout;
			}
			if (ev.isBonus() && ev.getTargetId() == activity.getTeam().getId()) {
				Player p = getPlayer(ev.getSourceId());
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.bonus)) + " "
						+ (p == null ? "?" : p.getName()) + " +" + ev.getText();
				icon = R.drawable.event_up;
			}
			// Shown only when the inventory has an archivist. Possession is each team's share of
			// the third and fourth fields: 30 and 20 give 60% and 40%. Integer division can leave
			// the sum below 100: 1 and 2 give 33% and 66%. A zero sum shows 0%:0%.
			if (ev.isStats() && CachedInventory.getInstance().hasArchivist()) {
				// text: shots1;shots2;possession1;possession2[;quality1;quality2;duels1;duels2]
				String s = ev.getText();
				SimpleStringSplitter stringSplitter = new SimpleStringSplitter(';');

				stringSplitter.setString(s);
				String shotsTeam1 = stringSplitter.next();
				String shotsTeam2 = stringSplitter.next();
				int s1 = Integer.parseInt(stringSplitter.next());
				int s2 = Integer.parseInt(stringSplitter.next());
				int possession1 = 0, possession2 = 0;
				if (s1 + s2 > 0) {
					possession1 = 100 * s1 / (s1 + s2);
					possession2 = 100 * s2 / (s1 + s2);
				}
				msg = activity.getString(R.string.shots) + " " + shotsTeam1 + ":" + shotsTeam2 + ", "
						+ activity.getString(R.string.possession) + " " + possession1 + "%:" + possession2
						+ "%";
				// Four extra fields, when present, add shot qualities and won duels; fewer than
				// four extra fields make next() fail.
				if (stringSplitter.hasNext()) {
					// kng special stats
					s1 = Integer.parseInt(stringSplitter.next());
					s2 = Integer.parseInt(stringSplitter.next());
					int wonduels1 = Integer.parseInt(stringSplitter.next());
					int wonduels2 = Integer.parseInt(stringSplitter.next());
					msg += ", " + activity.getString(R.string.shot_qualities) + " " + s1 + ":" + s2;
					msg += ", " + activity.getString(R.string.won_duels) + " " + wonduels1 + "%:"
							+ wonduels2 + "%";
				}
				icon = R.drawable.event_stats;
			}

			// text: something;shotinfo
			if (ev.isShot()) {
				SimpleStringSplitter stringSplitter = new SimpleStringSplitter(';');
				stringSplitter.setString(ev.getText());
				stringSplitter.next();
				String txt = stringSplitter.next();
				Player p = getPlayer(ev.getSourceId());
				msg = "" + ev.getMinute() + ". " + (p == null ? "" : p.getFirstnameAbbrAndName())
						+ " - " + activity.getString("shotinfo_" + txt.toLowerCase(Locale.ENGLISH));
				// The icon is chosen by whether the shot's target is the user's team.
				icon = ev.getTargetId() == activity.getTeam().getId() ? R.drawable.event_shot1
						: R.drawable.event_shot2;
			}

			if (ev.isTactics() && CachedInventory.getInstance().hasCoach()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.tactics)) + " "
						+ ev.getText().replace(",", " : ");
				icon = R.drawable.event_coach;
			}

			// The raw text is the message until spec fields are found. Then it is rebuilt from the
			// parsed numbers, and kng matches leave out the specialist rating.
			if (ev.isQualities()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.quality)) + " "
						+ ev.getText();
				// text: qual1:qual2[:spec1:spec2[:counter1:counter2[:morale1:morale2]]]

				TextUtils.SimpleStringSplitter stringSplitter = new SimpleStringSplitter(':');

				stringSplitter.setString(ev.getText());
				int qual1 = Integer.parseInt(stringSplitter.next());
				int qual2 = Integer.parseInt(stringSplitter.next());
				if (stringSplitter.hasNext()) {
					int spec1 = Integer.parseInt(stringSplitter.next());
					int spec2 = Integer.parseInt(stringSplitter.next());
					if (activity.isKng()) {
						msg = GUITools.addFontTagHighlight(activity.getString(R.string.quality)) + " "
								+ qual1 + ":" + qual2;
					} else {
						msg = GUITools.addFontTagHighlight(activity.getString(R.string.quality)) + " "
								+ qual1 + ":" + qual2 + ", "
								+ activity.getString(R.string.specialists_rating) + " " + spec1 + ":"
								+ spec2;
					}
					// Counter and morale pairs are read only if fields remain. Morale uses a
					// signed format, so 3 and -2 show as "+3:-2".
					if (stringSplitter.hasNext()) {
						int count1 = Integer.parseInt(stringSplitter.next());
						int count2 = Integer.parseInt(stringSplitter.next());
						msg += ", " + activity.getString(R.string.counterattack) + " " + count1 + ":"
								+ count2;
					}
					if (stringSplitter.hasNext()) {
						int morale1 = Integer.parseInt(stringSplitter.next());
						int morale2 = Integer.parseInt(stringSplitter.next());
						msg += ", " + activity.getString(R.string.morale) + " "
								+ String.format("%+d", morale1) + ":" + String.format("%+d", morale2);
					}
				}
				icon = R.drawable.strength;
			}
			// Headers and hammers also carry the score in their text and update currentResult, but
			// they do not refresh the score label.
			if (ev.isHeader()) {
				Player p = getPlayer(ev.getSourceId());
				currentResult = ev.getText();
				msg = "  " + activity.getString(R.string.header) + " - "
						+ (p == null ? "" : p.getName());
				icon = R.drawable.event_header;
			}
			if (ev.isHammer()) {
				Player p = getPlayer(ev.getSourceId());
				currentResult = ev.getText();
				msg = "  " + activity.getString(R.string.hammerSpecialist) + " - "
						+ (p == null ? "" : p.getName());
				icon = R.drawable.event_hammer;
			}
			if (ev.isPass()) {
				Player p = getPlayer(ev.getSourceId());
				msg = "  " + activity.getString(R.string.pass) + " - "
						+ (p == null ? "" : p.getName());
				icon = R.drawable.event_pass;
			}
			if (ev.isCounterattack()) {
				Player p = getPlayer(ev.getSourceId());
				msg = "  " + activity.getString(R.string.counterattack) + " - "
						+ (p == null ? "" : p.getName());
				icon = R.drawable.event_counterattack;
			}
			if (ev.isCrossing()) {
				Player p = getPlayer(ev.getSourceId());
				msg = "  " + activity.getString(R.string.crossing) + " - "
						+ (p == null ? "" : p.getName());
				icon = R.drawable.event_crossing;
			}
			if (ev.isCatDefends()) {
				Player p = getPlayer(ev.getSourceId());
				msg = "" + ev.getMinute() + ". " + activity.getString(R.string.catdefends) + " - "
						+ (p == null ? "" : p.getName());
				icon = ev.getTargetId() == activity.getTeam().getId() ? R.drawable.event_cat
						: R.drawable.event_cat2;
			}
			if (ev.isCorner()) {
				Player p = getPlayer(ev.getSourceId());
				msg = "" + ev.getMinute() + ". " + activity.getString(R.string.corner) + " - "
						+ (p == null ? "" : p.getName());
				icon = ev.getTargetId() == activity.getTeam().getId() ? R.drawable.event_corner
						: R.drawable.event_corner2;
			}
			if (ev.isFreekick()) {
				Player p = getPlayer(ev.getSourceId());
				msg = "" + ev.getMinute() + ". " + activity.getString(R.string.freekick) + " - "
						+ (p == null ? "" : p.getName());
				icon = ev.getTargetId() == activity.getTeam().getId() ? R.drawable.event_freekick
						: R.drawable.event_freekick2;
			}
			// Injury rows appear only for the user's team.
			if (ev.isInjury() && ev.getTargetId() == activity.getTeam().getId()) {
				Player p = getPlayer(ev.getSourceId());
				msg = "" + ev.getMinute() + ". " + activity.getString(R.string.injury) + " - "
						+ (p == null ? "" : p.getName());
				icon = (ev.getTargetId() == activity.getTeam().getId()) ? R.drawable.event_injury
						: R.drawable.event_injury2;
			}
			if (ev.isHomeFlags()) {
				msg = activity.getString(R.string.flags) + "!";
				icon = R.drawable.event_visitors;
			}
			// The team name is team1 when the target matches it, and team2 otherwise. The
			// description comes from the coachaction_<text>_descr string, or the lowercased raw
			// text when that string is missing.
			if (ev.isCoachAction()) {
				if (ev.getTargetId() == team1.getId()) {
					msg = team1.getName()
							+ " - "
							+ activity.getStringDef("coachaction_" + ev.getText().toLowerCase(Locale.ENGLISH) + "_descr",
									ev.getText().toLowerCase());
				} else {
					msg = team2.getName()
							+ " - "
							+ activity.getStringDef("coachaction_" + ev.getText().toLowerCase(Locale.ENGLISH) + "_descr",
									ev.getText().toLowerCase());
				}
				icon = R.drawable.event_coach_action;
			}
			if (ev.isCoachXp() && ev.getTargetId() == activity.getTeam().getId()) {
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.experience_points)) + " +"
						+ ev.getText();
				icon = R.drawable.event_coach;
			}
			// The penalty row names the team whose id equals the target, and uses the same
			// team1-else-team2 rule.
			if (ev.isPenalty()) {
				msg = activity.getString(R.string.penalty) + " - "
						+ (ev.getTargetId() == team1.getId() ? team1.getName() : team2.getName());
				icon = ev.getTargetId() == activity.getTeam().getId() ? R.drawable.event_penalty
						: R.drawable.event_penalty2;
			}
			// The text is a comma list of technique codes. Each code maps to its analysis_<code>
			// string, or to the code itself, and the results are joined with ", ".
			if (ev.isAnalysis()) {
				String[] techniques = TextUtils.split(ev.getText(), ",");
				String techniquesDescr = "";
				for (String tech : techniques) {
					if (!TextUtils.isEmpty(techniquesDescr))
						techniquesDescr += ", ";
					techniquesDescr += activity.getStringDef("analysis_" + tech.toLowerCase(Locale.ENGLISH), tech);
				}
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.analysis)) + ": "
						+ techniquesDescr;
				icon = R.drawable.event_coach;
			}
			// The source is the player going off. The text, if not empty, is the incoming player's
			// id and is parsed as a long.
			if (ev.isSubstitution()) {
				Player outP = getPlayer(ev.getSourceId());
				msg = GUITools.addFontTagHighlight(activity.getString(R.string.substitution)) + ": "
						+ GUITools.addFontTagRed("→") + (outP == null ? "" : outP.getName());
				if (!TextUtils.isEmpty(ev.getText())) {
					Player inP = getPlayer(Long.parseLong(ev.getText()));
					msg += " " + GUITools.addFontTagRedOrGreen("←", false)
							+ (inP == null ? "" : inP.getName());
				}
				icon = ev.getTargetId() == activity.getTeam().getId() ? R.drawable.event_substitution
						: R.drawable.event_substitution2;
			}
			return new MatchEventInfo(msg, icon);
		}
	};

	/**
	 * @param activity
	 * @param match
	 * @param coach
	 * @param animated
	 * @param showAnimatedMatchActions
	 * @param handler
	 */
	public MatchResultViewProvider(BaseKickitoutActivity activity, Match match, InventoryEntity coach,
			boolean animated, boolean showAnimatedMatchActions, Handler handler) {
		// The constructor reads the animation durations once from the resources, so scene timing
		// does not change during a replay.
		this.match = match;
		this.animated = animated;
		this.activity = activity;
		this.showAnimatedMatchActions = showAnimatedMatchActions;
		this.handler = handler;
		this.coach = coach;
		this.matchactionFadeMs = AnimationUtils
				.loadAnimation(activity, R.anim.fade_in_out)
				.getDuration();
		// For example, a fade_in_out of 1000 ms gives an 800 ms delay before the second image of a
		// scene.
		this.matchactionSceneMs = Math.round(this.matchactionFadeMs * 0.8f);
		this.matchactionFadeSlowMs = AnimationUtils.loadAnimation(activity, R.anim.fade_in_out_slow)
				.getDuration();
	}

	@Override
	public View createView(LayoutInflater inflater) {
		// The inflater is kept for the event rows, so fillView must run after it has been set, as
		// it does here.
		this.inflater = inflater;
		View ret = inflater.inflate(R.layout.eventbox_matchresult, null);
		GUITools.scaleViewAndChildren(ret);
		fillView(ret);
		return ret;
	}

	@Override
	public void fillView(View v) {
		GUITools.setTypefaceByTag(v);
		baseView = v;
		// If either team is null, no views are bound and no replay thread is started.
		team1 = activity.getTeam1(match);
		team2 = activity.getTeam2(match);
		// hide goal buffers...
		v.findViewById(R.id.face).setVisibility(View.GONE);
		v.findViewById(R.id.goal).setVisibility(View.GONE);
		v.findViewById(R.id.playername).setVisibility(View.GONE);
		matchActionImage1 = (ImageView) v.findViewById(R.id.matchaction1);
		matchActionImage2 = (ImageView) v.findViewById(R.id.matchaction2);
		v.findViewById(R.id.matchactions).setVisibility(showAnimatedMatchActions ? View.VISIBLE : View.GONE);

		if (team1 != null && team2 != null) {
			((TextView) v.findViewById(R.id.TextViewMatchResultTeam1)).setText(team1.getName());
			((TextView) v.findViewById(R.id.TextViewMatchResultTeam2)).setText(team2.getName());
			// emblems
			EmblemView emblem1 = (EmblemView) v.findViewById(R.id.emblem1);
			activity.initEmblemWithTeam(team1, emblem1, true);
			EmblemView emblem2 = (EmblemView) v.findViewById(R.id.emblem2);
			activity.initEmblemWithTeam(team2, emblem2, true);

			tvResult = (TextView) v.findViewById(R.id.TextViewMatchResult);
			// The score starts at "0 : 0" and changes only when goal rows are added.
			tvResult.setText("0 : 0");
			matchEventContainer = (ViewGroup) v.findViewById(R.id.LinearLayoutMatchEvents);
			scrollViewEvents = (ScrollView) v.findViewById(R.id.scrVEvents);
			// All views the worker thread touches through the handler are bound before the thread
			// starts.
			progressBar = (ProgressBar) v.findViewById(R.id.ProgressBarMatch);
			// The flag is cleared before the thread starts, so a later stop() is kept.
			poisonPill = false;
			// start thread displaying the match events
			new Thread(showMatchEventsRunnable).start();
		}
	}

	/** stops the running match report display */
	public void stopReportDisplay() {
		// showMatchEventsRunnable is assigned at construction and never reset here, so this acts
		// like stop().
		if (showMatchEventsRunnable != null)
			poisonPill = true;
	}

	/** preload the foreign players referenced by match events */
	private void preloadPlayersForMatchEvents(Collection<MatchEvent> matchEvents) {
		// Collects the scorer or actor ids of the listed event kinds whose target is not the
		// user's team. Duplicates are kept, and the long ids are cast to int.
		List<Integer> foreignPlayerIds = new ArrayList<Integer>();
		for (MatchEvent event : matchEvents) {
			if (event.isGoal() || event.isHeader() || event.isCatDefends() || event.isShot() || event.isCrossing() || event.isPass() || event.isHammer()) {
				if (event.getTargetId() != activity.getTeam().getId()) {
					foreignPlayerIds.add((int) event.getSourceId());
				}
			}
		}

		try {
			int[] pIds = new int[foreignPlayerIds.size()];
			// Logs the count, including when it is zero.
			Log.d("KiO", "preloading " + pIds.length + " foreign players");
			for (int i = 0; i < foreignPlayerIds.size(); i++) {
				pIds[i] = foreignPlayerIds.get(i);
			}

			// Replaces the list with the webservice result. On ConnectivityException the list
			// keeps its earlier contents.
			otherPlayers = PlayerCsvWebservice.getInstance().getPlayersInfo(pIds);
		} catch (ConnectivityException e) {
			// no players downloaded;
		}
	}

	/**
	 * shows the animated match action images for an event
	 * 
	 * @param event
	 * @return time to wait for running the animation
	 */
	private long showMatchActionAnimation(MatchEvent event) {

		// Returns the wait time for the worker. A full shot scene posts image1 at once, image2
		// after matchactionSceneMs, and the outcome after 2 × fadeSlow, and it returns fade + 2 ×
		// fadeSlow. With fade 1000 and slow 2000, the outcome starts at 4000 ms and the wait is
		// 5000 ms.
		if (event.isShot()) {
			if (event.getTargetId() == activity.getTeam().getId()) {
				if (justFreekick == 0 && afterPenalty == 0) {
					// show "my" team on the attack
					handler.post(new MatchActionAnimation(matchActionImage1,
							R.drawable.matchaction_s1, R.anim.fade_in_out));
					handler.postDelayed(new MatchActionAnimation(matchActionImage2,
							R.drawable.matchaction_s2, R.anim.fade_in_out_slow), matchactionSceneMs);
					// Part2 "amiss" or "saved" picks the outcome pool; any other value shows only
					// the attack images.
					if ("amiss".equalsIgnoreCase(event.getPart2())) {
						handler.postDelayed(new MatchActionAnimation(matchActionImage1, Tools
								.rndElem(matchaction_missed), R.anim.fade_in_out_slow),
								matchactionFadeSlowMs * 2);
					} else if ("saved".equalsIgnoreCase(event.getPart2())) {
						handler.postDelayed(new MatchActionAnimation(matchActionImage1, Tools
								.rndElem(matchaction_saved), R.anim.fade_in_out_slow),
								matchactionFadeSlowMs * 2);
					}
					// The wait covers the first fade plus two slow fades, so the outcome image has
					// finished before the row appears.
					return matchactionFadeMs + 2 * matchactionFadeSlowMs;
				} else {
					// after freekick or penalty
					afterPenalty = 0;
					justFreekick = 0;
					if ("amiss".equalsIgnoreCase(event.getPart2())) {
						handler.post(new MatchActionAnimation(matchActionImage1, Tools
								.rndElem(matchaction_missed), R.anim.fade_in_out));
					} else if ("saved".equalsIgnoreCase(event.getPart2())) {
						handler.post(new MatchActionAnimation(matchActionImage1, Tools
								.rndElem(matchaction_saved), R.anim.fade_in_out));
					}
					return matchactionFadeMs;
				}
			} else {
				// The same scene logic as above, using the opponent's attack images and pools.
				if (justFreekick == 0 && afterPenalty == 0) {
					// other team attacks shot
					handler.post(new MatchActionAnimation(matchActionImage1,
							R.drawable.matchaction_o1, R.anim.fade_in_out));
					handler.postDelayed(new MatchActionAnimation(matchActionImage2,
							R.drawable.matchaction_o2, R.anim.fade_in_out_slow), matchactionSceneMs);
					if ("amiss".equalsIgnoreCase(event.getPart2())) {
						handler.postDelayed(new MatchActionAnimation(matchActionImage1, Tools
								.rndElem(matchaction_missed_opp), R.anim.fade_in_out_slow),
								matchactionFadeSlowMs * 2);
					} else if ("saved".equalsIgnoreCase(event.getPart2())) {
						handler.postDelayed(new MatchActionAnimation(matchActionImage1, Tools
								.rndElem(matchaction_opp_shot_saved), R.anim.fade_in_out_slow),
								matchactionFadeSlowMs * 2);
					}
					return matchactionFadeMs + 2 * matchactionFadeSlowMs;
				} else {
					// after freekick or penalty
					afterPenalty = 0;
					justFreekick = 0;
					if ("amiss".equalsIgnoreCase(event.getPart2())) {
						handler.post(new MatchActionAnimation(matchActionImage1, Tools
								.rndElem(matchaction_missed_opp), R.anim.fade_in_out));
					} else if ("saved".equalsIgnoreCase(event.getPart2())) {
						handler.post(new MatchActionAnimation(matchActionImage1, Tools
								.rndElem(matchaction_opp_shot_saved), R.anim.fade_in_out));
					}
					return matchactionFadeMs;
				}
			}
		}
		else if (event.isGoal()) {
			// Goal scenes mirror the shot scenes but always end with a goal image. A follow-up
			// goal after a set piece waits only one slow fade.
			if (event.getTargetId() == activity.getTeam().getId()) {
				if (justFreekick == 0 && afterPenalty == 0) {
					// show "my" team on the attack
					handler.post(new MatchActionAnimation(matchActionImage1,
							R.drawable.matchaction_s1, R.anim.fade_in_out));
					handler.postDelayed(new MatchActionAnimation(matchActionImage2,
							R.drawable.matchaction_s2, R.anim.fade_in_out_slow), matchactionSceneMs);
					handler.postDelayed(new MatchActionAnimation(matchActionImage1,
							Tools.rndElem(matchaction_goals), R.anim.fade_in_out_slow),
							matchactionFadeSlowMs * 2);
					return matchactionFadeMs + 2 * matchactionFadeSlowMs;
				} else {
					afterPenalty = 0;
					justFreekick = 0;
					handler.post(new MatchActionAnimation(matchActionImage1, Tools
							.rndElem(matchaction_goals), R.anim.fade_in_out_slow));
					return matchactionFadeSlowMs;
				}
			} else {
				if (justFreekick == 0 && afterPenalty == 0) {
					// opponent attacks goal
					handler.post(new MatchActionAnimation(matchActionImage1,
							R.drawable.matchaction_o1, R.anim.fade_in_out));
					handler.postDelayed(new MatchActionAnimation(matchActionImage2,
							R.drawable.matchaction_o2, R.anim.fade_in_out_slow), matchactionSceneMs);
					handler.postDelayed(new MatchActionAnimation(matchActionImage1,
							Tools.rndElem(matchaction_goals_opp), R.anim.fade_in_out_slow),
							matchactionFadeSlowMs * 2);
					return matchactionFadeMs + 2 * matchactionFadeSlowMs;
				} else {
					// freekick executed
					afterPenalty = 0;
					justFreekick = 0;
					handler.post(new MatchActionAnimation(matchActionImage1, Tools
							.rndElem(matchaction_goals_opp), R.anim.fade_in_out_slow));
					return matchactionFadeSlowMs;
				}
			}
		} else if (event.isKickoff()) {
			// The kickoff uses a single slow fade-out image, and the wait is two fast fade
			// durations.
			handler.post(new MatchActionAnimation(matchActionImage1, R.drawable.matchaction_k1,
					R.anim.fade_out_slow));
			return matchactionFadeMs * 2;
		} else if (event.isFreekick()) {
			// Marks the free kick so the next shot or goal shows only its outcome; a target id of
			// 0 leaves the marker unset. The third image starts at scene + slow, for example 800 +
			// 2000 = 2800 ms.
			justFreekick = event.getTargetId();
			if (event.getTargetId() == activity.getTeam().getId()) {
				// we execute this freekick
				handler.post(new MatchActionAnimation(matchActionImage1, R.drawable.matchaction_f1,
						R.anim.fade_in_out));
				handler.postDelayed(new MatchActionAnimation(matchActionImage2,
						R.drawable.matchaction_f2, R.anim.fade_in_out), matchactionSceneMs);
				handler.postDelayed(new MatchActionAnimation(matchActionImage1,
						R.drawable.matchaction_f3, R.anim.fade_in_out_slow), matchactionSceneMs
						+ matchactionFadeSlowMs);
			} else {
				// opponent executes it on our goal
				handler.post(new MatchActionAnimation(matchActionImage1,
						R.drawable.matchaction_fo1, R.anim.fade_in_out));
				handler.postDelayed(new MatchActionAnimation(matchActionImage2,
						R.drawable.matchaction_fo2, R.anim.fade_in_out), matchactionSceneMs);
				handler.postDelayed(new MatchActionAnimation(matchActionImage1,
						R.drawable.matchaction_fo3, R.anim.fade_in_out_slow), matchactionSceneMs
						+ matchactionFadeSlowMs);
			}
			return matchactionFadeMs + 2 * matchactionFadeSlowMs;
		} else if (event.isPenalty()) {
			// Marks the penalty for the next shot or goal, and shows one image chosen by the
			// penalty's target.
			afterPenalty = event.getTargetId();
			if (event.getTargetId() == activity.getTeam().getId()) {
				handler.post(new MatchActionAnimation(matchActionImage1, R.drawable.matchaction_p1,
						R.anim.fade_in_out));
			} else {
				// opponent penalty kick
				handler.post(new MatchActionAnimation(matchActionImage1,
						R.drawable.matchaction_po1, R.anim.fade_in_out));
			}
			return matchactionFadeMs;
		} else if (event.isCorner()) {
			if (event.getTargetId() == activity.getTeam().getId()) {
				handler.post(new MatchActionAnimation(matchActionImage1, R.drawable.matchaction_c1,
						R.anim.fade_in_out));
				handler.postDelayed(new MatchActionAnimation(matchActionImage2,
						R.drawable.matchaction_c2, R.anim.fade_in_out), matchactionSceneMs);
			} else {
				handler.post(new MatchActionAnimation(matchActionImage1,
						R.drawable.matchaction_co1, R.anim.fade_in_out));
				handler.postDelayed(new MatchActionAnimation(matchActionImage2,
						R.drawable.matchaction_co2, R.anim.fade_in_out), matchactionSceneMs);
			}
			return matchactionFadeMs * 2;
		} else if (event.isInjury()) {
			// Injury scenes have three images with the same timing and wait as a full attack
			// scene.
			if (event.getTargetId() == activity.getTeam().getId()) {
				handler.post(new MatchActionAnimation(matchActionImage1, R.drawable.matchaction_i1,
						R.anim.fade_in_out));
				handler.postDelayed(new MatchActionAnimation(matchActionImage2,
						R.drawable.matchaction_i2, R.anim.fade_in_out_slow), matchactionSceneMs);
				handler.postDelayed(new MatchActionAnimation(matchActionImage1,
						R.drawable.matchaction_i3, R.anim.fade_in_out_slow), matchactionFadeSlowMs
						* 2);
				return matchactionFadeMs + 2 * matchactionFadeSlowMs;
			} else {
				handler.post(new MatchActionAnimation(matchActionImage1,
						R.drawable.matchaction_iopp1, R.anim.fade_in_out));
				handler.postDelayed(new MatchActionAnimation(matchActionImage2,
						R.drawable.matchaction_iopp2, R.anim.fade_in_out_slow), matchactionSceneMs);
				handler.postDelayed(new MatchActionAnimation(matchActionImage1,
						R.drawable.matchaction_iopp3, R.anim.fade_in_out_slow),
						matchactionFadeSlowMs * 2);
				return matchactionFadeMs + 2 * matchactionFadeSlowMs;
			}
		} else if (event.isFinalWhistle()) {
			// A winner id of 0 shows the r1 image, the user's team id shows v1, and any other id
			// shows l1. The wait is 0, so the row follows at once.
			if (match.getWinnerTeamId() == 0) {
				handler.post(new MatchActionAnimation(matchActionImage1,
						R.drawable.matchaction_r1, R.anim.fadein));
			} else if (match.getWinnerTeamId() == activity.getTeam().getId()) {
				handler.post(new MatchActionAnimation(matchActionImage1,
						R.drawable.matchaction_v1, R.anim.fadein));
			} else {
				handler.post(new MatchActionAnimation(matchActionImage1,
						R.drawable.matchaction_l1, R.anim.fadein));
			}
		}
		// Event kinds without a scene, and the final whistle, return 0, so the worker does not
		// sleep.
		return 0;
	}

	/**
	 * returns a Player entity provided by the webservice in otherPlayers
	 * member if available; otherwise the cached Player entity from
	 * MyPlayersHolder
	 * 
	 * @param pid
	 * @return
	 */
	protected Player getPlayer(long pid) {
		// Searches the preloaded players by id first, then the cached players by id cast to int.
		// It can return null, and every caller here checks for null.
		for (Player p : otherPlayers)
			if (p.getId() == pid)
				return p;
		return MyPlayersHolder.getInstance().findCachedPlayer((int) pid);
	}

	/**
	 * this runnable will be run after finishing displaying all match actions.
	 * 
	 * @param displayCompleteRunnable
	 */
	public void setDisplayCompleteRunnable(Runnable displayCompleteRunnable) {
		// The worker reads this only when it finishes or stops, so it can be set any time before
		// then.
		this.displayCompleteRunnable = displayCompleteRunnable;
	}

	/**
	 * Stays 0 until a prestige row for the user's team has been built.
	 */
	public int getPrestige() {
		return prestige;
	}

	/**
	 * Stays 0 until a payout row for the user's team has been built.
	 */
	public int getPayout() {
		return payout;
	}

	public void stop() {
		// Takes effect at the next per-minute check, and the completion runnable is still posted.
		poisonPill = true;
	}

	/**
	 * Swaps an image view's picture and plays one animation on it. Instances are posted to the
	 * handler, often delayed, to build a scene.
	 */
	private class MatchActionAnimation implements Runnable {

		private final ImageView iv;
		private final int resId;
		int animRes;

		public MatchActionAnimation(ImageView iv, int resId, int animRes) {
			super();
			this.iv = iv;
			this.resId = resId;
			this.animRes = animRes;
		}

		@Override
		public void run() {
			iv.setImageResource(resId);
			Animation anim = AnimationUtils.loadAnimation(activity, animRes);
			// fillAfter keeps the final frame, so a faded-out image stays invisible until the next
			// animation replaces it; the listener does nothing.
			anim.setFillAfter(true);
			anim.setAnimationListener(new SimpleAnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
				}

			});
			iv.startAnimation(anim);
		}

	}
}
