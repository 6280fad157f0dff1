/*
 * Shows the team's buddy list and, depending on intent extras, either lets the user pick buddies
 * and return them or manage them by searching teams, sending invitations and removing inactive
 * buddies. update() queues team info for every buddy in BuddiesCache, hands the filled buddies to
 * the adapter on the UI thread and stamps lastUpdate, and regularJob repeats this once
 * BUDDYLIST_REFRESH_SEC seconds have passed. While the search dialog is open, an accelerometer
 * listener registered between onResume and onPause turns a sharp change of the x value into a bump
 * invitation through bumpHandler.
 */
package de.elvevio.android.kickitout;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.BuddyAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BuddyActivity extends BaseKickitoutActivity implements View.OnClickListener {

	/**
	 * Minimum age of the list in seconds before regularJob reloads it; it is multiplied by 1000 to
	 * compare against millisecond clocks.
	 */
	public static final int BUDDYLIST_REFRESH_SEC = 5;

	/**
	 * Boolean intent extra; when true the rows show checkboxes and the okay button appears, and
	 * the add and remove buttons are hidden whatever EXTRA_SHOW_BUTTONS says.
	 */
	public static final String EXTRA_SELECTED_BUDDIES = "SELECTED_BUDDIES";

	private static final String EXTRA_SHOW_BUTTONS = "showButtons";

	private BuddyAdapter adapter;

	public static final int RC_INVITE = 1;

	/**
	 * Wall-clock millis of the last update; it starts at 0, so the first regularJob call always
	 * reloads.
	 */
	protected long lastUpdate;

	/**
	 * Team found by the last search, kept in a field because the confirmation dialog's callbacks
	 * read it later to send the invitation.
	 */
	private Team newFriend;

	protected Dialog searchDialog;

	/**
	 * True only while the search dialog is on screen; bumpHandler ignores bumps otherwise.
	 */
	protected boolean searchVisible;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddylist);
		
		// The accelerometer is looked up once here; listening starts in onResume and stops in
		// onPause.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		

		boolean showButtons = getIntent().getBooleanExtra(EXTRA_SHOW_BUTTONS,
				true);

		boolean selectBuddies = getIntent().getBooleanExtra(
				EXTRA_SELECTED_BUDDIES, false);
		// Selection mode wins over the buttons extra, so a picker never shows the add and remove
		// buttons.
		if (selectBuddies)
			showButtons = false;

		// Starts empty; rows arrive through setBuddies from update().
		adapter = new BuddyAdapter(this, R.layout.buddylistrow,
				new ArrayList<TeamBuddy>());
		adapter.setShowButtons(showButtons);
		adapter.setShowCheckboxes(selectBuddies);
		setListAdapter(adapter);

		Button okay = (Button) findViewById(R.id.ButtonOkay);
		okay.setVisibility(selectBuddies ? View.VISIBLE : View.GONE);
		GUITools.setTypeface(okay, getAssets());
		okay.setOnClickListener(new AnimatedButtonListener(this, this));

		Button addBuddy = (Button) findViewById(R.id.btnAddBuddy);
		addBuddy.setVisibility(showButtons ? View.VISIBLE : View.GONE);
		GUITools.setTypeface(addBuddy, getAssets());
		addBuddy.setOnClickListener(new AnimatedButtonListener(this, this));
		
		Button removeInactive = (Button) findViewById(R.id.btnRemoveInactive);
		removeInactive.setVisibility(showButtons ? View.VISIBLE : View.GONE);
		GUITools.setTypeface(removeInactive, getAssets());
		removeInactive.setOnClickListener(new AnimatedButtonListener(this, this));
		
	}

	private Handler handler = new Handler();	
	
	/**
	 * Calls the web service, so it runs off the UI thread; every dialog it produces is built
	 * inside runOnUiThread.
	 */
	private void searchBuddy(String buddyName) {
		// The trimmed length counts, so "ab " (2 after trimming) returns without showing any
		// dialog.
		if (buddyName.trim().length() < 3)
			return; // names shorter than three characters are not searched

		newFriend = findTeamByName(buddyName);
		// The invitation prompt appears only for a found team that is not the same object as the
		// own team; a null result, including one caused by a connectivity failure in
		// findTeamByName, falls to the not-found dialog.
		if (newFriend != null && newFriend != team) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final Dialog dialog = new KioDialog(BuddyActivity.this, DialogTools.DLG_THEME);
					dialog.setContentView(R.layout.dlg_yes_no);
					dialog.setCanceledOnTouchOutside(true);
					TextView titleView = (TextView) dialog.findViewById(R.id.text);
					GUITools.setTypefaceRegular(titleView, getAssets());
					titleView.setText(getResources().getString(
							R.string.reallyInvite).replace("$n",
							newFriend.getName()));

					View layoutBg = dialog.findViewById(R.id.layout_bg);
					GUITools.playRoleInAnim(BuddyActivity.this, layoutBg);
					Button cancel = (Button) dialog.findViewById(R.id.ButtonN);
					GUITools.setTypeface(cancel, getAssets());
					cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GUITools.playButtonAnim(BuddyActivity.this, v);
							dialog.dismiss();
						}
					});
					Button okay = (Button) dialog.findViewById(R.id.ButtonY);
					GUITools.setTypeface(okay, getAssets());
					okay.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GUITools.playButtonAnim(BuddyActivity.this, v);
							dialog.dismiss();
							// The invitation is a server call, so it leaves the UI thread; the
							// confirmation appears only when createNewBuddyInvitation reports
							// success.
							executeInBackground(new Runnable() {

								@Override
								public void run() {
									if (createNewBuddyInvitation(newFriend
											.getId()))
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												DialogTools
														.showDialog(
																BuddyActivity.this,
																R.string.message_sent,
																R.drawable.menuicon_buddies);
											}
										});
								}
							});
						}

					});

					dialog.show();

				}
			});				

		} else {
			runOnUiThread(() -> {
				final Dialog dialog = new KioDialog(BuddyActivity.this, DialogTools.DLG_THEME);
				dialog.setContentView(R.layout.dlg_text_and_icon);
				dialog.setCanceledOnTouchOutside(true);
				TextView titleView = (TextView) dialog.findViewById(R.id.text);
				
				// $n in the resource string is replaced by the name as typed, untrimmed.
				titleView.setText(getResources().getString(R.string.teamNotFound).replace("$n",buddyName));
				View layoutBg = dialog.findViewById(R.id.layout_bg);
				GUITools.playRoleInAnim(BuddyActivity.this, layoutBg);
				Button okay = (Button) dialog.findViewById(R.id.ButtonOkay);
				GUITools.setTypeface(okay, getAssets());
				okay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			});		
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SENSOR_DELAY_GAME gives a fast event rate so short shakes are seen; the progress bar
		// shown here is hidden again by updateUI.
		sensorManager.registerListener(bumpListener, sensor, SensorManager.SENSOR_DELAY_GAME);	
		findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);

	}

	protected void update() {

		Collection<TeamBuddy> teamBuddies = BuddiesCache.getInstance().getBuddies();
		for (TeamBuddy teamBuddy : teamBuddies) {
			TeamsCache.getInstance().putTeamInfoIntoCacheLater(
					teamBuddy.getBuddyId());
		}

		final List<TeamBuddy> filled = BuddiesCache.getInstance().getFilledBuddies();
		// The adapter is touched only on the UI thread, since update() can run in the background,
		// as from the remove-inactive progress runnable.
		runOnUiThread(() -> adapter.setBuddies(filled));
		lastUpdate = System.currentTimeMillis();
		
		super.update();
	}

	@Override
	protected void onPause() {
		// Unregistering here keeps the accelerometer from delivering events while the activity is
		// paused.
		sensorManager.unregisterListener(bumpListener);		
		super.onPause();
	}

	@Override
	protected void regularJob() {
		super.regularJob();
		// Example: with lastUpdate at 10000 ms, the list reloads on the first tick after 15000 ms.
		if (System.currentTimeMillis() > (lastUpdate + BUDDYLIST_REFRESH_SEC
				* 1000)) {
			update();
		}
	}

	protected void updateUI() {
		findViewById(R.id.ProgressBar).setVisibility(View.GONE);

		super.updateUI();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns null both when no team matches and when the server cannot be reached; in the second
	 * case showConnectivityWarningUsingHandler is called first.
	 */
	private Team findTeamByName(String buddyName) {
		Team newTeam = null;
		try {
			newTeam = TeamCsvWebservice.getInstance().findTeamByName(buddyName);
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}

		return newTeam;

	}

	@Override
	protected void onNotificationMessage(de.elvevio.android.kickitout.model.Message message) {
		// Only buddy reload events are handled here; all others go to NotificationHandler rather
		// than to the base class.
		if (message.what == EventType.RELOAD_BUDDIES) {
			updateAsync();
		} else {
			NotificationHandler.handleNotificationMessage(this, message);
		}
	}

	/**
	 * Threshold for the change of the x value per nanosecond; sensor timestamps count nanoseconds,
	 * so the value is tiny.
	 */
	private static final float SCHWELLWERT= 0.0000005f;

	private SensorManager sensorManager;

	private Sensor sensor;

	/**
	 * Timestamp in nanoseconds of the previous sensor event; 0 until the first event arrives.
	 */
	protected long lastSensorChange;

	/**
	 * Latches on the first bump so each opening of the search dialog sends at most one bump
	 * message; reset when the search dialog opens.
	 */
	private boolean bumpStarted = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can dismiss the dialog before the invitation, stamped with the current time, is sent in
	 * the background.
	 */
	private final Handler bumpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("KiO", "bump!");
			if(searchVisible) {
				if(searchDialog != null)
					searchDialog.dismiss();
				executeInBackground(new Runnable() {

					@Override
					public void run() {					
						createBumpBuddyInvitation(System.currentTimeMillis());
					}
				});
			}
		}
	};

	
	private float lastX=0;	
	
	private SensorEventListener bumpListener=new SensorEventListener () {

		@Override
		public void onSensorChanged(SensorEvent event) {
			float sensorX = event.values[0];
			// change of the x value per nanosecond since the previous event
			long timeDiff = lastSensorChange!=0?event.timestamp-lastSensorChange:0;
			lastSensorChange = event.timestamp;
			// Example: x moving from 1.0 to 3.0 over 2000000 ns gives 0.000001, above SCHWELLWERT,
			// which triggers a bump.
			float movementSpeed=Math.abs(sensorX-lastX) / timeDiff;
			lastX = event.values[0];
			if(movementSpeed > SCHWELLWERT && !bumpStarted) {
				bumpStarted  = true;
				bumpHandler.sendEmptyMessage(1);
			}			
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}};

	
	
	@Override
	public void onClick(View v) {
		// The three checks are separate ifs; the ids differ, so only one branch runs per click.
		if (v.getId() == R.id.ButtonOkay) {

			// The checked buddies' teams are queued for loading before the caller receives its own
			// intent back with RESULT_OK.
			Collection<Integer> teamBuddies = BuddiesCache.getInstance().getCheckedBuddies();
			for (Integer teamBuddy : teamBuddies) {
				TeamsCache.getInstance().putTeamInfoIntoCacheLater(teamBuddy);
			}

			
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
		if (v.getId() == R.id.btnRemoveInactive) {			
		
			
			DialogTools.showYesNoDialog(BuddyActivity.this, getString(R.string.reallyRemoveInactiveBuddies),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
													
							// Removal and reload run under a progress dialog; update() itself
							// posts the adapter change to the UI thread.
							DialogTools.doWithProgressDialog(BuddyActivity.this, getString(R.string.waitforserver), new Runnable() {
								
								@Override
								public void run() {									
									BuddiesCache.getInstance().removeInactiveBuddies();										
									update();
								}
							});
						
							
						}

						
					}, null);
			
		}
		

		if (v.getId() == R.id.btnAddBuddy) {
			searchDialog = new KioDialog(BuddyActivity.this, DialogTools.DLG_THEME);
			searchDialog.setContentView(R.layout.dlg_edittext_okcancel);
			searchDialog.setCanceledOnTouchOutside(true);
			// Any way of closing the dialog, including a touch outside, clears searchVisible so
			// bumps stop counting.
			searchDialog.setOnDismissListener(d -> searchVisible = false);
			TextView titleView = (TextView) searchDialog.findViewById(R.id.title);
			
			titleView.setText(getResources().getText(R.string.searchteam));
			
			GUITools.setTypefaceRegular(titleView, getAssets());
			

			View layoutBg = searchDialog.findViewById(R.id.layout_bg);
			GUITools.playRoleInAnim(BuddyActivity.this, layoutBg);
			Button cancel = (Button) searchDialog.findViewById(R.id.ButtonCancel);
			GUITools.setTypeface(cancel, getAssets());
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GUITools.playButtonAnim(BuddyActivity.this, v);					
					searchVisible = false;
					searchDialog.cancel();
				}
			});
			Button okay = (Button) searchDialog.findViewById(R.id.ButtonOkay);
			GUITools.setTypeface(okay, getAssets());
			okay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GUITools.playButtonAnim(BuddyActivity.this, v);
					searchDialog.dismiss();
					searchVisible = false;
					// The search text is read from the dismissed dialog in the background, where
					// searchBuddy makes its server call.
					executeInBackground(new Runnable() {						
						@Override
						public void run() {							
							searchBuddy(((EditText)searchDialog.findViewById(R.id.textentry)).getText().toString());
						}
					});
				}

			});

			searchDialog.show();
			// Set after show, together with resetting bumpStarted, so a shake from now on sends
			// one bump invitation.
			searchVisible = true;
			bumpStarted = false;

			
		}
	}
}
