package de.elvevio.android.kickitout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.TeamInfoManager;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamInfo;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.ui.AchievementViewProvider;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import io.paperdb.Paper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseKickitoutActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

   protected GameState gameState;
   protected Team team;
   private long teamInfosLastUpdate;
   /**
    * Starts as an immutable empty list, so nothing may add to it before updateTeamInfosAsync
    * replaces it with the cached list.
    */
   protected List<TeamInfo> teamInfos = Collections.emptyList();
   /**
    * Created while the activity is constructed, so delayed messages and face loading are posted
    * back to that same thread.
    */
   private Handler handlerB = new Handler();
   protected final TournamentState tournamentState = TournamentState.getInstance();

   /**
    * Same as the View overload below, but looks the button up by id.
    */
   protected void bindAnimatedButton(int buttonId, final Class<? extends Activity> target) {
      bindAnimatedButton(buttonId, () -> startActivity(new Intent(BaseKickitoutActivity.this, target)));
   }

   public void bindAnimatedButton(View button, final Class<? extends Activity> target) {
      bindAnimatedButton(button, new Runnable() {
         @Override
         public void run() {
            final Intent intent = new Intent(BaseKickitoutActivity.this, target);
            startActivity(intent);
         }
      });
   }

   public void bindClick(View button, final Runnable runnable) {
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            runnable.run();
         }
      });
   }

   /**
    * Unlike bindAnimatedButton, this uses a plain click listener with no animation.
    */
   public void bindActivity(View button, final Class<? extends Activity> target) {
      bindClick(button, new Runnable() {
         @Override
          public void run() {
             final Intent intent = new Intent(BaseKickitoutActivity.this, target);
             startActivity(intent);
          }
       });
   }

   /**
    * onFinishRunnable runs when the animated click fires, before the activation request starts,
    * not after the server has answered.
    */
   public View.OnClickListener createAnimatedActivationListener(final InventoryEntity entity, final int target, final String optStr,
                                                                final boolean removeFromInventoryAfterwards, final Runnable onFinishRunnable) {
      return createAnimatedClickListener(new Runnable() {
         @Override
         public void run() {
            if (onFinishRunnable != null)
               onFinishRunnable.run();
            DialogTools.doWithProgressDialog(BaseKickitoutActivity.this, getString(R.string.waitforserver), new Runnable() {
               @Override
               public void run() {
                  activateInventoryEntity(entity, target, removeFromInventoryAfterwards, optStr);
               }
            });
         }
      });
   }

   /**
    * Goalkeepers get the team colours swapped so their kit differs from the outfield players.
    */
   public void fillImageViewWithPlayerFaceAsync(ImageView player1, Player p) {
      if ("GOAL".equals(p.getPlayerPosition())) {
         FaceBitmapProducer.fillFaceAsyncMini(this, player1, handlerB, p.getId(), p.getFace(), team.get("color2"), team.get("color1"));
      } else {
         FaceBitmapProducer.fillFaceAsyncMini(this, player1, handlerB, p.getId(), p.getFace(), team.get("color1"), team.get("color2"));
      }
   }

   /**
    * A target of 0 means the coach actions held locally, with no server call. Any other id asks
    * the server for that team's actions.
    */
   public List<CoachAction> getAvailableCoachActions(long targetTeamId) {
      try {
         if (targetTeamId == 0)
            return CoachActionsHolder.getInstance().get();
         return TeamCsvWebservice.getInstance().getAvailableCoachActions(LoginTokenProvider.get(), targetTeamId);
      } catch (ConnectivityException e) {
         showConnectivityWarningUsingHandler();
         return Collections.emptyList();
      }
   }

   /**
    * Asks the server with an empty token and team 0, then keeps only actions whose scenario fits
    * this team.
    */
   public List<CoachAction> getAllCoachActions() {
      try {
         List<CoachAction> allActions = new ArrayList<CoachAction>();
         List<CoachAction> actions = TeamCsvWebservice.getInstance().getAvailableCoachActions("", 0);
         for (CoachAction action : actions) {
            //filter actions by scenario
            if (!action.getScenario().isEmpty() && !action.getScenario().equalsIgnoreCase(team.getScenario()))
               continue;
            allActions.add(action);
         }
         return allActions;
      } catch (ConnectivityException e) {
         showConnectivityWarningUsingHandler();
         return Collections.emptyList();
      }
   }

   public List<PromotionCampaign> getAvailablePromotionCampaigns() {
      try {
         return TeamCsvWebservice.getInstance().getAvailablePromotionCampaigns(LoginTokenProvider.get());
      } catch (ConnectivityException e) {
         showConnectivityWarningUsingHandler();
         return Collections.emptyList();
      }
   }

   /**
    * Null or empty codes return 0 without contacting the server. A connectivity failure also
    * returns 0, so callers cannot tell the two apart.
    */
   public int activatePromocode(String code) {
      if (TextUtils.isEmpty(code))
         return 0;
      try {
         return TeamCsvWebservice.getInstance().activatePromocode(LoginTokenProvider.get(), code);
      } catch (ConnectivityException e) {
         showConnectivityWarningUsingHandler();
         return 0;
      }
   }

   /**
    * Rows alternate between the two layouts, starting with achievementrow1. For example, three
    * achievements give row1, row2, row1.
    */
   protected void fillAchievementsInContainer(List<Achievement> achievements, ViewGroup layout, boolean deniedAchievements) {
      boolean first = true;
      for (Achievement achievement : achievements) {
         View row;
         if (first) {
            row = getLayoutInflater().inflate(R.layout.achievementrow1, null);
         } else {
            row = getLayoutInflater().inflate(R.layout.achievementrow2, null);
         }
         AchievementViewProvider achievementViewProvider = new AchievementViewProvider(achievement, deniedAchievements);
         achievementViewProvider.fillView(row);
         layout.addView(row);
         first = !first;
      }
   }

   /**
    * Bands: below 40, 40–69, 70–89, 90–99, and 100 or more.
    */
   protected String getStrengthString(int strength) {
      String str;
      if (strength < 40) {
         str = getString(R.string.shot_40);
      } else if (strength < 70) {
         str = getString(R.string.shot_70);
      } else if (strength < 90) {
         str = getString(R.string.shot_90);
      } else if (strength < 100) {
         str = getString(R.string.shot_100);
      } else {
         str = getString(R.string.shot_150);
      }
      return str;
   }

   /**
    * Unlike the other fetchers, a connectivity failure here shows no warning. Null, empty and
    * failed results all come back as an empty list.
    */
   public List<Match> getNextLeagueMatches(int leagueId) {
      try {
         List<Match> matches = MatchCsvWebservice.getInstance().getNextLeagueMatches(LoginTokenProvider.get(), 1);
         if (matches != null && matches.size() > 0) {
            return matches;
         }
      } catch (ConnectivityException e) {
      }
      return Collections.emptyList();
   }

   /**
    * The screen title, when the layout has one, is appended to the caption. No dialog is shown for
    * empty text.
    */
   protected void showHelp(String text) {
      String caption = getString(R.string.help);
      TextView title = (TextView) findViewById(R.id.title);
      if (title != null) {
         caption += ": " + title.getText();
      }
      if (!TextUtils.isEmpty(text)) {
         DialogTools.showSecretaryDialog(this, caption, text);
      }
   }

   /**
    * The cached list is loaded on every call, but the server refresh runs at most once per 30
    * seconds.
    */
   public void updateTeamInfosAsync(final boolean withRankings, final boolean sendUpdateMessage) {
      teamInfos = Paper.book().read("teaminfocache", new ArrayList<TeamInfo>());
      // For example, if the last update was at 100000 ms, a call at 125000 ms is skipped because
      // 125000 - 30000 = 95000. The field starts at 0, so the first call always refreshes.
      if (teamInfosLastUpdate < System.currentTimeMillis() - 30000) {
         // The timestamp is set before the background work starts, so calls made while a refresh
         // is running do not start a second one.
         teamInfosLastUpdate = System.currentTimeMillis();
         executeInBackground(() -> {
            TeamInfoManager manager = new TeamInfoManager(gameState, tournamentState, BaseKickitoutActivity.this);
            final List<TeamInfo> infos = manager.gatherTeamInfos(team, withRankings);
            // The freshly gathered infos reach the UI only through the UPDATE_TEAM_INFOS message,
            // and only when sendUpdateMessage is set.
            if (sendUpdateMessage)
               runOnUiThread(() -> onNotificationMessage(new Message(EventType.UPDATE_TEAM_INFOS, infos)));
         });
      }
   }

   public Match getMyNextMatch(Tournament tournament) {
      // Returns null unless the given tournament is the current tournament, compared by id.
      if (tournament == null || tournamentState.getCurrentTournament() == null || tournament.getId() != tournamentState.getCurrentTournament().getId())
         return null;
      return tournamentState.findMyNextTournamentMatch(team.getId());
   }

   /**
    * The result lists currently active specials first, then at most maxFuture others in server
    * order. For example, [A active, B, C, D] gives [A, B, C].
    */
   public List<Special> loadSpecials() {
      try {
         int maxFuture = 2;
         int maxPast = 5;
         List<Special> result = new ArrayList<Special>();
         List<Special> specials = TeamCsvWebservice.getInstance().getSpecials(LoginTokenProvider.get(), maxPast);

         // first place currently active specials
         for (Special special : specials) {
            if (special.isCurrentlyActive()) {
               Log.d("KiO", "adding currently active special: " + special);
               result.add(special);
            }
         }
         // then add next specials if not active
         int future = 0;
         for (Special special : specials) {
            // Uses the Special's equals, so active specials already added are not added again and
            // do not count toward maxFuture.
            if (!result.contains(special)) {
               Log.d("KiO", "adding next special: " + special);
               result.add(special);
               if (++future >= maxFuture)
                  break;
            }
         }
         return result;
      } catch (ConnectivityException e) {
         showConnectivityWarningUsingHandler();
         return Collections.emptyList();
      }
   }

   /**
    * Does nothing if the cached inventory holds no "Crystal Ball". Events are polled only when the
    * server returns a positive result.
    */
   public void activateCrystalBallForPlayer(final de.elvevio.android.kickitout.model.Player player) {
      DialogTools.doWithProgressDialog(BaseKickitoutActivity.this, getResources().getString(R.string.waitforserver), new Runnable() {
         @Override
         public void run() {
            final InventoryEntity ie = CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball");
            if (ie != null) {
               executeInBackground(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        if (TeamCsvWebservice.getInstance().activateEntity(LoginTokenProvider.get(), ie.getId(), player.getId(), "") > 0)
                           pollAndHandleEventsNow();
                     } catch (ConnectivityException e) {
                        showConnectivityWarningUsingHandler();
                     }
                  }
               });
            }
         }
      });
   }

   /**
    * places an offer for the given player
    *
    * @param factor the factor to multiply the transfer fee with
    */
   public void placeOfferForPlayer(final Player player, final double factor) {
      // The offer is the fee times the factor, rounded. For example, 1333 × 1.1 = 1466.3 gives
      // 1466.
      placeOfferForPlayer(player.getId(), player.getTeamId(), Math.round(player.getTransferFee() * factor), player.getTransferFee(), player.getFirstnameAbbrAndName());
   }

   public void delayMessage(final Message msg, long delayMillis) {
      // The message is enqueued only after the delay, on the handler's thread, not immediately.
      handlerB.postDelayed(new Runnable() {
         @Override
         public void run() {
            EventMessageQueue.getInstance().enqueue(msg);
         }
      }, delayMillis);
   }

   public void showUniverseCupTournaments(final View content) {
       // The progress indicator is shown before the request, and the list is filled later on the
       // UI thread, because views may only be touched there.
       content.findViewById(R.id.progress).setVisibility(View.VISIBLE);
      executeInBackground(new Runnable() {

         @Override
         public void run() {
            try {
               final List<Tournament> tournaments = TournamentCsvWebservice.getInstance().getUCTournaments(25, 0);
               runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                      content.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                     LinearLayout container = (LinearLayout) content.findViewById(R.id.statsContentTournaments);
                     // Layouts without this container simply show nothing.
                     if (container==null)
                        return;
                     // Clears old rows first, because addTournamentsToLayout only appends.
                     container.removeAllViews();
                     addTournamentsToLayout(container, tournaments);
                  }
               });
            } catch (ConnectivityException e1) {
               showConnectivityWarningUsingHandler();
            }
         }
      });
   }

   public void showRegionalCupTournaments(final View content) {
       content.findViewById(R.id.progress).setVisibility(View.VISIBLE);
       executeInBackground(new Runnable() {

         @Override
          public void run() {
             try {
                final List<Tournament> tournaments = TournamentCsvWebservice.getInstance().getRCTournaments(25, 0);
                runOnUiThread(new Runnable() {

                   @Override
                   public void run() {
                       content.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                       LinearLayout container = (LinearLayout) content.findViewById(R.id.statsContentTournaments);
                       if (container==null)
                          return;
                       container.removeAllViews();
                       addTournamentsToLayout(container, tournaments);
                   }
                });
             } catch (ConnectivityException e1) {
                showConnectivityWarningUsingHandler();
             }
          }
       });
   }

   public void showClanMasterCupTournaments(final View content) {
       content.findViewById(R.id.progress).setVisibility(View.VISIBLE);
       executeInBackground(new Runnable() {

         @Override
          public void run() {
             try {
                final List<Tournament> tournaments = TournamentCsvWebservice.getInstance().getCMCTournaments(25, 0);
                runOnUiThread(new Runnable() {

                   @Override
                   public void run() {
                       content.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                       LinearLayout container = (LinearLayout) content.findViewById(R.id.statsContentTournaments);
                       if (container==null)
                          return;
                       container.removeAllViews();
                       addTournamentsToLayout(container, tournaments);
                   }
                });
             } catch (ConnectivityException e1) {
                showConnectivityWarningUsingHandler();
             }
          }
       });
   }

   /**
    * Appends one clickable row per tournament. The layout is not cleared here.
    */
   public void addTournamentsToLayout(LinearLayout layout, List<Tournament> tournaments) {
      LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      for (final Tournament t : tournaments) {
          View row = vi.inflate(R.layout.wontournamentslistrow, null);
          ((TextView) row.findViewById(R.id.name)).setText(t.getName());
         ((TextView) row.findViewById(R.id.tournamentdate)).setText(GUITools.formatDateTime(t.getStartDate(), getResources().getConfiguration().locale));
          ((ImageView) row.findViewById(R.id.trophy)).setImageDrawable(getTrophyDrawable(t));

          View button = row;
         button.setOnClickListener(createAnimatedClickListener(new Runnable() {

            @Override
            public void run() {
               showTournament(t.getId());
            }
         }));
         GUITools.setTypefaceByTag(row);
          layout.addView(row);
      }
   }

   public void showGalaxyCupTournaments(final View content) {
       content.findViewById(R.id.progress).setVisibility(View.VISIBLE);
       executeInBackground(new Runnable() {

         @Override
          public void run() {
             try {
                final List<Tournament> tournaments = TournamentCsvWebservice.getInstance().getGCTournaments(25, 0);
                runOnUiThread(new Runnable() {

                   @Override
                   public void run() {
                       content.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                       LinearLayout container = (LinearLayout) content.findViewById(R.id.statsContentTournaments);
                       if (container==null)
                          return;
                       container.removeAllViews();
                       addTournamentsToLayout(container, tournaments);
                   }
                });
             } catch (ConnectivityException e1) {
                showConnectivityWarningUsingHandler();
             }
          }
       });
   }

   public void showLastWonTournaments(final View content) {
       content.findViewById(R.id.progress).setVisibility(View.VISIBLE);
       executeInBackground(new Runnable() {

         @Override
          public void run() {
             try {
                // Lists the tournaments won by this team, up to 200 entries instead of the 25 used
                // for the cup lists.
                final List<Tournament> tournaments = TournamentCsvWebservice.getInstance().getWonTournaments(team.getId(), 200, 0);
                runOnUiThread(new Runnable() {

                   @Override
                   public void run() {
                       content.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                       LinearLayout container = (LinearLayout) content.findViewById(R.id.statsContentTournaments);
                       if (container==null)
                          return;
                       container.removeAllViews();
                       addTournamentsToLayout(container, tournaments);
                   }
                });
             } catch (ConnectivityException e1) {
                showConnectivityWarningUsingHandler();
             }
          }
       });
   }

   /**
    * Falls back to the "trainingball" drawable when no drawable is found for the trophy name.
    */
   public Drawable getTrophyDrawable(String trophy) {
      Drawable drawable = getDrawable(trophy);
      if (drawable == null)
         drawable = getDrawable("trainingball");
      return drawable;
   }

   public Drawable getTrophyDrawable(Tournament tournament) {
      return getTrophyDrawable(tournament.getTrophyName());
   }

   public void showTournament(int tournamentId) {
      final Intent intent = new Intent(BaseKickitoutActivity.this, TournamentActivity.class);
      intent.putExtra("id", tournamentId);
      startActivity(intent);
   }

   /**
    * Leagues are loaded in the background, and the rows are built on the UI thread.
    */
   public void showMyLeagues(final View content, final int leagueType, final int age) {
      content.findViewById(R.id.progress).setVisibility(View.VISIBLE);
      executeInBackground(() -> {
         LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         final List<League> leagues = getLeagues(leagueType, "", 0, 500);
         // When no league list comes back, the method stops before the UI is updated.
         if (leagues == null) return;
         runOnUiThread(() -> {
            content.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            LinearLayout container = (LinearLayout) content.findViewById(R.id.statsContentTournaments);
            if (container==null)
                return;
            container.removeAllViews();
            for (final League league : leagues) {
               View row = vi.inflate(R.layout.wontournamentslistrow, null);
               TextView nv = (TextView) row.findViewById(R.id.name);
               nv.setText(league.getName() + " " + league.getLevel());
               // Leagues this team won are highlighted.
               if (league.getWinnerId() == team.getId())
                  nv.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
               ((TextView) row.findViewById(R.id.tournamentdate)).setText(GUITools.formatDate(league.getStartDate(), getResources().getConfiguration().locale));
               ((ImageView) row.findViewById(R.id.trophy)).setImageResource(R.drawable.kio_champion_trophy);

               View button = row;
               button.setOnClickListener(createAnimatedClickListener(() -> {
                  // When isKng() is true, leagues open in the tournament screen. Otherwise
                  // leagueType 4 opens the league cup view and every other type opens the plain
                  // league view.
                  if (isKng())
                     showTournament(league.getId());
                  else {
                     if (leagueType == 4)
                        showLeagueCup(league.getId(), league.getLevel());
                     else
                        showLeague(league.getId(), league.getLevel());
                  }
               }));
               GUITools.setTypefaceByTag(row);
               container.addView(row);
            }
            String hint = getString(R.string.won_tournaments_hint);
            // Fills the "$m" placeholder in the hint with the age argument.
            hint = hint.replace("$m", Integer.toString(age));

            ((TextView) content.findViewById(R.id.amount5)).setText(hint);
         });
      });
   }

    protected void showLeague(int leagueId, int leagueLevel) {
       Intent intent = new Intent(BaseKickitoutActivity.this, LeaguesActivity.class);
       intent.putExtra("id", Integer.valueOf(leagueId));
       intent.putExtra("division", Integer.valueOf(leagueLevel));
       startActivity(intent);
    }

    /**
     * Same as showLeague, plus the "leaguecup" extra set to 1.
     */
    protected void showLeagueCup(int leagueId, int leagueLevel) {
       Intent intent = new Intent(BaseKickitoutActivity.this, LeaguesActivity.class);
       intent.putExtra("id", Integer.valueOf(leagueId));
       intent.putExtra("division", Integer.valueOf(leagueLevel));
       intent.putExtra("leaguecup", 1);
       startActivity(intent);
    }

    public void showLastMatches(View view) {
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatches), 100, 0, null, null);
   }

   /**
    * Fills eight sections: biggest wins and losses, home and away, both overall and for leagues or
    * tournaments.
    */
   public void showHighestResults(View view) {
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestResultsHome), 1, 0, true, "all_highwin");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestResultsAway), 1, 0, false, "all_highwin");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestLostResultsHome), 1, 0, true, "all_highloss");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestLostResultsAway), 1, 0, false, "all_highloss");
      // The key prefix follows isKng(), so the same sections show tournament or league results.
      String prefix = isKng() ? "tournament" : "league";
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestResultsLeaguesHome), 1, 0, true, prefix + "_highwin");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestResultsLeaguesAway), 1, 0, false, prefix + "_highwin");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestLostResultsLeaguesHome), 1, 0, true, prefix + "_highloss");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestLostResultsLeaguesAway), 1, 0, false, prefix + "_highloss");
   }
}
