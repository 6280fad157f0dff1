/*
 * Tracks the player's current tournament and its match list as a process-wide singleton, and
 * answers whether a team is still in contention and what its next match is. setCurrentTournament
 * records the outgoing tournament as recently left, clears the dropout flag on change, appends the
 * new one to the running list persisted with Paper, and notifies the change listener outside the
 * lock. stillInTournament copies the tournament and matches under the shared lock and evaluates
 * that copy.
 */
package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.OnLongChangeListener;
import de.elvevio.android.transport.ConnectivityException;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TournamentState {

  /**
   * Serves both as the Paper book name and as the key inside it, so the running tournaments live
   * in one entry.
   */
  private static final String RUNNING_TOURNAMENTS = "RUNNING_TOURNAMENTS";

  /**
   * Cached/stored version of tournament
   */
  private List<Match> currentTournamentMatches = new ArrayList<Match>();

  /**
   * Last seen tournament closing winner.
   */
  public int lastTournamentWinner = 0;

  /**
	 * Timestamp when the current tournament was set.
	 */
	private long setTimestamp = 0;

  /**
   * Updated only when a non-null tournament is set, so it keeps the last real id after the current
   * tournament is cleared.
   */
  private int lastTournamentId;

	/**
	 * Ids are appended on each switch away from a tournament; duplicates are possible and nothing
	 * here removes them.
	 */
	private List<Long> leftTournaments = new ArrayList<Long>();
	private OnLongChangeListener tournamentStatusChangeListener;
	/**
	 * Lock guarding currentTournament and currentTournamentMatches in the setters,
	 * stillInTournament and refreshTournament.
	 */
	private String synchronizer="S";

	public enum TournamentType {
	  LEAGUE,
    CUP,
    EUROCUP,
    ANY
  }

	private Tournament currentTournament;
	/**
	 * When true, stillInTournament reports false for any tournament that has matches;
	 * setCurrentTournament clears it whenever a different Tournament object is set.
	 */
	private boolean dropoutStatus;

  public TournamentState() { }

  public static TournamentState getInstance() {
	  return instance;
	}

  public void setDropoutStatus(boolean dropoutStatus) {
	  this.dropoutStatus=dropoutStatus;
	}


	/** Returns the number of matches in current tournament
	 *  in given round.
	 * @param tournamentRound
	 * @return
	 */
	public int countMatchesInCurrentTournamentRound(int tournamentRound){
	  int cnt=0;
	  for(Match t:this.currentTournamentMatches)
	    if(t.getRound() == tournamentRound)
	      cnt++;
	  return cnt;
	}

  /**
	 * Find the next tournament match of user using locally stored
	 * tournament copy.
	 *
	 * @return
	 */
	public Match findMyNextTournamentMatch(int teamId) {
    // List order decides which match counts as next; the result is null when all of the team's
    // matches are played or it has none.
    for(Match t:this.currentTournamentMatches) {
      if(t.getTeam1Id()==teamId || t.getTeam2Id()==teamId) {
        if(t.isPlayed())
          continue;
        return t;
      }
    }
    return null;
  }

	/**
	 * Returns if team is in a tournament that was not lost yet.
	 * For leagues always true, for knockout only after a win
	 * in last round.
	 * Uses local copy of tournament state
	 * @return
	 */
	public boolean stillInTournament(int teamId) {

	  // An empty match list counts as still in; a null list falls through and reaches the same
	  // result at the snapshot check below.
	  if(this.currentTournamentMatches!=null && this.currentTournamentMatches.size()==0) {
	    return true;
	  }

	  Tournament currentTournament2=null;
	  List<Match> currentTournamentMatches2=null;

	  // sync local copy
	  synchronized(synchronizer){
  	  if(this.currentTournament!=null && this.currentTournamentMatches!=null && this.currentTournamentMatches.size()>0) {
  	    // Snapshot taken under the lock so the checks below work on one consistent view even if
  	    // another thread replaces the tournament or the match list.
  	    currentTournament2 = new Tournament(this.currentTournament.getMapCopy());
  	    currentTournamentMatches2 = new ArrayList<Match>();
  	    currentTournamentMatches2.addAll(this.currentTournamentMatches);
  	  }
	  }

	  if(currentTournament2==null || currentTournamentMatches2==null || currentTournamentMatches2.size()==0)
	    return true;

	  // Dropout wins over every type rule, leagues included.
	  if(dropoutStatus==true)
		  return false;

	  if(currentTournament2.getType()!=null && currentTournament2.getType().startsWith("LEAGUE"))
	    return true;

	  // Walks the team's matches in list order: the first unplayed one means still in, a lost one
	  // means out, and a draw or win moves on; if none decides, the method ends with true.
	  if("KO".equals(currentTournament2.getType())) {
  	  for(Match t:currentTournamentMatches2) {
  	    if(t.getTeam1Id()==teamId || t.getTeam2Id()==teamId) {
  	      if(t.isPlayed()==false)
  	        return true;
  	      if(t.getTeam1Id()==teamId && t.getGoals1()<t.getGoals2())
  	        return false;
  	      if(t.getTeam2Id()==teamId && t.getGoals1()>t.getGoals2())
  	          return false;
  	    }
  	  }
	  }

	  if("KO_REMATCH".equals(currentTournament2.getType())) {
      // Becomes one past the highest round with any played match, e.g. rounds 1 and 2 played gives
      // 3; with nothing played it stays 1.
      int lastPlayedRound=1;

      for(int round=1; round<=currentTournament2.getRounds(); round++) {
        for(Match t:currentTournamentMatches2) {
          if(t.getRound()==round && t.isPlayed() && round+1>lastPlayedRound)
            lastPlayedRound=round+1;
        }
      }

      // a match without both teams in the next round means the round is still being built
      boolean isLastRound=true;
      for(Match t:currentTournamentMatches2) {
        if(t.getRound() == lastPlayedRound) {
          if(t.getTeam1Id()==0 || t.getTeam2Id()==0)
            isLastRound=false;
          if(t.getTeam1Id()==teamId || t.getTeam2Id()==teamId) {
            return true;
          }
        }
      }
      // Reached when the team has no match in that round; if every match there has both teams, or
      // no match carries that round number (e.g. after the final), the result is false.
      if(isLastRound)
        return false;
    }

	  return true;
	}

	/**
	 *
	 * @param currentTournament
	 */
	public void setCurrentTournament(Tournament currentTournament) {

	  synchronized (synchronizer) {
  		// The outgoing tournament is recorded as left before it is replaced by a different one.
  		if(this.currentTournament==null || currentTournament==null || this.currentTournament.getId()!=currentTournament.getId())
  			addCurrentAsRecentlyLeftTournament();

  		// Compares references, so setting a freshly loaded object with the same id also clears
  		// dropout without recording a left tournament.
  		if(currentTournament!=this.currentTournament)
  			this.dropoutStatus=false;

  		this.currentTournament = currentTournament;

  		List<Tournament> myRunningTournaments = getMyRunningTournaments();
  		if(myRunningTournaments==null) {
        myRunningTournaments=Arrays.asList(currentTournament);
      } else if (!myRunningTournaments.contains(currentTournament)) {
        // Copied because the stored list may be the immutable empty default from
        // getMyRunningTournaments, which would reject add.
        myRunningTournaments=new ArrayList<Tournament>(myRunningTournaments);
        myRunningTournaments.add(currentTournament);
        setMyRunningTournaments(myRunningTournaments);
      }

  		setTimestamp = System.currentTimeMillis();

  		if(this.currentTournament!=null) {
        lastTournamentId = currentTournament.getId();
      }
	  }

		// inform listener
		if(tournamentStatusChangeListener!=null) {
		  // Called after the lock is released, passing 0 when the tournament was cleared.
		  tournamentStatusChangeListener.onChangeLong(currentTournament==null?0:currentTournament.getId());
		}

	}

  public Tournament getCurrentTournament() {
    return currentTournament;
  }

  public void refreshTournament() {
    Tournament t2 = null;
    try{
      // Fetched outside the lock; on a connectivity failure t2 stays null and the current
      // tournament is kept.
      t2=TournamentCsvWebservice.getInstance().getTournamentById(currentTournament.getId());
    } catch(ConnectivityException e) {
      Log.w("KiO", "could not refresh tournament");
    }
    synchronized(synchronizer) {
      // Replaced only if the current tournament was not cleared meanwhile; assigned directly, so
      // dropout, running list and listener are left untouched.
      if(currentTournament!=null && t2!=null)
        currentTournament=t2;
    }
  }

  public int getLastTournamentId() {
    return lastTournamentId;
  }

	public List<Match> getCurrentTournamentMatches(){
	  synchronized(synchronizer) {
  	  // Returns the live list, not a copy; the lock only covers reading the field.
  	  return currentTournamentMatches;
	  }
	}

	public void setCurrentTournamentMatches(List<Match> ms){
    synchronized(synchronizer) {
      this.currentTournamentMatches=ms;
      if(currentTournament!=null) {
  	    if(currentTournament.isKO()) {
  	    } else if(currentTournament.isKORematch()) {

  	    }
      }
	  }
	}

	/**
	 * Adds the just left tournament so it will not
	 * be joined automatically right after leaving.
	 */
	public void addCurrentAsRecentlyLeftTournament() {
	  if(currentTournament!=null)
		  leftTournaments.add(Long.valueOf(currentTournament.getId()));
	}

	/**
	 * Returns if tournament is in last tournaments left.
	 * @param id
	 * @return
	 */
	public boolean isTournamentLeftRecently(long id){
		// The long is boxed to Long for the lookup, matching the Long values stored by
		// addCurrentAsRecentlyLeftTournament.
		return leftTournaments.contains(id);
	}

	  public void setTournamentStatusChangeListener(OnLongChangeListener listener) {
		  this.tournamentStatusChangeListener=listener;
		}


  private static final TournamentState instance = new TournamentState();

  /**
   * Finds the next unplayed match of my team and sets it as current match.
   * @param myTeamId
   */
  public void startTournamentMatch(long myTeamId) {

    if(currentTournament == null)
      return;

    Match myTeamMatch = null;

    List<Match> list = new ArrayList<Match>(currentTournamentMatches);

    for (Match match : list) {
      if (match.isPlayed())
        continue;

      if(match.getTeam1Id()==myTeamId||match.getTeam2Id()==myTeamId) {
        myTeamMatch = match;
        break;
      }
    }

    // Passes null when the team has no unplayed match in the list.
    GameState.getInstance().setCurrentMatch(myTeamMatch);

  }

  /**
   * Stores the player's running tournaments locally.
   * @param tournaments
   */
  public void setMyRunningTournaments(List<Tournament> tournaments) {
    Paper.book(RUNNING_TOURNAMENTS).write(RUNNING_TOURNAMENTS, tournaments);
  }

  /**
   * Get locally stored running tournaments
   * @return running tournaments
   */
  public List<Tournament> getMyRunningTournaments() {
    return Paper.book(RUNNING_TOURNAMENTS).read(RUNNING_TOURNAMENTS, Collections.<Tournament>emptyList());
  }

  /**
   * Reads the stored list on each loop; CUP wants a plain knockout and EUROCUP a knockout with
   * rematches, told apart by whether the name contains "euro" in any case, while ANY takes the
   * first stored tournament or null.
   */
  public Tournament getMyCurrentTournament(TournamentType type) {
    switch(type) {
      case LEAGUE:
        for(Tournament running: getMyRunningTournaments()) {
          if(running != null && running.isLeague()) {
            return running;
          }
        }
        break;
      case CUP:
        for(Tournament running: getMyRunningTournaments()) {
          if(running != null && running.isKO() && !running.getName().toLowerCase().contains("euro")) {
            return running;
          }
        }
        break;
      case EUROCUP:
        for(Tournament running: getMyRunningTournaments()) {
          if(running != null && running.isKORematch() && running.getName().toLowerCase().contains("euro")) {
            return running;
          }
        }
        break;
      case ANY:
        return getMyRunningTournaments().isEmpty() ? null : getMyRunningTournaments().get(0);
      default:
        return null;
    }

    return null;
  }

  public void reset() {
    // Clears only the stored running list and the current tournament; matches, dropout flag and
    // left ids keep their values.
    setMyRunningTournaments(new ArrayList<Tournament>());
    this.currentTournament = null;
  }

}
