/*
 * Refreshes the home-screen widget. Each start spawns a thread that fetches the next league match,
 * the team's own league and that league's table, then builds RemoteViews from them. The update is
 * handed to AppWidgetManager through a handler created with the service. Connectivity failures
 * become empty or null results, so the widget is still updated with whatever could be loaded. Text
 * views without data keep what the layout defines.
 */
package de.elvevio.android.kickitout;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

public class WidgetUpdateService extends Service {

    /**
     * Created with the service on the main thread, so posted work returns there.
     */
    Handler handler = new Handler();

    @Override
    public void onStart(Intent intent, int startId) {
        // The network calls run on a new thread for each start; only the widget update is posted
        // back.
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                final RemoteViews updateViews = buildUpdate(WidgetUpdateService.this);

                // Update our layout using new RemoteViews
                handler.post(new Runnable() {

                    public void run() {
                        // Updates every widget instance of KioAppWidgetProvider at once.
                        ComponentName thisWidget = new ComponentName(WidgetUpdateService.this, KioAppWidgetProvider.class);

                        AppWidgetManager manager = AppWidgetManager.getInstance(WidgetUpdateService.this);
                        manager.updateAppWidget(thisWidget, updateViews);
                    }
                });
            }
        });
    }

    /**
     * Starts a new thread on every call and returns it; onStart does not use the returned thread.
     */
    public Thread executeInBackground(Runnable runnable) {
        Thread t = new Thread(runnable);
        t.start();
        return t;
    }

    private List<Match> getNextLeagueMatches(int duration) {
        try {
            // Asks for one match with the current login token; null, an empty result and
            // ConnectivityException all become an empty list, so buildUpdate never gets null.
            List<Match> availableMatches = MatchCsvWebservice.getInstance().getNextLeagueMatches(LoginTokenProvider
                    .get(), 1);
            if (availableMatches != null && availableMatches.size() > 0)
                return availableMatches;
            return Collections.emptyList();
        } catch (ConnectivityException e) {
            return Collections.emptyList();
        }
    }

    public League getMyLeague() {
        try {

            // Asks for the team's own leagues with an empty filter; only the first league is used,
            // and null means none was found or the connection failed.
            List<League> leagues = TournamentCsvWebservice.getInstance().getLeagues(LoginTokenProvider.get(), "", KickItOutApplication.GET_LEAGUES_MODE_MY, 1,
                0);
            if (leagues != null && leagues.size() > 0) {
                return leagues.get(0);
            }
            return null;

        } catch (ConnectivityException e) {
            return null;
        }

    }

    public List<TableEntry> getTable(int leagueId) {
        try {
            // Null on connectivity failure; buildUpdate then leaves the table text empty.
            return TournamentCsvWebservice.getInstance().getTable(leagueId);
        } catch (ConnectivityException e) {
            return null;
        }
    }

    /**
     * The team's next league match, its league and that league's table, as far as the server
     * answers.
     */
    public RemoteViews buildUpdate(Context context) {
        // A fresh RemoteViews each time; only the views that have data are set.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        List<Match> matches = getNextLeagueMatches(1);
        if (!matches.isEmpty()) {
            Match m = matches.get(0);
            // Both team names are resolved through TeamsCache.getTeamNow from the match's team
            // ids.
            views.setTextViewText(R.id.widget_match, TeamsCache.getInstance().getTeamNow(m.getTeam1Id()).getName()
                    + " - " + TeamsCache.getInstance().getTeamNow(m.getTeam2Id()).getName());
        }
        League league = getMyLeague();
        if (league != null) {
            views.setTextViewText(R.id.widget_league, league.getName());
            List<TableEntry> table = getTable(league.getId());
            StringBuilder rows = new StringBuilder();
            // Rows are numbered from 1 in server order with the entry's "points" field, e.g. "1.
            // Name  12"; a null or empty table gives an empty string.
            for (int i = 0; table != null && i < table.size(); i++)
                rows.append(i + 1).append(". ").append(table.get(i).getTeamName()).append("  ")
                        .append(table.get(i).get("points")).append('\n');
            views.setTextViewText(R.id.widget_table, rows);
        }
        return views;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // We do not need to bind to this service
        return null;
    }

}
