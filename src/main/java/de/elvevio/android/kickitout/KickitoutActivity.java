/*
 * Runs the start screen. onResume hides the logo, progress bar and wait text, scales the logo in,
 * and calls tryToStart when that animation ends; after 500 ms the progress bar and wait text fade
 * in. tryToStart starts GameService and hands initInBackground to executeInBackground.
 * initInBackground checks the login token, the team and its AGB date and passes the outcome to the
 * UI thread: registration, the retry state, a forced update, the banned screen, or
 * prefetchAndStart. prefetchAndStart refreshes the game holders, then fades out, opens the menu
 * screen and finishes this one.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.GameService;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.LatestNewsHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.transport.ConnectivityException;

/**
 * Start screen, also handles re-registration by Server.
 */
public class KickitoutActivity extends BaseKickitoutActivity implements
		View.OnClickListener {

	/**
	 * Created with the activity on the UI thread; used for delayed UI work and to return from
	 * background work.
	 */
	private Handler handler = new Handler();

	/**
	 * Puts the screen into its retry state: the warning is shown, the spinner hidden and the
	 * try-again button made visible, so onClick can run tryToStart again.
	 */
	public void onBadConnectivity() {
        DialogTools.showWarning(this, getResources().getString(R.string.warn_connectivity));
		findViewById(R.id.ProgressBar01).setVisibility(View.INVISIBLE);
		findViewById(R.id.ButtonTryAgain).setVisibility(View.VISIBLE);
	}

	public void prefetchAndStart() {
		// User registered correctly, so start; initInBackground has just loaded the team (after a failed
		// load the activity still holds a placeholder)
		team = MyTeamHolder.getInstance().getCachedTeam();
		// Returns without navigating when no cached team has an AGB date, which leaves the start
		// screen as it is.
		if (team == null || team.getAcceptedAgbDate() == null)
			return;

		// The holder updates run in order. A ConnectivityException from any of them skips the
		// remaining updates and only shows a warning, and the navigation below still follows.
		executeInBackground(() -> {
			try {
				MyPlayersHolder.getInstance().update();
				rejoinTournament();
				LatestNewsHolder.getInstance().update();
				CachedInventory.getInstance().updateInventoryFromServer();
				ClansHolder.getInstance().update();
				if(isKng())
					KngCalendar.getInstance().update();
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
			// Switches back to the UI thread for the animation and the change of activity.
			handler.post(() -> {
				Intent intent = new Intent(KickitoutActivity.this,
						isTablet() ? TabletActivity.class : MainMenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				// FIRST_START is forwarded only if the launching intent had the key, and always as
				// true, whatever value it carried.
				if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("FIRST_START"))
					intent.putExtra("FIRST_START", true);

				Animation anim = AnimationUtils.loadAnimation(KickitoutActivity.this, R.anim.fadeout);
				anim.setAnimationListener(new SimpleAnimationListener(){
					@Override
					public void onAnimationEnd(Animation arg0) {
						// The root is hidden before the switch so the faded screen does not
						// reappear when the animation ends and before the next activity shows.
						hideView(R.id.root);
						startActivity(intent);
						finish();
					}
				});
				findViewById(R.id.root).startAnimation(anim);
			});
		});
	}

	/**
	 * Reached when there is no login token or no team; finish takes the start screen off the back
	 * stack.
	 */
	public void gotoRegistration() {
		Intent intent = new Intent(KickitoutActivity.this,
				WelcomeActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startscreen);
		// Stores the tablet flag from resources in GameState for the rest of the game to read.
		GameState.getInstance().tablet = getResources().getBoolean(R.bool.isTablet);
		// Mobile ads are initialised only in Google builds; the completion callback does nothing.
		if(isGoogle())
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {

				}
			});
	}

	@Override
	protected void onResume() {
		super.onResume();
		prepareAndBindButton(R.id.ButtonTryAgain, this);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
		progressBar.setVisibility(View.INVISIBLE);

		final TextView waitText = (TextView) findViewById(R.id.TextViewWaitForServer);
		waitText.setVisibility(View.INVISIBLE);

		GUITools.setTypefaceRegular(waitText, getAssets());

		final ImageView logo = (ImageView) findViewById(R.id.Logo);
		logo.setVisibility( View.INVISIBLE);

			// Even with a delay of 0, the logo animation waits until onResume has returned.
			handler.postDelayed(() -> {
				Animation anim = AnimationUtils.loadAnimation(
						KickitoutActivity.this, R.anim.scalein);

				anim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						logo.setVisibility(View.VISIBLE);
						// The startup checks begin only once the logo has scaled in fully, so
						// every resume runs them again.
						tryToStart();
					}
				});
				logo.startAnimation(anim);
			}, 0);

		// Shows the spinner and wait text 500 ms after resume, with a fade-in.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
                progressBar.setVisibility(View.VISIBLE);
				waitText.setVisibility(View.VISIBLE);
                GUITools.playFadeInAnim(KickitoutActivity.this, progressBar);
                GUITools.playFadeInAnim(KickitoutActivity.this, waitText);
			}
		}, 500);

	}

	/**
	 * The really interesting method :)<br>
	 * Checks, if the user is already registered and verifies that he has
	 * accepted the AGB.
	 */
	protected void tryToStart() {
		if(isGoogle())
			trackStart();
		Log.d(KickItOutApplication.LOG_TAG, "starting GameService and init...");
		// GameService is started on every attempt, retries included; starting a service that is
		// already running only delivers the intent again.
		startService(new Intent(this, GameService.class));
		executeInBackground(() -> initInBackground());
	}

	private void initInBackground() {
		try {

			// Checks the token, then the team, then the accepted AGB. The first check that fails
			// picks the screen, and only a team with an AGB date reaches prefetchAndStart.
			if (LoginTokenProvider.get().length() == 0) {
				Log.d(KickItOutApplication.LOG_TAG,"startup: no login token: need to register or login");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gotoRegistration();
					}
				});
			} else if (MyTeamHolder.getInstance().getTeam() == null) {
				Log.d(KickItOutApplication.LOG_TAG,"startup: no team: need to register or login");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						gotoRegistration();
					}
				});
			} else if (MyTeamHolder.getInstance().getTeam().getAcceptedAgbDate() == null) {
				// A loaded team without an AGB date is handled like a failed connection and leads
				// to the retry state.
				Log.d(KickItOutApplication.LOG_TAG, "startup: team data is garbage");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onBadConnectivity();
					}
				});
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						prefetchAndStart();
					}
				});
			}
		} catch (ClientOutdatedException e) {
			Log.e(KickItOutApplication.LOG_TAG,
					"startup: we need to update!");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					forceUpdate();
				}
			});
		} catch (ConnectivityException e) {
			Log.d(KickItOutApplication.LOG_TAG,
					"startup: no connection to server");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onBadConnectivity();
				}
			});
		} catch (final TeamBannedException e) {
			Log.d(KickItOutApplication.LOG_TAG,"startup: we are banned");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sorryWeAreBanned(e);
				}
			});
		} catch (AgbNotAcceptedException e) {
			// Only logged; no screen change follows, so the start screen stays as it is.
			Log.d(KickItOutApplication.LOG_TAG, "startup: agb not accepted");
		}
	}

	@Override
	public void onClick(View v) {
        GUITools.playButtonAnim(this, v);
        // Swaps the retry button for the spinner before trying again.
        findViewById(R.id.ButtonTryAgain).setVisibility(View.INVISIBLE);
		findViewById(R.id.ProgressBar01).setVisibility(View.VISIBLE);
		tryToStart();
	}

	@Override
	protected void onNotificationMessage(Message message) {
		Log.d(KickItOutApplication.LOG_TAG, "enqueing message " + message.what
				+ " again...");
		// Messages that arrive while the start screen is up are put back with a 1000 ms delay
		// rather than handled here.
		delayMessage(message, 1000);
	}
}
