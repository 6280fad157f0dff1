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
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

public abstract class BaseKickitoutActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    // Settings
    public static final String SETTING_SOUND = "SOUND";
    public static final String SEND_CRASH_REPORTS = "SEND_CRASH_REPORTS";
    public static final String TOP_CORNER_NAVIGATION = "TOP_CORNER_NAVIGATION";
    public static final String CONTINUE_SERVICE_ON_FINISH = "CONTINUE_SERVICE_ON_FINISH";
    public static final String VIBRATE_BEFORE_MATCH = "VIBRATE_BEFORE_MATCH";
    public static final String HIDE_ANALYSES = "HIDE_ANALYSES";
    public static final String DESIGN_KIO5 = "DESIGN_KIO5";

    private static final int MY_PERMISSIONS_REQUEST_ID = 3456;

    private static final String STR_MAINSCREEN_PAGE = "MAINSCREEN_PAGE";

    public static final String STR_MAINSCREEN_MODE = "mainscreen_mode";
    public static final String STR_LOUNGE = "default_lounge";
    public static final String STR_SORT = "default_sort";

    public static final String STR_TRANSFERLIST_MIN = "tlist_min";
    public static final String STR_TRANSFERLIST_MAX = "tlist_max";
    public static final String STR_TRANSFERLIST_MIN_AGE = "tlist_min_age";
    public static final String STR_TRANSFERLIST_MAX_AGE = "tlist_max_age";
    public static final String STR_TRANSFERLIST_MIN_FEE = "tlist_min_fee";
    public static final String STR_TRANSFERLIST_MAX_FEE = "tlist_max_fee";
    public static final String STR_TRANSFERLIST_PLUSSIGNS = "tlist_plussigns";

    public static final String STR_SWITCHED_TO_ADVANCED_VIEW = "switched_to_advanced_view";

    public static final int REQUEST_CODE_IAP_PURCHASE = 3946;

    public static final String SHOW_TUTORIAL = "SHOW_TUTORIAL";

    public static final String FYBER_LEGAL_HINT_SHOWN = "fyber_legal_hint_shown_2018";

    private static final long TUTORIAL_DELAY_MS = 1000;


    protected static final String LAST_SLOTMACHINE_MATCH_ID = "LAST_SLOTMACHINE_MATCH_ID";


    protected final TournamentState tournamentState = TournamentState.getInstance();


    private static final long ROUNDTRIP_TEST_INTERVAL_MS = 90000;
    private static final long MAX_PING_TIME_MS = 14000;
    /**
     * Static, so the value is shared by all activities in the process.
     */
    private static long lastRoundtripTest = 0;
    private boolean roundtripTestInProgress = false;

    public static final int UPDATE_INTERVAL_LAST_MATCHES_MS = 10000;
    private static final long TEAMINFOS_UPDATE_INTERVAL_MS = 30000;

    private static final int WAKELOCK_MAX_SECONDS = 150;


    protected static final int MAX_UC_TOURNAMENTS = 25;

    private static final int IMAGECACHE_TTL = 43200;

    public static final int MAX_LEAGUES = 500;

    public static final int MAX_WON_TOURNAMENTS = 200;

    protected float scale;


    protected Team team;
    protected Clan myClan;
    protected List<TeamInfo> teamInfos = Collections.emptyList();
    protected List<ExtensionInfo> extensionInfos;
    private long teamInfosLastUpdate;
    private int currentTeamInfoIndex = 0;

    private static final int OFFERWALL_REQUEST_CODE = 3756;

    protected FirebaseAnalytics mFirebaseAnalytics;

    protected BasePaymentManager paymentManager;

    protected GameState gameState;
    protected View root;
    protected ScheduledExecutorService executor;
    protected Random rnd = new Random();

    private String advertisingId;
    private UpdateTransferlistThread asyncUpdateThread;
    private AudioManager audio;
    private int icu;
    private boolean optOutEnabled;
    private boolean connectivityProblems = false;

    private TutorialManager tutorialManager;
    private TutorialOverlay tutorialOverlay;

    private Bitmap mPlaceHolderBitmap = null;
    private Map<String, BitmapDrawable> bitmapCache = new HashMap<>();

    private ScheduledFuture<?> scheduledFuture;
    private Handler handlerB = new Handler();


    public static final long NOTIFICATION_DELAY = 1000;
    protected static final long EVENTS_DELAY_MILLIS = 1000;

    /**
     * Converts a density-independent size to pixels. With density 1.5, scale(10) gives 15 and
     * scale(3) gives 5 after rounding 4.5. scale stays 0 when onCreate redirects, so this then
     * returns 0.
     */
    public int scale(float s) {
        return Math.round(scale * s);
    }

    protected void onNotificationMessage(Message msg) {

        // updateUI runs before NotificationHandler sees the same message.
        if (msg.what == EventType.UPDATE_UI)
            updateUI();

        NotificationHandler.handleNotificationMessage(this, msg);
    }


    protected void gotoAcceptAgb() {
        // The check prevents AgbActivity from restarting and finishing itself.
        if (!(this instanceof AgbActivity)) {
            startActivity(new Intent(this, AgbActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        gameState = GameState.getInstance();

        final boolean sendCrashReports = getBooleanSetting(SEND_CRASH_REPORTS);
        if (sendCrashReports) {
            ExceptionHandler.register(this, "http://crash-reports.example/crashlog.php");
        }

        paymentManager = new PaymentManager(this);

        final Intent intent = getIntent();

        // On tablets, every activity except the listed entry and tablet screens is replaced by
        // TabletActivity. Without a login token it goes to WelcomeActivity instead. scale, audio
        // and the keep-screen-on flag are set only when no redirect happens.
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

                // promocode is the only extra carried over to the tablet screen.
                if (intent.hasExtra("promocode")) {
                    tabletIntent.putExtra("promocode", intent.getStringExtra("promocode"));
                }

                startActivity(tabletIntent);
                finish();
            }

        } else {

            scale = getResources().getDisplayMetrics().density;
            audio = (AudioManager) getSystemService(AUDIO_SERVICE);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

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
     * Runs on the executor thread once per second. It does nothing until there is a login token
     * and a team. UI work is posted with runOnUiThread. At most one queued event is handled per
     * tick.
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

                    // The ping test runs only while lastRoundtripTest is still 0. A pong sets it
                    // to the current time, so no further test starts in this process. A restart
                    // leaves it at 0, so a new ping goes out on the next tick.
                    if (lastRoundtripTest == 0) {
                        if (roundtripTestInProgress) {
                            // check if pong was received during ping
                            if (NotificationHandler.getLastReceivedPing() > lastRoundtripTest) {
                                // pong in time - log ping time
                                Log.d("KiOTiming", "ping roundtrip: success, " + NotificationHandler.timeSinceLastSentPing() + "ms");
                                roundtripTestInProgress = false;
                                lastRoundtripTest = now;

                            } else {
                                // No answer within 14000 ms restarts the listener. Clearing the
                                // flag lets the next tick send a fresh ping.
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
                            roundtripTestInProgress = true;
                            sendPing();
                        }

                    }
                } else {
                    Log.d("KiOTiming", "eventlistener is not connected, no roundtrip test: " + eventListener.toString());
                    // Clearing the flag stops a test begun before a disconnect from being judged
                    // against a later connection.
                    roundtripTestInProgress = false;
                }

                runOnUiThread(this::updateCurrentMatchIcon);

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

    @Override
    public void setContentView(int id) {
        final boolean kio5 = getBooleanSetting(DESIGN_KIO5);

        // The theme must be set before inflating, or the theme attributes resolved below and in
        // the layout would not come from it.
        if (kio5)
            setTheme(R.style.Kio5Theme);
        else
            setTheme(R.style.KioTheme);

        DialogTools.DLG_THEME = kio5 ? R.style.KiO5DlgTheme : R.style.KiODlgTheme;


        // The static colours are resolved only while they are 0. They come from the theme of the
        // first activity that gets here and are not updated if DESIGN_KIO5 changes later.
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

        // One retry after a gc. A second failure propagates to the caller.
        try {
            root = getLayoutInflater().inflate(id, null);
        } catch (Exception e) {
            Log.e("KiO", "could not inflate layout due to exception, trying again after gc", e);
            System.gc();
            root = getLayoutInflater().inflate(id, null);
        }

        super.setContentView(root);


        GUITools.setTypefaceByTag(root);
        GUITools.scaleViewAndChildren(root);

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
            String helpText = getStringDef("help_" + getClass().getName().replace(getClass().getPackage().getName(), "").replace("Activity", "").replace(".", "").toLowerCase(), "");
            if (TextUtils.isEmpty(helpText))
                help.setVisibility(View.GONE);
            else {
                final String message = helpText;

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

        View menu = findViewById(R.id.menu);
        if (menu != null)
            menu.setOnClickListener(createAnimatedClickListener(new Runnable() {

                @Override
                public void run() {
                    DialogTools.showMainMenuPopup(BaseKickitoutActivity.this);
                }
            }));
    }

    public void updateCurrentMatchIcon() {
        Match currentMatch = GameState.getInstance().getCurrentMatch();
        // The icon is hidden when there is no unplayed current match or this is the result screen.
        if (currentMatch != null && !currentMatch.isPlayed() && !(this instanceof MatchResultActivity)) {

            showView(R.id.current_match);
            int countdown = currentMatch.getCountdownSeconds();
            // Capped at 100 before being used as progress, so a countdown of 240 s shows as 100.
            if (countdown > 100) {
                countdown = 100;
            }

            CircularProgressBar progressBar = ((CircularProgressBar) findViewById(R.id.current_match_progress));

            if (progressBar != null) {
                progressBar.setColor(ContextCompat.getColor(this, R.color.kio_highlight));
                progressBar.setProgress(countdown);

                bindActivity(findViewById(R.id.current_match), BeforeMatchActivity.class);
            }

            // Runs on every call, both from onResume and once per second from regularJob. The
            // match is written back only while the countdown is above zero.
            currentMatch.doCountdown();
            if (currentMatch.getCountdownSeconds() > 0) {
                GameState.getInstance().setCurrentMatch(currentMatch);
            }

        } else {
            vanishView(R.id.current_match);
        }
    }

    protected String getHelpText() {
        String helpText = getStringDef("help_" + getClass().getName().replace(getClass().getPackage().getName(), "").replace("Activity", "").replace(".", "").toLowerCase(), "");
        return helpText;
    }

    protected void handleIntentExtras() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("activate")) {
                // The activate value is trimmed before use. The office is activated in the
                // background and pending events are polled right afterwards.
                handleActivateExtra(getIntent().getStringExtra("activate").trim());
            }
            if (getIntent().getExtras().containsKey("buddy")) {
                handleBuddyExtra(getIntent().getStringExtra("buddy"));
            }
        }
    }

    private void handleBuddyExtra(final String activate) {
        // add buddy

        executeInBackground(new Runnable() {

            @Override
            public void run() {
                Log.d("KiO", "now adding buddy as desired by extra: " + activate);
                // The buddy extra must be a decimal number that fits in a long. The toast appears
                // only when the invitation succeeds.
                boolean success = createNewBuddyInvitation(Long.parseLong(activate));
                if (success) {
                    runOnUiThread(() -> {
                        DialogTools.showIconToast(BaseKickitoutActivity.this, getDrawable("R.drawable.menuicon_buddies"));
                    });
                }
            }
        });

    }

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
     * Returns true only for an "ok" response, compared case-insensitively. A connectivity failure
     * shows the warning and returns false.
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
     * Targets the Kik landing activity directly. If starting it throws, for example because the
     * app is not installed, a toast is shown instead.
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

    @Override
    protected void onResume() {

        super.onResume();

        this.team = MyTeamHolder.getInstance().getCachedTeam();
        this.gameState = GameState.getInstance();

        // Resuming removes both game notifications and the launcher badge count.
        clearNotification(1234);
        clearNotification(548945);
        ShortcutBadger.removeCount(KickItOutApplication.getInstance().getContext());


        // keep event listener alive if not on intro screen
        if (!(this instanceof KickitoutActivity) &&
                !(this instanceof RegisterActivity) &&
                !(this instanceof LoginActivity)
                ) {
            KickItOutApplication.getInstance().getEventListener().notifyAnyUserAction();
        }

        updateCurrentMatchIcon();
        updateAsync();
        // Replaces the queue subscriber with this activity, so live events reach the activity most
        // recently resumed.
        EventMessageQueue.getInstance().setSubscriber(this::onIncomingMessage);

        try {
            // The job starts after 1000 ms and repeats every 1000 ms. Each resume schedules a new
            // run and overwrites scheduledFuture.
            scheduledFuture = getExecutor().scheduleAtFixedRate(this::regularJob, EVENTS_DELAY_MILLIS, EVENTS_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            Log.d("KiO", "cannot schedule regular job due to exception ", e);
        }

    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean onIncomingMessage(Message msg) {
        Log.d("KiO", "handling incoming event " + msg.what);
        runOnUiThread(() -> onNotificationMessage(msg));
        return true;
    }

    /**
     * The pool has one thread, so regularJob runs never overlap. A shut-down executor is replaced
     * with a new one instead of being reused.
     */
    public synchronized ScheduledExecutorService getExecutor() {
        if (this.executor == null || this.executor.isShutdown())
            executor = Executors.newScheduledThreadPool(1);

        return executor;
    }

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
     * Scenario ids are compared case-insensitively. An unknown id falls back to the first
     * scenario. team must not be null.
     */
    public Scenario getCurrentScenario() {

        for (Scenario scenario : Settings.SCENARIOS) {
            if (scenario.getId().equalsIgnoreCase(team.getScenario())) {
                return scenario;
            }
        }
        return Settings.SCENARIOS[0];

    }


}
