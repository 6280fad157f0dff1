/*
 * Abstract base activity for the game's screens. It themes and inflates layouts, wires the
 * optional back, help and menu buttons, and keeps per-screen references to the own team and to the
 * GameState and TournamentState singletons. onResume reloads the team in the background,
 * subscribes to EventMessageQueue and schedules regularJob every second on a single-thread
 * executor. onPause undoes these steps and shuts the executor down, so later work must obtain it
 * through getExecutor, which recreates it. Many server helpers call the Csv webservice singletons
 * on the calling thread with the token from LoginTokenProvider, turn ConnectivityException into a
 * toast posted through handlerB, and return an empty list, null, 0 or false. Because these helpers
 * block, executeInBackground and updateAsync run them on new threads, and results reach views
 * through runOnUiThread.
 */
package de.elvevio.android.kickitout;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.nullwire.trace.ExceptionHandler;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventListener;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.ExtensionInfo;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamInfo;
import de.elvevio.android.kickitout.ui.TutorialOverlay;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.TutorialManager;
import de.elvevio.android.transport.ConnectivityException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.user.User;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.ChallengesHolder;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.game.GameManager;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.MatchHistoryHolder;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.game.TeamInfoManager;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.LeagueCup;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.kickitout.model.Scorer;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.TeamAndPlace;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.simulation.SpecialistRating;
import de.elvevio.android.kickitout.simulation.TacticsSchemeProvider;
import de.elvevio.android.kickitout.ui.AchievementViewProvider;
import de.elvevio.android.kickitout.ui.MatchHistoryEntryViewProvider;
import de.elvevio.android.kickitout.ui.MatchResultViewProvider;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.ui.TeamInfoViewProvider;
import de.elvevio.android.kickitout.ui.ViewProvider;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.ShopCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.storage.SelectionStoragePaper;
import de.elvevio.android.storage.SelectionStorageSQLite;
import de.elvevio.android.storage.StatisticsStorage;
import de.elvevio.android.tools.AnimatedClickListener;
import de.elvevio.android.tools.AnimatedParentViewClickListener;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.tools.Tools;
import de.elvevio.android.transport.ImageDownloader;
import io.paperdb.Paper;
import java.lang.ref.WeakReference;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Base for the game's screens; it holds the own team, the game state and the shared tournament
 * state. Most methods here call the webservices on the calling thread and turn
 * ConnectivityException into a warning. The offer and message methods wrap their calls in
 * executeInBackground and post dialogs back with runOnUiThread.
 * Base for the game's activities. It holds the current team and handles list item clicks and
 * permission results.
 */
