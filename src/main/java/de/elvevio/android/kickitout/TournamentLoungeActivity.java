/*
 * Lists the tournaments the team can join and refreshes them every 13 seconds from regularJob. As
 * soon as the team has a current tournament, it switches to TournamentActivity. update rejoins,
 * computes teamQ and fetches the list for the last known location. updateUI pushes both to the
 * adapter, marks any tournament containing the team as current and may sign up automatically. A
 * localized banner appears once its image is available, and the download callback triggers another
 * refresh.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import de.elvevio.android.kickitout.adapter.TournamentListAdapter;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.ui.TournamentsViewProvider;
import de.elvevio.android.transport.ImageDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TournamentLoungeActivity extends BaseKickitoutActivity {

	/**
	 * Compared in milliseconds by regularJob: with lastUpdate at 100000, the next refresh happens
	 * once the clock passes 113000.
	 */
	protected static final int REFRESH_TOURNAMENTS_INTERVAL_SECONDS = 13;
	/**
	 * Replaced as a whole on each update, never modified in place; a copy-on-write list keeps the
	 * loop in updateUI on the list it started with.
	 */
	protected List<Tournament> tournaments = new CopyOnWriteArrayList<Tournament>();
	private long lastUpdate;
	private TournamentListAdapter adapter;
	private int teamQ;
	private ViewGroup container;
	/**
	 * Set once an automatic signup has started, so auto_enter acts at most once per activity
	 * instance.
	 */
	private boolean usedAutoEnter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tournaments);
		container = (ViewGroup)findViewById(R.id.container);

		adapter = new TournamentListAdapter(this, R.layout.tournamentlistrow, new ArrayList<Tournament>(), 0);
		ListView list = new ListView(this);
		list.setCacheColorHint(0);
		list.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);
		list.setDivider(getDrawable("empty"));
		container.addView(list, 0);
		if(!isKng())
			checkPermissions();
	}

	@Override
	protected void regularJob() {
		super.regularJob();
		
		if(System.currentTimeMillis() > lastUpdate + REFRESH_TOURNAMENTS_INTERVAL_SECONDS * 1000) {
			update();
		}
	}

	@Override
	protected void update() {
		// Rejoining runs first, so a team already in a tournament goes straight to
		// TournamentActivity instead of the lounge.
		rejoinTournament();
		
		if(tournamentState.getCurrentTournament() != null) {
			// already in a tournament, so go there
			startActivity(new Intent(this, TournamentActivity.class));
			// finish removes the lounge from the back stack, and the return skips fetching a list
			// that would no longer be shown.
			finish();
			return;
		}
		teamQ = MyPlayersHolder.getInstance().calcTeamQ();
		// The fetched list is copied into a new copy-on-write list, and lastUpdate then restarts
		// the 13-second timer.
		tournaments = new CopyOnWriteArrayList<Tournament>(getTournaments(KickItOutApplication.getInstance().getLastKnownLocation()));
		lastUpdate  = System.currentTimeMillis();
		super.update();
	}

	@Override
	protected void updateUI() {
		// team may still be null before the base activity has loaded it, and the loop below reads
		// team.getId().
		if(team == null)
			return; // avoid NPE below
		Log.d("KiO", "updateUI... (auto_enter is " + getIntent().getStringExtra("auto_enter") + ")");
		vanishView(R.id.TournamentsProgressBar);
		adapter.setTeamQ(teamQ);
		adapter.setTournaments(tournaments, null);

		for (final Tournament t : tournaments) {
			// Check if my team is member of a tournament so we can rejoin it now
			for (Long teamId : t.getTeamIds()) {
				if(team.getId() == teamId.longValue()) {
					Log.d("KiO", "now rejoining tournament " + t.getId());
					tournamentState.setCurrentTournament(t);
					// Leaves only the team id loop; the outer loop continues over the remaining
					// tournaments.
					break;
				}
			}
			
			// Auto-enter applies only when the intent's auto_enter extra equals top, ignoring
			// case. It takes the first tournament in list order that is in the official lounge and
			// that the provider allows joining.
			if("top".equalsIgnoreCase(getIntent().getStringExtra("auto_enter"))
				&& !usedAutoEnter) {
				// use the display check logic in TournamentsViewProvider...
				TournamentsViewProvider provider = new TournamentsViewProvider(this, team, t, 0, MyPlayersHolder.getInstance().calcTeamQ());
				if(t.isInLounge("official") && provider.mayJoinTournament(t)) {
					// only enter official tournaments...
					usedAutoEnter = true;
					Log.d("KiO", "auto-enter...");
					executeInBackground(new Runnable() {
						
						@Override
						public void run() {
							// The signup call runs in the background, off the main thread.
							adapter.signup(t.getId());
						}
					});
					// Stops the outer loop, so tournaments after the auto-entered one are not
					// checked for membership.
					break;
				}
			}
		}
		
		// prepare the banner for now...
		ImageView banner = (ImageView) findViewById(R.id.banner);
		
		// choose locale
		boolean isGerman = "de".equalsIgnoreCase(getResources().getConfiguration().locale.getCountry().toLowerCase());
		// Chosen by the locale's country, not its language: country DE gives tournamentlounge_de,
		// and any other country gives tournamentlounge_en.
		String imageName = (isGerman ? "tournamentlounge_de" : "tournamentlounge_en");
		
		// get drawable (the listener is called once a download has finished)
		Drawable drawable = getDrawable(imageName, new ImageDownloader.ImageLoaderListener() {
			
			@Override
			public void onImageDownloaded(String imageName) {
				// trigger an update to show the downloaded banner
				Log.d("KiO", "onImageDownloaded");
				// The listener fires after the download, and the refresh lets updateUI find the
				// drawable and show the banner.
				updateAsync();
			}
		});
		// The drawable is null while the image is not yet available; the banner stays hidden until
		// the callback triggers a new updateUI.
		if(drawable != null) {
			// banner can be used because drawable exists
			banner.setImageDrawable(drawable);
			banner.setVisibility(View.VISIBLE);
		} else {
			Log.d("KiO", "no banner");
			// drawable doesn't exist (maybe it is still being downloaded in the background)
			banner.setVisibility(View.GONE);
		}
		super.updateUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Shown on each resume and hidden again by the next updateUI.
		showView(R.id.TournamentsProgressBar);
	}
	
	@Override
	protected void onNotificationMessage(Message msg) {
		if(msg.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
			// Only redraws with the current list, without fetching tournaments again.
			updateUI();
		} else
			super.onNotificationMessage(msg);
	}
}
