package de.elvevio.android.kickitout;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.ExtensionInfo;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.model.Scorer;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamAndPlace;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.ui.TutorialOverlay;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public abstract class BaseKickitoutActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
	protected GameState gameState;
	protected List<ExtensionInfo> extensionInfos;
	protected View root;
	protected BasePaymentManager paymentManager;

	protected Team team;

	private TutorialOverlay tutorialOverlay;
	private Handler handlerB = new Handler();
	private int icu;
	protected final TournamentState tournamentState = TournamentState.getInstance();
	private Bitmap mPlaceHolderBitmap = null;
	private boolean connectivityProblems = false;

	private Map<String, BitmapDrawable> bitmapCache = new HashMap<String, BitmapDrawable>();

	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * The drawable holds the task weakly, so an image view does not keep a finished or
		 * cancelled task alive.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
							 BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference =
					new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	public List<ExtensionInfo> getExtensionInfos() {
		// This local list shadows the field, so the result is returned without being stored. On a
		// connection failure the list stays empty.
		List<ExtensionInfo> extensionInfos = new ArrayList<ExtensionInfo>();
		try {
			extensionInfos = TeamCsvWebservice.getInstance().getAvailableExtensions(LoginTokenProvider.get(), KickItOutApplication.getInstance().getLanguage());
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
		return extensionInfos;
	}

	public Set<Settings.BuyPlayerLockReason> findBuyPlayerLockReasons(Player p) {
		Set<Settings.BuyPlayerLockReason> reasons = new HashSet<>();
		// A negative fee is a price in icu. The player is locked when its size exceeds the icu
		// held. For example, a fee of -40 with icu 30 adds ICU.
		if (p.getCurrentTransferFee() < 0) {
			if (icu<-p.getCurrentTransferFee()) reasons.add(Settings.BuyPlayerLockReason.ICU);
		} else {
			// A fee of exactly 0 also counts as a cash lock, not just a fee above the team's cash.
			if (getTeam().getCash() < p.getCurrentTransferFee() || p.getCurrentTransferFee() == 0)
				reasons.add(Settings.BuyPlayerLockReason.CASH);
		}
		if (CachedInventory.getInstance().hasDebt()) reasons.add(Settings.BuyPlayerLockReason.DEBT);
		if (!isKng()) {
			if (p.getQ() > this.getTeam().calcMaxPurchasablePlayerStrength()) {
				reasons.add(Settings.BuyPlayerLockReason.LEVEL);
			}
		} else {
			// In this branch the strength limits apply only on the transfer list. For example,
			// with an average Q of 50, a cash-priced player is locked above 65 and an icu-priced
			// one above 80.
			if (this instanceof TransferlistActivity) {
				if (p.getQ() > MyPlayersHolder.getInstance().calcAveragePlayerQ() + 15 && p.getCurrentTransferFee() > 0) {
					reasons.add(Settings.BuyPlayerLockReason.STRENGTH);
				}
				if (p.getQ() > MyPlayersHolder.getInstance().calcAveragePlayerQ()+ 30 && p.getCurrentTransferFee() < 0) {
					reasons.add(Settings.BuyPlayerLockReason.STRENGTH);
				}
			}
		}
		// The player's map may have no "teamName", so it is null-checked before comparing.
		if (p.get("teamName") != null && p.get("teamName").equals(getTeam().getName())) {
			reasons.add(Settings.BuyPlayerLockReason.OWN_PLAYER);
		}
		if (!MyPlayersHolder.getInstance().canHaveAnotherPlayer()) {
			reasons.add(Settings.BuyPlayerLockReason.PLAYERMAX);
		}
		return reasons;
	}

	public void setTutorialOverlay(TutorialOverlay tutorialOverlay) {
		this.tutorialOverlay = tutorialOverlay;
	}

	public void initImageViewWithYears(int years, ImageView imageView) {
		if (years < 1) imageView.setImageDrawable(null);
		// Values above 10 share the last image. For example, 14 shows "years_10".
		years = years > 10 ? 10 : years;
		imageView.setImageDrawable(getDrawable("years_"+Integer.toString(years)));
	}

	public void sendGenericMessage(final long teamId, final String messageType, final String param) {
		executeInBackground(() -> {
			try {
				TeamCsvWebservice.getInstance().sendGenericMessage(LoginTokenProvider.get(), teamId, messageType, param);
			} catch (ConnectivityException e) {}
		});

	}
	public void sendPing() {
		executeInBackground(() -> {
			// The check runs on the background thread, so a team or token that is still missing
			// just skips the ping.
			if (getTeam() == null || TextUtils.isEmpty(LoginTokenProvider.get())) return;
			try {
				// The ping is recorded before sending, so it counts even when the send fails.
				NotificationHandler.notifyLastSentPing();
				TeamCsvWebservice.getInstance().sendGenericMessage(LoginTokenProvider.get(), getTeam().getId(), "PING", "ping");
				Log.d("KiOTiming", "sent PING");
			} catch (ConnectivityException e) {}
		});
	}
	public int getIcu() {
		return icu;
	}

	public void saveScenarioScore(Scenario scenario, int score) {
		// Only a strictly higher score is stored. A tie keeps the existing value.
		if (score > getScenarioScore(scenario.getId())) {
			Log.i("KiO", "new highscore for scenario " + scenario.getId() + ": " + score);
			setIntSetting("scenario_score_" + scenario.getId(), score);
		}
	}

	public int getScenarioScore(String id) {
		return getIntSettingDefault("scenario_score_" + id, 0);
	}

	public boolean hasSolvedScenarioWithLevel(int level) {
		for (Scenario s : Settings.SCENARIOS) {
			// A scenario counts as solved once any positive score is stored for it.
			if (getScenarioScore(s.getId()) > 0 && s.getLevel() == level) return true;
		}
		return false;
	}

	/**
	 * starts the in-app payment flow for the given product, unless a known fraud app is installed
	 */
	public void startInAppPayment(final String productId) {
		// If any listed package is installed, no purchase starts and nothing is shown.
		for (String packageName : Settings.FRAUD_APP_PACKAGE_NAMES) {
			if (isPackageInstalled(packageName)) {
				Log.w("KiO", "found installed fraud package " + packageName);
				return;
			}
		}
		Log.d("KiO", "starting in app payment for product id=" + productId);
		// This reads the field, not the result of getExtensionInfos(). Only the first extension
		// with a matching id is bought, and no match does nothing.
		for (ExtensionInfo e : extensionInfos) {
			if (TextUtils.equals(productId, e.get("id"))) {
				paymentManager.purchase(e);
				break;
			}
		}
	}

	public void loadBitmapAsync(int drawableId, ImageView imageView) {
		if (drawableId == 0 || imageView == null) return;
		// The placeholder carries the task, so a later call for the same view can find it and
		// cancel it. A call for the same drawable id while loading starts nothing.
		if (cancelPotentialWork(drawableId, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			final AsyncDrawable asyncDrawable =
					new AsyncDrawable(getResources(), mPlaceHolderBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			try {
				task.execute(drawableId);
			} catch (RejectedExecutionException e) {
				// just ignore, the task could not be scheduled
			}
		}
	}

	public static boolean cancelPotentialWork(int data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final int bitmapData = bitmapWorkerTask.data;
			// A different drawable id means the view was reused for another image, so the older
			// load is stopped.
			if (bitmapData != data) {
				bitmapWorkerTask.cancel(true); // Cancel previous task
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	public void initEmblemWithTeam(final Team team, final EmblemView emblem,
								   boolean extra) {
		final Team clubTeam = team;
		emblem.loadEmblemForTeamAsync(clubTeam.getId());
		emblem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOtherTeam(clubTeam.getId());
				GUITools.playButtonAnim(BaseKickitoutActivity.this, emblem);
			}
		});
	}

	public void showOtherTeam(final long teamId) {
		// The emblem click starts a button animation right after this. The 200 ms delay lets it
		// play before the new activity opens.
		handlerB.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(BaseKickitoutActivity.this,
						OtherTeamActivity.class);
				// The id is put as an int, so ids beyond the int range wrap.
				i.putExtra("teamId", (int) teamId);
				startActivity(i);

			}
		}, 200);
	}

	/**
	 * Each call starts its own thread. The thread is returned so callers can join it.
	 */
	public Thread executeInBackground(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This assumes paymentManager was set by the subclass.
		paymentManager.dismiss();
		bitmapCache.clear();
		unbindDrawables(root);
		// On newer SDKs a gc is always requested. Otherwise it is only requested above 80% native
		// heap use. For example, with a 10240K heap it takes more than 8192K allocated.
		if (Build.VERSION.SDK_INT > 8) {
			System.gc();
		} else if (Debug.getNativeHeapAllocatedSize() > Debug.getNativeHeapSize() * 80 / 100) {
			Log.d("KiO", "allocated too much native memory causing gc: " +
					(Debug.getNativeHeapAllocatedSize() / 1024) + "K/" + (Debug.getNativeHeapSize() / 1024) + "K");
			System.gc();
		}
	}

	/**
	 * always makes sure the listener is registered for the list
	 */
	protected void setListAdapter(ListAdapter adapter) {
		ListView lv = (ListView) findViewById(R.id.list);
		if (lv != null) {
			lv.setAdapter(adapter);
			// The activity itself is the listener, so clicks go through onItemClick to
			// onListItemClick.
			lv.setOnItemClickListener(this);
		} else {
			Log.e("KickItOut", "no list found for activity "+getClass().getName());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The cast relies on the listener only being attached to a ListView, as setListAdapter
		// does.
		onListItemClick((ListView)parent, v, position, id);
	}

	public void loadTeam() {
		try {
			// This is reset on each attempt, so only the latest load decides the flag.
			connectivityProblems = false;
			team = MyTeamHolder.getInstance().getTeam();
			if (team != null && team.getMatches() > 0)
				trackPlayedMatches(team.getMatches());

		} catch (ClientOutdatedException e) {
			// UI reactions are posted with runOnUiThread because loadTeam may run off the UI
			// thread.
			runOnUiThread(this::forceUpdate);

		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
			connectivityProblems = true;
		} catch (TeamBannedException e) {
			runOnUiThread(() -> sorryWeAreBanned(e));
		} catch (AgbNotAcceptedException e) {
			Log.i("KiO", "AGB not yet accepted, redirecting to AGBActivity");
			runOnUiThread(this::gotoAcceptAgb);
		}
		// After any failure a placeholder team named "?" is used, so team is never null after this
		// method.
		if (team == null) {
			Log.w("KiO", "couldn't get team from server");
			Map<String, String> teamMap = new HashMap<String, String>();
			teamMap.put("name", "?");
			team = new Team(teamMap);
		}
	}

	public void sorryWeAreBanned(TeamBannedException e) {
		DialogTools.showWarning(this, getString(R.string.you_are_banned_until) + " " +
				GUITools.formatDateTime(e.getUntil(), getResources().getConfiguration().locale));
	}

	public String getMyTeamName() {
		if (team == null)
			return "";
		else
			return team.getName();
	}

	public boolean createNewBuddyInvitation(long teamId) {
		// Returns false without a request when this team was already invited.
		if (BuddiesCache.getInstance().hasInvitedAsBuddy(teamId)) return false;
		boolean error = true;
		try {
			Log.d("KiO", "inviting team as buddy: " + teamId);
			error = TeamCsvWebservice.getInstance().sendBuddyInvitation(
					LoginTokenProvider.get(), teamId);
			// A true result marks the team as invited locally. On a connection failure the method
			// still returns true.
			if (error) BuddiesCache.getInstance().notifyInvitedAsBuddy(teamId);
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
		return error;
	}

	protected boolean createBumpBuddyInvitation(long timeStamp) {
		boolean error = true;
		try {
			error = TeamCsvWebservice.getInstance().createBumpBuddyInvitation(
					LoginTokenProvider.get(),
					gameState.currectTimestamp(timeStamp));
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
		return error;
	}

	public Player getPlayer(long playerId) {
		// The cached players are checked first. Only an unknown id goes to the server.
		for (Player p : MyPlayersHolder.getInstance().getCachedPlayers()) {
			if (playerId == p.getId()) {
				return p;
			}
		}
		try {
			final int[] ids = { (int) playerId };
			Future<Player> f = getExecutor().submit(new Callable<Player>() {
				@Override
				public Player call() throws Exception {
					List<Player> l = PlayerCsvWebservice.getInstance()
							.getPlayersInfo(ids);
					if (l != null && !l.isEmpty()) {
						return l.get(0);
					} else {
						return null;
					}
				}
			});
			Log.d("KiO", "getting unknown player " + playerId + " (blocking)");
			// This blocks the calling thread until the web call finishes. Returns null when the
			// player is not found, or on interruption, failure or rejection.
			return f.get();
		} catch (InterruptedException | ExecutionException | RejectedExecutionException e) {
			Log.d("KiO", "player not found: "+playerId);
			return null;
		}
	}

	public void showConnectivityWarningUsingHandler() {
		// The handler was created with the activity, so the toast is shown on that thread even
		// when called from a background thread.
		handlerB.post(new Runnable() {
			public void run() {
				Toast.makeText(BaseKickitoutActivity.this, R.string.warn_network,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	protected void forceUpdate() {
		TextView t = (TextView) findViewById(R.id.TextViewWaitForServer);
		// Layouts without this view are left alone. When it exists, the progress bar and update
		// views are expected to exist as well.
		if (t == null) return;
		t.setText(getResources().getString(R.string.must_update));

		ProgressBar p = (ProgressBar) findViewById(R.id.ProgressBar01);
		p.setVisibility(View.INVISIBLE);
		t = (TextView) findViewById(R.id.TextViewUpdateWeb);
		t.setVisibility(View.VISIBLE);
		Button b = (Button) findViewById(R.id.ButtonUpdate);
		b.setVisibility(View.VISIBLE);
		GUITools.setTypeface(b, getAssets());
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://search?q=pname:de.elvevio.android.kickitout");
				Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(myIntent);
				// The activity closes after opening the store, since an outdated client cannot go
				// on.
				finish();

			}
		});
		b = (Button) findViewById(R.id.ButtonTryAgain);
		GUITools.setTypeface(b, getAssets());
	}

	public int activateInventoryEntity(final InventoryEntity ie, final long row, final boolean deleteAfter, final String col) {
		if (ie == null) {
			Log.d("KiO", "cannot activate null inventoryEntity");
			return 0;
		}
		try {
			int result = TeamCsvWebservice.getInstance().activateEntity(LoginTokenProvider.get(), ie.getId(),
					row, col);
			Log.d("KiO","activated inventory entity "+ie.getId()+" ("+ie.getPhysicalEntityType()+"), av="+row+", str="+col+" with result "+result);
			// when the invEntity was scratched (result>0), actualize local inventory display as well
			if (result > 0 && deleteAfter) CachedInventory.getInstance().removeLocally(ie);
			pollAndHandleEventsNow();
			return result;
		} catch (ConnectivityException ex) {
			showConnectivityWarningUsingHandler();
			return 0;
		}
	}

	public int activatePlayer(Player p, final int row, final String col) {
		if (p==null)
			return 0;
		try {
			Log.d("KiO", "activating player "+p.getId()+", av="+row+", str="+col);
			int result = TeamCsvWebservice.getInstance().activateEntity(LoginTokenProvider.get(), p.getId(),
					row, col);
			pollAndHandleEventsNow();
			return result;
		} catch (ConnectivityException ex) {
			showConnectivityWarningUsingHandler();
			return 0;
		}

	}

	/**
	 *
	 * @param coachAction the coach action to activate
	 * @param matchId id of the match the action should be used for
	 * @param scratch <code>true</code> when the action is planned for later use
	 */
	public int activateCoachAction(String coachAction, long matchId, boolean scratch) {
		try {
			// The tutorial step advances before the server call, so it moves on even if activation
			// fails. The overlay is updated on the UI thread.
			if (getTutorialManager().getNextTutorialTargetButtonIdForActivity(BaseKickitoutActivity.this) == R.id.use) {
				getTutorialManager().doTutorialProgress();
				runOnUiThread(() -> {hideTutorialOverlay(); handleTutorial();});
			}
			Log.d("KiO", "activating coach action "+coachAction+" for match " + matchId+(scratch?" planned":""));
			int result = TeamCsvWebservice.getInstance().activateCoachAction(
					LoginTokenProvider.get(), coachAction, matchId, scratch);
			// Coach actions and events are only refreshed on a positive result.
			if (result>0) {
				CoachActionsHolder.getInstance().get();
				pollAndHandleEventsNow();
			}
			return result;
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
			return 0;
		}
	}

	public String getPlayerSpecialist(Player p) {
		return new PlayerViewProvider(this, team, p, null, true).getPlayerSpecialist();
	}

	public String getPlayerSpecialistAbbreviated(Player p) {
		return new PlayerViewProvider(this, team, p, null, true).getPlayerSpecialistAbbreviated();
	}

	public List<Tournament> getTournaments(Location loc) {
		List<Tournament> ll = new ArrayList<>();
		try {
			Log.d("KiO", "loading tournaments");
			ll = TournamentCsvWebservice.getInstance().getTournaments(
					LoginTokenProvider.get(),
					999, false, true, false, gameState.tablet, loc);
		} catch (ConnectivityException ce) {
			showConnectivityWarningUsingHandler();
		}
		return ll;
	}

	public Tournament getTournamentById(int tournamentId) {
		Tournament t = null;
		try {
			t = TournamentCsvWebservice.getInstance().getTournamentById(tournamentId);
		} catch (ConnectivityException ce) {
			showConnectivityWarningUsingHandler();
		}
		return t;
	}



	public List<Tournament> getMyRunningTournaments() {
		List<Tournament> ll = new ArrayList<>();
		try {
			ll = TournamentCsvWebservice.getInstance().getTournaments(
				LoginTokenProvider.get(), 999, true, true, false, gameState.tablet, null);
		} catch (ConnectivityException ec) {
			showConnectivityWarningUsingHandler();
		}
		return ll;
	}

	public void updateCurrentTournamentMatches() {
		if (tournamentState.getCurrentTournament() != null) {
			tournamentState.setCurrentTournamentMatches(getTournament(tournamentState.getCurrentTournament().getId()));
			// The countdown is cleared only once the tournament has matches.
			if (tournamentState.getCurrentTournament() != null &&
					tournamentState.getCurrentTournamentMatches() != null &&
					tournamentState.getCurrentTournamentMatches().size() > 0) {
				tournamentState.getCurrentTournament().setCountdown(0);
			}
		}
	}

	public List<Match> getTournament(int id) {
		try {
			List<Match> ll = TournamentCsvWebservice.getInstance().getTournamentMatches(
					id, true);
			// A set is used so that teams appearing in several matches are queued for caching only
			// once.
			Set<Long> teamIds = new HashSet<>();
			for (Match m : ll) { teamIds.add((long)m.getTeam1Id()); teamIds.add((long)m.getTeam2Id());}
			TeamsCache.getInstance().putTeamsInfosIntoCacheLater(teamIds);
			return ll;
		} catch (ConnectivityException ec) {
			showConnectivityWarningUsingHandler();
			return new ArrayList<>();
		}
	}

	public List<Scorer> getScorer(int id) {
		try {
			List<Scorer> tops = TournamentCsvWebservice.getInstance()
					.getScorer(id);
			return tops;
		} catch (ConnectivityException ec) {
			showConnectivityWarningUsingHandler();
			return new ArrayList<>();
		}
	}

	/**
	 * Unlike the other loaders, this one passes connection failures on to the caller instead of
	 * showing the warning.
	 */
	public List<TeamAndPlace> getTopList(String topListId) throws ConnectivityException {
		return TeamCsvWebservice.getInstance().getTopList(topListId, LoginTokenProvider.get());
	}
}
