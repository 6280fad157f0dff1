/*
 * Builds the list of status hints shown for a team and returns it sorted so the highest priority
 * comes first. gatherTeamInfos reads the game state, the tournament state, the activity and
 * several singleton caches (players, inventory, messages, news, achievements, tournament web
 * service). It appends one TeamInfo for each condition that holds. Countdown, offer, tournament
 * and season entries are left out when omitTimedInfos is true. Connectivity failures in the news
 * and tournament lookups are caught, so the other hints are still returned.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.ManagedNews;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamInfo;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.Weekday;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TeamInfoManager {


	private BaseKickitoutActivity activity;
	private GameState gameState;
	private TournamentState tournamentState;
	/**
	 * Used only to pick one nearly completed achievement at random, so two calls can show
	 * different achievements.
	 */
	private Random rnd = new Random();

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, so a tournament gets a watch hint only during the last 30
	 * minutes before its start.
	 */
	public static final int GREAT_TOURNAMENT_TO_WATCH_SHOWN_BEFORE_START_MS = 30 * 60 * 1000;

	public TeamInfoManager (GameState gameState, TournamentState tournamentState, BaseKickitoutActivity activity) {
		super();
		this.gameState = gameState;
		this.tournamentState = tournamentState;
		this.activity = activity;
	}


	/**
	 * Priorities are plain ints compared at the end, where larger sorts first. For example, an
	 * invalid squad at 200 sorts above a kickoff countdown at 99. The team argument supplies
	 * level, cash, day and scenario, while other data comes from the singletons.
	 */
	public List<TeamInfo> gatherTeamInfos (Team team, boolean omitTimedInfos) {
		List<TeamInfo> infos = new ArrayList<TeamInfo>();

		Log.d("KiO", "gathering team infos...");
		
		Match nextMatch = gameState.getCurrentMatch();
		// Only a current match that has not yet been played gets a countdown entry.
		if (nextMatch != null && nextMatch.isPlayed() == false && !omitTimedInfos) {
			Team home = activity.getTeam1(nextMatch);
			Team away = activity.getTeam2(nextMatch);
			infos.add(new TeamInfo(
					nextMatch, 
					activity.getString(R.string.countdownUntilKickoff)+": "+home.getName()+" - "+away.getName(), 
					99));
		}
		if (gameState.isCurrentlyOfferingFriendly() && !omitTimedInfos) {
			infos.add(new TeamInfo(R.drawable.menuicon_play_buddies, activity.getString(R.string.pendingOffer), 99));
		}
		Tournament nextTournament = tournamentState.getCurrentTournament();

		if (nextTournament != null && !omitTimedInfos) {
			nextTournament.getTrophyName();

			if (activity.isKng()) {
				KngCalendar kcal = new KngCalendar(tournamentState);
				// The tournament matches are refreshed before getMyNextMatch runs, so that lookup
				// works on the updated matches.
				activity.updateCurrentTournamentMatches();
				int resId = R.drawable.menuicon_play_tournament;
				Match m = activity.getMyNextMatch(kcal.getMyCurrentLeague());
				if (m != null) {
					// resId changes only for league tournaments and is used only by the league cup
					// entry below.
					if (!nextTournament.isKO())
						resId = R.drawable.menuicon_league;
					Team team2 = null;
					// The opponent is whichever side is not the activity's own team.
					if (m.getTeam1Id() == activity.getTeam().getId()) 
						team2 = activity.getTeam2(m);
					else 
						team2 = activity.getTeam1(m);

					String info = activity.getPairing(m) +" ("+m.getRound()+".)";
					infos.add(new TeamInfo(team2,  nextTournament.getName()+" - "+activity.getString(R.string.nextMatch)+": "+info, 99));
				}
				// Needs both a cup within the next 4 days and a current weekday of 3 or less; the
				// entry always names weekday 3 as the match day.
				if (kcal.hasLeagueCupInNextDays(team.getDay(), 4)) {
					Tournament cup = kcal.getMyCurrentLeagueCup();
					if (cup != null && KngCalendar.calcWeekday(team.getDay()) <= 3)
						infos.add(new TeamInfo(resId,  cup.getName()+" - "+activity.getString(R.string.nextMatch)+": "+GUITools.formatWeekday(3), 100));
				}
			} else {
				// Outside the Kng mode, any current tournament yields only a generic participation
				// hint.
				infos.add(new TeamInfo(R.drawable.menuicon_play_tournament, activity.getString(R.string.participatingInTournament), 99));
			}


		} 

		// The friendly lock takes precedence, and the tournament lock shows only when the friendly
		// lock is 0 or less. $m receives the minutes, for example 15 gives "15".
		if (gameState.getLeagueFriendlyLockMinutes() > 0) {
			String s = activity.getResources().getString(R.string.leagueFriendlyLock).replace("$m", Integer.toString(gameState.getLeagueFriendlyLockMinutes()));
			infos.add(new TeamInfo(R.drawable.menuicon_play_league,s,90));
		}  else if (gameState.getLeagueTournamentLockMinutes() > 0) {
			String s = activity.getResources().getString(R.string.leagueTournamentLock).replace("$m", 
					Integer.toString(gameState.getLeagueTournamentLockMinutes()));
			infos.add(new TeamInfo(R.drawable.menuicon_play_league,s,90));
		}


		// The latest message's localized subject is appended after a colon; without a latest
		// message only the unread count is shown.
		if (gameState.getUnreadMessagesCount()>0) {
			TeamMessage tm = MessagesHolder.getInstance().getLatestMessage();
			String s = "";
			if (tm != null) {
				s = ": "+GUITools.getLocalizedMessageSubject(activity, tm.get("subject"));
			}
			infos.add(new TeamInfo(R.drawable.menuicon_messages,activity.getString(R.string.newMessages).replace("$n", 
					Integer.toString(gameState.getUnreadMessagesCount()))+s,10));
		}
		if (activity.getMyClan() !=  null && gameState.isNewChatMessage(activity.getMyClan().getAbbreviation())) {
			infos.add(new TeamInfo(R.drawable.clans, activity.getString(R.string.clan_chat_new_message),25));
		}

		if (!gameState.getNewBuddyChats().isEmpty()) {			
			// Only the first chat partner in the set's iteration order gets an entry, and "..."
			// stands in when that team is not cached.
			long tid = gameState.getNewBuddyChats().iterator().next();
			Team partner = TeamsCache.getInstance().getCachedTeam(tid);
			infos.add(new TeamInfo(R.drawable.buddy_chat, activity.getString(R.string.buddy_chat_new_message).replace("$n", (partner==null?"...":partner.getName())),tid,26));
		}
		
		// Both conditions must hold. $l is the next level, for example level 7 shows 8.
		if (team.calcNextLevelProgress()>70 && team.calcPrestigeUntilNextLevel() < 50) {
			infos.add(new TeamInfo(R.drawable.level_up, getString(R.string.level_info)
			.replace("$p", Integer.toString(team.calcPrestigeUntilNextLevel()))
			.replace("$l", Integer.toString(team.calcLevel()+1)),30));
		}
		
		if (MyPlayersHolder.getInstance().canHaveAnotherPlayer() == false) {
			infos.add(new TeamInfo(R.drawable.secretary_small, getString(R.string.warn_playermax),10));
		}
		// Any count other than exactly 11, more or fewer, gets priority 200, the largest fixed
		// value in this method.
		if (MyPlayersHolder.getInstance().countSetupPlayers()!=11) {
			infos.add(new TeamInfo(R.drawable.secretary_small, getString(R.string.warn_squad_invalid)
					+ "(" + MyPlayersHolder.getInstance().countSetupPlayers() + ")",200));
		}
		// The cash-flow warning applies only outside the Kng mode and only below 100,000,000 cash.
		if (TransactionsHolder.getInstance().calcCashPerMatch() < 0 
				&& team.getCash() < 100000000 
				&& !activity.isKng()) {
			infos.add(new TeamInfo(R.drawable.secretary_small, getString(R.string.warn_cash_flow), 10));
		}		
		int setupAveHealth = MyPlayersHolder.getInstance().calcSetupPlayersAverageHealth();
		// An average of 0 is skipped, so only values from 1 to 80 trigger the low-health hint.
		if (setupAveHealth > 0 && setupAveHealth <= 80) {
			infos.add(new TeamInfo(R.drawable.health_critical, getString(R.string.msg_low_health),40));
		}
		// Specials keep their own priority and carry no text.
		List<Special> specials = activity.loadSpecials();
		if (!specials.isEmpty()) {

			for (Special s:specials) {
				TeamInfo ti = new TeamInfo(s, "", s.getPriority());				
				infos.add(ti);
			}			
		}
		// Any exception while loading or iterating news is only logged, and news entries added
		// before the failure stay in the list.
		try {

			List<KioNews> newsList = KioNewsHolder.getInstance().get();

			if (!newsList.isEmpty()) {
				for (KioNews n:newsList) {
					// News already marked read in the setting "read_news_<id>" drops to priority
					// 8.
					TeamInfo ti = new TeamInfo(n, "", activity.getBooleanSetting("read_news_"+n.getId())?8:n.getPriority());				
					infos.add(ti);
				}
			}
		} catch (Exception e) {
			Log.d("KiO", "could not load news: ", e);
		}

		int puTypeAmount = CachedInventory.getInstance().countInventoryEntityByType("Coach Pullover");
		if (puTypeAmount>0) {
			// The hint appears only when at least one pullover is owned but none is active.
			if (!CachedInventory.getInstance().hasActivePullover()) {
				infos.add(new TeamInfo(R.drawable.coach_pullover, 
						getString(R.string.coach_pullover_activated_descr), 4));	
			}
		}
		
		if (KickItOutApplication.getInstance().isXmas()) {
			infos.add(new TeamInfo(R.drawable.secretary_xmas, getString(R.string.merry_xmas), 35));
		}

		InventoryEntity debt = CachedInventory.getInstance().findInventoryEntityByType("Debt");
		if (debt != null) {
			// opt1 must parse as an int, otherwise NumberFormatException leaves this method.
			int debtAmount = Integer.parseInt(debt.get("opt1"));
			// Cash strictly above the debt shows the amount; equal or lower cash shows the warning
			// instead.
			if (team.getCash() > debtAmount) {
				String s = activity.getResources().getString(R.string.debt_descr).replace("$d", GUITools.formatPrice(debtAmount));
				infos.add(new TeamInfo(CachedInventory.getInstance().findInventoryEntityByType("Debt"),s, 10));
			} else {
				infos.add(new TeamInfo(CachedInventory.getInstance().findInventoryEntityByType("Debt"),
						getString(R.string.warn_debt), 10));
			}
		}

		// players
		for (Player player : MyPlayersHolder.getInstance().getCachedPlayers()) {
			// One player can produce several entries, for example health 20 adds both the
			// low-health (5) and injury (11) entries.
			if (player.resignsNextBirthday()) {
				infos.add(new TeamInfo(player, getString(R.string.resignesSoon),7));
			}
			if (player.getInDays()<=1) {
				infos.add(new TeamInfo(player, getString(R.string.newplayer),5));
			}
			// Matches exactly 100 goals only, not more.
			if (player.getGoals() == 100) {
				infos.add(new TeamInfo(player, getString(R.string.scored100Goals),2));
			}
			if (player.getHealth() < 80) {
				infos.add(new TeamInfo(player, getString(R.string.lowhealth),5));
			}
			if (player.getHealth() < 29) {
				infos.add(new TeamInfo(player, getString(R.string.injury),11));
			}
			if (player.getCurrentTransferFee() > 0) {
				infos.add(new TeamInfo(player, getString(R.string.onTranferListFor)+" "+player.getCurrentTransferFee(),2));
			}
			if (player.canImprove()) {
				String txt = getString(R.string.canImprove)
				.replace("$s", player.getQuality())
				.replace("$p", player.calcMaxImprove());
				infos.add(new TeamInfo(player, txt,2));
			}

		}
		
		// The opponent is team1 unless team1 is this team. A missing name or "?" is resolved
		// through TeamsCache.getTeamNow.
		List<Match> nextMatches = activity.getNextLeagueMatches(1);
		if (nextMatches != null && !nextMatches.isEmpty()) {
			Match next = nextMatches.get(0);
			String s = getString(R.string.next_league_match)
					.replace("$t", GUITools.formatTimespan(activity, next.getCountdownSeconds()));

			Team foe = activity.getTeam1(next);
			if (foe != null && foe.getId() == team.getId())
				foe = activity.getTeam2(next);
			
			if (foe != null) {
				Team opp = "?".equals(foe.getName()) || foe.getName() == null?TeamsCache.getInstance().getTeamNow(foe.getId()):foe;
				s = s.replace("$n", opp.getName());
				infos.add(new TeamInfo(R.drawable.kio_champion_trophy, s, 5));
			}
			
			// Only for home matches, the traffic amount is reduced by whole minutes until kickoff,
			// for example 500 with 1,230 s left gives 500 - 20 = 480. It is stored on the
			// GameState singleton, not the injected gameState field.
			if (next.getTeam1Id() == team.getId()) {
				int amount = activity.calcTrafficAmount(next)-(next.getCountdownSeconds()/60);
				GameState.getInstance().setTrafficAmount(amount);
			}
		}

		// best goalgetter
		Player bgg = MyPlayersHolder.getInstance().getBestGoalgetter();
		if (bgg != null) {
			infos.add(new TeamInfo(bgg, getString(R.string.goalgetter)+" ("+bgg.getGoals()+")", 1));
		}

		List<Achievement> all = AchievementsHolder.getInstance().getCached();
		List<Achievement> filteredAchievements = new ArrayList<Achievement>();
		for (Achievement ach:all) {
			// For example next = 50 gives round(40.0) = 40, so a counter of 41 or more qualifies
			// unless the id is listed in Settings.ACHIEVEMENTS_EXCLUDED_FROM_TEAMINFO_BOX.
			if (ach.getNext() > 0 &&
					ach.getCounter() > Math.round(ach.getNext() * 0.8) &&
					! Arrays.asList(Settings.ACHIEVEMENTS_EXCLUDED_FROM_TEAMINFO_BOX).contains(ach.get("id"))) {
				filteredAchievements.add(ach);
			}
		}
		if (!filteredAchievements.isEmpty()) {
			Achievement a = filteredAchievements.get(rnd.nextInt(filteredAchievements.size()));
			// For example id "First Win" becomes "achievement_first_win". Its $c takes the next
			// target, and that text fills $n of the outer string.
			String name = "achievement_"+a.get("id").toLowerCase(Locale.ENGLISH).replace(" ", "_");
			infos.add(new TeamInfo(a, getString(R.string.nearly_achievement).replace("$n", getString(name).replace("$c", Long.toString(a.getNext()))), 10));			
		}

		// recommend great tournament (watch game!)
		// get upcoming UC or GC tournament, see if it's about to start. if yes, show hint
		try {
			// Only the first UC and GC tournament is checked, and it must start strictly within
			// (0, 30 min), for example 600,000 ms ahead. A ConnectivityException from the UC
			// lookup also skips the GC check.
			List<Tournament> ucTournaments = TournamentCsvWebservice.getInstance().getUCTournaments(1, 0);
			if (!ucTournaments.isEmpty()) {
				Tournament ucTournament = ucTournaments.get(0);
				if (ucTournament.getStartDate() != null) {
					long msUntilStart = ucTournament.getStartDate().getTime() - new Date().getTime();
					if (msUntilStart<GREAT_TOURNAMENT_TO_WATCH_SHOWN_BEFORE_START_MS
							&& msUntilStart > 0) {
						infos.add(new TeamInfo(ucTournament, getString(R.string.watch_tournament)
								.replace("$n", ucTournament.getName()), 20));	
					}
				}
			}

			List<Tournament> gcTournaments = TournamentCsvWebservice.getInstance().getGCTournaments(1, 0);
			if (!gcTournaments.isEmpty()) {
				Tournament gcTournament = gcTournaments.get(0);
				if (gcTournament != null && gcTournament.getStartDate() != null) {
					long msUntilStart = gcTournament.getStartDate().getTime() - new Date().getTime();
					if (msUntilStart<GREAT_TOURNAMENT_TO_WATCH_SHOWN_BEFORE_START_MS
							&& msUntilStart > 0) {
						infos.add(new TeamInfo(gcTournament, getString(R.string.watch_tournament)
								.replace("$n", gcTournament.getName()), 20));	
					}
				}
			}
		} catch (ConnectivityException e) {
			// fail silently
		}

		// The three season hints are exclusive, checked in this order: last day (150), near season
		// end (20), then pre-season (15) with $d as days until the first league match.
		if (activity.isKng() && !omitTimedInfos) {
			// season and scenario
			if (KngCalendar.getInstance().isLastDayOfSeason(team.getDay()) &&
					activity.allowsSeasonChange()) {
				infos.add(new TeamInfo(Weekday.byOrdinal(KngCalendar.calcWeekday(team.getDay())),
						getString(R.string.lastSeasonDay), 
						150));
				
			}
			else if (KngCalendar.getInstance().isNearEndOfSeason(team.getDay()) &&
					activity.allowsSeasonChange()) {
				infos.add(new TeamInfo(Weekday.byOrdinal(KngCalendar.calcWeekday(team.getDay())),
						getString(R.string.seasonEnd), 
						20));
			} else if (KngCalendar.getInstance().calcDaysUntilFirstLeagueMatch(team.getDay())>0) {
				infos.add(new TeamInfo(R.drawable.secretary,getString(R.string.preSeasonInfo)
						.replace("$d",Integer.toString(KngCalendar.getInstance().calcDaysUntilFirstLeagueMatch(team.getDay()))), 15));
			}
			// Any scenario other than "career" shows its name and description, cut down to 150
			// characters.
			if (!"career".equals(team.getScenario())) {
				String scenarioInfo = getString("scenario_"+team.getScenario())+": "+getString("scenario_"+team.getScenario()+"_descr");
				scenarioInfo = GUITools.abbreviate(scenarioInfo, 150);
				infos.add(new TeamInfo(activity.getCurrentScenario(), scenarioInfo, 50));
			}
		} else if (CachedInventory.getInstance().calcTotalUpkeep() > 0
				&& team.getCash() < 100000000) {
			// The upkeep hint is reached when the Kng branch above is skipped, which means outside
			// Kng or with omitTimedInfos set, and only below 100,000,000 cash.
			infos.add(new TeamInfo(R.drawable.secretary_small, getString(R.string.total_upkeep) + ": "
					+ GUITools.formatPrice(CachedInventory.getInstance().calcTotalUpkeep()), 2));
		}
		try {
		ManagedNews lm = ManagedNewsHolder.getInstance().get();
		if (lm != null) {
			String message = lm.getNews();
			String resName = lm.getImg();
			lm.getBanner();
			
			if (!TextUtils.isEmpty(resName) && !TextUtils.isEmpty(message)) {
				// The image is resolved by name in the package de.elvevio.android.kickngoal, and
				// getIdentifier yields 0 when no such drawable exists. Both the image name and the
				// message must be non-empty.
				infos.add(new TeamInfo(activity.getResources().getIdentifier(resName, "drawable", "de.elvevio.android.kickngoal"), message,60));
			}
		}
		} catch (ConnectivityException e) {
			// fail silently
		}
		// highest priority first
		Collections.sort(infos, new Comparator<TeamInfo>() {

			// Returns i2 minus i1, so larger priorities come first. Collections.sort is stable, so
			// equal priorities keep their insertion order.
			public int compare(TeamInfo i1, TeamInfo i2) {
				return  (i2.getPriority() - i1.getPriority());			
			}			
		});
		return infos;
	}

	private String getString(int resId) {
		return activity.getString(resId);
	}
	/**
	 * Used for resource names built at runtime, such as the achievement and scenario keys.
	 */
	private String getString(String resId) {
		return activity.getString(resId);
	}

}