@SuppressWarnings("deprecation")
public abstract class BaseKickitoutActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    // Settings
    public static final String SETTING_SOUND = "SOUND";
    /**
     * Keys of boolean flags in the "KickItOutPrefs" preferences, read through getBooleanSetting.
     * SEND_CRASH_REPORTS is checked in onCreate and update(), and DESIGN_KIO5 in setContentView; a
     * flag that was never stored reads as false.
     */
    public static final String SEND_CRASH_REPORTS = "SEND_CRASH_REPORTS";
    public static final String TOP_CORNER_NAVIGATION = "TOP_CORNER_NAVIGATION";
    public static final String CONTINUE_SERVICE_ON_FINISH = "CONTINUE_SERVICE_ON_FINISH";
    public static final String VIBRATE_BEFORE_MATCH = "VIBRATE_BEFORE_MATCH";
    public static final String HIDE_ANALYSES = "HIDE_ANALYSES";
    public static final String DESIGN_KIO5 = "DESIGN_KIO5";

    /**
     * Passed to requestPermissions in checkPermissions and compared in onRequestPermissionsResult,
     * so it has to stay distinct from the other request codes this activity uses,
     * OFFERWALL_REQUEST_CODE and REQUEST_CODE_IAP_PURCHASE.
     */
    private static final int MY_PERMISSIONS_REQUEST_ID = 3456;

    /**
     * Preference key for the main screen page. saveMainScreenPage and getMainScreenPage write and
     * read the same literal string rather than this constant, so a rename here has to be repeated
     * there.
     */
    private static final String STR_MAINSCREEN_PAGE = "MAINSCREEN_PAGE";

    /**
     * Preference keys. The save and get helpers further down use the same literal strings, so
     * changing a value here does not move the stored setting.
     */
    public static final String STR_MAINSCREEN_MODE = "mainscreen_mode";
    public static final String STR_LOUNGE = "default_lounge";
    public static final String STR_SORT = "default_sort";

    /**
     * Suffixes of the stored transfer list filter. loadSearchParams and saveSearchParams put a
     * prefix in front of the same literals, "" for the transfer list and "scout_" for the scout
     * search, which keeps two independent filter sets.
     */
    public static final String STR_TRANSFERLIST_MIN = "tlist_min";
    public static final String STR_TRANSFERLIST_MAX = "tlist_max";
    public static final String STR_TRANSFERLIST_MIN_AGE = "tlist_min_age";
    public static final String STR_TRANSFERLIST_MAX_AGE = "tlist_max_age";
    public static final String STR_TRANSFERLIST_MIN_FEE = "tlist_min_fee";
    public static final String STR_TRANSFERLIST_MAX_FEE = "tlist_max_fee";
    public static final String STR_TRANSFERLIST_PLUSSIGNS = "tlist_plussigns";

    /**
     * Only ever written as true, by saveSwitchedAdvancedViewSetting and
     * saveSwitchedToAdvancedView, and read with a default of false.
     */
    public static final String STR_SWITCHED_TO_ADVANCED_VIEW = "switched_to_advanced_view";

    /**
     * Request code for in-app purchase results; it must differ from the other request codes of
     * this activity.
     */
    public static final int REQUEST_CODE_IAP_PURCHASE = 3946;

    /**
     * Read by handleTutorial with a default of true, so tutorial overlays keep appearing until
     * this flag is stored as false.
     */
    public static final String SHOW_TUTORIAL = "SHOW_TUTORIAL";

    /**
     * Preference key holding the time in milliseconds at which the offer wall consent was
     * accepted. showOfferwall shows the consent dialog only while no value is stored under it.
     */
    public static final String FYBER_LEGAL_HINT_SHOWN = "fyber_legal_hint_shown_2018";

    /**
     * handleTutorial posts the overlay this long after it is called and skips it if the activity
     * is finishing by then.
     */
    private static final long TUTORIAL_DELAY_MS = 1000;


    protected static final String LAST_SLOTMACHINE_MATCH_ID = "LAST_SLOTMACHINE_MATCH_ID";


    /**
     * Singleton shared by every activity, so a change made here is seen by all screens.
     * The singleton is captured once, when the activity is created.
     */
    protected final TournamentState tournamentState = TournamentState.getInstance();


    /**
     * State of the ping roundtrip test run by regularJob. lastRoundtripTest is static, so all
     * screens share it: it stays 0 until the first pong arrives, and once it holds that time
     * regularJob starts no further test while the process lives. roundtripTestInProgress belongs
     * to each activity instance.
     */
    private static final long ROUNDTRIP_TEST_INTERVAL_MS = 90000;
    /**
     * When no pong has come back after this many milliseconds, regularJob restarts the event
     * listener.
     */
    private static final long MAX_PING_TIME_MS = 14000;
    private static long lastRoundtripTest = 0;
    private boolean roundtripTestInProgress = false;

    /**
     * Delay before match history rows that still lack team names are drawn again, used by
     * updateOurMatches and fillMatchesContainer.
     */
    public static final int UPDATE_INTERVAL_LAST_MATCHES_MS = 10000;
    /**
     * updateTeamInfosAsync starts a background gather at most once per this interval per activity
     * instance; calls in between only reread the cache.
     */
    private static final long TEAMINFOS_UPDATE_INTERVAL_MS = 30000;

    private static final int WAKELOCK_MAX_SECONDS = 150;


    /**
     * Page size passed when loading the universe cup tournaments.
     */
    protected static final int MAX_UC_TOURNAMENTS = 25;

    private static final int IMAGECACHE_TTL = 43200;

    /**
     * Upper game id bound that showMyLeagues passes to getLeagues.
     */
    public static final int MAX_LEAGUES = 500;

    /**
     * Maximum number of won tournaments that showLastWonTournaments requests for the own team.
     */
    public static final int MAX_WON_TOURNAMENTS = 200;

    /**
     * Display density, set in onCreate only when the activity stays (not on the tablet redirect
     * branch). Until then it is 0 and scale() returns 0 for every input.
     */
    protected float scale;


    /**
     * The own team. loadTeam replaces it and never leaves it null, falling back to a placeholder
     * named "?". clearInternalTeamData sets it back to null, and many helpers below dereference it
     * without a check.
     */
    protected Team team;
    protected Clan myClan;
    /**
     * News entries rotated in the info box. The list starts empty and updateTeamInfosAsync
     * replaces it with the "teaminfocache" entry from Paper, which updateTeamInfos writes on every
     * render.
     */
    protected List<TeamInfo> teamInfos = Collections.emptyList();
    /**
     * Iterated by startInAppPayment, so it has to be assigned before a purchase starts;
     * getExtensionInfos returns a fresh list without storing it here.
     */
    protected List<ExtensionInfo> extensionInfos;
    /**
     * Time of the last background gather; 0 makes the first call to updateTeamInfosAsync start
     * one.
     */
    private long teamInfosLastUpdate;
    /**
     * Index of the news entry on screen. updateTeamInfos clamps it to the last entry, and
     * onSwitchedNews wraps it around both ends of the list.
     */
    private int currentTeamInfoIndex = 0;

    /**
     * Request code used to start the offer wall activity in showSponsorpayOfferWall.
     */
    private static final int OFFERWALL_REQUEST_CODE = 3756;

    protected FirebaseAnalytics mFirebaseAnalytics;

    protected BasePaymentManager paymentManager;

    /**
     * gameState is the GameState singleton, assigned in onCreate and again in onResume. root is
     * the view inflated by setContentView; tutorial overlays search it for their target views, and
     * onDestroy walks it to clear image bitmaps.
     */
    protected GameState gameState;
    protected View root;
    /**
     * Created lazily by getExecutor and shut down in onPause; other code should go through
     * getExecutor rather than read this field, which may be null or shut down.
     */
    protected ScheduledExecutorService executor;
    protected Random rnd = new Random();

    private String advertisingId;
    /**
     * The transfer list load started last; loadTransferlistAsync calls stopIt on it before
     * starting the next one.
     */
    private UpdateTransferlistThread asyncUpdateThread;
    private AudioManager audio;
    /**
     * Count of "ICU" inventory entities, recomputed in update(). findBuyPlayerLockReasons compares
     * it with the ICU price of players whose fee is negative.
     */
    private int icu;
    private boolean optOutEnabled;
    /**
     * Set by loadTeam when the team could not be fetched; update() then does not send the user to
     * the registration screen.
     */
    private boolean connectivityProblems = false;

    /**
     * tutorialManager is created on first use by getTutorialManager. tutorialOverlay is the
     * overlay currently shown, or null; showTutorialOverlay adds none while one is set, and
     * hideTutorialOverlay clears it.
     */
    private TutorialManager tutorialManager;
    private TutorialOverlay tutorialOverlay;

    /**
     * Bitmap of the placeholder AsyncDrawable set by loadBitmapAsync. It is never assigned here,
     * so that drawable starts without a bitmap.
     */
    private Bitmap mPlaceHolderBitmap = null;
    /**
     * Per-activity cache used by getBitmapDrawable and cleared in onDestroy; names whose drawable
     * is not a BitmapDrawable are never cached.
     */
    private Map<String, BitmapDrawable> bitmapCache = new HashMap<>();

    /**
     * Handle of the repeating regularJob, cancelled in onPause.
     */
    private ScheduledFuture<?> scheduledFuture;
    /**
     * A Handler created without a Looper binds to the constructing thread, here the UI thread, so
     * posted runnables touch views safely.
     * Created with the activity on the main thread, so it posts to the main looper. It is used for
     * face loading and for deferred navigation.
     */
    private Handler handlerB = new Handler();


    /**
     * EVENTS_DELAY_MILLIS is used both as the initial delay and as the period of regularJob.
     */
    public static final long NOTIFICATION_DELAY = 1000;
    protected static final long EVENTS_DELAY_MILLIS = 1000;

    /**
     * Converts density-independent units to pixels with rounding: at density 2.0, scale(12.5f)
     * returns 25 and scale(0.3f) returns 1.
     */
    public int scale(float s) {
        return Math.round(scale * s);
    }

    /**
     * Runs on the UI thread, since regularJob, onIncomingMessage and updateTeamInfosAsync post it
     * there. An UPDATE_UI message first refreshes this screen; every message, that one included,
     * is then passed to NotificationHandler.
     */
    protected void onNotificationMessage(Message msg) {

        if (msg.what == EventType.UPDATE_UI)
            updateUI();

        NotificationHandler.handleNotificationMessage(this, msg);
    }


    /**
     * Opens AgbActivity and closes this screen. The instance check keeps AgbActivity from starting
     * itself again when loadTeam reports that the terms are not accepted.
     */
    protected void gotoAcceptAgb() {
        if (!(this instanceof AgbActivity)) {
            startActivity(new Intent(this, AgbActivity.class));
            finish();
        }
    }

    /**
     * On tablets, every screen except the listed entry screens redirects and finishes; other
     * screens keep the display on and get their density and audio manager. Crash reporting and the
     * payment manager are set up on both paths.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Assigned before the tablet check, so gameState is set on both branches.
        gameState = GameState.getInstance();

        // Crash reports are registered only when the user turned on SEND_CRASH_REPORTS, which
        // defaults to false.
        final boolean sendCrashReports = getBooleanSetting(SEND_CRASH_REPORTS);
        if (sendCrashReports) {
            ExceptionHandler.register(this, "http://crash-reports.example/crashlog.php");
        }

        // Created even for activities that redirect and finish at once; onDestroy dismisses it.
        paymentManager = new PaymentManager(this);

        final Intent intent = getIntent();

        // Screens on a tablet that are not among the listed entry screens are replaced: without a
        // login token the user goes to WelcomeActivity, otherwise to TabletActivity, which
        // receives any "promocode" extra. The activity finishes in both cases and skips the
        // density, audio and window setup below.
        if (isTablet()
                && !(this instanceof TabletActivity)
                && !(this instanceof RegisterActivity)
                && !(this instanceof WelcomeActivity)
                && !(this instanceof LoginActivity)
                && !(this instanceof AgbActivity)

                && !(this instanceof KickitoutActivity)) {


            final String loginToken = LoginTokenProvider.get();

            if (TextUtils.isEmpty(loginToken)) {
                Log.d("KiO","we need to register first...");
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();

            } else {

                Log.d("KiO","switching to tablet mode...");
                Intent tabletIntent = new Intent(this, TabletActivity.class);

                if (intent.hasExtra("promocode")) {
                    tabletIntent.putExtra("promocode", intent.getStringExtra("promocode"));
                }

                startActivity(tabletIntent);
                finish();
            }

        } else {

            // Set only when the activity stays. scale() uses the density, and onKeyDown uses the
            // audio manager for the volume keys.
            scale = getResources().getDisplayMetrics().density;
            audio = (AudioManager) getSystemService(AUDIO_SERVICE);

            // Keeps the display on while this screen is in front.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Read from a boolean resource, so resource qualifiers decide it per device class. The
     * isAmazon, isGoogle, isSamsung and isNokia flags below come from boolean resources the same
     * way.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    public boolean isAmazon() {
        return getResources().getBoolean(R.bool.amazon);
    }

    public boolean isGoogle() {
        return getResources().getBoolean(R.bool.google);
    }

    public boolean isSamsung() {
        return getResources().getBoolean(R.bool.samsung);
    }

    public boolean isNokia() {
        return getResources().getBoolean(R.bool.nokia);
    }


    protected String getClientVersionName() {
        return KickItOutApplication.getInstance().getClientVersionName();
    }

    /**
     * Called every EVENTS_DELAY_MILLIS on the executor thread while the screen is resumed, and
     * does nothing without a login token and a loaded team. It keeps the event listener active,
     * runs the one-off ping roundtrip test, refreshes the current match icon and hands at most one
     * queued event to the UI thread per call. Exceptions inside are logged, because an exception
     * escaping a scheduleAtFixedRate task would cancel all later runs.
     */
    protected void regularJob() {

        final String loginToken = LoginTokenProvider.get();
        if (!TextUtils.isEmpty(loginToken) && team != null) {
            try {
                // on each activity:
                // make sure event listener is still alive
                final EventListener eventListener = KickItOutApplication.getInstance().getEventListener();
                eventListener.ensureActive();
                if (eventListener.isConnected()) {
                    final long now = System.currentTimeMillis();

                    // The test runs only while no roundtrip has succeeded yet in this process and
                    // takes several calls: one call sends the ping, later calls check for the
                    // pong.
                    if (lastRoundtripTest == 0) {
                        if (roundtripTestInProgress) {
                            // check if pong was received during ping
                            if (NotificationHandler.getLastReceivedPing() > lastRoundtripTest) {
                                // pong in time - log ping time
                                Log.d("KiOTiming", "ping roundtrip: success, " + NotificationHandler.timeSinceLastSentPing() + "ms");
                                // lastRoundtripTest is still 0 in this branch, so any ping ever
                                // received passes the check above. Storing the current time ends
                                // roundtrip testing for every screen.
                                roundtripTestInProgress = false;
                                lastRoundtripTest = now;

                            } else {
                                // When no pong has arrived within MAX_PING_TIME_MS (14 s), the
                                // listener is restarted and the flag cleared, so the next call
                                // sends a fresh ping.
                                if (NotificationHandler.timeSinceLastSentPing() > MAX_PING_TIME_MS) {
                                    // pong exceeded time: restart event listener
                                    Log.d("KiOTiming", "ping roundtrip: time since last sent ping " + NotificationHandler.timeSinceLastSentPing() + "ms, restarting eventlistener");
                                    roundtripTestInProgress = false;
                                    eventListener.restart();
                                }
                            }
                        } else {
                            // send ping
                            Log.d("KiOTiming", "ping roundtrip: starting test");
                            // The flag is set before sendPing, which sends on another thread, so
                            // the next call checks for the pong instead of sending another ping.
                            roundtripTestInProgress = true;
                            sendPing();
                        }

                    }
                } else {
                    Log.d("KiOTiming", "eventlistener is not connected, no roundtrip test: " + eventListener.toString());
                    // A disconnected listener aborts a running test; a new one starts once the
                    // listener reports connected again.
                    roundtripTestInProgress = false;
                }

                // The icon method touches views, so it is posted to the UI thread.
                runOnUiThread(this::updateCurrentMatchIcon);

                // At most one queued event is handled per call, so a backlog of five events takes
                // about five seconds to drain.
                final Message msg = EventMessageQueue.getInstance().poll();
                if (msg != null) {
                    Log.d("KiO", "handling queued event " + msg.what);
                    runOnUiThread(() -> onNotificationMessage(msg));
                }

            } catch (Exception e) {
                Log.e("KiO", "exception during regularJob", e);
            }
        }
    }

    /**
     * Overrides the layout-id variant so every screen gets the chosen theme, the shared text
     * colors, typefaces and scaling, plus the standard back, help and menu buttons when its layout
     * contains them. setTheme runs before inflation because theme attributes are resolved when
     * views are created.
     */
    @Override
    public void setContentView(int id) {
        final boolean kio5 = getBooleanSetting(DESIGN_KIO5);

        if (kio5)
            setTheme(R.style.Kio5Theme);
        else
            setTheme(R.style.KioTheme);

        // DLG_THEME is a static field of DialogTools, so the screen that last set its content view
        // decides the theme for all dialogs.
        DialogTools.DLG_THEME = kio5 ? R.style.KiO5DlgTheme : R.style.KiODlgTheme;


        // The highlight, normal and button text colors are resolved from theme attributes only
        // while they are still 0. After the first screen sets them, switching the design does not
        // change them again during the process.
        if (GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT == 0) {
            TypedValue outValue = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.highlighttext, outValue, true)) {
                final Resources resources = KickItOutApplication.getInstance().getResources();
                GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT = resources.getColor(outValue.resourceId);
            }
        }

        if (GUITools.KIO_TEXTCOLOR_INT == 0) {

            TypedValue outValue = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.normaltext, outValue, true)) {
                final Resources resources = KickItOutApplication.getInstance().getResources();
                GUITools.KIO_TEXTCOLOR_INT = resources.getColor(outValue.resourceId);
            }
        }


        if (GUITools.KIO_TEXTCOLOR_BUTTON_INT == 0) {

            TypedValue outValue = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.buttontext, outValue, true)) {
                final Resources resources = KickItOutApplication.getInstance().getResources();
                GUITools.KIO_TEXTCOLOR_BUTTON_INT = resources.getColor(outValue.resourceId);
            }
        }

        // A failed inflation is retried once after System.gc(); an exception from the retry is not
        // caught.
        try {
            root = getLayoutInflater().inflate(id, null);
        } catch (Exception e) {
            Log.e("KiO", "could not inflate layout due to exception, trying again after gc", e);
            System.gc();
            root = getLayoutInflater().inflate(id, null);
        }

        // The layout was inflated without a parent, so the layout parameters declared on its root
        // element are dropped and the window's defaults apply.
        super.setContentView(root);


        // Typefaces and scaling walk the whole tree below root after it is attached.
        GUITools.setTypefaceByTag(root);
        GUITools.scaleViewAndChildren(root);

        // Each header control is wired only when the layout contains a view with its id; back
        // simply finishes the screen.
        View back = findViewById(R.id.back);

        if (back != null) {
            bindAnimatedButton(back, new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            });
        }

        View help = findViewById(R.id.help);

        if (help != null) {
            // Builds the help key from the class name. For example,
            // "de.elvevio.android.kickitout.TransferlistActivity" becomes ".TransferlistActivity",
            // then ".Transferlist", then "help_transferlist". A missing or empty string hides the
            // button.
            String helpText = getStringDef("help_" + getClass().getName().replace(getClass().getPackage().getName(), "").replace("Activity", "").replace(".", "").toLowerCase(Locale.ENGLISH), "");
            if (TextUtils.isEmpty(helpText))
                help.setVisibility(View.GONE);
            else {
                final String message = helpText;

                // The dialog title is built at click time, so it shows whatever the title view
                // holds at that moment, e.g. "Help: Transfers".
                help.setOnClickListener(createAnimatedClickListener(new Runnable() {

                    @Override
                    public void run() {
                        String title = getString(R.string.help);
                        TextView tv = (TextView) findViewById(R.id.title);
                        if (tv != null)
                            title += ": " + tv.getText();

                        if (!TextUtils.isEmpty(message))
                            DialogTools.showSecretaryDialog(BaseKickitoutActivity.this, title, message);
                    }
                }));
            }
        }

        // The menu button opens the same popup as the hardware menu key in onKeyDown.
        View menu = findViewById(R.id.menu);
        if (menu != null)
            menu.setOnClickListener(createAnimatedClickListener(new Runnable() {

                @Override
                public void run() {
                    DialogTools.showMainMenuPopup(BaseKickitoutActivity.this);
                }
            }));
    }

    /**
     * Shows a countdown ring for an unplayed current match on every screen except
     * MatchResultActivity, and removes it otherwise. It runs from onResume and from every
     * regularJob call, and each run calls doCountdown on the match.
     */
    public void updateCurrentMatchIcon() {
        Match currentMatch = GameState.getInstance().getCurrentMatch();
        if (currentMatch != null && !currentMatch.isPlayed() && !(this instanceof MatchResultActivity)) {

            showView(R.id.current_match);
            int countdown = currentMatch.getCountdownSeconds();
            // Countdowns above 100 seconds are drawn as 100, so 250 seconds left looks the same as
            // 100.
            if (countdown > 100) {
                countdown = 100;
            }

            CircularProgressBar progressBar = ((CircularProgressBar) findViewById(R.id.current_match_progress));

            if (progressBar != null) {
                progressBar.setColor(ContextCompat.getColor(this, R.color.kio_highlight));
                progressBar.setProgress(countdown);

                // The click listener is rebound on every run with an equivalent one that opens
                // BeforeMatchActivity.
                bindActivity(findViewById(R.id.current_match), BeforeMatchActivity.class);
            }

            currentMatch.doCountdown();
            if (currentMatch.getCountdownSeconds() > 0) {
                GameState.getInstance().setCurrentMatch(currentMatch);
            }

        } else {
            vanishView(R.id.current_match);
        }
    }

    /**
     * Uses the same key derivation as the help button in setContentView and returns "" when no
     * help string exists for this screen.
     */
    protected String getHelpText() {
        String helpText = getStringDef("help_" + getClass().getName().replace(getClass().getPackage().getName(), "").replace("Activity", "").replace(".", "").toLowerCase(Locale.ENGLISH), "");
        return helpText;
    }

    /**
     * Each extra starts a background request. The "activate" value is trimmed first, and the
     * "buddy" value has to parse as a long, otherwise the background thread throws
     * NumberFormatException.
     */
    protected void handleIntentExtras() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("activate")) {
                handleActivateExtra(getIntent().getStringExtra("activate").trim());
            }
            if (getIntent().getExtras().containsKey("buddy")) {
                handleBuddyExtra(getIntent().getStringExtra("buddy"));
            }
            // handled once: updateUI calls this again on every refresh
            getIntent().removeExtra("activate");
            getIntent().removeExtra("buddy");
        }
    }

    /**
     * Invites the team whose id came in the extra and shows a buddies icon toast when
     * createNewBuddyInvitation returns true; a team already invited in the cache gets no toast.
     */
    private void handleBuddyExtra(final String activate) {
        // add buddy

        executeInBackground(new Runnable() {

            @Override
            public void run() {
                Log.d("KiO", "now adding buddy as desired by extra: " + activate);
                boolean success = createNewBuddyInvitation(Long.parseLong(activate));
                if (success) {
                    runOnUiThread(() -> {
                        DialogTools.showIconToast(BaseKickitoutActivity.this, getDrawable("menuicon_buddies"));
                    });
                }
            }
        });

    }

    /**
     * Activates the cached office entity, passing the QR code as the string argument, then polls
     * events so the outcome arrives at once. activateInventoryEntity only logs when no office is
     * cached.
     */
    private void handleActivateExtra(final String activate) {
        // activate the office with the given QR code

        executeInBackground(new Runnable() {

            @Override
            public void run() {
                Log.d("KiO", "now activating office with QR code: " + activate);

                activateInventoryEntity(CachedInventory.getInstance().findOffice(), 0, false, activate);

                pollAndHandleEventsNow();
            }
        });
    }

    /**
     * Blocking call that returns true only when the server answers "ok", in any letter case. A
     * connectivity failure posts the network toast and returns false.
     */
    public boolean saveTeamSetting(String setting, String value) {
        try {
            return "ok".equalsIgnoreCase(TeamCsvWebservice.getInstance().saveTeamSetting(LoginTokenProvider.get(), setting, value));
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            return false;
        }
    }

    /**
     * Opens a user page in an external chat app through an explicit component. URLEncoder.encode
     * without a charset uses the platform default one. When the app is not installed,
     * startActivity throws and a toast is shown instead.
     */
    public void startKik(String nick) {
        Intent intent = new Intent();

        intent.setClassName("kik.android", "kik.android.chat.activity.KikApiLandingActivity");

        intent.setAction(Intent.ACTION_VIEW);

        intent.setData(Uri.parse("http://kik.com/u/open/" + URLEncoder.encode(nick)));

        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.kik_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes per-screen state from the holders, clears this app's notifications and launcher
     * badge, and starts the work that onPause stops: a background team reload, the event
     * subscription and the repeating regularJob.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // The cached team is available at once; updateAsync replaces it with a fresh load in the
        // background.
        this.team = MyTeamHolder.getInstance().getCachedTeam();
        this.gameState = GameState.getInstance();

        clearNotification(KickItOutApplication.NM_LISTENER);
        clearNotification(KickItOutApplication.NM_NOTIF);
        ShortcutBadger.removeCount(KickItOutApplication.getInstance().getContext());


        // keep event listener alive if not on intro screen
        if (!(this instanceof KickitoutActivity) &&
                !(this instanceof RegisterActivity) &&
                !(this instanceof LoginActivity)
                ) {
            // The intro, registration and login screens do not count as user activity for the
            // event listener.
            KickItOutApplication.getInstance().getEventListener().notifyAnyUserAction();
        }

        updateCurrentMatchIcon();
        updateAsync();
        // Only the resumed screen is subscribed; onPause sets the subscriber back to null.
        EventMessageQueue.getInstance().setSubscriber(this::onIncomingMessage);

        try {
            // getExecutor creates a new executor when onPause shut the previous one down. A
            // rejection is only logged, and the screen then runs without its regular job.
            scheduledFuture = getExecutor().scheduleAtFixedRate(this::regularJob, EVENTS_DELAY_MILLIS, EVENTS_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            Log.d("KiO", "cannot schedule regular job due to exception ", e);
        }

    }

    /**
     * Subscriber callback that may be called on any thread, so the message is posted to the UI
     * thread. It returns true in every case.
     */
    @SuppressWarnings("UnusedReturnValue")
    private boolean onIncomingMessage(Message msg) {
        Log.d("KiO", "handling incoming event " + msg.what);
        runOnUiThread(() -> onNotificationMessage(msg));
        return true;
    }

    /**
     * Synchronized, so concurrent callers after a shutdown share one new pool. With a single
     * thread, regularJob runs and getPlayer lookups queue behind each other.
     */
    public synchronized ScheduledExecutorService getExecutor() {
        if (this.executor == null || this.executor.isShutdown())
            executor = Executors.newScheduledThreadPool(1);

        return executor;
    }

    /**
     * Loads the team and then runs update() on a new thread; update() posts its own UI work back
     * to the main thread.
     */
    protected void updateAsync() {
        executeInBackground(() -> {
            loadTeam();
            update();
        });
    }


    public void clearNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Matches the team's scenario id ignoring case; an unknown id falls back to the first
     * scenario. A loaded team is required.
     */
    public Scenario getCurrentScenario() {

        for (Scenario scenario : Settings.SCENARIOS) {
            if (scenario.getId().equalsIgnoreCase(team.getScenario())) {
                return scenario;
            }
        }
        return Settings.SCENARIOS[0];

    }



	/**
	 * Runs the registration request inside a progress dialog and sorts the reply into three
	 * outcomes: an error reply (a warning or team name suggestions), the "TOOMANYTEAMS" reply, or
	 * a new login token. A token wipes the old team data, is stored and restarts the app at
	 * KickitoutActivity. Every outcome except success enables the button again.
	 */
	public void tryToRegister(final Button btn, final EditText ev, final String teamname, final String color1, 
			final String color2, final String countryCode, final int difficulty, final String bonusCode,
			final String scenario, final String androidId, final String previousTeamLoginToken) {
		DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), new Runnable() {
			@Override
			public void run() {
				try {
					String lang=getResources().getConfiguration().locale.getLanguage().toLowerCase();
					String loginToken=TeamCsvWebservice.getInstance().registerTeam(teamname.trim(), color1, color2, countryCode, lang, androidId, bonusCode, difficulty, previousTeamLoginToken, scenario);
					// Anything other than a 24-character token that does not start with "error", or
					// "TOOMANYTEAMS", takes this error branch. The reply is then read as colon-separated parts:
					// "<tag>:<type>[:suggest:<list>]".
					if(loginToken==null || loginToken.trim().length()==0 || loginToken.toLowerCase().startsWith("error") || (loginToken.trim().length()!=KickItOutApplication.LOGIN_TOKEN_LENGTH && !"TOOMANYTEAMS".equals(loginToken.trim())) ) {
						TextUtils.SimpleStringSplitter splitter=new TextUtils.SimpleStringSplitter(':');
						splitter.setString(loginToken);
						// The first part of the error reply is skipped; the second, lower-cased,
						// selects the message.
						splitter.next();
						String errorType=splitter.hasNext() ? splitter.next().toLowerCase() : "";
						// A name-exists reply offers suggestions only if its third part is
						// "suggest" (otherwise it is warned about like other errors). The fourth
						// part is handed on unchanged to the suggestion dialog.
						if("nameexists".equalsIgnoreCase(errorType) && splitter.hasNext() && "suggest".equalsIgnoreCase(splitter.next().toLowerCase())) {
								final String suggests=splitter.next();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										DialogTools.showTeamnameSuggestions(BaseKickitoutActivity.this, suggests, suggestion -> ev.setText(suggestion));
										btn.setEnabled(true);
									}
								});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A reply of "error:taken" gives errorType "taken" and a
									// warning with the string registration_error_taken, or with
									// that key itself when no such string exists, since
									// getString(String) falls back to its key.
									DialogTools.showWarning(BaseKickitoutActivity.this, getString("registration_error_"+errorType));
									btn.setEnabled(true);
								}
							});
						}
					} else if ("TOOMANYTEAMS".equals(loginToken.trim())) {
                    	runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								DialogTools.showWarning(BaseKickitoutActivity.this, getString(R.string.registration_error_too_many_teams));
								btn.setEnabled(true);
								
							}
						});
                    } else {
                    	// Cleared while team still refers to the old team, so its selection and
                    	// statistics storage are wiped too; the new token and its scenario entry
                    	// are saved afterwards.
                    	clearInternalTeamData();

                        LoginTokenProvider.saveLoginToken(loginToken);
                        saveTokenForScenario(scenario, loginToken);
                        
                        // The registration tracking and the navigation are posted through
                        // handlerB, so they run on the UI thread.
                        handlerB.post(new Runnable() {
							@Override
							public void run() {
                            	trackRegistration(teamname);
                                Intent i = new Intent(BaseKickitoutActivity.this, KickitoutActivity.class);
                                startActivity(i);
                                finish();
							}
						});                         
                    }
					
				} catch (Exception e) {
					// Any exception, including one from a null or malformed reply, shows the
					// network toast and enables the button again.
					Log.e("register", "Register exception", e);
					showConnectivityWarningUsingHandler();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btn.setEnabled(true);
						}
					});
				}
			}
		});
		
	}

	/**
	 * The volume keys always adjust the music stream with the system volume UI. On screens other
	 * than TabletActivity, search opens the transfer list with its search dialog and menu opens
	 * the main popup. These four keys return true in every case, so the system does not also act
	 * on them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_SEARCH:
			if (!(this instanceof TabletActivity)) {
				Intent showTlIntent = new Intent(this, TransferlistActivity.class);
				showTlIntent.putExtra("SHOW_DIALOG", true);
				startActivity(showTlIntent);
			}
			return true;
		case KeyEvent.KEYCODE_MENU:
			if (!(this instanceof TabletActivity)) {
				DialogTools.showMainMenuPopup(this);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	protected void showFireworksToast() {
			DialogTools.showFireworksToast(this);
	}

	/**
	 * Draws the current news entry into the info box, but only when the layout has the box, there
	 * is at least one entry and the main screen mode is above 0. Each draw also writes the list to
	 * the Paper entry "teaminfocache", which updateTeamInfosAsync reads back.
	 */
	protected void updateTeamInfos() {

		SharedPreferences preferences=getSharedPreferences("KickItOutPrefs", MODE_PRIVATE);
		int mainScreenMode=getMainScreenMode(preferences);
		
		final FrameLayout infoBox = (FrameLayout) findViewById(R.id.infobox_mainnews);
		if(infoBox!=null 
				&& !teamInfos.isEmpty() 
				&& mainScreenMode > 0) {

			Paper.book().write("teaminfocache", teamInfos);
			
			// Clamps an index left over from a longer list: with 3 entries and index 5 it becomes
			// 2.
			if(currentTeamInfoIndex >= teamInfos.size()) {
				currentTeamInfoIndex = teamInfos.size() - 1;
			}
			final Object key = teamInfos.get(currentTeamInfoIndex).getObject();
			String text = teamInfos.get(currentTeamInfoIndex).getText();
			TeamInfoViewProvider t = null;
			
			// The last two constructor arguments decide whether the next and previous arrows show:
			// with 3 entries and index 0, next is shown and previous is not; at index 2 it is the
			// other way round.
			t = new TeamInfoViewProvider(key, text, teamInfos.get(currentTeamInfoIndex).getOpt()
					, new TeamInfoViewProvider.NewsClickedListener() {

				@Override
				public void onNewsClicked(Object oo, long teamId) {
					// The type of the clicked object picks the target screen. Integer objects are
					// drawable ids of the entry's icon; each known icon opens one screen, and an
					// unknown icon does nothing.
					if(oo instanceof Player) {
						Player player = (Player)key;
						
						Intent intent = new Intent(BaseKickitoutActivity.this, PlayerDetailActivity.class);
						intent.setAction(PlayerDetailActivity.PlayerDetailMode.PLM_VIEW.name());
						intent.putExtra("playerId", player.getId());
						BaseKickitoutActivity.this.startActivity(intent);
					} else if(oo instanceof Integer) {
						Integer icon = (Integer)oo;
						if(icon.intValue() == R.drawable.menuicon_messages) {
							BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, MessagesActivity.class));
						} else 	if(icon.intValue() == R.drawable.menuicon_play_buddies) {
                            BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, FriendlyLounges2Activity.class));
                        } else 	if(icon.intValue() == R.drawable.menuicon_play_tournament) {
                            BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, TournamentActivity.class));
                        } else 	if(icon.intValue() == R.drawable.menuicon_league) {
                            BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, TournamentActivity.class));
                        } else 	if(icon.intValue() == R.drawable.kio_champion_trophy) {
                            BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, LeaguesActivity.class));
						} else 	if(icon.intValue() == R.drawable.coach_pullover) {
							BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, InventoryActivity.class));
						} else 	if(icon.intValue() == R.drawable.get_ruby) {
							BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, ShopActivity.class));
						} else 	if(icon.intValue() == R.drawable.secretary_xmas) {
							BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, BuddyActivity.class));
						} else 	if(icon.intValue() == R.drawable.clans) {
							BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, ClansActivity.class));
						} else 	if(icon.intValue() == R.drawable.buddy_chat) {
						    Team cachedTeam = TeamsCache.getInstance().getCachedTeam(teamId);
							showBuddyChat(teamId, cachedTeam == null ? "" : cachedTeam.getName());
						}
					} else if(oo instanceof Achievement) {
						BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, AchievementsActivity.class));
					} else if (oo instanceof Team) {
						showOtherTeam(((Team) oo).getId());
					} else if (oo instanceof KioNews) {
						KioNews kn = (KioNews) oo;
						DialogTools.showKioNewsDialog(BaseKickitoutActivity.this, kn);
					} else if (oo instanceof Special) {
						// A special opens a screen only while it is active; its type, compared
						// ignoring case, picks the shop, the pack screen or the tournament lounge.
						Special s = (Special) oo;
						if (s.isCurrentlyActive()) {
							if ("SHOPITEM_DISCOUNT_PERCENT".equalsIgnoreCase(s.getType())) {
								BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, ShopActivity.class));
							} else if ("SHOPITEM_AVAILABILITY".equalsIgnoreCase(s.getType())) {
								BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, ShopActivity.class));
							} else if ("PACK_PURCHASE_REWARD".equalsIgnoreCase(s.getType())) {
								BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, GetPacksActivity.class));
							} else if ("SPECIAL_TOURNAMENT".equalsIgnoreCase(s.getType())) {
								BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, TournamentLoungeActivity.class));
							}

						}
					} else if (oo instanceof Match) {
						BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, BeforeMatchActivity.class));
					} else if (oo instanceof Tournament) {
						Intent intent = new Intent(BaseKickitoutActivity.this, TournamentActivity.class);
						intent.putExtra("id", ((Tournament) oo).getId());
						BaseKickitoutActivity.this.startActivity(intent);
					} else if (oo instanceof Scenario) {
						DialogTools.showStartScenarioDialog(BaseKickitoutActivity.this, (Scenario)oo, true, true);
					}

				}

				@Override
				public void onSwitchedNews(int direction) {
					// Steps by direction and wraps at both ends: from index 0 with -1 it goes to
					// the last entry, and one past the end it goes back to 0.
					currentTeamInfoIndex = currentTeamInfoIndex + direction;
					if(currentTeamInfoIndex < 0) {
						currentTeamInfoIndex = teamInfos.size() - 1;
					}
					if(currentTeamInfoIndex >= teamInfos.size()) {
						currentTeamInfoIndex = 0;
					}
					// animate
					Animation anim = AnimationUtils.loadAnimation(BaseKickitoutActivity.this, direction > 0 ? R.anim.moveoutleft : R.anim.moveoutright);
					// The inner view slides out, the box is redrawn with the new index when that
					// animation ends, and the new entry slides in from the opposite side.
					anim.setAnimationListener(new SimpleAnimationListener() {
						@Override
                        public void onAnimationEnd(Animation animation) {
							updateTeamInfos();
							Animation anim = AnimationUtils.loadAnimation(BaseKickitoutActivity.this, direction > 0 ? R.anim.moveinright : R.anim.moveinleft);
							infoBox.findViewById(R.id.mainnews_inner).startAnimation(anim);
						}
					});
					infoBox.findViewById(R.id.mainnews_inner).startAnimation(anim);
				}
			}, this, currentTeamInfoIndex < teamInfos.size() - 1, currentTeamInfoIndex > 0);
			
			t.fillView(findViewById(R.id.infobox_mainnews));
			GUITools.scaleViewAndChildren(findViewById(R.id.infobox_mainnews).findViewById(R.id.text));
		}
	}

	/**
	 * Advances the game day on the server in the background, then polls events so any resulting
	 * notifications arrive without waiting for the listener.
	 */
	public void nextDay() {
		executeInBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					TeamCsvWebservice.getInstance().nextDay(LoginTokenProvider.get());
					pollAndHandleEventsNow();
				} catch (ConnectivityException e) {
					showConnectivityWarningUsingHandler();
				}
			}
		});

	}

	/**
	 * @return true if the first active challenge has level 902
	 */
	public boolean isWinter() {
		Challenge c = ChallengesHolder.getInstance().getFirstActiveChallenge();
		return c != null && c.getLevel() == 902;
	}


	/**
	 * Stops this screen's background work started in onResume. shutdownNow interrupts running
	 * tasks, so a regularJob run or getPlayer lookup in progress can be cut short; the next
	 * onResume gets a new executor.
	 */
	@Override
	protected void onPause() {		
		EventMessageQueue.getInstance().setSubscriber(null);
		// An overlay still shown is closed and counted as tutorial progress.
		hideTutorialOverlay();
		
		if(scheduledFuture!=null) {
			scheduledFuture.cancel(true);
		}
		
		if(executor!=null) {
			executor.shutdownNow();
		}
		
		super.onPause();
	}


	/**
	 * Hiding counts as a tutorial step, so leaving a screen with the overlay open also advances
	 * the tutorial.
	 */
	protected void hideTutorialOverlay() {
		if(tutorialOverlay!=null) {
			tutorialOverlay.hide();
			getTutorialManager().doTutorialProgress();
			tutorialOverlay = null;
		}
	}

	/**
	 * Looks a string resource up by its name; a missing name yields the name itself, so
	 * getString("foo") returns "foo" when no such string exists.
	 */
	public String getString(String key) {
		return getStringDef(key, key);
	}
	
	/**
	 * Resolves the name through getIdentifier. It returns def when no string has that name, and
	 * "?" for a null key or when the string cannot be read after its id was found.
	 */
	public String getStringDef(String key, String def) {
		if(key==null) return "?";
		int resId=getResources().getIdentifier(key, "string", getPackageName());
		if(resId==0) return def;
		try {
			return getResources().getString(resId);
		} catch(Resources.NotFoundException e) {
			Log.e("KiO", "resource not found: "+key);
			return "?";
		}
	}


	public Drawable getDrawable(String name) {
		return ViewProvider.getDrawable(name);
	}
	
	public Drawable getDrawable(String name, ImageDownloader.ImageLoaderListener imageLoaderListener) {
		return ViewProvider.getDrawable(name, imageLoaderListener);
	}
	
	/**
	 * Returns the cached drawable for the name, loading and caching it on first use. A name whose
	 * drawable is not a BitmapDrawable returns null and is looked up again on every call.
	 */
	public BitmapDrawable getBitmapDrawable(String name) {
		if(bitmapCache.containsKey(name)) {
			return bitmapCache.get(name);
		}
		Drawable res=getDrawable(name);
		if(res instanceof BitmapDrawable) {
			bitmapCache.put(name, (BitmapDrawable)res);
			return (BitmapDrawable) res;
		}
		return null;
	}


	/**
	 * Derives the downscale factor from the image's smaller side. For a 1000x600 image and a
	 * 200x200 request, width > height, so 600 / 200 = 3. An image within the requested size gives
	 * 1, meaning no downscaling, and a ratio of 0.5 also rounds to 1.
	 */
	private static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}
	
	/**
	 * Decodes in two passes: the first only reads the dimensions into options, the second decodes
	 * with the computed sample size, so the full-size bitmap is never allocated.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
			int reqWidth, int reqHeight) {
		
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig=GUITools.preferredBitmapOptions();
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		
		return BitmapFactory.decodeResource(res, resId, options);
	}


	/**
	 * GameManager.login runs inside the progress dialog's runnable, and its token is checked on
	 * the UI thread through handlerB. A token is accepted only if it is not empty, "null" or an
	 * error reply and has exactly LOGIN_TOKEN_LENGTH characters after trimming. Unlike
	 * tryToRegister, the token is saved, as the career scenario token too, before the old team
	 * data is cleared.
	 */
	public void doLogin(final String name, final String pwd) {
		DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), new Runnable() {
			@Override
			public void run() {
				String token=GameManager.login(BaseKickitoutActivity.this, name, pwd);
				handlerB.post(new Runnable() {
					@Override
					public void run() {
						if(token==null || token.equals("") || token.equals("null") || token.startsWith("error") || token.trim().length()!=KickItOutApplication.LOGIN_TOKEN_LENGTH ) {
							DialogTools.showInfoToast(BaseKickitoutActivity.this, getString(R.string.loginFailure), "Secretary");
						} else {
							Log.i("KiO", "successful login for "+name);

                            LoginTokenProvider.saveLoginToken(token);
                            saveTokenForScenario("career", token);
							
							clearInternalTeamData();
							
							Bundle params = new Bundle();
		    				params.putString(FirebaseAnalytics.Param.METHOD, "login");
		    				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);							
							
							
							Intent i=new Intent(BaseKickitoutActivity.this, KickitoutActivity.class);
			    			startActivity(i);
			    			finish();
			    			
							
						}
					}
				});
			}
		});
	}


	/**
	 * When isKng() is true, returns Paper-backed storage scoped to the team's scenario (null
	 * without a team), otherwise SQLite-backed storage; each call creates a new instance.
	 */
	public ISelectionStorage getSelectionStorage() {
		if(isKng()) {
			return new SelectionStoragePaper(this, team == null ? null : team.getScenario());
		} else {
			return new SelectionStorageSQLite(this);
		}
	}


	/**
	 * Runs off the UI thread after loadTeam. For a loaded team it refreshes players, inventory
	 * count, clans and the tutorial; when isKng() is true it also loads a missing calendar. It
	 * then either redraws on the UI thread or, with no team and no connectivity problem, sends the
	 * user to registration.
	 */
	protected void update() {
		if(team!=null) {
			// Crash reports are tagged with the team id and name only while reporting is turned
			// on.
			if(getBooleanSetting("SEND_CRASH_REPORTS")) {
    			ExceptionHandler.setExtInfo("teamId:"+Integer.toString(team.getId())+"("+team.getName()+")");
    		}
			if(!(this instanceof KickitoutActivity) && !(this instanceof RegisterActivity) && !(this instanceof LoginActivity)) {
					handleTutorial();	
			}
			MyPlayersHolder.getInstance().loadIfNeeded();
			// icu is refreshed here before any purchase check in findBuyPlayerLockReasons reads
			// it.
			icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
			
			// Clans are fetched only when none are cached and isKng() is false; a failure is only
			// logged, and myClan may then be null.
			if(ClansHolder.getInstance().getCached().isEmpty() && !isKng()) {
				try {
					ClansHolder.getInstance().update();
				} catch (ConnectivityException e) {
					// ignore
					Log.d("KiO", "could not load clans");
				}
			}
			
			myClan = ClansHolder.getInstance().findClanById(team.getClan());
		}
		if(isKng() && TextUtils.isEmpty(KngCalendar.getInstance().getCalendar())) {
			try {
				KngCalendar.getInstance().update();
			} catch (ConnectivityException e) {
				Log.w("KiO", "could not load calendar");
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// team can be null here only if it was cleared after loadTeam. Registration and
				// login screens do not redirect to registration, and neither does any screen after
				// a connectivity failure.
				if(team==null) {		
					if(!(BaseKickitoutActivity.this instanceof RegisterActivity) && !(BaseKickitoutActivity.this instanceof LoginActivity) && !connectivityProblems) {
						Log.e("KiO", "team not loaded, showing registration screen");
						Intent i=new Intent(BaseKickitoutActivity.this, RegisterActivity.class);
		    			startActivity(i);
		    			finish();
					}
				} else {
					updateUI();
				}
			}
		});
	}

	/**
	 * The dialog opens at once; when a restaurant exists the activation runs in the background and
	 * its result is not reported to the user.
	 */
	public void useSecretary(final InventoryEntity secretary, InventoryEntity restaurant) {
		final String def = getString(R.string.secretary_comment_1);
		String msg = def;
		// The default comment is used unless cash exceeds 2,222,222. The third comment and the
		// background activation also need a restaurant.
		if(team.getCash() > 2222222L) {
			msg = getString(R.string.secretary_comment_2);
			if(restaurant != null) {
				msg = getString(R.string.secretary_comment_3);
				executeInBackground(new Runnable() {
					@Override
					public void run() {
						// Activates secretary only while its opt1 is 0.
						if(secretary.getInt("opt1") == 0) {
							Log.d("KiO", "dating secretary...");
							activateInventoryEntity(secretary, 0L, false, "");
						}
					}
				});
			}
		}
		
		DialogTools.showSecretaryDialog(this, getString(R.string.secretary), msg);		
	}


	/**
	 * Base refresh, called on the UI thread by update() and for UPDATE_UI messages; here it only
	 * starts the offer SDK with the team id. A null team throws NullPointerException inside the
	 * try, and the RuntimeException catch logs it.
	 */
	protected void updateUI() {
		try {
			Fyber.with(getString(R.string.sponsorpayAppId), this).withUserId(Integer.toString(team.getId()))
					.withSecurityToken(getString(R.string.sponsorPaySecret)).start();
		} catch (RuntimeException e) {
			Log.d("KiO", "Exception during start of SponsorPay", e);
		}
			
	}

	public Team getTeam() {
		return team;
	}

	/**
	 * Placeholder drawable that keeps a weak reference to the BitmapWorkerTask decoding into its
	 * ImageView. cancelPotentialWork and onPostExecute read that reference to drop outdated loads,
	 * and the weak reference does not keep a finished task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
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

	/**
	 * Blocking fetch in the app's language that returns an empty list after a connectivity
	 * failure; the extensionInfos field is left unchanged.
	 */
	public List<ExtensionInfo> getExtensionInfos() {
		List<ExtensionInfo> extensionInfos = new ArrayList<ExtensionInfo>();
		try {
			extensionInfos = TeamCsvWebservice.getInstance().getAvailableExtensions(LoginTokenProvider.get(), KickItOutApplication.getInstance().getLanguage());
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
		return extensionInfos;
	}

	/**
	 * Collects every reason why the player cannot be bought; an empty set means buying is allowed.
	 * A negative fee is a price in ICU and is checked against icu: fee -5 with icu 3 adds ICU. A
	 * zero fee, or one above the team's cash, adds CASH.
	 */
	public Set<Settings.BuyPlayerLockReason> findBuyPlayerLockReasons(Player p) {
		Set<Settings.BuyPlayerLockReason> reasons = new HashSet<>();
		if (p.getCurrentTransferFee() < 0) {
			if (icu<-p.getCurrentTransferFee()) reasons.add(Settings.BuyPlayerLockReason.ICU);
		} else {
			if (getTeam().getCash() < p.getCurrentTransferFee() || p.getCurrentTransferFee() == 0)
				reasons.add(Settings.BuyPlayerLockReason.CASH);
		}
		if (CachedInventory.getInstance().hasDebt()) reasons.add(Settings.BuyPlayerLockReason.DEBT);
		// When isKng() is false the player's q is limited by the team's level. When it is true,
		// only the transfer list screen limits strength: with an average q of 60, a q-80 player
		// adds STRENGTH for a cash fee but not for an ICU fee, whose limit is 90.
		if (!isKng()) {
			if (p.getQ() > this.getTeam().calcMaxPurchasablePlayerStrength()) {
				reasons.add(Settings.BuyPlayerLockReason.LEVEL);
			}
		} else {
			if (this instanceof TransferlistActivity) {
				if (p.getQ() > MyPlayersHolder.getInstance().calcAveragePlayerQ() + 15 && p.getCurrentTransferFee() > 0) {
					reasons.add(Settings.BuyPlayerLockReason.STRENGTH);
				}
				if (p.getQ() > MyPlayersHolder.getInstance().calcAveragePlayerQ()+ 30 && p.getCurrentTransferFee() < 0) {
					reasons.add(Settings.BuyPlayerLockReason.STRENGTH);
				}
			}
		}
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

	/**
	 * Shows the years_N badge with N capped at 10, so 14 years shows years_10.
	 */
	public void initImageViewWithYears(int years, ImageView imageView) {
		if (years < 1) imageView.setImageDrawable(null);
		years = years > 10 ? 10 : years;
		imageView.setImageDrawable(getDrawable("years_"+Integer.toString(years)));
	}

	/**
	 * Fire-and-forget request on a new thread; a connectivity failure is swallowed without a
	 * toast.
	 */
	public void sendGenericMessage(final long teamId, final String messageType, final String param) {
		executeInBackground(() -> {
			try {
				TeamCsvWebservice.getInstance().sendGenericMessage(LoginTokenProvider.get(), teamId, messageType, param);
			} catch (ConnectivityException e) {}
		});

	}
	/**
	 * The send time is recorded before the request, so timeSinceLastSentPing in regularJob counts
	 * from the start of the call. Without a team or a token nothing is sent.
	 */
	public void sendPing() {
		executeInBackground(() -> {
			if (getTeam() == null || TextUtils.isEmpty(LoginTokenProvider.get())) return;
			try {
				NotificationHandler.notifyLastSentPing();
				TeamCsvWebservice.getInstance().sendGenericMessage(LoginTokenProvider.get(), getTeam().getId(), "PING", "ping");
				Log.d("KiOTiming", "sent PING");
			} catch (ConnectivityException e) {}
		});
	}
	public int getIcu() {
		return icu;
	}

	/**
	 * Keeps only the best score: a stored 120 and a new 90 leave 120 in place.
	 */
	public void saveScenarioScore(Scenario scenario, int score) {
		if (score > getScenarioScore(scenario.getId())) {
			Log.i("KiO", "new highscore for scenario " + scenario.getId() + ": " + score);
			setIntSetting("scenario_score_" + scenario.getId(), score);
		}
	}

	/**
	 * Returns 0 for a scenario never scored, which hasSolvedScenarioWithLevel treats as unsolved.
	 */
	public int getScenarioScore(String id) {
		return getIntSettingDefault("scenario_score_" + id, 0);
	}

	public boolean hasSolvedScenarioWithLevel(int level) {
		for (Scenario s : Settings.SCENARIOS) {
			if (getScenarioScore(s.getId()) > 0 && s.getLevel() == level) return true;
		}
		return false;
	}

	/**
	 * starts the in-app payment flow for the given product, unless a known fraud app is installed
	 */
	public void startInAppPayment(final String productId) {
		for (String packageName : Settings.FRAUD_APP_PACKAGE_NAMES) {
			if (isPackageInstalled(packageName)) {
				Log.w("KiO", "found installed fraud package " + packageName);
				return;
			}
		}
		Log.d("KiO", "starting in app payment for product id=" + productId);
		// Buys the first extension whose id equals productId; an unknown id starts nothing.
		// extensionInfos must already be assigned.
		for (ExtensionInfo e : extensionInfos) {
			if (TextUtils.equals(productId, e.get("id"))) {
				paymentManager.purchase(e);
				break;
			}
		}
	}

	/**
	 * Decodes a drawable resource off the UI thread into the view. The AsyncDrawable ties the view
	 * to its task, so a later request for another id cancels this one, and a repeated request for
	 * the same id starts nothing new. An id of 0 or a null view is ignored.
	 */
	public void loadBitmapAsync(int drawableId, ImageView imageView) {
		if (drawableId == 0 || imageView == null) return;
		if (cancelPotentialWork(drawableId, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			final AsyncDrawable asyncDrawable =
					new AsyncDrawable(getResources(), mPlaceHolderBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			try {
				// AsyncTask.execute throws RejectedExecutionException when the task cannot be
				// queued; the view then keeps the empty placeholder.
				task.execute(drawableId);
			} catch (RejectedExecutionException e) {
				// just ignore, the task could not be scheduled
			}
		}
	}

	/**
	 * Returns true when a new load should start. The task's data field is set only once
	 * doInBackground begins, so a task still waiting in the queue holds 0 and is cancelled for any
	 * nonzero id.
	 */
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final int bitmapData = bitmapWorkerTask.data;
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

	/**
	 * Returns null when the view shows anything other than an AsyncDrawable, or when its task has
	 * already been garbage collected.
	 */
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

	/**
	 * Loads the emblem asynchronously; a tap opens that team and plays the button animation.
	 */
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

	/**
	 * Posted on handlerB to run 200 ms later; the id is cast to int for the "teamId" extra.
	 */
	public void showOtherTeam(final long teamId) {
		handlerB.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(BaseKickitoutActivity.this,
						OtherTeamActivity.class);
				i.putExtra("teamId", (int) teamId);
				startActivity(i);

			}
		}, 200);
	}

	/**
	 * Starts a new, unpooled thread on each call and returns it; nothing limits how many run at
	 * once, and onPause does not stop them.
	 */
	public Thread executeInBackground(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	/**
	 * Releases screen resources: the payment manager, cached drawables and the bitmaps of all
	 * image views in the layout, then requests a gc. Above API level 8 gc is requested every time;
	 * the native heap check applies only to older platforms.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		paymentManager.dismiss();
		bitmapCache.clear();
		unbindDrawables(root);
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
			lv.setOnItemClickListener(this);
		} else {
			Log.e("KickItOut", "no list found for activity "+getClass().getName());
		}
	}

	/**
	 * Forwards the click to onListItemClick, which screens override; the cast relies on the
	 * ListView that setListAdapter registers this listener on.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		onListItemClick((ListView)parent, v, position, id);
	}

	/**
	 * Blocking fetch of the own team through MyTeamHolder; each kind of failure gets its own
	 * reaction, posted to the UI thread. Afterwards team is never null: a failed load keeps the
	 * earlier team, or creates a placeholder named "?" when there was none.
	 */
	public void loadTeam() {
		try {
			connectivityProblems = false;
			team = MyTeamHolder.getInstance().getTeam();
			// trackPlayedMatches reports only at exactly 10 and 100 matches, so calling it on
			// every load reports each milestone only while the count equals it.
			if (team != null && team.getMatches() > 0)
				trackPlayedMatches(team.getMatches());

		} catch (ClientOutdatedException e) {
			runOnUiThread(this::forceUpdate);

		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
			// Read by update() so that an offline start does not send the user to the registration
			// screen.
			connectivityProblems = true;
		} catch (TeamBannedException e) {
			runOnUiThread(() -> sorryWeAreBanned(e));
		} catch (AgbNotAcceptedException e) {
			Log.i("KiO", "AGB not yet accepted, redirecting to AGBActivity");
			runOnUiThread(this::gotoAcceptAgb);
		}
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

	/**
	 * Returns false without a request when the cache says this team was already invited. Otherwise
	 * it returns the server's boolean and, when that is true, records the invitation, so a second
	 * call for the same team returns false.
	 */
	public boolean createNewBuddyInvitation(long teamId) {
		if (BuddiesCache.getInstance().hasInvitedAsBuddy(teamId)) return false;
		boolean error = true;
		try {
			Log.d("KiO", "inviting team as buddy: " + teamId);
			error = TeamCsvWebservice.getInstance().sendBuddyInvitation(
					LoginTokenProvider.get(), teamId);
			if (error) BuddiesCache.getInstance().notifyInvitedAsBuddy(teamId);
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
		return error;
	}

	/**
	 * The timestamp is corrected through GameState before it is sent with the bump invitation.
	 */
	protected boolean createBumpBuddyInvitation(long timeStamp) {
		boolean error = true;
		try {
			error = TeamCsvWebservice.getInstance().createBumpBuddyInvitation(
					LoginTokenProvider.get(),
					gameState.correctTimestamp(timeStamp));
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
		return error;
	}

	/**
	 * Looks for the id among the cached own players first. An unknown id is fetched on the
	 * executor while this call blocks on the result, so it must not be called from the executor's
	 * only thread, where the submitted task would wait behind its caller forever. Returns null
	 * when the server has no such player or the fetch fails.
	 */
	public Player getPlayer(long playerId) {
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
			return f.get();
		} catch (InterruptedException | ExecutionException | RejectedExecutionException e) {
			Log.d("KiO", "player not found: "+playerId);
			return null;
		}
	}

	/**
	 * Can be called from any thread: the toast is posted to the UI thread through handlerB.
	 */
	public void showConnectivityWarningUsingHandler() {
		handlerB.post(new Runnable() {
			public void run() {
				Toast.makeText(BaseKickitoutActivity.this, R.string.warn_network,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Turns the waiting screen into an update prompt. It returns early on layouts without the
	 * waiting text; when that text exists, the progress bar and both buttons are expected to exist
	 * too. The update button opens a market search for this package and finishes the screen.
	 */
	protected void forceUpdate() {
		TextView t = (TextView) findViewById(R.id.TextViewWaitForServer);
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
				finish();

			}
		});
		b = (Button) findViewById(R.id.ButtonTryAgain);
		GUITools.setTypeface(b, getAssets());
	}

	/**
	 * Blocking activation of an inventory item with a numeric and a string argument. A positive
	 * result with deleteAfter removes the item from the cached inventory, and events are polled
	 * after every answered request. Returns 0 for a null item or a connectivity failure.
	 */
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

	/**
	 * Same server call as activateInventoryEntity but with a player id; nothing is removed from
	 * any local cache.
	 */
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
			// When the tutorial is waiting on the use button, this call counts as that step:
			// progress is recorded first, then the overlay is replaced with the next step on the
			// UI thread.
			if (getTutorialManager().getNextTutorialTargetButtonIdForActivity(BaseKickitoutActivity.this) == R.id.use) {
				getTutorialManager().doTutorialProgress();
				runOnUiThread(() -> {hideTutorialOverlay(); handleTutorial();});
			}
			Log.d("KiO", "activating coach action "+coachAction+" for match " + matchId+(scratch?" planned":""));
			int result = TeamCsvWebservice.getInstance().activateCoachAction(
					LoginTokenProvider.get(), coachAction, matchId, scratch);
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

	/**
	 * Builds a throwaway view provider just to compute the specialist text; the abbreviated
	 * variant below works the same way.
	 */
	public String getPlayerSpecialist(Player p) {
		return new PlayerViewProvider(this, team, p, null, true).getPlayerSpecialist();
	}

	public String getPlayerSpecialistAbbreviated(Player p) {
		return new PlayerViewProvider(this, team, p, null, true).getPlayerSpecialistAbbreviated();
	}

	/**
	 * Blocking query that may take a null location; returns an empty list after a connectivity
	 * failure.
	 */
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



	/**
	 * Same query as getTournaments but with the third flag set and no location; rejoinTournament
	 * builds on it.
	 */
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

	/**
	 * Reloads the current tournament's matches into the shared state; as soon as any match exists
	 * the tournament's countdown is set to 0. The tournament is checked again after the blocking
	 * load because the shared state can change meanwhile.
	 */
	public void updateCurrentTournamentMatches() {
		if (tournamentState.getCurrentTournament() != null) {
			tournamentState.setCurrentTournamentMatches(getTournament(tournamentState.getCurrentTournament().getId()));
			if (tournamentState.getCurrentTournament() != null &&
					tournamentState.getCurrentTournamentMatches() != null &&
					tournamentState.getCurrentTournamentMatches().size() > 0) {
				tournamentState.getCurrentTournament().setCountdown(0);
			}
		}
	}

	/**
	 * Returns the tournament's matches and queues both teams of each match for the teams cache;
	 * empty after a connectivity failure.
	 */
	public List<Match> getTournament(int id) {
		try {
			List<Match> ll = TournamentCsvWebservice.getInstance().getTournamentMatches(
					id, true);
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
			return TournamentCsvWebservice.getInstance()
					.getScorer(id);
		} catch (ConnectivityException ec) {
			showConnectivityWarningUsingHandler();
			return new ArrayList<>();
		}
	}

	/**
	 * Unlike most helpers here, this one passes ConnectivityException on to the caller.
	 */
	public List<TeamAndPlace> getTopList(String topListId) throws ConnectivityException {
		return TeamCsvWebservice.getInstance().getTopList(topListId, LoginTokenProvider.get());
	}

    /**
     * sends a team's password to an email address.
     *
     * @param email an email address
     * @return true if successfule
     */
    public boolean registerEmailAddress(String email) throws ConnectivityException {
        TeamCsvWebservice tws = TeamCsvWebservice.getInstance();
        String ok = tws.sendPasswordToEmail(LoginTokenProvider.get(), email, "");
        return "ok".equals(ok);
    }

    /**
     * registers for a friendly and stores it as the current match
     * @return true if registration for friendly was successful
     */
    @Deprecated
    public boolean registerForFriendly(int formation) {
        // Whatever the server returns, null included, becomes the current match; the result tells
        // whether GameState now holds a current match.
        try {
            gameState.setCurrentMatch(MatchCsvWebservice.getInstance().registerForFriendly(LoginTokenProvider.get(), formation,0));
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        return gameState.getCurrentMatch()!=null;
    }
    
    /**
     * Uses the same request as registerForFriendly with formation 0 and the buddy's team id.
     */
    public boolean registerForFriendlyWithBuddy(long buddyTeamId) {
        try {
            gameState.setCurrentMatch(MatchCsvWebservice.getInstance().registerForFriendly(LoginTokenProvider.get(), 0,buddyTeamId));
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        return gameState.getCurrentMatch()!=null;
    }

    /**
     * Register the team for a league.
     *
     * @param leagueId id of the league
     * @return the registration result, 0 if failed
     */
    public int registerForLeague(int leagueId) {
        int id = 0;
        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            id = tws.registerTeamForTournament(LoginTokenProvider.get(),leagueId,KickItOutApplication.getInstance().getAndroidId());
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        return id;
    }

    /**
     * Register a new team for a tournament
     *
     * @param id id of the basisTournament
     * @return id of the tournament if successful, otherwise 0
     */
    public int registerForTournament(int id) {
        int result=0;

        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            // register for tournamemt on tournament server
            int tournamentId = tws.registerTeamForTournament(LoginTokenProvider.get(),id,KickItOutApplication.getInstance().getAndroidId());

            // With id 300, a reply of 5 stores 300, while a reply of 4711 stores 4711. The
            // tournament is then loaded, its match list emptied and the own team added to its team
            // ids if missing, which needs a loaded team.
            if (tournamentId > 0) {
                if (tournamentId <= 1024) {
                    // small results are no tournament ids, keep the requested id
                    tournamentId = id;
                }
                result = tournamentId;
                Tournament newTournament = tws.getTournamentById(tournamentId);
                if(newTournament != null) {
                    tournamentState.setCurrentTournament(newTournament);
                    tournamentState.getCurrentTournamentMatches().clear();
                    if(!tournamentState.getCurrentTournament().getTeamIds().contains((long) team.getId())) {
                        tournamentState.getCurrentTournament().addTeamId(team.getId());
                    }
                    Log.d("KiO", "now registered for tournament " + tournamentId);
                } else {
                    Log.d("KiO", "tournament not loaded: " + tournamentId);
                }
            } else {
                // A reply of 0 or below clears the current tournament and returns 0.
                tournamentState.setCurrentTournament(null);
                result = 0;
            }
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }

        return result;
    }

    /**
     * sends an team's password to an email address
     *
     * @param team team name
     * @return true if successful
     * @throws ConnectivityException
     */
    public boolean resendPassword(String team) throws ConnectivityException {
        // Identifies the team by name with an empty token and email, unlike registerEmailAddress,
        // which sends the token and an email address.
        Log.d("KiO", "password send to email for team " + team);
        TeamCsvWebservice tws = TeamCsvWebservice.getInstance();
        String ok = tws.sendPasswordToEmail("", "", team);
        return "ok".equals(ok);
    }

    /**
     * set the ticket prices
     *
     * @param ticketPrice
     * @param ticketPriceLeague
     */
    public void saveTicketPrices(int ticketPrice, int ticketPriceLeague) {
        // update ticket prices already on client side
        InventoryEntity stadium = CachedInventory.getInstance().findStadium();
        // The cached stadium's opt3 and opt4 change before the request, so the screen shows the
        // new prices at once; the inventory is reloaded only when the request succeeds. A stadium
        // must be cached.
        stadium.put("opt3", Integer.toString(ticketPrice));
        stadium.put("opt4", Integer.toString(ticketPriceLeague));

        try {
            TeamCsvWebservice cws = TeamCsvWebservice.getInstance();
            cws.setTicketPrices(LoginTokenProvider.get(), ticketPrice, ticketPriceLeague);
            // update stadium data on client
            CachedInventory.getInstance().updateInventoryFromServer();
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
    }

    /**
     * load the stored search params for the transferlist screen
     *
     * @param prefix
     * @param sp
     * @param searchRunnable
     */
    public void loadSearchParams(String prefix, PlayerSearchParams sp, Runnable searchRunnable) {
        // Defaults when nothing is stored: quality 0 to 100, position GOAL, age 17 to 40, minimum
        // fee 0, maximum fee -1, no plus signs and any position allowed. The prefix keeps separate
        // filters, e.g. "scout_tlist_min" for the scout search.
        SharedPreferences prefs = getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
        sp.minQ = prefs.getInt(prefix + "tlist_min", 0);
        sp.maxQ = prefs.getInt(prefix + "tlist_max", 100);
        sp.position = prefs.getString(prefix + "TRANSFERLIST_POSITION", "GOAL");
        sp.specialist = prefs.getString(prefix + "TRANSFERLIST_SPECIALIST", null);
        sp.feet = prefs.getString(prefix + "TRANSFERLIST_FEET", null);
        sp.minAge = prefs.getInt(prefix + "tlist_min_age", 17);
        sp.maxAge = prefs.getInt(prefix + "tlist_max_age", 40);
        sp.minFee = prefs.getLong(prefix + "tlist_min_fee", 0);
        sp.maxFee = prefs.getLong(prefix + "tlist_max_fee", -1);
        sp.plussigns = prefs.getInt(prefix + "tlist_plussigns", 0);
        sp.onSearch = searchRunnable;
        sp.allowAnyPosition = prefs.getBoolean(prefix + "SEARCHPARAM_ALLOWANY", true);
    }

    /**
     * Writes exactly the keys that loadSearchParams reads; apply() stores them in the background.
     */
    public void saveSearchParams(String prefix, PlayerSearchParams sp) {
        SharedPreferences prefs = getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt(prefix + "tlist_min", sp.minQ);
        edit.putInt(prefix + "tlist_max", sp.maxQ);
        edit.putString(prefix + "TRANSFERLIST_POSITION", sp.position);
        edit.putString(prefix + "TRANSFERLIST_SPECIALIST", sp.specialist);
        edit.putString(prefix + "TRANSFERLIST_FEET", sp.feet);
        edit.putInt(prefix + "tlist_min_age", sp.minAge);
        edit.putInt(prefix + "tlist_max_age", sp.maxAge);
        edit.putLong(prefix + "tlist_min_fee", sp.minFee);
        edit.putLong(prefix + "tlist_max_fee", sp.maxFee);
        edit.putInt(prefix + "tlist_plussigns", sp.plussigns);
        edit.putBoolean(prefix + "SEARCHPARAM_ALLOWANY", sp.allowAnyPosition);
        edit.apply();
    }

    public void saveDefaultLounge(SharedPreferences preferences, int defaultLounge) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("default_lounge", defaultLounge);
        ed.apply();
    }

    public void saveDefaultSort(SharedPreferences preferences, String defaultSort) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("default_sort", defaultSort);
        ed.apply();
    }

    public String getDefaultSort(SharedPreferences preferences) {
        return preferences.getString("default_sort","");
    }

    public int getDefaultLounge(SharedPreferences preferences) {
        return preferences.getInt("default_lounge", 0);
    }

    /**
     * Reads the flag written by saveSwitchedAdvancedViewSetting; the private pair further down
     * uses the same key.
     */
    protected boolean switchedAdvancedViewSetting() {
        return getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).getBoolean("switched_to_advanced_view", false);
    }

    protected void saveSwitchedAdvancedViewSetting() {
        SharedPreferences.Editor ed = getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).edit();
        ed.putBoolean("switched_to_advanced_view", true);
        ed.apply();
    }


    public void saveMainScreenMode(SharedPreferences preferences, int mode) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("mainscreen_mode", mode);
        ed.apply();
    }

    public void saveMainScreenPage(SharedPreferences preferences, int pageIndex) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("MAINSCREEN_PAGE", pageIndex);
        ed.apply();
    }

    /**
     * Returns page 1 when no page was stored.
     */
    public int getMainScreenPage(SharedPreferences preferences) {
        return preferences.getInt("MAINSCREEN_PAGE", 1);
    }

    private void saveSwitchedToAdvancedView() {
        SharedPreferences.Editor ed = getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).edit();
        ed.putBoolean("switched_to_advanced_view", true);
        ed.apply();
    }

    private boolean switchedToAdvancedView() {
        return getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).getBoolean("switched_to_advanced_view", false);
    }

    /**
     * True as soon as one player in the current setup has health 80 or less; a squad without such
     * a player, or an empty one, gives false.
     */
    protected boolean isTiredPlayerSetup() {
        List<Player> players = MyPlayersHolder.getInstance().getCachedPlayers();
        for (Player player : players) {
            if (player.isSetup()) {
                if (player.getHealth() <= 80) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * commit() stores synchronously, so withSound() sees the new value right away.
     */
    public void setWithSound(boolean withSound) {
        SharedPreferences.Editor ed = getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).edit();
        ed.putBoolean("SOUND", withSound);
        ed.commit();
    }

    /**
     * Sound is on until the user turns it off.
     */
    public boolean withSound() {
        return getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).getBoolean("SOUND", true);
    }

    /**
     * Background request. A positive job id confirms the offer, expires the cached team and
     * players and reloads messages; a negative one reports missing cash; 0 shows nothing.
     */
    public void acceptOffer(final long messageId) {
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                try {

                    int jid = TeamCsvWebservice.getInstance().acceptOffer(LoginTokenProvider.get(),messageId);
                    if (jid > 0) { // contact sucessful and offer valid
                        runOnUiThread(new Runnable() {
                            public void run() {

                                DialogTools.showDialog(BaseKickitoutActivity.this, R.string.message_sent, R.drawable.player_offer);

                            }
                        });
                        MyTeamHolder.getInstance().expire();
                        MyPlayersHolder.getInstance().expire();

                        MessagesHolder.getInstance().update();
                    } else if(jid < 0 ) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DialogTools.showDialog(BaseKickitoutActivity.this, R.string.offer_not_enough_cash,R.drawable.cross);
                            }
                        });

                    }

                } catch (ConnectivityException e) {
                    showConnectivityWarningUsingHandler();
                }
            }
        });
    }

    /**
     * The confirmation dialog appears whenever the request returns, whatever the server answered.
     */
    public void denyOffer(final long messageId) {
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                try {

                    TeamCsvWebservice.getInstance().denyOffer(LoginTokenProvider.get(),messageId);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogTools.showDialog(BaseKickitoutActivity.this, R.string.message_sent, R.drawable.player_offer);
                        }
                    });

                } catch (ConnectivityException e) {
                    showConnectivityWarningUsingHandler();
                }

            }
        });
    }

    /**
     * The local copy is removed only after the server request returned; connectivity failures are
     * silent.
     */
    public void deleteMessage(final long messageId) {
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                try {

                    EventsCsvWebService.getInstance().removeMessage(LoginTokenProvider.get(),messageId);
                    MessagesHolder.getInstance().remove(messageId);
                } catch (ConnectivityException e) {
                }
            }
        });
    }

    /**
     * $n in the rejection text becomes the own clan's name, so myClan must be loaded; connectivity
     * failures are silent.
     */
    public void denyApply(final long messageId) {
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                try {

                    TeamCsvWebservice.getInstance().rejectMembership(LoginTokenProvider.get(),messageId,getString(R.string.clan),getString(R.string.clan_apply_rejection).replace("$n",getMyClan().getName()));
                } catch (ConnectivityException e) {
                }
            }
        });
    }

    /**
     * The progress dialog is started from the UI thread, so this method can be called from any
     * thread.
     */
    public void addToMyClan(final long messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogTools.doWithProgressDialog(BaseKickitoutActivity.this, getString(R.string.waitforserver), new Runnable() {

                    @Override
                    public void run() {
                        try {
                            TeamCsvWebservice.getInstance().addTeamToMyClan(LoginTokenProvider.get(), getTeam().getClan(), messageId);
                        } catch (ConnectivityException e) {
                            showConnectivityWarningUsingHandler();
                        };
                    }
                });
            }
        });

    }

    /**
     * remove message from server
     *
     * @param messageId message id
     */
    protected void removeMessage(long messageId) {
        // Blocking counterpart of deleteMessage that leaves the local holder untouched and shows
        // the network toast on failure.
        try {
            EventsCsvWebService.getInstance().removeMessage(LoginTokenProvider.get(), messageId);
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
    }

    /**
     * The confirmation dialog appears only when the server confirms the invitation.
     */
    public void confirmNewBuddyInvitiation(final long inviteeTeamId) {
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    TeamCsvWebservice twc = TeamCsvWebservice.getInstance();
                    boolean b = twc.confirmBuddyInvitation(LoginTokenProvider.get(), inviteeTeamId);
                    if (b) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DialogTools.showDialog(BaseKickitoutActivity.this, R.string.message_sent, R.drawable.menuicon_buddies);
                            }
                        });
                    }
                } catch (ConnectivityException e) {
                    showConnectivityWarningUsingHandler();
                }
            }
        });
    }

    /**
     * load leagues list; with applied 0 also updates whether the own team takes part in a league
     *
     * @param applied       filter flag passed to the server
     * @param clan          clan name to filter leagues for
     * @param minGameId     game id parameter
     * @param maxGameId     game id parameter
     * @return a list of leagues
     */
    public List<League> getLeagues(int applied, String clan, int minGameId, int maxGameId) {

        // The server call takes maxGameId before minGameId. Returns an empty list after a
        // connectivity failure.
        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            List<League> leagues = tws.getLeagues(LoginTokenProvider.get(), clan, applied, maxGameId, minGameId);

            // Only the upcoming-leagues mode recomputes participation: the flag is cleared, then
            // set for each league that contains the own team, so with several such leagues the
            // last one's name remains.
            if(applied==KickItOutApplication.GET_LEAGUES_MODE_UPCOMING) {
                gameState.participatingInLeague = false;
                for (League l : leagues) {
                    List<Long> teamIds = l.getTeamIds();
                    TeamsCache.getInstance().putTeamsInfosIntoCacheLater(teamIds);
                    if (teamIds.contains((long) team.getId())) {
                        Log.d("KiO", "participating in league...");
                        gameState.participatingInLeague = true;
                        gameState.leagueName = GUITools.formatLeagueDivisionNo(l)+" "+l.getName();

                    }
                }
            }
            return leagues;
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        return Collections.emptyList();
    }

    /**
     * load league cups list
     *
     * @param applied       filter flag passed to the server
     * @param minGameId     game id parameter
     * @return a list of league cups
     */
    public List<LeagueCup> getLeagueCups(int applied, int minGameId) {

        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            List<LeagueCup> cups = tws.getMyLeagueCups(LoginTokenProvider.get(), minGameId, applied);

            return cups;
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }


        return Collections.emptyList();
    }

    /**
     * load league cups from server
     *
     * @param leagueId league id
     * @return league cups for the league
     */
    public List<LeagueCup> getLeagueCupsForLeague(long leagueId) {

        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            List<LeagueCup> leagueCups = tws.getLeagueCupsForLeague(leagueId);
            return leagueCups;
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }


        return Collections.emptyList();
    }

    /**
     * load league of a leagueCup
     *
     * @param leagueCupId id of cup
     * @return league for the cup
     */
    public League getLeagueForLeagueCup(long leagueCupId) {

        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            // Only the first league of the reply is used; an empty reply gives null.
            List<League> leagues = tws.getLeagueForLeagueCup(leagueCupId);
            if(leagues.isEmpty()) {
                return null;
            }
            return leagues.get(0);
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }


        return null;
    }

    /**
     * Get league data from server.
     *
     * @param leagueId league id
     * @return a league
     */
    public League getLeague(int leagueId) {

        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            List<League> leagues = tws.getLeague(LoginTokenProvider.get(), leagueId);
            if(leagues.isEmpty()) {
                return null;
            }
            return leagues.get(0);
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }


        return null;
    }

    /**
     * signup for a league and warn if fails
     *
     * @param leagueId
     * @param handler
     * @return
     */
    public int signupForLeague(final int leagueId, Handler handler) {
        // Registration blocks the calling thread. A failure warning is posted at once and the
        // success dialog 2 seconds later, both through the caller's handler.
        final int i = registerForLeague(leagueId);
        if (i == 0) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    DialogTools.showWarning(BaseKickitoutActivity.this, getResources().getString(R.string.warn_signupfailed));
                }
            });
        } else {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    DialogTools.showSuccessDialog(BaseKickitoutActivity.this, getResources().getString(R.string.leagueSignupSuccess), R.drawable.kio_champion_trophy);
                }
            }, 2000);
        }
        return i;
    }

    /**
     * handle start of scout search and send it to the webservice
     *
     * @param sp
     */
    public void startScoutSearch(PlayerSearchParams sp) {
        // The plus-sign count becomes that many '+' characters, so 3 sends "+++". A positive job
        // id marks the cached scout busy with opt1 = "1" before the inventory reloads; a scout
        // must then be cached.
        Log.d("KiO", "starting scout search with params: " + sp.toString());
        try {
            String plussigns;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sp.plussigns; i++) {
                sb.append("+");
            }
            plussigns = sb.toString();

            TeamCsvWebservice tws = TeamCsvWebservice.getInstance();
            long jobId = tws.startScoutSearch(LoginTokenProvider.get(), sp.position, sp.minQ, sp.maxQ, sp.minAge, sp.maxAge, plussigns, sp.specialist, sp.feet);
            if (jobId > 0) {
                // scout job generated on server, so manipulate inventory
                InventoryEntity scout = CachedInventory.getInstance().findInventoryEntityByType("Scout");
                scout.put("opt1", "1");
                CachedInventory.getInstance().updateInventoryFromServer();
            }
        } catch (ConnectivityException e) {
            Log.w("scout", "could not start search");
        }
    }

    /**
     * load the current match from server, if it's set and game still running
     *
     * @return the current match
     * @throws ConnectivityException
     */
    public Match updateCurrentMatch() throws ConnectivityException {
        // Played matches are returned as cached, and unplayed ones are reloaded with events.
        // Traffic is set only when the own team is team 1: 0 for a played match, calcTrafficAmount
        // otherwise. When no match can be reloaded, the cached one is returned.
        Match cm = gameState.getCurrentMatch();
        if (cm != null) {
            if (cm.isPlayed()) {
                // also return past matches
                if(cm.getTeam1Id() == getTeam().getId()) {
                    GameState.getInstance().setTrafficAmount(0);
                }
                return cm;
            }
            Match mm = getWithEvents(cm.getId());
            if (mm != null) {
                gameState.setCurrentMatch(mm);
                if(cm.getTeam1Id() == getTeam().getId()) {
                    GameState.getInstance().setTrafficAmount(calcTrafficAmount(cm));
                }
                return mm;
            }
        }
        return cm;
    }

    /**
     * calcs the amount of traffic, will be higher for league matches than for cups and friendlies
     * and grows with stadium capacity
     * @return the traffic amount
     */
    public int calcTrafficAmount(Match match) {
        int capacity = CachedInventory.getInstance().getStadiumSeats()+CachedInventory.getInstance().getStadiumStands();
        float factor = match.isFriendly() ? 0.3f: 0.5f;
        if(match.isLeague()) factor = 1f;
        // A league match with 40,000 seats and stands: (1 * 8 + 40000 / 80000 * 12) * 4 = 56, plus
        // 20 gives 76. A friendly with no capacity: 0.3 * 8 * 4 = 9.6, rounded to 10, gives 30.
        float amount = (factor * 8 + (float)capacity/80000f * 12) * 4;
        return Math.round(amount)+20;
    }

    /**
     * load match from server
     *
     * @param matchId id of the match to fetch
     * @return the match or null, if matchId is 0
     * @throws ConnectivityException
     */
    public Match getWithEvents(long matchId) throws ConnectivityException {
        if (matchId == 0L) {
            return null;
        }
        Log.d("KiO", "loading match " + matchId);

        return MatchCsvWebservice.getInstance().get(matchId, true, false);
    }


    /**
     * declare the own team ready for the current match.
     *
     * @param walkover flag passed to the server
     * @throws ConnectivityException
     */
    public void notifyReadyForCurrentMatch(boolean walkover) throws ConnectivityException {
        // Sent only when the own team plays the current match; a reply with a valid id replaces
        // the current match and records the ready declaration for it.
        Match cm = gameState.getCurrentMatch();
        if (cm != null && team != null && (cm.getTeam1Id() == team.getId() || cm.getTeam2Id() == team.getId())) {
            Match mm = MatchCsvWebservice.getInstance().notifyReady(LoginTokenProvider.get(), cm.getId(), walkover);
            if (mm != null && mm.getId() > 0) {
                gameState.setCurrentMatch(mm);

                gameState.notifyDeclaredReady(mm.getId());

            }
        }
    }


    /**
     * Place an offer for a player, if the team has enough cash.
     *
     * @param playerId player
     * @param opt      options
     * @param fee      fee
     * @param blockAfterDays days parameter passed to the server
     * @return true if successful
     */
    public boolean placeOfferForPlayer(long playerId, int opt, long fee, long blockAfterDays,String message) {
        // The cash check is local: a fee of 5000 with 4000 cash returns false without a request.
        try {
            if (team.getCash() >= fee) {
                PlayerCsvWebservice wss = PlayerCsvWebservice.getInstance();
                return wss.placeOfferForPlayer(LoginTokenProvider.get(), playerId, opt, fee, team.getId(), team.getName(),blockAfterDays,message);
            }
        } catch (ConnectivityException e1) {
            showConnectivityWarningUsingHandler();
        }
        return false;
    }

    /**
     * mark as Not for sale or reset
     *
     * @param playerId  player id
     * @param not       not for sale or reset to normal
     * @return result of the server call
     */
    protected boolean playerNotForSale(int playerId, boolean not) {
        // Own players are reloaded after the request, whatever its result.
        try {
            Log.d("KiO","marking player "+playerId+" "+(not?"notforsale":"now for sale")+"...");
            PlayerCsvWebservice wss = PlayerCsvWebservice.getInstance();
            boolean result = wss.playerNotForSale(LoginTokenProvider.get(),playerId,not);
            MyPlayersHolder.getInstance().update();

            return result;
        } catch (ConnectivityException e1) {
            showConnectivityWarningUsingHandler();
        }
        return false;
    }
    /**
     * Returns null without a match or before the own team is loaded; otherwise the own team or the
     * cached team with team 1's id, as getOtherTeam decides.
     */
    public Team getTeam1(Match match) {
        if(match != null) {
            if(team != null) {
                return getOtherTeam(match.getTeam1Id());
            }
        }
        return null;
    }
    /**
     * get a team: the own team or one from the teams cache
     */
    public Team getOtherTeam(int teamId) {
        if(team != null && teamId == team.getId()) {
            return team;
        }
        return TeamsCache.getInstance().getTeam(teamId);
    }

    public String getTeam1Q(Match match) {
        Team team1=getTeam1(match);
        // An opponent shows its quality with a '~' prefix, the own team its exact calculated
        // quality, and an unknown team "?"; getTeam2Q and getPairingInfo build the same strings.
        String team1Q= team1 !=null?!team1.equals(team)?"~"+ team1.getQStr(): Integer.toString(MyPlayersHolder.getInstance().calcTeamQ()) :"?";
        team1Q= team1!=null?team1Q:"?";
        return team1Q;
    }

    public Team getTeam2(Match match) {
        if(team!=null && match!=null)
            return getOtherTeam(match.getTeam2Id());
        return null;
    }

    public String getTeam2Q(Match match) {
        Team team2=getTeam2(match);
        String team2Q=team2!=null?!team2.equals(team)?"~"+ team2.getQStr(): Integer.toString(MyPlayersHolder.getInstance().calcTeamQ()) :"?";
        team2Q=team2!=null?team2Q:"?";
        return team2Q;
    }

    /**
     * Each missing name becomes "?", e.g. "Red Lions - ?".
     */
    public String getPairing(Match match) {

        Team team1=getTeam1(match);
        Team team2=getTeam2(match);
        return ((team1!=null)?team1.getName():"?") +" - "+((team2!=null)?team2.getName():"?");
    }

    public String getPairingInfo(Match match) {
        Team team1=getTeam1(match);
        String team1Q= team1 !=null?!team1.equals(team)?"~"+ team1.getQStr(): Integer.toString(MyPlayersHolder.getInstance().calcTeamQ()) :"?";

        Team team2=getTeam2(match);
        String team2Q= team2 !=null?!team2.equals(team)?"~"+ team2.getQStr(): Integer.toString(MyPlayersHolder.getInstance().calcTeamQ()) :"?";


        return (team1!=null?team1Q:"?") +" - "+
                (team2!=null?team2Q:"?");
    }

    /**
     * Asks the server only when a scout is in the cached inventory; otherwise, or after a failure,
     * returns an empty immutable list.
     */
    public List<Player> getScoutList() {
        List<Player> inventoryFromServer= Collections.emptyList();
        if(CachedInventory.getInstance().hasScout()) {
            try {
                inventoryFromServer=PlayerCsvWebservice.getInstance().getScoutListPlayers(LoginTokenProvider.get());
            } catch (ConnectivityException e) {
                showConnectivityWarningUsingHandler();
            }
        }
        return inventoryFromServer;
    }

    public List<TransferlistEntry> getScoutOffers(long playerId) {
        List<TransferlistEntry> offers;
        try {
            offers = PlayerCsvWebservice.getInstance().getScoutListEntries(LoginTokenProvider.get(),playerId);
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            offers= Collections.emptyList();
        }
        return offers;
    }

    /**
     * Returns null, not an empty list, after a connectivity failure.
     */
    public List<TableEntry> getTable(int tournamentId) {
        List<TableEntry> table;
        try {
            Log.d("KiO","fetching table for league/tournament "+tournamentId);
            table= TournamentCsvWebservice.getInstance().getTable(tournamentId);
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            table=null;
        }
        return table;
    }

    /**
     * The team level from calculated quality, the division and the country narrow the search.
     * Other teams go into the teams cache. Finding the own team in the list sets the offering
     * flag, and its absence clears it; after a failure the flag keeps its old value.
     */
    public List<Team> getFriendliesFromServer(int division) {
        List<Team> teamList=new ArrayList<>();
        boolean ourTeamInList=false;
        try {
            teamList= MatchCsvWebservice.getInstance().getFriendlies(LoginTokenProvider.get(), MyTeamHolder.calcTeamLevel(MyPlayersHolder.getInstance().calcTeamQ()), division, team.getCountryCode());
            for (Team team : teamList) {
                if(!team.equals(this.team))
                    TeamsCache.getInstance().add(team);
                else {
                    ourTeamInList=true;
                    gameState.setCurrentlyOfferingFriendly(true);
                }
            }
            if(!ourTeamInList)
                gameState.setCurrentlyOfferingFriendly(false);

        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        return teamList;
    }

    /**
     * A positive result refreshes the shop, the inventory and the own team, then polls events.
     * itemNameDevOnly and costs feed only the analytics event, which is logged for positive costs
     * when isKng() is false.
     */
    public int buyShopItem(int shopItemId, String itemNameDevOnly, long costs) {
        int result;
        try {
            result=ShopCsvWebservice.getInstance().buyShopItem(LoginTokenProvider.get(), shopItemId);
            if(result>0) {
                // purchase worked: refresh shop, inventory and own team
                ShopHolder.getInstance().update();
                CachedInventory.getInstance().updateInventoryFromServer();
                MyTeamHolder.getInstance().expire();
                // pick up events that may belong to the purchase
                pollAndHandleEventsNow();
                if(costs>0 && !isKng()) {
                    // log ICU purchase in analytics
                    Bundle params=new Bundle();
                    params.putString("item_name",itemNameDevOnly);
                    params.putString("virtual_currency_name", "ICU");
                    params.putString("value", costs+"");
                    mFirebaseAnalytics.logEvent("spend_virtual_currency",params);

                }
            }
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            result=0;
        }
        return result;
    }

    /**
     * Blocking. True when no tournament is current, false while its match list is empty. Once
     * every match is played the server is asked for the winner; a nonzero winner is stored and the
     * tournament cleared, which makes the result true.
     */
    public boolean checkForTournamentFinish() {
        if(tournamentState.getCurrentTournament()==null)
            return true;
        if(tournamentState.getCurrentTournamentMatches().size()==0)
            return false;

        boolean viewedLastResult=true;
        for (Match m : tournamentState.getCurrentTournamentMatches()) {
            if (!m.isPlayed()) {
                viewedLastResult = false;
                break;
            }
        }

        // all matches played: ask the server whether the tournament has a winner
        if(viewedLastResult && tournamentState.getCurrentTournament()!=null) {
            try {
                Tournament tournament= TournamentCsvWebservice.getInstance().getTournamentById(tournamentState.getCurrentTournament().getId());
                int winner=tournament.getWinner();
                if(winner!=0) {
                    Log.d("KiO","finishing tournament, winner is team id "+winner);
                    tournamentState.lastTournamentWinner =winner;
                    tournamentState.setCurrentTournament(null);
                }
            } catch (ConnectivityException e) {
                showConnectivityWarningUsingHandler();
            }

        }
        return tournamentState.getCurrentTournament() == null;
    }

    public int inviteBuddyForFriendly(long playerId) {
        int rv;
        try {
            rv=MatchCsvWebservice.getInstance().inviteBuddy(LoginTokenProvider.get(), playerId);

        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            rv=0;
        }
        return rv;
    }

    public List<Extension> getYourExtensions() {
        List<Extension> extensions;
        try {
            extensions = TeamCsvWebservice.getInstance().getTeamExtensions(LoginTokenProvider.get());

        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            extensions= Collections.emptyList();
        }
        return extensions;
    }

    /**
     * An empty list allows every country.
     */
    public boolean homeCountryFits(List<String> countryCodes) {
        return countryCodes.isEmpty() || countryCodes.contains(team.get("countryCode"));
    }

    /**
     * The button must exist; a missing id throws NullPointerException, and bindButton behaves the
     * same.
     */
    protected void prepareAndBindButton(int buttonId, View.OnClickListener listener) {
        Button button=(Button) findViewById(buttonId);
        GUITools.setTypeface(button, getAssets());
        button.setOnClickListener(listener);
    }

    protected void bindButton(int buttonId, View.OnClickListener listener) {
        findViewById(buttonId).setOnClickListener(listener);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, while vanishView uses GONE, which frees it;
     * missing views are ignored by both.
     */
    protected void hideView(int viewId) {
        View v=findViewById(viewId);
        if(v!=null)
            v.setVisibility(View.INVISIBLE);
    }

    protected void vanishView(int viewId) {
        View v=findViewById(viewId);
        if(v!=null)
            v.setVisibility(View.GONE);
    }

    protected void showView(int viewId) {
        View v=findViewById(viewId);
        if(v!=null)
            v.setVisibility(View.VISIBLE);
    }

    /**
     * The text is parsed as HTML, so font tags and line breaks in it take effect.
     */
    protected void fillTextView(int textViewId, String text) {
        TextView tv=(TextView) findViewById(textViewId);
        if(tv!=null)
            tv.setText(Html.fromHtml(text));
    }

    protected void fillEditText(int editTextId, String text) {
        ((EditText) findViewById(editTextId)).setText(text);
    }

    protected String readFromEditText(int editTextId) {
        return ((EditText) findViewById(editTextId)).getText().toString();
    }

    public void showUrl(String url) {
        Log.d("KiO","showing URL: "+url);
        Uri uri=Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * The setters use commit(), so the value is stored before they return; mode 0 is MODE_PRIVATE.
     */
    public void setBooleanSetting(String key, boolean value) {
        SharedPreferences.Editor editor=getSharedPreferences("KickItOutPrefs",0).edit();
        editor.putBoolean(key,value);
        editor.commit();
    }

    /**
     * A flag that was never stored reads as false.
     */
    public boolean getBooleanSetting(String key) {
        return getBooleanSetting(key,false);
    }

    public boolean getBooleanSetting(String key, boolean defaultValue) {
        return getSharedPreferences("KickItOutPrefs",0).getBoolean(key,defaultValue);
    }

    public void setIntSetting(String key, int value) {
        SharedPreferences.Editor editor=getSharedPreferences("KickItOutPrefs",0).edit();
        editor.putInt(key,value);
        editor.commit();
    }

    public void setStringSetting(String key, String value) {
        SharedPreferences.Editor editor=getSharedPreferences("KickItOutPrefs",0).edit();
        editor.putString(key,value);
        editor.commit();
    }

    public String getStringSetting(String key, String defaultValue) {
        return getSharedPreferences("KickItOutPrefs",0).getString(key,defaultValue);
    }

    /**
     * An int that was never stored reads as 0.
     */
    public int getIntSetting(String key) {
        return getSharedPreferences("KickItOutPrefs",0).getInt(key,0);
    }

    protected int getIntSettingDefault(String key, int defaultValue) {
        return getSharedPreferences("KickItOutPrefs",0).getInt(key,defaultValue);
    }

    public void loadTransferlistAsync(PlayerSearchParams params, int count, int offset, PlayerlistUpdater updater) {
        // stop a still running load before starting a new one
        if(asyncUpdateThread!=null)
            asyncUpdateThread.stopIt();
        asyncUpdateThread=new UpdateTransferlistThread(params, count, offset, updater);
        // The load runs on a separate thread at minimum priority.
        asyncUpdateThread.setPriority(Thread.MIN_PRIORITY);
        asyncUpdateThread.start();
    }


    /**
     * With teamId 0 and no competition it shows the cached own history. Otherwise it loads from
     * the server, using the own team's id for 0, and also queues that team's latest formation. The
     * request runs in the background, and the views are filled on the UI thread.
     */
    public void updateLastMatches(final ViewGroup container, final int count, final long teamId, final Boolean home, final String competition) {
        if(container==null)
            return;

        executeInBackground(new Runnable() {
            public void run() {
                List<Match> matches;
                if(teamId==0&& TextUtils.isEmpty(competition)) {
                    // default mode: show my last matches
                    MatchHistoryHolder.get();
                    matches= MatchHistoryHolder.getMax(count);
                    fillMatchesContainer(matches,container,count,teamId);
                } else {
                    // we have something special to show
                    try {
                        long team=teamId;
                        if(team==0)
                            team= BaseKickitoutActivity.this.team.getId();

                        Log.d("KiO","loading matchhistory for "+team);
                        matches = MatchCsvWebservice.getInstance().getHistory(team, count, home, competition);
                        fillMatchesContainer(matches,container,count,team);
                        sendFormationInfoEvent(team, matches);

                    } catch (ConnectivityException e) {
                        showConnectivityWarningUsingHandler();
                    }
                }
            }

            // Looks only at the newest match and only if it was played; the queued payload is
            // "teamId,formation", e.g. "42,4-4-2".
            public void sendFormationInfoEvent(long team, List<Match> matches) {
                String formation="";
                if(!matches.isEmpty()) {
                    if(matches.get(0).getPlayedDate()!=null) {
                        // the given team played the latest match as team 1 or as team 2
                        if(matches.get(0).getTeam1Id() == team)
                            formation=matches.get(0).getTactics1();
                        else
                            formation=matches.get(0).getTactics2();
                        Log.d("KiO","found last played formation for team "+team + ": "+formation);

                        EventMessageQueue.getInstance().enqueue(EventType.UPDATE_OTHERTEAM_FORMATION_INFO, team + "," + formation);
                    }

                }
            }
        });

    }

    /**
     * Head-to-head history of two teams, at most count rows. While any row still lacks team names,
     * the whole load, server request included, is repeated after UPDATE_INTERVAL_LAST_MATCHES_MS.
     */
    protected void updateOurMatches(final ViewGroup container, final int count, final int teamIdA, final int teamIdB) {
        if(container==null)
            return;
        executeInBackground(new Runnable() {
            public void run() {
                try {
                    final List<Match> matches= MatchCsvWebservice.getInstance().getHistoryAgainst(teamIdA, teamIdB, count);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(container==null)
                                return;
                            container.removeAllViews();

                            int i=0;
                            boolean refreshNeeded=false;
                            for (Match match : matches) {

                                final MatchHistoryEntryViewProvider provider=new MatchHistoryEntryViewProvider(BaseKickitoutActivity.this,match);
                                provider.setListener(new View.OnClickListener() {
                                    public void onClick(final View v) {
                                        GUITools.playButtonAnim(BaseKickitoutActivity.this,v);
                                        handlerB.postDelayed(new Runnable() {
                                            public void run() {
                                                Match match = (Match) v.getTag();
                                                showMatch(match);
                                            }
                                        },200);
                                    }
                                });
                                View view=provider.createView(getLayoutInflater());
                                refreshNeeded|=provider.getRefreshNeeded();
                                container.addView(view);
                                i++;
                                if(i>=count)
                                    break;
                            }
                            if(refreshNeeded) {
                                Log.d("KiO","scheduling match history update because we have missing team names...");
                                handlerB.postDelayed(new Runnable() {
                                    public void run() {
                                        updateOurMatches(container, count, teamIdA, teamIdB);
                                    }
                                }, UPDATE_INTERVAL_LAST_MATCHES_MS);
                            }
                        }
                    });
                } catch (ConnectivityException e) {
                    showConnectivityWarningUsingHandler();
                }

            }
        });

    }

    /**
     * Draws at most maxChildViews rows. A retry for missing names draws the same match list again
     * without a new server request.
     */
    private void fillMatchesContainer(final List<Match> matches, final ViewGroup container, final int maxChildViews, final long teamId) {
        runOnUiThread(() -> {
            if(container==null)
                return;
            container.removeAllViews();

            int numberOfViews =0;
            boolean refreshNeeded=false;
            for (Match match : matches) {

                final MatchHistoryEntryViewProvider provider=new MatchHistoryEntryViewProvider(this,match);
                provider.setListener(view -> {
                    GUITools.playButtonAnim(this,view);
                    handlerB.postDelayed(() -> {
                        Match m =(Match)view.getTag();
                        showMatch(m);
                    },200);
                });
                View view=provider.createView(getLayoutInflater());
                refreshNeeded|=provider.getRefreshNeeded();
                container.addView(view);
                if(++numberOfViews >=maxChildViews)
                    break;
            }
            if(refreshNeeded) {
                Log.d("KiO","rescheduling this function because we have missing team names...");
                handlerB.postDelayed(() -> fillMatchesContainer(matches,container, maxChildViews, teamId), UPDATE_INTERVAL_LAST_MATCHES_MS);
            }
        });
    }

    protected void showMatch(Match match) {
        showMatch(match.getId(),false);
    }

    /**
     * The id goes into the "match" extra boxed as Long, so the receiving screen has to read a
     * long.
     */
    public void showMatch(long match, boolean coachActions) {
        Intent intent = new Intent(this, MatchResultActivity.class);
        intent.putExtra("show",false);
        intent.putExtra("match",Long.valueOf(match));
        if(coachActions)
            intent.putExtra("coachactions",true);
        startActivity(intent);
    }

    public View.OnClickListener createAnimatedClickListener(Runnable runnable) {
        return new AnimatedClickListener(this, R.anim.buttonpress,runnable);
    }
    protected View.OnClickListener createAnimatedParentViewClickListener(Runnable runnable) {
        return new AnimatedParentViewClickListener(this, R.anim.buttonpress,runnable);
    }

    /**
     * Picks the current tournament among the running ones and skips those left recently. A
     * cancelled one clears the current tournament. A tournament is adopted when it is the only one
     * running or has 16 teams and is not KO, since && binds tighter than ||; with several
     * candidates the last one wins. Returns whether a current tournament is set afterwards.
     */
    public boolean rejoinTournament() {
        List<Tournament> tournaments=getMyRunningTournaments();
        for (Tournament tournament : tournaments) {
            // skip tournaments that have been left recently
            if(tournament!=null&&!tournamentState.isTournamentLeftRecently(tournament.getId())) {
                if(tournament.isCancelled()) {
                    Log.d("KiO","leaving cancelled tournament: "+tournament.getId());
                    tournamentState.setCurrentTournament(null);
                    continue; // skip all the rest
                }
                if(tournaments.size()==1 || tournament.getTeamCount()==16 && !tournament.isKO()) {
                    Log.d("KiO","rejoining tournament: "+tournament.getId());
                    tournamentState.setCurrentTournament(tournament);
                }
            }
        }
        Log.i("KiO", "running tournaments " + tournaments.size());
        // The list is stored only when it is non-empty, so an empty reply keeps the previously
        // stored one.
        if (tournaments.size() > 0) {
            tournamentState.setMyRunningTournaments(tournaments);
        }
        return tournamentState.getCurrentTournament() !=null;
    }

    public TutorialManager getTutorialManager() {
        return tutorialManager==null?(tutorialManager= TutorialManager.getInstance(this)):tutorialManager;
    }

    /**
     * show tutorial overlay, if we don't have to wait for other elements to fire first
     */
    public void handleTutorial() {
        if(this instanceof TabletActivity)
            return;
        if(!getSharedPreferences("KickItOutPrefs",0).getBoolean("SHOW_TUTORIAL",true))
            return;
        if(getTutorialManager().getProgress()<1 && getTeam().getPrestige()>1000)
            return; // no tutorial for teams with high prestige that have not started it

        final int resId=getTutorialManager().getNextTutorialResourceIdForActivity(this);
        final int targetButtonResId=getTutorialManager().getNextTutorialTargetButtonIdForActivity(this);
        Log.d("KiO","next tutorial resId: "+resId+", target button: "+targetButtonResId);
        // A resource id of 0 means this screen has no pending tutorial step.
        if(resId!=0)
            handlerB.postDelayed(new Runnable() {
                public void run() {
                    if(!isFinishing())
                        showTutorialOverlay(resId, targetButtonResId);
                }
            },TUTORIAL_DELAY_MS);
    }

    /**
     * $n in the text becomes the highlighted team name. A target missing from the layout falls
     * back to the main menu button. The target pulses even when an overlay is already shown,
     * because that check comes after the animation.
     */
    private void showTutorialOverlay(int resId, int targetButtonId) {
        String tutorial=getResources().getString(resId)
                .replace("$n", GUITools.addFontTagHighlight(getTeam().getName())
                );
        View singleTarget=null;
        if(targetButtonId >0) {
            singleTarget=root.findViewById(targetButtonId);
            if(singleTarget==null)
                singleTarget=root.findViewById(R.id.ButtonMenu); // fall back to main menu, for buttons in dialogs
            if(singleTarget!=null) {
                Animation anim= AnimationUtils.loadAnimation(BaseKickitoutActivity.this, R.anim.pump_size);
                singleTarget.startAnimation(anim);
            }
        }
        Log.d("KiO","showing tutorial: "+tutorial);
        if(tutorialOverlay !=null)
            return;
        TutorialOverlay overlay = new TutorialOverlay(BaseKickitoutActivity.this, tutorial,root,singleTarget);
        overlay.show();
        setTutorialOverlay(overlay);
    }

    /**
     * A missing id is ignored here, while the View variant expects a non-null view.
     */
    protected void bindAnimatedButton(int buttonId, Runnable runnable) {
        View v=findViewById(buttonId);
        if(v==null)
            return;
        v.setOnClickListener(createAnimatedClickListener(runnable));
    }

    public void bindAnimatedButton(View v, Runnable runnable) {
        v.setOnClickListener(createAnimatedClickListener(runnable));
    }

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

   /**
    * Plain listener without the press animation that the bindAnimatedButton variants add.
    */
   public void bindClick(View button, final Runnable runnable) {
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            runnable.run();
         }
      });
   }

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
    * The finish runnable runs first, then the activation request starts under the progress dialog.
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
    * Goalkeepers get the team colors swapped, color2 as the first color and color1 as the second.
    */
   public void fillImageViewWithPlayerFaceAsync(ImageView imageView, Player p) {
      if ("GOAL".equals(p.getPlayerPosition())) {
         FaceBitmapProducer.fillFaceAsyncMini(this, imageView, handlerB, p.getId(), p.getFace(), team.get("color2"), team.get("color1"));
      } else {
         FaceBitmapProducer.fillFaceAsyncMini(this, imageView, handlerB, p.getId(), p.getFace(), team.get("color1"), team.get("color2"));
      }
   }

   /**
    * Target 0 means the own team and is served from the coach action holder; other teams are
    * fetched from the server.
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
    * Requests without a token for team 0 and keeps actions without a scenario or with one equal,
    * ignoring case, to the team's scenario.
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
    * Null or empty codes return 0 without a request.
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
    * Rows alternate between two layouts, starting with achievementrow1.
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
    * Bands: below 40, 40 to 69, 70 to 89, 90 to 99, and 100 or more; 85 gives shot_90.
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
    * Returns an empty list when there are no matches or the request fails, without a toast.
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
    * Same dialog as the help button in setContentView, but for text given by the caller; empty
    * text shows nothing.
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
    * Rereads the cached infos at once, then at most every 30 s gathers fresh ones in the
    * background. The fresh list is not assigned here; it reaches the screen only as an
    * UPDATE_TEAM_INFOS message, and only when sendUpdateMessage is true.
    */
   public void updateTeamInfosAsync(final boolean withRankings, final boolean sendUpdateMessage) {
      teamInfos = Paper.book().read("teaminfocache", new ArrayList<TeamInfo>());
      if (teamInfosLastUpdate < System.currentTimeMillis() - TEAMINFOS_UPDATE_INTERVAL_MS) {
         // The time is stamped before the gather starts, so calls during a running gather do not
         // start a second one.
         teamInfosLastUpdate = System.currentTimeMillis();
         executeInBackground(() -> {
            TeamInfoManager manager = new TeamInfoManager(gameState, tournamentState, BaseKickitoutActivity.this);
            final List<TeamInfo> infos = manager.gatherTeamInfos(team, withRankings);
            if (sendUpdateMessage)
               runOnUiThread(() -> onNotificationMessage(new Message(EventType.UPDATE_TEAM_INFOS, infos)));
         });
      }
   }

   /**
    * Returns null unless the given tournament is the current one.
    */
   public Match getMyNextMatch(Tournament tournament) {
      if (tournament == null || tournamentState.getCurrentTournament() == null || tournament.getId() != tournamentState.getCurrentTournament().getId())
         return null;
      return tournamentState.findMyNextTournamentMatch(team.getId());
   }

   /**
    * Active specials come first, then at most two inactive ones in server order; maxPast 5 goes to
    * the server. For [A inactive, B active, C inactive, D inactive] the result is [B, A, C].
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
    * The crystal ball is looked up inside the progress runnable and activated with the player's id
    * on a further background thread; without a crystal ball nothing happens. Events are polled
    * after a positive result.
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
      // The fee is rounded after multiplying, so a transfer fee of 100,000 with factor 1.1 gives
      // 110,000.
      placeOfferForPlayer(player.getId(), player.getTeamId(), Math.round(player.getTransferFee() * factor), player.getTransferFee(), player.getFirstnameAbbrAndName());
   }

   /**
    * After the delay the message is enqueued, where the subscribed screen or regularJob's poll
    * picks it up.
    */
   public void delayMessage(final Message msg, long delayMillis) {
      handlerB.postDelayed(new Runnable() {
         @Override
         public void run() {
            EventMessageQueue.getInstance().enqueue(msg);
         }
      }, delayMillis);
   }

   /**
    * The cup list methods share one flow: show the progress view, fetch up to 25 tournaments in
    * the background, then on the UI thread hide the progress view and refill
    * statsContentTournaments. After a connectivity failure the progress view stays visible.
    */
   public void showUniverseCupTournaments(final View content) {
       content.findViewById(R.id.progress).setVisibility(View.VISIBLE);
      executeInBackground(new Runnable() {

         @Override
         public void run() {
            try {
               final List<Tournament> tournaments = TournamentCsvWebservice.getInstance().getUCTournaments(MAX_UC_TOURNAMENTS, 0);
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
    * Same flow as showUniverseCupTournaments, for the regional cups.
    */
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

   /**
    * Same flow as showUniverseCupTournaments, for the clan master cups.
    */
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
    * Each row shows the name, start date and trophy, and a tap opens that tournament.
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

   /**
    * Same flow as showUniverseCupTournaments, for the galaxy cups.
    */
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

   /**
    * Same flow for the own team's won tournaments, up to MAX_WON_TOURNAMENTS.
    */
   public void showLastWonTournaments(final View content) {
       content.findViewById(R.id.progress).setVisibility(View.VISIBLE);
       executeInBackground(new Runnable() {

         @Override
          public void run() {
             try {
                final List<Tournament> tournaments = TournamentCsvWebservice.getInstance().getWonTournaments(team.getId(), MAX_WON_TOURNAMENTS, 0);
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
    * Unknown trophy names fall back to the trainingball drawable.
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
    * Leagues won by the own team get the highlight color. A tap opens the tournament screen when
    * isKng() is true; otherwise it opens the league screen, or the league cup screen for type 4.
    * $m in the hint becomes age.
    */
   public void showMyLeagues(final View content, final int leagueType, final int age) {
      content.findViewById(R.id.progress).setVisibility(View.VISIBLE);
      executeInBackground(() -> {
         LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         final List<League> leagues = getLeagues(leagueType, "", 0, MAX_LEAGUES);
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
               if (league.getWinnerId() == team.getId())
                  nv.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
               ((TextView) row.findViewById(R.id.tournamentdate)).setText(GUITools.formatDate(league.getStartDate(), getResources().getConfiguration().locale));
               ((ImageView) row.findViewById(R.id.trophy)).setImageResource(R.drawable.kio_champion_trophy);

               View button = row;
               button.setOnClickListener(createAnimatedClickListener(() -> {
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
     * Same screen as showLeague, with the extra "leaguecup" set to 1.
     */
    protected void showLeagueCup(int leagueId, int leagueLevel) {
       Intent intent = new Intent(BaseKickitoutActivity.this, LeaguesActivity.class);
       intent.putExtra("id", Integer.valueOf(leagueId));
       intent.putExtra("division", Integer.valueOf(leagueLevel));
       intent.putExtra("leaguecup", 1);
       startActivity(intent);
    }

    /**
     * Up to 100 of the own last matches, taken from the cached history.
     */
    public void showLastMatches(View view) {
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatches), 100, 0, null, null);
   }

   /**
    * Eight single-row lookups: highest wins and losses, home and away, overall and then for one
    * competition, whose prefix isKng() decides.
    */
   public void showHighestResults(View view) {
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestResultsHome), 1, 0, true, "all_highwin");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestResultsAway), 1, 0, false, "all_highwin");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestLostResultsHome), 1, 0, true, "all_highloss");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestLostResultsAway), 1, 0, false, "all_highloss");
      String prefix = isKng() ? "tournament" : "league";
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestResultsLeaguesHome), 1, 0, true, prefix + "_highwin");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestResultsLeaguesAway), 1, 0, false, prefix + "_highwin");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestLostResultsLeaguesHome), 1, 0, true, prefix + "_highloss");
      updateLastMatches((ViewGroup) view.findViewById(R.id.LinearLayoutMatchesHighestLostResultsLeaguesAway), 1, 0, false, prefix + "_highloss");
   }

    /**
     * Fills the team statistics panel and returns at once when the view lacks the match count
     * text. Salary, prestige and the win statistics appear only when isKng() is false; the
     * strength graph and personalities only when it is true.
     */
    public void showTeamStats(View v) {
        TextView txtMatchCount = ((TextView) v.findViewById(R.id.TextViewMatchCount));
        if (txtMatchCount == null) return;
        String c = team.get("matches");
        txtMatchCount.setText(getResources().getString(R.string.matchesPlayed) + ": " + (c == null ? "" : c) + " ");

        ImageView faceBest = (ImageView) v.findViewById(R.id.face_best);
        Player bestPlayer = MyPlayersHolder.getInstance().getBestPlayer();
        TextView bestText = (TextView) v.findViewById(R.id.TextViewBestPlayerInfo);
        if (bestPlayer == null) {
            bestText.setText("");
        } else {
            faceBest.setTag(R.id.TAGKEY_PLAYER, bestPlayer.getId());
            if ("GOAL".equals(bestPlayer.getPlayerPosition()))
                FaceBitmapProducer.fillFaceAsyncMini(this, faceBest, handlerB, bestPlayer.getId(), bestPlayer.getFace(), team.get("color2"), team.get("color1"));
            else
                FaceBitmapProducer.fillFaceAsyncMini(this, faceBest, handlerB, bestPlayer.getId(), bestPlayer.getFace(), team.get("color1"), team.get("color2"));
            faceBest.setOnClickListener(v1 -> showPlayerDetail(bestPlayer.getId()));
            bestText.setText(getResources().getString(R.string.bestplayer) + ": " + bestPlayer.get("firstname") + " " + bestPlayer.getName() + " (" + getString(R.string.quality) + " " + bestPlayer.getQ() + ")");
        }


        ImageView faceGoalgetter = (ImageView) v.findViewById(R.id.face_goalgetter);
        TextView textGoalgetter = (TextView) v.findViewById(R.id.TextViewGoalgetterInfo);
        Player goalGetter = MyPlayersHolder.getInstance().getBestGoalgetter();
        if (goalGetter == null) {
            textGoalgetter.setText("");
        } else {
            faceGoalgetter.setTag(R.id.TAGKEY_PLAYER, goalGetter.getId());
            if ("GOAL".equals(goalGetter.getPlayerPosition()))
                FaceBitmapProducer.fillFaceAsyncMini(this, faceGoalgetter, handlerB, goalGetter.getId(), goalGetter.getFace(), team.get("color2"), team.get("color1"));
            else
                FaceBitmapProducer.fillFaceAsyncMini(this, faceGoalgetter, handlerB, goalGetter.getId(), goalGetter.getFace(), team.get("color1"), team.get("color2"));
            textGoalgetter.setText(getResources().getString(R.string.goalgetter) + ": " + goalGetter.get("firstname") + " " + goalGetter.getName() + " (" + goalGetter.getGoals() + " " + getString(R.string.goals) + ")");
            faceGoalgetter.setOnClickListener(v1 -> showPlayerDetail(goalGetter.getId()));
        }

        TextView textSalary = ((TextView) v.findViewById(R.id.TextViewSalaryInfo));
        if (isKng()) {
            v.findViewById(R.id.LinearLayoutStats201).setVisibility(View.GONE);
        } else {
            String salaryText = getResources().getString(R.string.salaryPerMatch);
            int teamSalary = MyPlayersHolder.getInstance().calcTeamSalary();
            salaryText = salaryText.replace("$s", Integer.toString(teamSalary));
            // $s is the team salary and $f 70 percent of it, rounded: 1,000 gives 700.
            salaryText = salaryText.replace("$f", Integer.toString((int) Math.round(teamSalary * 0.7)));
            textSalary.setText(salaryText);
        }
        String playerCountText = getResources().getString(R.string.playerCount);
        playerCountText = playerCountText.replace("$p", Integer.toString(MyPlayersHolder.getInstance().countPlayers()));
        // The maximum squad size shown is the fixed 40.
        playerCountText = playerCountText.replace("$m", Integer.toString(40));
        ((TextView) v.findViewById(R.id.TextViewPlayerCount)).setText(playerCountText);

        String playerAgeText = getResources().getString(R.string.playerAge);
        playerAgeText = playerAgeText.replace("$a", Integer.toString(MyPlayersHolder.getInstance().calcAveragePlayerAge()));
        playerAgeText = playerAgeText.replace("$y", Integer.toString(MyPlayersHolder.getInstance().getYoungestPlayerAge()));
        playerAgeText = playerAgeText.replace("$o", Integer.toString(MyPlayersHolder.getInstance().getOldestPlayerAge()));
        ((TextView) v.findViewById(R.id.TextViewPlayerAge)).setText(playerAgeText);


        if (isKng()) {
            v.findViewById(R.id.LinearLayoutStats205).setVisibility(View.GONE);
        } else {
            String prestigePerMatchText = getResources().getString(R.string.prestigePerMatch);
            // Two decimals in the default locale, e.g. "2.50".
            prestigePerMatchText = prestigePerMatchText.replace("$pm", String.format("%.2f", getPrestigePerMatch()));
            ((TextView) v.findViewById(R.id.TextViewPrestigePerMatch)).setText(prestigePerMatchText);
        }

        TextView txtStats = ((TextView) v.findViewById(R.id.stats));
        if (isKng()) {
            txtStats.setText(R.string.quality);
            StatisticsStorage statStor = new StatisticsStorage(this, team.getScenario());
            DataPoint[] series = statStor.readAsDataPoints("strength");
            LineGraphSeries<DataPoint> graphSeries = new LineGraphSeries<>(series);
            // The graph is made visible only with at least two stored points.
            if (series.length > 1) {
                GraphView statisticsView = v.findViewById(R.id.graph);
                statisticsView.setVisibility(View.VISIBLE);
                statisticsView.addSeries(graphSeries);
                statisticsView.getViewport().setXAxisBoundsManual(true);
                statisticsView.getViewport().setMaxX(graphSeries.getHighestValueX());
            }

            v.findViewById(R.id.container9).setVisibility(View.VISIBLE);
            fillPersonalitiesInfo(v);
        } else {

            v.findViewById(R.id.container9).setVisibility(View.GONE);
            Map stats = MatchHistoryHolder.calcStats(team.getId());
            int anzGames = Integer.parseInt(Tools.nullTo0(stats.get("matches")));
            // Without played matches the stats text is left as it was, avoiding division by zero
            // below.
            if (anzGames == 0) return;
            int won = Integer.parseInt(Tools.nullTo0(stats.get("matches_won")));
            int lost = Integer.parseInt(Tools.nullTo0(stats.get("matches_lost")));
            // Integer percentages truncate: 2 wins in 3 matches gives 66 percent.
            int wonPerc = 100 * won / anzGames;
            int lostPerc = 100 * lost / anzGames;
            String t = getString(R.string.matches) + ": " + Integer.toString(anzGames) + " · " + getString(R.string.won) + ": " + GUITools.addFontTagHighlight(Integer.toString(won)) + " (" + GUITools.addFontTagHighlight(Integer.toString(wonPerc) + "%") + ") · ";
            // Ties are derived as matches minus wins minus losses.
            t += getString(R.string.tied) + ": " + Integer.toString(anzGames - lost - won) + " · ";
            t += getString(R.string.lost) + ": " + GUITools.addFontTagRed(Integer.toString(lost)) + " (" + GUITools.addFontTagRed(Integer.toString(lostPerc) + "%") + ")<br/>";
            int scored = Integer.parseInt(Tools.nullTo0(stats.get("goals")));
            int scoredAg = Integer.parseInt(Tools.nullTo0(stats.get("goals_taken")));
            t += getString(R.string.goals) + ": " + GUITools.addFontTagHighlight(Integer.toString(scored)) + ":" + GUITools.addFontTagRed(Integer.toString(scoredAg)) + " (" + GUITools.addFontTagHighlight(String.format("%.1f", scored * 1.0f / anzGames)) + ":" + GUITools.addFontTagRed(String.format("%.1f", scoredAg * 1.0f / anzGames)) + getString(R.string.perMatch) + ")<br/>";
            // Surprise and sensation counts are cast to Integer, so the stats map has to hold them
            // as Integer objects.
            t += getString(R.string.analysis_surprise) + ": " + getString(R.string.won) + ": " + GUITools.addFontTagHighlight(Tools.nullTo0(stats.get("surprises_won"))) + " (" + GUITools.addFontTagHighlight(String.format("%.0f%%", (stats.get("surprises_won") == null ? 0 : ((Integer) stats.get("surprises_won")).intValue()) * 100.0f / anzGames)) + ") · ";
            t += getString(R.string.tied) + ": " + Tools.nullTo0(stats.get("surprises_tied")) + " (" + String.format("%.0f%%", (stats.get("surprises_tied") == null ? 0 : ((Integer) stats.get("surprises_tied")).intValue()) * 100.0f / anzGames) + ") · ";
            t += getString(R.string.lost) + ": " + GUITools.addFontTagRed(Tools.nullTo0(stats.get("surprises_lost"))) + " (" + GUITools.addFontTagRed(String.format("%.0f%%", (stats.get("surprises_lost") == null ? 0 : ((Integer) stats.get("surprises_lost")).intValue()) * 100.0f / anzGames)) + ")";
            t += " · " + getString(R.string.analysis_sensation) + ": " + getString(R.string.won) + ": " + GUITools.addFontTagHighlight(Tools.nullTo0(stats.get("sensations_won"))) + " (" + GUITools.addFontTagHighlight(String.format("%.0f%%", (stats.get("sensations_won") == null ? 0 : ((Integer) stats.get("sensations_won")).intValue()) * 100.0f / anzGames)) + ") · ";
            t += getString(R.string.tied) + ": " + Tools.nullTo0(stats.get("sensations_tied")) + " (" + String.format("%.0f%%", (stats.get("sensations_tied") == null ? 0 : ((Integer) stats.get("sensations_tied")).intValue()) * 100.0f / anzGames) + ") · ";
            t += getString(R.string.lost) + ": " + GUITools.addFontTagRed(Tools.nullTo0(stats.get("sensations_lost"))) + " (" + GUITools.addFontTagRed(String.format("%.0f%%", (stats.get("sensations_lost") == null ? 0 : ((Integer) stats.get("sensations_lost")).intValue()) * 100.0f / anzGames)) + ")";
            t += "<br/>";
            t += getString(R.string.counter_tactics) + " " + getString(R.string.stats) + ":<br/>";
            // One line for each pair of tactics with at least one match; the bracket shows win and
            // loss shares without ties, so 3 wins and 1 loss give 75:25.
            for (String tac : Settings.TACTICS_FOR_PSR) {
                for (String oppTac : Settings.TACTICS_FOR_PSR) {
                    int tacWon = Integer.parseInt(Tools.nullTo0(stats.get(tac + "_" + oppTac + "_won")));
                    int tacTied = Integer.parseInt(Tools.nullTo0(stats.get(tac + "_" + oppTac + "_tied")));
                    int tacLost = Integer.parseInt(Tools.nullTo0(stats.get(tac + "_" + oppTac + "_lost")));
                    int tacMatches = tacWon + tacTied + tacLost;
                    if (tacMatches > 0) {
                        t += GUITools.addFontTagHighlight(tac) + " - " + oppTac + ": ";
                        t += getString(R.string.won) + ": " + GUITools.addFontTagHighlight(Integer.toString(tacWon)) + ", ";
                        t += getString(R.string.tied) + ": " + GUITools.addFontTagHighlight(Integer.toString(tacTied)) + ", ";
                        t += getString(R.string.lost) + ": " + GUITools.addFontTagRed(Integer.toString(tacLost));
                        if (tacWon + tacLost > 0) {
                            t += " (" + GUITools.addFontTagHighlight(String.format("%.0f", tacWon * 100.0f / (tacWon + tacLost))) + ":" + GUITools.addFontTagRed(String.format("%.0f", tacLost * 100.0f / (tacWon + tacLost))) + ")";
                        }
                        t += "<br/>";
                    }
                }
            }
            Spanned spanned = Html.fromHtml(t);
            txtStats.setText(spanned);
        }
    }

    /**
     * Counts players per personality key; $n in the info text becomes the number of distinct
     * personalities.
     */
    protected void fillPersonalitiesInfo(View v) {
        ((TextView) v.findViewById(R.id.personality_count_cool_as_cucumber)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("COOL_AS_A_CUCUMBER")));
        ((TextView) v.findViewById(R.id.personality_count_cold_as_ice)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("COLD_AS_ICE")));
        ((TextView) v.findViewById(R.id.personality_count_jester)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("JESTER")));
        ((TextView) v.findViewById(R.id.personality_count_lumberjack)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("LUMBERJACK")));
        ((TextView) v.findViewById(R.id.personality_count_skyrocket)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("SKYROCKET")));
        ((TextView) v.findViewById(R.id.personality_count_wisenheimer)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("WISENHEIMER")));
        ((TextView) v.findViewById(R.id.personality_info)).setText(getString(R.string.personality_info).replace("$n", Integer.toString(MyPlayersHolder.getInstance().countDistinctPersonalities())));

    }

    public void showPlayerDetail(final int playerId) {
        handlerB.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BaseKickitoutActivity.this, PlayerDetailActivity.class);
                intent.setAction(PlayerDetailActivity.PlayerDetailMode.PLM_VIEW.name());
                intent.putExtra("playerId", playerId);
                startActivity(intent);
            }
        }, 10);
    }

    /**
     * Returns 0 for a team without matches; 500 prestige over 200 matches gives 2.5.
     */
    private double getPrestigePerMatch() {
        if (team.getMatches() == 0) return 0;
        return 1.0 * team.getPrestige() / team.getMatches();
    }

    /**
     * Creates a new player for each whistle and releases it when playback ends; failures while
     * starting are ignored.
     */
    public void playWhistle() {
        if (withSound()) {
            MediaPlayer p = MediaPlayer.create(this, R.raw.whistle);
            try {
                if (p.isPlaying()) p.pause();
                p.seekTo(0);
                p.setOnCompletionListener(MediaPlayer::release);
                p.start();
            } catch (Exception e) {
            }
        }
    }

    public EventListener getEventListener() {
        return KickItOutApplication.getInstance().getEventListener();
    }


    protected void disableButton(View v) {
        v.setEnabled(false);
        v.setOnClickListener(null);
    }

    /**
     * Clears local team data but keeps the stored login token.
     */
    public void gotoMainMenu() {
        clearInternalTeamData();
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    /**
     * Stores "invalid" as the login token and forgets this scenario's token before clearing data,
     * because both steps still read team.
     */
    public void startOver() {
        getEventListener().stopListening();
        LoginTokenProvider.saveLoginToken("invalid");
        Log.i("KiO", "abandoning team for scenario " + team.getScenario());
        saveTokenForScenario(team.getScenario(), null);
        clearInternalTeamData();
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    /**
     * Resets both stored search filters, expires and removes the persisted own team, resets
     * challenges and tournament state, clears shown events and stops the event listener. With a
     * team set it also clears five selection slots and the cash and strength series of its
     * scenario, then sets team to null, so a second call skips that part.
     */
    public void clearInternalTeamData() {
        // delete all existing team information
        saveSearchParams("", new PlayerSearchParams());
        saveSearchParams("scout_", new PlayerSearchParams());
        MyTeamHolder.getInstance().expire();
        MyTeamHolder.getInstance().clear();
        MyTeamHolder.getInstance().removePersisted();
        ChallengesHolder.getInstance().reset();
        TournamentState.getInstance().reset();
        MyPlayersHolder.getInstance().expire();
        NotificationHandler.getShownEvents().clear();
        KickItOutApplication.getInstance().getEventListener().stopListening();

        // clear selection states and stored statistics series
        if (team != null) {
            StatisticsStorage statStor = new StatisticsStorage(this, team.getScenario());
            for (int r = 0; r < 5; r++) {
                getSelectionStorage().removeSelectionInfo(r);
            }
            statStor.clearSeries("cash");
            statStor.clearSeries("strength");
            team = null;
        }
    }

    /**
     * Asks for coarse location at most once: the explanatory dialog stores the asked flag and then
     * requests the permission. Once the flag is stored, later calls skip the dialog.
     */
    protected void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && !getBooleanSetting("asked_for_permission", false)) {
            DialogTools.showDialog(this, R.string.location_info, R.drawable.regional_cup_platinum, v -> {
                setBooleanSetting("asked_for_permission", true);
                Log.d("KiO", "requesting missing permissions...");
                String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_ID);
            });
        } else {
            Log.d("KiO", "all permissions already granted");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_ID) {
            for (int permission : grantResults) {
            }
        }
    }


    /**
     * Recursively clears the bitmap of every ImageView in the tree so the images can be freed with
     * the screen.
     */
    private void unbindDrawables(View view) {
        if (view instanceof ImageView) ((ImageView) view).setImageBitmap(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * True only for main screen mode 0.
     */
    public boolean hideAdvancedFeatures() {
        int mainScreenMode = getMainScreenMode(getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE));
        return mainScreenMode == 0;
    }

    /**
     * Prestige and payout lines appear only when positive; any exception skips the dialog
     * silently.
     */
    public void showWonMatchDialog(MatchResultViewProvider mp) {
        try {
            String text = GUITools.addFontTagHighlight(getString(R.string.won).toUpperCase() + "!") + "<br/>";
            if (mp.getPrestige() > 0)
                text += getString(R.string.prestige) + " +" + Integer.toString(mp.getPrestige()) + "<br/>";
            if (mp.getPayout() > 0)
                text += (getString(R.string.yourcashis) + " +" + Integer.toString(mp.getPayout()));
            DialogTools.showEmblemSuccessDialog(this, text, getTeam().getEmblemType(), getTeam().get("color1"), getTeam().get("color2"), getTeam().getStars());
        } catch (Exception e) {
        }
    }

    /**
     * Starts the offer SDK with the team id, then requests an offer wall and opens it for a result
     * when one is available.
     */
    private void showSponsorpayOfferWall() {
        try {
            Fyber.with(getString(R.string.sponsorpayAppId), this)
                    .withUserId(Integer.toString(team.getId()))
                    .withSecurityToken(getString(R.string.sponsorPaySecret))
                    .start();
            OfferWallRequester.create(new RequestCallback() {
                @Override
                public void onAdAvailable(Intent intent) {
                    startActivityForResult(intent, OFFERWALL_REQUEST_CODE);
                }

                @Override
                public void onAdNotAvailable(AdFormat adFormat) {
                    DialogTools.showWarning(BaseKickitoutActivity.this, "Sorry, no offers available");
                }

                @Override
                public void onRequestError(RequestError requestError) {
                    Log.d("KiO", "Something went wrong with the request: " + requestError.getDescription());
                }
            }).request(this);
        } catch (RuntimeException e) {
            Log.d("KiO", "Exception during start of SponsorPay", e);
        }
    }
    
    
    /**
     * On first use a consent dialog with linked text appears. Accepting stores the time, grants
     * consent and opens the wall; denying records the refusal and stores nothing, so the dialog
     * comes back next time. With a stored time the wall opens directly.
     */
    public void showOfferwall() {
    	
    	String userCookieKey = getStringSetting("fyber_legal_hint_shown_2018",null);
    	
		if (userCookieKey == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView inflated = new TextView(this);

			
			SpannableString ss = new SpannableString(getText(R.string.fyber_legal_hint));
			Linkify.addLinks(ss, Linkify.WEB_URLS);
			inflated.setText(ss);
			inflated.setMovementMethod(LinkMovementMethod.getInstance());
			
			
			View view = inflated;
			
			builder.setView(view).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
			    	setStringSetting("fyber_legal_hint_shown_2018", Long.toString(new Date().getTime()));
			        User.setGdprConsent(true, BaseKickitoutActivity.this);
					showSponsorpayOfferWall();
				}
			})
			.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
			        User.setGdprConsent(false, BaseKickitoutActivity.this);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}else {
			showSponsorpayOfferWall();
		}	
    }
    

    
    /**
     * Head-to-head statistics of two teams; null after a connectivity failure.
     */
    public MatchPairingStats getHistory(int teamId, int teamId2) {

        try {

            return MatchCsvWebservice.getInstance().getPairingStats(teamId, teamId2);
        }
        catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        return null;
    }

    
    
    /**
     * Renders a 350x350 QR code pixel by pixel, black for set modules and white otherwise; null
     * when encoding fails.
     */
    public Bitmap generateBarCode(String content) {  
        Writer writer = new QRCodeWriter();
        try {
        	int size = 350;
        	
        	Bitmap bitmap = null;
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
        	Log.w("KiO","could not generate QR code: ",e);
            return null;
        }
	}

    
	/**
	 * Returns false for null data or an empty signature, throws RuntimeException when the
	 * signature does not match, and returns true otherwise.
	 */
	public boolean verifyPurchase(String base64PublicKey, String data, String signature) {
		
		if (data == null) {
			Log.e(this.getClass().getSimpleName(), "data is null");
			return false;
		}
		if (TextUtils.isEmpty(signature)) {// an empty signature cannot be checked
			Log.e(this.getClass().getSimpleName(), "signature is empty");
			return false;
		}
		/* Verification */
		PublicKey key = Security.generatePublicKey(base64PublicKey);
		if (!Security.verify(key, data, signature)) {
			throw new RuntimeException("payment signature does not match data: "+data);
		}
		Log.i(this.getClass().getSimpleName(), "signature check: valid");
		return true;
	}

	
	

	/**
	 * forwards the given orderId and articleId of an in app payment to the server for activation
	 * @param orderId
	 * @param articleId
	 * @param signature
	 */
	 public boolean finishPaymentOnServer(String orderId, String articleId, String signature) {
		Log.d("KiO","PURCHASED:  orderId="+orderId+", articleId="+articleId);
		Log.i("KiO","activating extension via in app payment: "+articleId);
		boolean ret;
		int result;
		// The command sent is "purchase,<articleId>,<orderId>,<signature>".
		String cmd = "purchase,"+articleId+","+orderId+","+signature;
		int attemptCount = 0;
		// A connectivity failure sets -1 and sleeps 30 s before the next attempt, on the calling
		// thread, for at most three failed attempts (about 90 s); any other reply ends the loop.
		do {
			try {
				result = TeamCsvWebservice.getInstance().extend(LoginTokenProvider.get(), cmd,KickItOutApplication.getInstance().getAndroidId(), getResources().getConfiguration().locale.getCountry());
			} catch (ConnectivityException e) {
				Log.w("KiO", "Connectivity problem, retrying...");
				attemptCount++;
				try {Thread.sleep(30*1000);} catch (InterruptedException ie) {}
				result = -1;
			}			
		}
		while (result == -1 && attemptCount < 3);
		
		// The order id is stored in GameState as a success or a failure; events are polled only
		// after success.
		if (result > 0) {
			ret = true;
			Log.i("KiO","activating extension: success");
			gameState.extensionActivationSuccess = orderId;
			pollAndHandleEventsNow();
			
		}else{
			ret = false;
			if (result < 0) {
				Log.e("KiO","activating extension: connectivity error. Please contact support@game-support.example!");
				gameState.extensionActivationFailure = orderId;
			}else{
				Log.e("KiO","activating extension: error");
				gameState.extensionActivationFailure = orderId;
			}
			
		}
		
		return ret;
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public BasePaymentManager getPaymentManager() {
		return paymentManager;
	}

	/**
	 * Returns the id of the first matching league, or 0 when none matches or the request fails.
	 */
	public int findLeagueIdByDefinition(String definition, int division, int group) {
		try {
			List<League> leagues = TournamentCsvWebservice.getInstance().getLeagues(definition, 0, division, group);
			if (leagues.size() == 0)
				return 0;
			return leagues.get(0).getId();
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
			return 0;
		}
	}

	/**
	 * Maps a position of the current setup to the cached player standing there.
	 */
	protected Player findCurrentlySetupPlayer(Vector2 position) {
		int playerId = CurrentSetupHolder.findPlayerOnPos(position);
		return MyPlayersHolder.getInstance().findCachedPlayer(playerId);
	}

	public int calculateNewSpecialistRating(Map<Player, Vector2> setup, String tactics) {
		return SpecialistRating.calculate(setup, tactics);
	}

	/**
	 * Sums per-specialist game quality by position. y <= -1 at x 0 is the goalkeeper spot. Counter
	 * aces count fully from y 0.5 and half from 0.25. Playmakers between y -0.5 and 0.5 are halved
	 * when they are defensive midfielders and again when |x| exceeds 0.5.
	 */
	@Deprecated
	public int calculateSpecialistRating(Vector2[] positions, String tactics) {
		int catRating = 0;
		int headerRating = 0;
		int crossingRating = 0;
		int manMarkingRating = 0;
		int defenderRating = 0;
		int counterRating = 0;
		int playmakerRating = 0;
		// Worked example: cat 90, header 200, crossing 300, man marking 100 with defenders at 500,
		// counter 150 and playmaker 80 give 90 + min(400, 100 + 50 + 150 + 80) + 50 = 520, and 520
		// / 95 = 5 in integer division.
		for (Vector2 position : positions) {
			Player player = findCurrentlySetupPlayer(position);
			if (player != null) {
				int quality = (int) Math.round(PlayerQCalculator.calculatePlayerGameQuality(this, player, position));
				if (player.isCatSpecialist() && (position.y <= -1.0 && position.x == 0.0)) {
					catRating += quality;
				}
				if (player.isHeaderSpecialist() && Math.abs(position.x) <= 0.3f && position.y > -1.0) {
					headerRating += quality;
				}
				if (player.isCrossingSpecialist() && position.x != 0.0) {
					crossingRating += quality;
				}
				if (player.isManToManMarkerSpecialist() && position.y < 0.0) {
					manMarkingRating += quality;
				}
				if (player.isDefender()) {
					defenderRating += quality;
				}
				if (player.isCounterAce() && position.y >= 0.25) {
					if (position.y >= 0.5)
						counterRating += quality;
					else
						counterRating += quality / 2;
				}
				if (player.isPlaymaker() && position.y < 0.5 && position.y > -0.5) {
					if ("DEF_MIDFIELD".equals(player.getPlayerPosition())) {
						quality /= 2;
					}
					if (Math.abs(position.x) > 0.5) {
						quality /= 2;
					}
					playmakerRating += quality;
				}
			}
		}
		// goalkeeper rating plus the capped sum of the field specialists, scaled to at most 5
		return Math.min(5,
				(catRating + Math.min(400,
						Math.min(Math.min(headerRating, crossingRating) / 2, 600)
						+ Math.min(manMarkingRating, Math.max(0, 550 - defenderRating))
						+ Math.min(counterRating, 200)
						+ playmakerRating) + 50) / 95);
	}
	
	
    
 
    /**
     * Decodes one drawable resource in the background for loadBitmapAsync, near 128 px on tablets
     * and at GUITools' preferred size elsewhere. An OutOfMemoryError gives null, and the view
     * keeps its placeholder.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private int data = 0;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // data is stored so that cancelPotentialWork can compare it with the id of a new
            // request.
            data = params[0];
            try {
            	if (BaseKickitoutActivity.this instanceof TabletActivity)
            		return BaseKickitoutActivity.decodeSampledBitmapFromResource(BaseKickitoutActivity.this.getResources(), data, 128 , 128 );
            	else
            		return BaseKickitoutActivity.decodeSampledBitmapFromResource(BaseKickitoutActivity.this.getResources(), data, GUITools.preferredBitmapSampleSize() , GUITools.preferredBitmapSampleSize() );
            }catch (OutOfMemoryError e)  {
            	
            	Log.w("KiO","OutOfMemoryError when trying to decode bitmap with id "+data);
            	System.gc();
            	return null;
            }
            
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task, or one whose view has since moved to another task, does not set
            // its bitmap, so a reused view never shows an outdated image.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    
    
    

	/**
	 * Reports a start conversion and logs a login event with method "start".
	 */
	protected void trackStart() {
		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
		        "CONVERSION_ID", 
		        "START_CONVERSION_LABEL", 
		        "0.00", 
		        false);
		Bundle bundle = new Bundle();
		bundle.putString("method","start");
	    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
	}
	
	
	/**
	 * The registration conversion carries the team name as its value; the sign-up event is logged
	 * only when isKng() is false.
	 */
	protected void trackRegistration(String value) {
		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
		        "CONVERSION_ID", 
		        "REGISTRATION_CONVERSION_LABEL", 
		        value,
		        false);
		if (!isKng()){
			Bundle bundle = new Bundle();
			bundle.putString("method","kng");
		    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

		}
	}
	

	
	/**
	 * Milestones fire only on exact counts, so 10 and 100 report while 11 or 99 do not.
	 */
	protected void trackPlayedMatches(int playedMatches) {
		if (playedMatches == 10) {
			AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
			        "CONVERSION_ID", 
			        "MATCHES_10_CONVERSION_LABEL", 
			        "",
			        false);
		}
		if (playedMatches == 100) {
			AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
			        "CONVERSION_ID", 
			        "MATCHES_100_CONVERSION_LABEL", 
			        "",
			        false);
		}		
	}

	
	/**
	 * Only stadium level 1 reports a conversion.
	 */
	protected void trackBuildStadium(int stadiumLevel) {
		if (stadiumLevel == 1) {
					AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
				        "CONVERSION_ID", 
				        "STADIUM_CONVERSION_LABEL", 
				        "",
				        false);
			
		}
		
	}

	
	 /**
	  * The option is shown only when a matching boost item exists and the player cannot improve
	  * otherwise. Silver needs quality below 60, and enlightenment a superstitious player of
	  * quality 100 or less. Confirming activates the item for the player and, when that succeeds,
	  * removes it from the cached inventory.
	  */
	 public void addBoostOption(final Player player, final String boostType, View divBoostContainer) {
		divBoostContainer.setVisibility(View.GONE);
		final InventoryEntity entity = CachedInventory.getInstance().findInventoryEntityByType("Boost",boostType);
		if (entity != null && !player.canImprove()) {
			if ("silver".equalsIgnoreCase(boostType) && player.getQ() >= 60) {
				return;
			}
			if ("enlightenment".equalsIgnoreCase(boostType) && (player.getQ() > 100 || !player.isSuperstitious())) {
				return;
			}
			divBoostContainer.setVisibility(View.VISIBLE);
			divBoostContainer.setOnClickListener(createAnimatedClickListener(new Runnable() {
				
				@Override
				public void run() {
					final InventoryItemVisualizer visu = new InventoryItemVisualizer(BaseKickitoutActivity.this, entity);
					DialogTools.showYesNoDialog(BaseKickitoutActivity.this, visu.getName()+": "+visu.getDescription(false), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							DialogTools.doWithProgressDialog(BaseKickitoutActivity.this, BaseKickitoutActivity.this.getString(R.string.waitforserver), new Runnable() {
								
								@Override
								public void run() {
									activateInventoryEntity(entity, player.getId(), true,"");
									
								}
							});
						}
					},null);
					
				}
			}));
		}
		
	}   

	
    public String getAdvertisingId() {
		return advertisingId;
	}

	

    
    
	public Clan getMyClan() {
		return myClan;
	}

	public GameState getGameState() {
		return gameState;
	}

	public TournamentState getTournamentState() {
		return tournamentState;
	}
	
 
    /**
     * Loads one transfer list page per currency: the cash list always, and the ICU list too when
     * isKng() is true, adding each entry to the updater. A page that comes back full, with exactly
     * count entries, tells the updater more may follow. notifyChanged runs once after all pages.
     */
    private class UpdateTransferlistThread extends Thread {
		private PlayerSearchParams params;
		private PlayerlistUpdater updater;
		private boolean stop = false;
		private int count;
		private int offset;

		UpdateTransferlistThread(PlayerSearchParams params, int count, int offset, PlayerlistUpdater updater) {
			this.params = params;
			this.updater = updater;
			this.count = count;
			this.offset = offset;
		}
		
		void stopIt() {
			this.stop = true;
		}

		@Override
		public void run() {
			try {
				Log.d("KiO","getTransferList for "+params);
				// This local total, used only for the log, shadows the page size field, which the
				// request reads as this.count.
				int count = 0;
				List<Boolean> icuRequests = new ArrayList<Boolean>();
				icuRequests.add(false);
				if (BaseKickitoutActivity.this.isKng()) 
					icuRequests.add(true);
				for (Boolean icu : icuRequests) {
					List<TransferlistEntry> list = TransferCsvWebservice.getInstance().getTransferList(params.position,
							params.minQ, params.maxQ, params.minAge, params.maxAge, 
							params.specialist, params.feet, 
							params.minFee, params.maxFee,
							params.plussigns,
							icu,
							offset,
							this.count);
					
					int messageCount = 0;
					for (TransferlistEntry entry : list) {
						updater.addPlayer(entry);
						messageCount++;
						count++;
					}
					updater.notifyThereIsMore(messageCount == this.count, icu);
				}
				
				updater.notifyChanged();
				Log.d("KiO", "gettransferlist found players: "+count);
			} catch (ConnectivityException e) {
				BaseKickitoutActivity.this.showConnectivityWarningUsingHandler();
			}
		}
		
	};

	
	
    /**
     * Scans every installed application, comparing package names ignoring case.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : installedApplications) {
            if (packagename.equalsIgnoreCase(applicationInfo.packageName)) return true;
        }
        return false;
    }



	/**
	 * default implementation does nothing
	 * should be overridden if necessary
	 */
	@SuppressWarnings("unused")
	protected void onListItemClick(ListView listView, View v, int position, long id) {
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

    /**
     * Clears the unread chat marker for the buddy and opens the web chat in a browser. The query
     * carries the login token, the buddy id, the URL-encoded name and a two-letter language code.
     */
    public void showBuddyChat(long buddyId, String buddyName) {
        GameState.getInstance().clearNewChatMessageNotification(Long.toString(buddyId));
        String loginToken = LoginTokenProvider.get();

        String url = "https://chat.game-portal.example/buddychat.html"+
                "?loginToken="+loginToken+
                "&buddy="+buddyId+
                "&buddyName="+URLEncoder.encode(buddyName)+
                "&lang="+getResources().getConfiguration().locale.getLanguage().substring(0,2).toLowerCase();
        showUrl(url);

    }



    /* handles pending events of the event listener right away */
    public void pollAndHandleEventsNow() {
        KickItOutApplication.getInstance().getEventListener().pollAndHandleEventsNow();
    }


	/**
	 * Keeps the input order; a null category argument throws NullPointerException.
	 */
	protected List<ShopItem> filterShopItems(List<ShopItem> shopItems, String category) {

		
		List<ShopItem> filteredList = new ArrayList<ShopItem>();
		for (ShopItem item: shopItems) {
			// show the item if it is of the given category or has no category at all;
			// if advanced features are hidden, it also has to be available
			if (
					(
							category.equals(item.getCategory())
							|| 
							TextUtils.isEmpty(item.getCategory())
					) 

			 && (!hideAdvancedFeatures() || item.isAvailable())
				) 
				filteredList.add(item);
		}
		return filteredList;
	}

	
	/**
	 * When isKng() is true, three default formations apply until the coach's opt3 is set; then
	 * only unlocked ones are listed, after the three defaults if none of them is unlocked. opt3
	 * containing kng_formation_442 and kng_formation_433 gives 4-4-2 and 4-3-3.
	 */
	protected String[] availableTacticSchemes() {
		if (isKng()) {
			List<String> squads = new ArrayList<String>();
			InventoryEntity coachEntity = CachedInventory.getInstance().findInventoryEntityByType("Coach");
			squads.add("4-4-2");
			squads.add("3-4-3");
			squads.add("5-4-1");
			if (coachEntity != null && coachEntity.get("opt3") != null) {
				squads.clear();
				if (!coachEntity.get("opt3").contains("kng_formation_442") && !coachEntity.get("opt3").contains("kng_formation_343") && !coachEntity.get("opt3").contains("kng_formation_541")) {
					squads.add("4-4-2");
					squads.add("3-4-3");
					squads.add("5-4-1");
				}
				if (coachEntity.get("opt3").contains("kng_formation_442")) {
					squads.add("4-4-2");
				}
				if (coachEntity.get("opt3").contains("kng_formation_541")) {
					squads.add("5-4-1");
				}
				if (coachEntity.get("opt3").contains("kng_formation_343")) {
					squads.add("3-4-3");
				}
				if (coachEntity.get("opt3").contains("kng_formation_433")) {
					squads.add("4-3-3");
				}
				if (coachEntity.get("opt3").contains("kng_formation_4231")) {
					squads.add("4-2-3-1");
				}

				if (coachEntity.get("opt3").contains("kng_formation_424")) {
					squads.add("4-2-4");
				}

				if (coachEntity.get("opt3").contains("kng_formation_352")) {
					squads.add("3-5-2");
				}

			}
			
			return squads.toArray(new String[]{});
		}
		else
			return TacticsSchemeProvider.getTacticsSchemes();
		
	}





	/**
	 * Stored under "token_" plus the scenario; a null token, as startOver passes, removes the
	 * stored value.
	 */
	protected void saveTokenForScenario(String scenario, String token) {
		setStringSetting("token_"+scenario, token);
		
	}

	protected String getTokenForScenario(String scenario) {
		return getStringSetting("token_"+scenario, null);
	}

	/**
	 * When isKng() is true a cached team is required, and only the career scenario allows ICU.
	 */
	protected boolean currentScenarioAllowsIcu() {
		if (isKng()) 
			return "career".equalsIgnoreCase(MyTeamHolder.getInstance().getCachedTeam().getScenario());
		else
			return true;
	}
	
	public boolean allowsSeasonChange() {
		return "career".equalsIgnoreCase(MyTeamHolder.getInstance().getCachedTeam().getScenario());
	}
	
    /**
     * Returns true here, so every isKng() branch in this class takes its true path unless a
     * subclass overrides this method.
     */
    public boolean isKng() {
        return true;
    }
    
	/**
	 * Ignores the preferences and returns 1, so hideAdvancedFeatures returns false and
	 * updateTeamInfos draws the info box.
	 */
	public int getMainScreenMode(SharedPreferences preferences) {
		return 1;
	}
}
