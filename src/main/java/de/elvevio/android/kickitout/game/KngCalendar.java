/*
 * Models the season as a string with one character per day; the character at index day-1 says
 * whether a league, cup or Europacup match falls on that day. The holder starts with a built-in
 * default string, and the base holder's fetchObject hook replaces it with the calendar from the
 * team webservice, kept for an hour. Day numbers are 1-based throughout. Counting, lookup and
 * end-of-season helpers all read getCached, while the tournament getters delegate to the
 * TournamentState given at construction.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

/** Calendar that tells which type of match is played on which days */
public class KngCalendar extends CacheableObjectHolder<String> {

    protected static KngCalendar instance;

    private TournamentState tournamentState;

    public static KngCalendar getInstance() {
        if (instance == null) {
            instance = new KngCalendar(TournamentState.getInstance());
        }
        return instance;
    }

    /**
     * Default calendar, one character per day of the season.
     *
     * Legend: L = league match, P = cup match, E = Europacup match, - = no
     * scheduled match
     */
    private final static String defaultCalendar = "------------L---P--L------L---E--L------L---E--L------L---P--L------L---E--L------L---E--L------L---P--L------L---E--L------L---E--L------L---P--L------L---E--L------L---E--L------L---P--L---E--L------L---E--L---P--L---------------";

    /**
     * The league round on a day is the number of 'L' days from day 1 up to and including that day.
     * In the default calendar day 13 is the first 'L', so day 13 gives 1 and day 12 gives 0.
     */
    public int calcLeagueRoundOnDay(int day) {
        return calcRoundOnDay(day, 'L');
    }

    /**
     * Counts matching characters at indexes 0..day-1, so day 0 or less gives 0; a day past the
     * calendar length throws from charAt.
     */
    protected int calcRoundOnDay(int day, char with) {
        int res = 0;
        for (int i = 1; i <= day; i++) {
            if (getCached().charAt(i - 1) == with) {
                res++;
            }
        }
        return res;
    }

    public int calcCupRoundOnDay(int day) {
        return calcRoundOnDay(day, 'P');
    }

    public int calcEurocupRoundOnDay(int day) {
        return calcRoundOnDay(day, 'E');
    }

    public int getTotalDays() {
        return getCached().length();
    }

    /**
     * Weeks start at day 1: day 7 gives week 1, and day 8 gives 7/7+1 = 2.
     */
    public static int calcWeek(int dayOfSeason) {
        int i = (dayOfSeason - 1) / 7 + 1;
        return i;
    }

    public static int calcWeekday(int dayOfSeason) {
        // Weekday 1..7 counted from the first day of the season, not a calendar weekday: day 8
        // gives 7%7+1 = 1.
        int res = (dayOfSeason - 1) % 7 + 1;
        return res;
    }

    public boolean isLastDayOfSeason(int dayOfSeason) {
        return dayOfSeason == getCached().length();
    }

    public boolean hasAnyScheduledMatchOnDay(int dayOfSeason) {
        return hasLeagueOnDay(dayOfSeason) || hasCupOnDay(dayOfSeason) || hasEurocupOnDay(dayOfSeason);
    }

    public boolean hasEurocupOnDay(int dayOfSeason) {
        return hasMatchOnDay(dayOfSeason, 'E');
    }

    public boolean hasCupOnDay(int dayOfSeason) {
        return hasMatchOnDay(dayOfSeason, 'P');
    }

    public boolean hasLeagueOnDay(int dayOfSeason) {
        return hasMatchOnDay(dayOfSeason, 'L');
    }

    private boolean hasMatchOnDay(int dayOfSeason, char tournament) {
        return getCached().charAt(dayOfSeason - 1) == tournament;
    }

    public KngCalendar(TournamentState state) {
        super();
        this.tournamentState = state;
        // Seeds the cache with the default so lookups work before any fetch has succeeded.
        super.cachedObject = defaultCalendar;
    }

    public Tournament getMyCurrentLeague() {
        return tournamentState.getMyCurrentTournament(TournamentState.TournamentType.LEAGUE);
    }

    public Tournament getMyCurrentLeagueCup() {
        return tournamentState.getMyCurrentTournament(TournamentState.TournamentType.CUP);
    }

    public Tournament getMyCurrentEuropaCup() {
        return tournamentState.getMyCurrentTournament(TournamentState.TournamentType.EUROCUP);
    }

    public int getNextLeagueRound(int teamId) {

        Match match = tournamentState.findMyNextTournamentMatch(teamId);
        if (match == null) {
            return 0;
        }
        return match.getRound();
    }

    /**
     * Checks league, then cup, then Europacup. Each day has one character, so at most one branch
     * matches, and a '-' day gives null.
     */
    public Tournament getTodaysTournament(int dayOfSeason, int week) {
        if (hasLeagueOnDay(dayOfSeason)) {
            return getMyCurrentLeague();
        } else if (hasCupOnDay(dayOfSeason)) {
            return getMyCurrentLeagueCup();
        } else if (hasEurocupOnDay(dayOfSeason)) {
            return getMyCurrentEuropaCup();
        }
        return null;
    }

    @Override
    protected String fetchObject() throws ConnectivityException {
        return TeamCsvWebservice.getInstance().getKngCalendar(LoginTokenProvider.get());
    }

    @Override
    protected int getTtlSec() {
        // Cache lifetime in seconds: 60 * 60, one hour.
        return 60 * 60;
    }

    public int calcDaysUntilFirstLeagueMatch(int currentDayOfSeason) {
        // The result is negative once the first league day has passed. If the calendar has no 'L',
        // indexOf gives -1 and the first day is taken as 0.
        return findDayOfFirstMatch('L') - currentDayOfSeason;
    }

    private int findDayOfFirstMatch(char match) {
        int i = 1 + getCached().indexOf(match);
        return i;
    }

    public boolean hasLeagueCupInNextDays(int currentDayOfSeason, int days) {
        // The window is inclusive at both ends, so days+1 days are checked; days beyond the
        // calendar end are skipped by the length check.
        for (int i = currentDayOfSeason; i <= currentDayOfSeason + days; i++) {
            if (i - 1 < getCached().length() && getCached().charAt(i - 1) == 'P') {
                return true;
            }
        }
        return false;
    }

    public String getCalendar() {
        // Returns null when nothing is cached, since instanceof is false for null.
        if (!(getCached() instanceof String)) {
            return null;
        }
        return getCached();
    }

    public boolean isNearEndOfSeason(int day) {
        // True when fewer than 11 days remain after the given day, e.g. day 190 of a 200-day
        // calendar leaves 10.
        return getCached().length() - day < 11;
    }

}
