/*
 * Drives the game's main screen. update() reloads team, inventory, players, transactions,
 * challenges and coach actions from the holder singletons and then defers to the base class.
 * updateUI() fills the header widgets and renders the page that Settings.PAGES[currentPageIndex]
 * selects: landscape, simple menu, newspaper or a tabbed pager. Swipes on the content area move
 * currentPageIndex with wrap-around and redraw the page when the slide-out animation ends. Each
 * page redraw re-arms a 60-second handler refresh; onPause cancels it and saves the collapse state
 * of the info boxes, and notification messages trigger targeted refreshes.
 */
package de.elvevio.android.kickitout;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import de.elvevio.android.kickitout.adapter.ChallengesAdapter;
import de.elvevio.android.kickitout.adapter.CoachActionAdapter;
import de.elvevio.android.kickitout.adapter.ContainerPagerAdapter;
import de.elvevio.android.kickitout.adapter.KngCalendarAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ChallengesHolder;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.LatestNewsHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.game.TransactionsHolder;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.PopupMenuEntry;
import de.elvevio.android.kickitout.model.ShownEvent;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.view.CollapseRoundBoxFrameLayout;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.view.LandscapeTextureView;
import de.elvevio.android.kickitout.view.LandscapeView;
import de.elvevio.android.kickitout.view.MarqueeView;
import de.elvevio.android.kickitout.view.ScrollViewWithMaxHeight;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.tools.BuildingClickListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.FlowLayout;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.RGB;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.tools.SwipeDetector;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Main screen activity. It receives swipes from its own SwipeDetector and serves as the shared
 * click handler for the header labels, which onClick tells apart by view id.
 */
public class MainMenuActivity extends BaseKickitoutActivity implements SwipeDetector.SwipeInterface, View.OnClickListener {

    /**
     * Upper bound on rows in the event box; addEventToBox drops the oldest row once a 16th row is
     * added.
     */
    private static final int EVENTBOX_MAX_ENTRIES = 15;
    private static final int EVENTBOX_SCROLL_MIN = 5;

    /**
     * Seconds between runs of updateRegularly; multiplied by 1000 for Handler.postDelayed, so 60
     * gives 60000 ms.
     */
    private static final int PAGEUPDATE_INTERVAL = 60; // in seconds
    private SwipeDetector swipeDetector;
    private BuildingClickListener buildingClickListener;
    private ViewGroup contentView;
    /**
     * Index into Settings.PAGES for the page on screen; swipes change it and updateUICurrentPage
     * switches on the entry it points to.
     */
    private int currentPageIndex = 0;
    /**
     * Coach actions last computed in the background by fillCoachActions; starts empty, so the
     * first build of the training tab shows no rows until the background task replaces the list.
     */
    private List<CoachAction> availableActions = Collections.EMPTY_LIST;
    /**
     * Count of inventory entities of type "ICU", taken in update() and shown by updateUI in
     * TextViewMainMenuIcu, whose click opens PromotionActivity.
     */
    private int icu;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainpage);

        bindAnimatedButton(R.id.infobox_morale, () -> DialogTools.showSecretaryDialog(this, getString(R.string.morale), getString(R.string.help_morale)));
        final TextView copyrightView = (TextView) findViewById(R.id.TextViewCopyright);
        copyrightView.setText(Html.fromHtml(getString(R.string.copyright)));
        copyrightView.setMovementMethod(LinkMovementMethod.getInstance());

        swipeDetector = new SwipeDetector(this);
        contentView = (ViewGroup) findViewById(R.id.content);
        // Swiping between pages only works outside isKng() mode, because only then is the detector
        // attached to the content area; that mode hides the season box, while the other hides the
        // level label and level-up bar.
        if (!isKng()) {
            contentView.setOnTouchListener(swipeDetector);
            vanishView(R.id.infobox_season);
        } else {
            vanishView(R.id.TextViewMainMenuLevel);
            vanishView(R.id.LevelupProgress);
        }
    }

    /**
     * Records the target index and starts the slide-out animation. The page is redrawn only from
     * onAnimationEnd, so with a null animation the index changes but nothing is redrawn.
     */
    private void moveToPage(int i, Animation anim) {
        currentPageIndex = i;
        if(anim!=null) {
            contentView.startAnimation(anim);
            anim.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    updateUICurrentPage();
                }
            });
        }
    }

    @Override
    public void bottom2top(View v) {
    }

    /**
     * A swipe toward the right shows the previous page and wraps from index 0 to the last entry of
     * Settings.PAGES; with 4 pages, index 2 goes to 1 and index 0 goes to 3.
     */
    @Override
    public void left2right(View v) {
        if (currentPageIndex > 0) {
            currentPageIndex--;
            moveToPage(currentPageIndex, AnimationUtils.loadAnimation(this, R.anim.moveoutright));
        } else {
            moveToPage(Settings.PAGES.length - 1, AnimationUtils.loadAnimation(this, R.anim.moveoutright));
        }
    }

    /**
     * A swipe toward the left shows the next page and wraps from the last index back to 0; with 4
     * pages, index 1 goes to 2 and index 3 goes to 0.
     */
    public void right2left(View v) {
        if (currentPageIndex < Settings.PAGES.length - 1) {
            moveToPage(currentPageIndex + 1, AnimationUtils.loadAnimation(this, R.anim.moveoutleft));
        } else {
            moveToPage(0, AnimationUtils.loadAnimation(this, R.anim.moveoutleft));
        }
    }

    public void top2bottom(View v) {
    }

    public void tap(View v) {
    }

    /**
     * Handler bound to the looper of the thread that builds the activity (the UI thread); it runs
     * the periodic refresh, the delayed event-box scroll and the face loading for newspaper
     * articles.
     */
    Handler handler = new Handler();
    private boolean emailHintShown;

    @Override
    protected void update() {
        try {
            long t = System.currentTimeMillis();
            loadTeam();
            CachedInventory.getInstance().getInventory();
            icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
            MyPlayersHolder.getInstance().getPlayers();
            // Rebuilds the current setup from the player list that was just fetched, so the lineup
            // figures in updateUI match the loaded players.
            CurrentSetupHolder.loadSetupFromPlayers(MyPlayersHolder.getInstance().getPlayers());
            TransactionsHolder.getInstance().get();
            TransactionsHolder.getInstance().calcCashPerMatch();
            ChallengesHolder.getInstance().get();
            updateTeamInfosAsync(false, true);
            // A tournament already marked played is cleared, except in isKng() mode, where it is
            // kept. The current match is cleared in both modes, so tapping the stadium building
            // afterwards opens StadiumActivity instead of BeforeMatchActivity.
            if (tournamentState.getCurrentTournament() != null && tournamentState.getCurrentTournament().isPlayed()) {
                if (!isKng()) {
                    tournamentState.setCurrentTournament(null);
                }
                gameState.setCurrentMatch(null);
            }
            try {
                CoachActionsHolder.getInstance().get();
            } catch (ConnectivityException e) {
                Log.w("KiO", "could not reload coachactions");
            }
            // Logs the milliseconds elapsed since t under the KiOTiming tag.
            Log.i("KiOTiming", "update done after t=" + (System.currentTimeMillis() - t));
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            return;
        }
        super.update();
    }

    /**
     * Fills every header widget from team and the holders, handles pending intent commands and
     * one-shot extension messages, then redraws the current page; does nothing while team is null.
     */
    protected void updateUI() {
        if (team == null) {
            return;
        }

        handleIntentExtras();

        // A "play_buddy" command in the launching intent registers a friendly with that buddy
        // under a progress dialog and then opens BeforeMatchActivity. The extra is removed before
        // the dialog starts, so later updateUI calls do not repeat the command.
        if ("play_buddy".equals(getIntent().getStringExtra("command"))) {
            // The buddy id defaults to 0 when the intent carries no "id" extra.
            final long buddyId = getIntent().getLongExtra("id", 0);
            getIntent().removeExtra("command");
            DialogTools.doWithProgressDialog(this, getString(R.string.waitforserver), () -> {
                registerForFriendlyWithBuddy(buddyId);
                startActivity(new Intent(MainMenuActivity.this, BeforeMatchActivity.class));
            });
        }

        // Extension activation results are one-shot: each non-empty message is shown once in a
        // news dialog and then cleared, so the next refresh does not show it again.
        if (gameState.extensionActivationSuccess.length() > 0) {
            DialogTools.showNewsInDialog(this, getResources().getString(R.string.extensions), getResources().getString(R.string.extinstallsuccess) + ": " + gameState.extensionActivationSuccess, 0, null);
            gameState.extensionActivationSuccess = "";
        }
        if (gameState.extensionActivationFailure.length() > 0) {
            String failure = getResources().getString(R.string.extinstallfailure);
            // The $n placeholder in the localized failure text is replaced by the failure text
            // stored in gameState.
            failure = failure.replace("$n", gameState.extensionActivationFailure);
            DialogTools.showNewsInDialog(this, getResources().getString(R.string.extensions), failure, 0, null);
            gameState.extensionActivationFailure = "";
        }

        final TextView t = (TextView) findViewById(R.id.TextViewMainMenuYourTeam);
        GUITools.setTypefaceRegular(t, getAssets());
        t.setText(getMyTeamName());

        // Two header layouts exist. With TOP_CORNER_NAVIGATION on (default true) and not isKng(),
        // the emblem sits on the left and a more-menu button opens the main popup. Otherwise the
        // centered emblem and the logo show, and the logo acts as a button: it opens the exit
        // dialog in isKng() mode, using the exit drawable, or the credits dialog otherwise.
        if (getBooleanSetting("TOP_CORNER_NAVIGATION", true) && !isKng()) {
            final EmblemView emblemLeft = (EmblemView) findViewById(R.id.emblemLeft);
            initEmblemWithTeam(team, emblemLeft, true);
            vanishView(R.id.emblem);
            showView(R.id.emblemLeft);
            vanishView(R.id.ImageViewLogo);
            showView(R.id.moreMenu);
            findViewById(R.id.moreMenu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getEventListener().notifyAnyUserAction();
                    DialogTools.showMainMenuPopup(MainMenuActivity.this);
                }
            });
        } else {
            final EmblemView emblem = (EmblemView) findViewById(R.id.emblem);
            initEmblemWithTeam(team, emblem, true);
            vanishView(R.id.emblemLeft);
            showView(R.id.emblem);
            if (isKng()) {
                ((ImageView) findViewById(R.id.ImageViewLogo)).setImageResource(R.drawable.exit);
            }
            showView(R.id.ImageViewLogo);
            vanishView(R.id.moreMenu);
            findViewById(R.id.ImageViewLogo).setOnClickListener(view -> {
                if (isKng()) {
                    // The exit dialog's first action returns to the main menu; the second asks
                    // yes/no first and only starts over through StartOverClickListener on yes.
                    DialogTools.showExitDialog(MainMenuActivity.this, team.getScenario(),
                            view1 -> gotoMainMenu(),
                            view1 -> DialogTools.showYesNoDialog(MainMenuActivity.this, getString(R.string.start_over_warning), new StartOverClickListener(MainMenuActivity.this), null));
                } else {
                    DialogTools.showCreditsDialog(MainMenuActivity.this);
                }
            });
        }

        // countryCode names a drawable resource. getIdentifier returns 0 when no such drawable
        // exists, so an unknown code leaves the flag image unchanged.
        final String cc = team.get("countryCode");
        if (cc != null) {
            final int idCountryFlagImage = getResources().getIdentifier(cc, "drawable", "de.elvevio.android.kickngoal");
            if (idCountryFlagImage > 0) {
                ImageView v = (ImageView) findViewById(R.id.ImageViewFlag);
                if (v != null) {
                    v.setImageResource(idCountryFlagImage);
                }
            }
        }

        fillTextView(R.id.TextViewVersionInfo, getClientVersionName());
        // In debug builds the version label also works as a button that sends a ping.
        if (KickItOutApplication.getInstance().isDebugVersion()) {
            bindAnimatedButton(findViewById(R.id.TextViewVersionInfo), this::sendPing);
        }

        final TextView cash = (TextView) findViewById(R.id.TextViewMainMenuCash);
        cash.setText(GUITools.formatPrice(team.getCash()));
        // Cash turns the health-red colour while the inventory reports a debt, otherwise it uses
        // the standard text colour.
        if (CachedInventory.getInstance().hasDebt()) {
            cash.setTextColor(getResources().getColor(R.color.kio_health_red));
        } else {
            cash.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
        }
        initImageViewWithYears(team.calcYearsInGame(), (ImageView) findViewById(R.id.years));

        ((TextView) findViewById(R.id.TextViewMainMenuPower)).setText(Integer.toString(MyPlayersHolder.getInstance().calcTeamQ()));

        ImageView healthIndicator = (ImageView) findViewById(R.id.health_indicator);
        TextView energy = (TextView) findViewById(R.id.TextViewMainMenuEnergy);
        // Average health is only shown for a complete lineup: with exactly 11 setup players the
        // number and indicator are filled; any other count hides the number and shows the
        // setup_incomplete icon.
        if (MyPlayersHolder.getInstance().countSetupPlayers() == 11) {
            final int p = MyPlayersHolder.getInstance().calcSetupPlayersAverageHealth();
            energy.setText(Integer.toString(p));
            energy.setVisibility(View.VISIBLE);
            GUITools.fillHealthIndicator(healthIndicator, p);
        } else {
            energy.setVisibility(View.GONE);
            healthIndicator.setImageResource(R.drawable.setup_incomplete);
        }

        TextView morale = (TextView) findViewById(R.id.TextViewMainMenuMorale);
        if (isKng()) {
            // In isKng() mode morale is shown against a cap of 11 minus the number of distinct
            // personalities; with 3 distinct personalities and morale 5, the label reads "5/8".
            int maxMorale = 11-MyPlayersHolder.getInstance().countDistinctPersonalities();
            morale.setText(String.format("%d/%d", team.getMorale(), maxMorale));
        } else {
            morale.setText(String.format("%d", team.getMorale()));
        }
        TextView iculabel = (TextView) findViewById(R.id.TextViewMainMenuIcu);
        iculabel.setText(Integer.toString(icu));
        // Clicks go to onClick, which opens PromotionActivity for this label.
        iculabel.setOnClickListener(this);

        // isKng() mode shows the season and a line made of the scenario name and the current
        // league name, joined by a middle dot; the league part is empty when there is no league
        // tournament.
        if (isKng()) {
            TextView season = (TextView) findViewById(R.id.season);
            season.setText(getString(R.string.season) + " " + team.getSeason());
            season.setVisibility(View.VISIBLE);
            TextView prestigeView = (TextView) findViewById(R.id.TextViewMainMenuPrestige);
            Tournament t2 = TournamentState.getInstance().getMyCurrentTournament(TournamentState.TournamentType.LEAGUE);
            String tname = t2 != null ? t2.getName() : "";
            prestigeView.setText(getString(getCurrentScenario().getStrResId()) + " \u00b7 " + tname);
        } else {
            // Outside isKng() mode, the level, the prestige progress line and the level-up bar are
            // shown, and each of the three opens the level dialog through onClick.
            TextView levelView = (TextView) findViewById(R.id.TextViewMainMenuLevel);
            levelView.setText(Integer.toString(team.calcLevel()));
            levelView.setOnClickListener(this);
            TextView prestigeView = (TextView) findViewById(R.id.TextViewMainMenuPrestige);
            prestigeView.setText(getString(R.string.level) + ": " + Integer.toString(team.calcLevel()) + " (" + GUITools.formatPrice(team.getPrestige()) + "/" + GUITools.formatPrice(team.calcPrestigeForNextLevel()) + " " + getString(R.string.prestige) + ")");
            prestigeView.setOnClickListener(this);

            ProgressBar pb = (ProgressBar) findViewById(R.id.LevelupProgress);
            // calcNextLevelProgress is treated as a percentage, which is why the bar's maximum is
            // 100.
            pb.setProgress(team.calcNextLevelProgress());
            pb.setMax(100);
            pb.setOnClickListener(this);
        }

        updateOnlineStatus();

        updateUICurrentPage();

        // Requests the Play in-app review flow once for teams with 100 to 999 matches on API 21 or
        // later. The pleaseRateShown10 flag is set as soon as the request starts, whether or not
        // the flow is actually shown, so the request is never repeated.
        if (team.getMatches() >= 100 && team.getMatches() < 1000 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && !getBooleanSetting("pleaseRateShown10")) {
            final ReviewManager manager = ReviewManagerFactory.create(this);
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    manager.launchReviewFlow(this, task.getResult()).addOnCompleteListener(task1 -> {});
                }
            });
            setBooleanSetting("pleaseRateShown10", true);
        }

        if (getResources().getDisplayMetrics().heightPixels <= 480) {
            // scroll down a bit on small screens
            ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollViewMain);
            if (scrollView != null) {
                // The offset is 100 times scale, rounded; with scale 1.5 the view scrolls 150 px.
                scrollView.scrollBy(0, Math.round(100 * scale));
            }
        }

        super.updateUI();
    }

    /**
     * Shows a green or red dot from the event listener's connection state; runs on every updateUI
     * and, through runOnUiThread, on connection notifications.
     */
    private void updateOnlineStatus() {
        ImageView onlineStatus = (ImageView) findViewById(R.id.online_status);
        boolean isConnected = getEventListener().isConnected();
        if (isConnected) {
            onlineStatus.setImageResource(R.drawable.circle_green);
        } else {
            onlineStatus.setImageResource(R.drawable.circle_red);
        }
    }

    /**
     * Dispatches on the page kind at currentPageIndex; every call also re-arms the periodic
     * refresh through updateRegularly.
     */
    private void updateUICurrentPage() {
        switch (Settings.PAGES[currentPageIndex]) {
            case LANDSCAPE:
                fillLandscape();
                break;
            case MENU:
                fillMenu();
                break;
            case MAGAZINE:
                fillNewspaper(contentView);
                break;
            case PAGER:
                updateOrCreatePager();
                break;
            default:
                break;
        }
        updateRegularly();
    }

    /**
     * Reuses the inflated 3D page when it is already the first child of contentView (id
     * mainpage3d); otherwise it clears the content and inflates the page again. It then refreshes
     * team and challenge info, builds the landscape if its container is empty, and rebuilds the
     * horizontal icon menu on every call.
     */
    private void fillLandscape() {
        View ground;
        if (contentView.getChildCount() == 0 || contentView.getChildAt(0).getId() != R.id.mainpage3d) {
            contentView.removeAllViews();
            View c = getLayoutInflater().inflate(R.layout.fragment_mainpage_3d, null);
            contentView.addView(c);
            GUITools.setTypefaceByTag(c);
            ground = c;
            Log.d("KiO", "inflated 3d mainpage");
        } else {
            ground = contentView.getChildAt(0);
        }
        // The landscape also gets the swipe detector, so swipes that start on it still change the
        // page.
        ground.findViewById(R.id.landscape).setOnTouchListener(swipeDetector);

        updateTeamInfos();
        updateChallengeInfo();
        fillLandscape(ground);

        ViewGroup hmenu = (ViewGroup) findViewById(R.id.hmenu);
        // hmenu is cleared before the entries are added again, so repeated redraws do not stack
        // duplicate icons.
        hmenu.removeAllViews();
        for (final PopupMenuEntry pme : new MainMenuManagerHorizontal().getEntries()) {
            View entryView = getLayoutInflater().inflate(R.layout.popupmenuicon_hor, null);
            TextView text = (TextView) entryView.findViewById(R.id.MenuText);
            if (text != null) {
                GUITools.setTypefaceRegular(text, getAssets());
                text.setText(pme.getId());
            }
            final ImageButton iconButton = (ImageButton) entryView.findViewById(R.id.Button);
            // Each inflated button takes its entry's button id instead of the shared R.id.Button
            // from the layout.
            iconButton.setId(pme.getButtonId());

            // Availability decides both icon and action. An available entry opens its activity
            // with a scale-up transition from the button; an unavailable one shows the disabled
            // icon and a not-available dialog for that activity.
            if (MainMenuManagerHorizontal.isMenuItemAvailable(MainMenuActivity.this, pme.getActivityClass())) {
                // Icons are decoded at a requested size of 72x72.
                iconButton.setImageBitmap(decodeSampledBitmapFromResource(getResources(), pme.getIconId(), 72, 72));
                iconButton.setOnClickListener(createAnimatedClickListener(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(MainMenuActivity.this, pme.getActivityClass());
                        if (Build.VERSION.SDK_INT >= 16) {
                            // scale-up animation is available from API 16
                            ActivityOptions options =
                                    ActivityOptions.makeScaleUpAnimation(iconButton, 0,
                                            0, iconButton.getWidth(), iconButton.getHeight());
                            startActivity(intent, options.toBundle());
                        } else {
                            // fallback: start the activity without animation
                            startActivity(intent);
                        }
                    }
                }));
            } else {
                iconButton.setImageBitmap(decodeSampledBitmapFromResource(getResources(), pme.getDisabledIconId(), 72, 72));
                iconButton.setOnClickListener(createAnimatedClickListener(new Runnable() {
                    public void run() {
                        DialogTools.showNotAvailableDueToMissingItemDialog(MainMenuActivity.this, pme.getActivityClass());
                    }
                }));
            }
            hmenu.addView(entryView);
        }
        View popMenuButton = findViewById(R.id.ButtonMenu);
        // The popup menu button is hidden when TOP_CORNER_NAVIGATION is set; otherwise it reports
        // user activity and opens the main menu popup.
        if (getBooleanSetting("TOP_CORNER_NAVIGATION")) {
            popMenuButton.setVisibility(View.GONE);
        } else {
            popMenuButton.setVisibility(View.VISIBLE);
            popMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getEventListener().notifyAnyUserAction();
                    DialogTools.showMainMenuPopup(MainMenuActivity.this);
                }
            });
        }

        final CollapseRoundBoxFrameLayout bar = (CollapseRoundBoxFrameLayout) findViewById(R.id.iconbar);
        // Restores the icon bar collapse state that onPause saved.
        if (getBooleanSetting("infobox_iconbar_collapsed")) {
            bar.collapse();
        } else {
            bar.unCollapse();
        }
    }

    /**
     * Inflates and fills the basic scrolling menu only when it is not already the current page
     * (first child id ScrollViewMain); the newsticker is refreshed on every call.
     */
    private void fillMenu() {
        ViewGroup ground;
        if (contentView.getChildCount() == 0 || contentView.getChildAt(0).getId() != R.id.ScrollViewMain) {
            contentView.removeAllViews();
            // Inflating with contentView as root attaches the layout directly and returns
            // contentView itself, so the menu container is looked up from contentView.
            ViewGroup c = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_mainpage_basic, contentView);
            GUITools.setTypefaceByTag(c);
            ground = (ViewGroup) contentView.findViewById(R.id.container);

            fillSimpleMenu(ground, new MainMenuManagerSimple());
        }

        updateNewsticker();
    }

    /**
     * Builds the pager page once. It has four tabs (training, team, team management, challenges),
     * each with a fill callback; training and challenges also get an update callback. The existing
     * pager is recognized by the first child's id, which is resolved by name at runtime. Later
     * calls only refresh the calendar, the pager adapter and the event box.
     */
    private void updateOrCreatePager() {
        if (contentView.getChildCount() == 0 || contentView.getChildAt(0).getId() != getResources().getIdentifier("PagerMain", "id", "de.elvevio.android.kickngoal")) {
            contentView.removeAllViews();
            View c = getLayoutInflater().inflate(R.layout.fragment_mainpage_pager, contentView);
            GUITools.setTypefaceByTag(c);

            ContainerPagerAdapter adapter = new ContainerPagerAdapter(this, this);
            adapter.addPage(getString(R.string.training), this::fillCoachActions, this::updateCoachActions);
            adapter.addPage(getString(R.string.team), this::fillMenu, null);
            adapter.addPage(getString(R.string.team_management), this::fillTeamManagementMenu, null);
            adapter.addPage(getString(R.string.challenges), this::fillChallengesMenu, this::updateChallengesMenu);
            ViewPager pager = (ViewPager) c.findViewById(R.id.pager);
            pager.setAdapter(adapter);
            // Opens on the tab saved in KickItOutPrefs and saves each tab the user selects, so the
            // choice survives a rebuild.
            pager.setCurrentItem(getMainScreenPage(getSharedPreferences("KickItOutPrefs", 0)));
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    saveMainScreenPage(getSharedPreferences("KickItOutPrefs", 0), position);
                }
            });

            // Only isKng() mode gets the horizontal day calendar and the event box, which is
            // pre-filled with the events NotificationHandler has already shown.
            if (isKng()) {
                final RecyclerView calendarView = (RecyclerView)c.findViewById(R.id.calendar);
                KngCalendarAdapter calendarAdapter = new KngCalendarAdapter(this, KngCalendar.getInstance());
                calendarView.setAdapter(calendarAdapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                calendarView.setLayoutManager(layoutManager);
                // Scrolls to position day minus one; day 5 scrolls to position 4.
                layoutManager.scrollToPosition(team.getDay() - 1);
                Iterable<ShownEvent> events = NotificationHandler.getShownEvents();
                for (ShownEvent event : events) {
                    addEventToBox(event);
                }
            }
        } else {
            View c = contentView.getChildAt(0);
            RecyclerView calendarView = (RecyclerView) c.findViewById(R.id.calendar);
            // The page already exists: the calendar and the tabs are re-bound to current data and
            // the calendar is scrolled back to today's position.
            calendarView.getAdapter().notifyDataSetChanged();
            calendarView.getLayoutManager().scrollToPosition(team.getDay() - 1);
            ViewPager pager = c.findViewById(R.id.pager);
            pager.getAdapter().notifyDataSetChanged();
            updateEventBox();
        }
    }

    /**
     * In isKng() mode, rebuilds the event box from NotificationHandler's shown events. The scroll
     * to the bottom, where the newest row is added, is posted 500 ms later rather than run at
     * once, giving the new rows time to be laid out.
     */
    private void updateEventBox() {
        if (isKng()) {
            ViewGroup events = (ViewGroup) findViewById(R.id.events_container);
            if (events != null) {
                events.removeAllViews();
                Iterable<ShownEvent> shownEvents = NotificationHandler.getShownEvents();
                for (ShownEvent event : shownEvents) {
                    addEventToBox(event);
                }
                final ScrollViewWithMaxHeight scrollView = (ScrollViewWithMaxHeight) findViewById(R.id.events_scroller);
                handler.postDelayed(() -> scrollView.fullScroll(View.FOCUS_DOWN), 500);
            }
        }
    }

    /**
     * Update callback for the challenges tab: hands the cached challenges to the adapter already
     * bound to the list.
     */
    private void updateChallengesMenu(View view) {
        ChallengesAdapter adapter = (ChallengesAdapter) ((ListView) view.findViewById(R.id.challenges)).getAdapter();
        adapter.setChallenges(ChallengesHolder.getInstance().getCached());
    }

    /**
     * Update callback for the training tab. It puts the cached coach actions into the adapter if
     * the list has one, then refills the coach row if the inventory holds a coach; without a coach
     * the row is left untouched.
     */
    private void updateCoachActions(View c) {
        CoachActionAdapter adapter = (CoachActionAdapter) ((ListView) c.findViewById(R.id.coach_actions)).getAdapter();
        if (adapter != null) {
            adapter.setCoachActions(CoachActionsHolder.getInstance().getCached());
            adapter.notifyDataSetChanged();
        }
        InventoryEntity coach = CachedInventory.getInstance().findInventoryEntityByType("Coach");
        if (coach == null) {
            return;
        }
        View coachContainer = c.findViewById(R.id.coachContainer);
        InventoryEntityViewProvider pv = new InventoryEntityViewProvider(MainMenuActivity.this, coach, 0, 0, 0, null);
        pv.fillView(coachContainer);
    }

    /**
     * Appends one event row with icon, HTML text, click action and delete button. Delete removes
     * both the row and the event from NotificationHandler's list, so a later rebuild does not
     * bring it back. Once the box holds more than 15 rows the oldest one is dropped, so the 16th
     * add removes the first row while its event stays in the list.
     */
    private void addEventToBox(final ShownEvent event) {
        final ViewGroup eventsContainer = (ViewGroup) findViewById(R.id.events_container);
        final View v = getLayoutInflater().inflate(R.layout.eventbox_icontext_small, null);
        ImageView iv = (ImageView) v.findViewById(R.id.image);
        iv.setImageDrawable(event.getDrawable());
        TextView tv = (TextView) v.findViewById(R.id.text);
        tv.setText(Html.fromHtml(event.getText()));
        v.setOnClickListener(event.getOnClickListener());
        v.findViewById(R.id.delete).setOnClickListener(view -> {
            eventsContainer.removeView(v);
            NotificationHandler.getShownEvents().remove(event);
        });
        GUITools.setTypefaceByTag(v);
        GUITools.scaleViewAndChildren(v);
        eventsContainer.addView(v);
        if (eventsContainer.getChildCount() > EVENTBOX_MAX_ENTRIES) {
            eventsContainer.removeViewAt(0);
        }
    }

    /**
     * Fill callback for the challenges tab: inflates the list and binds a new adapter holding the
     * cached challenges.
     */
    private void fillChallengesMenu(ViewGroup bc) {
        bc.addView(getLayoutInflater().inflate(R.layout.include_challenges, null));
        ChallengesAdapter adapter = new ChallengesAdapter(this, R.layout.row_challenge);
        adapter.setChallenges(ChallengesHolder.getInstance().getCached());
        ((ListView) bc.findViewById(R.id.challenges)).setAdapter(adapter);

    }

    /**
     * Fill callback for the team tab, built from the same simple menu generator as the MENU page.
     */
    private void fillMenu(ViewGroup bc) {
        bc.addView(getLayoutInflater().inflate(R.layout.include_scrolling_menu, null));
        fillSimpleMenu((ViewGroup) bc.findViewById(R.id.container), new MainMenuManagerSimple());
    }

    /**
     * Fill callback for the team management tab, using the office menu generator.
     */
    private void fillTeamManagementMenu(ViewGroup bc) {
        bc.addView(getLayoutInflater().inflate(R.layout.include_office_menu, null));
        fillSimpleMenu((ViewGroup) bc.findViewById(R.id.container), new MainMenuManagerOffice());
    }

    /**
     * Fill callback for the training tab. It shows the coach row (a tap opens CoachActivity) and
     * binds the list at once with the previous availableActions. A background task then reloads
     * the coach actions and, on the UI thread, swaps in getAvailableCoachActions(0) with a cap of
     * 1. With no coach in the inventory it stops after the empty transparent container.
     */
    private void fillCoachActions(ViewGroup bc) {
        Log.i("KiOTiming", "fillCoachActions");
        bc.addView(getLayoutInflater().inflate(R.layout.include_coach_actions, null));
        ViewGroup coachContainer = (ViewGroup) bc.findViewById(R.id.coachContainer);
        coachContainer.setBackgroundColor(Color.TRANSPARENT);
        InventoryEntity coach = CachedInventory.getInstance().findInventoryEntityByType("Coach");
        if (coach == null) {
            return;
        }
        View coachEntityView = getLayoutInflater().inflate(R.layout.inventoryrow, null);
        InventoryEntityViewProvider pv = new InventoryEntityViewProvider(MainMenuActivity.this, coach, 0, 0, 0, null);
        pv.fillView(coachEntityView);
        coachEntityView.setOnClickListener(view -> startActivity(new Intent(MainMenuActivity.this, CoachActivity.class)));
        coachContainer.addView(coachEntityView);
        GUITools.scaleViewAndChildren(coachEntityView);

        CoachActionAdapter adapter = new CoachActionAdapter(this, R.layout.coachactionrow_mainscreen);
        adapter.setCoach(coach);
        // The stale list from the previous run is marked unusable before being shown, until the
        // background task delivers a fresh one.
        for (CoachAction a : availableActions) {
            a.setUnusable();
        }
        adapter.setCoachActions(availableActions);
        ((ListView) bc.findViewById(R.id.coach_actions)).setAdapter(adapter);

        executeInBackground(() -> {
            if (isKng()) {
                // In isKng() mode the current tournament's matches are refreshed before the coach
                // actions.
                updateCurrentTournamentMatches();
            }
            // A connectivity failure while reloading is ignored, and the available actions are
            // computed anyway from what the holder has.
            try {
                // update coach actions list
                CoachActionsHolder.getInstance().get();
            } catch (ConnectivityException e) {
            }
            availableActions = getAvailableCoachActions(0);
            runOnUiThread(() -> {
                adapter.setCoach(coach);
                adapter.setCap(1);
                adapter.setCoachActions(availableActions);
                adapter.notifyDataSetChanged();
            });
        });
    }


    /**
     * True when the device locale's country code, in lower case, is listed in
     * Settings.AD_COUNTRIES.
     */
    private boolean showAds() {
        return Settings.AD_COUNTRIES.contains(getResources().getConfiguration().locale.getCountry().toLowerCase());
    }

    /**
     * Creates the landscape view only when its container is empty, so page redraws keep the
     * existing view and its building listener.
     */
    private void fillLandscape(View ground) {
        ViewGroup landscapeContainer = (ViewGroup) ground.findViewById(R.id.landscape);
        if (landscapeContainer.getChildCount() == 0) {
            buildingClickListener = new BuildingClickListener() {
                @Override
                public void onBuildingClicked(final InventoryEntity ie) {
                    getEventListener().notifyAnyUserAction();
                    if ("Training Field".equals(ie.getPhysicalEntityType()) || "Training Center".equals(ie.getPhysicalEntityType())) {
                        startActivity(new Intent(MainMenuActivity.this, TrainingActivity.class));
                    }
                    if ("Academy".equals(ie.getPhysicalEntityType())) {
                        startActivity(new Intent(MainMenuActivity.this, AcademyActivity.class));
                    }
                    if ("Villa".equals(ie.getPhysicalEntityType())) {
                        // Activation runs in the background while the detail dialog opens at once,
                        // without waiting for it to finish.
                        executeInBackground(new Runnable() {
                            public void run() {
                                activateInventoryEntity(ie, 0, false, "");
                            }
                        });
                        DialogTools.showInventoryDetailDialog(MainMenuActivity.this, ie, null);
                    }
                    if ("Office".equals(ie.getPhysicalEntityType())) {
                        executeInBackground(new Runnable() {
                            public void run() {
                                activateInventoryEntity(ie, 0, false, "");
                            }
                        });
                        DialogTools.showInventoryDetailDialog(MainMenuActivity.this, ie, null);
                    }
                    if ("Stadium".equals(ie.getPhysicalEntityType())) {
                        if (GameState.getInstance().getCurrentMatch() != null && !GameState.getInstance().getCurrentMatch().isPlayed()) {
                            startActivity(new Intent(MainMenuActivity.this, BeforeMatchActivity.class));
                        } else {
                            startActivity(new Intent(MainMenuActivity.this, StadiumActivity.class));
                        }
                    }
                    if ("Airport".equals(ie.getPhysicalEntityType())) {
                        if (CachedInventory.getInstance().hasScout()) {
                            startActivity(new Intent(MainMenuActivity.this, ScoutListActivity.class));
                        }
                    }
                }
            };
            // API 14 and later use LandscapeTextureView, older versions LandscapeView. Both get
            // the inventory, the building listener and the team's two colours, converted to ints
            // through RGB.
            if (Build.VERSION.SDK_INT >= 14) {
                LandscapeTextureView view = new LandscapeTextureView(this,
                        false,
                        CachedInventory.getInstance(),
                        buildingClickListener,
                        new RGB(getTeam().get("color1")).toInt(),
                        new RGB(getTeam().get("color2")).toInt());
                landscapeContainer.addView(view);
                view.setWinter(isWinter());
            } else {
                final LandscapeView view = new LandscapeView(this,
                        false,
                        CachedInventory.getInstance(),
                        buildingClickListener,
                        new RGB(getTeam().get("color1")).toInt(),
                        new RGB(getTeam().get("color2")).toInt());
                landscapeContainer.addView(view);
                view.setWinter(isWinter());
            }
        }
    }


    /**
     * Replaces the page with an empty newspaper layout at once and fills in the articles later.
     * The news list is fetched in the background, then each entry becomes an article on the UI
     * thread, alternating layouts by index (even index uses article1, odd uses article2). An
     * exception during the fetch is only logged and leaves the newspaper empty.
     */
    private void fillNewspaper(final ViewGroup bc) {
        bc.removeAllViews();
        final ViewGroup newspaper = (ViewGroup) getLayoutInflater().inflate(R.layout.newspaper, null);
        GUITools.setTypefaceByTag(newspaper);
        executeInBackground(new Runnable() {
            public void run() {
                try {
                    final List<String> news = EventsCsvWebService.getInstance().getLatestNewsExt();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            int index = 0;
                            for (String s : news) {
                                // Each entry is split on literal pipes: field 0 is the HTML text,
                                // the optional field 1 the image kind, and the remaining fields
                                // depend on that kind.
                                String[] parts = TextUtils.split(s, "\\|");
                                // An entry that splits into nothing is skipped without advancing
                                // index, so the layouts keep alternating among the articles
                                // actually shown.
                                if (parts.length == 0) {
                                    continue;
                                }
                                final View article = getLayoutInflater().inflate(index % 2 == 0 ? R.layout.newspaper_article1 : R.layout.newspaper_article2, null);
                                TextView tv = (TextView) article.findViewById(R.id.news);
                                tv.setText(Html.fromHtml(parts[0]));

                                final ImageView imageView = (ImageView) article.findViewById(R.id.image);
                                // The image stays hidden unless one of the known kinds below
                                // supplies it.
                                imageView.setVisibility(View.GONE);
                                if (parts.length > 1) {
                                    String type = parts[1];
                                    // For "player", fields 3 to 5 go to the face producer, with
                                    // field 3 split on commas. For "emblem", fields 2 and 5 are
                                    // parsed as integers for the downloader. For "drawable", field
                                    // 2 names the drawable. Kind names match case-insensitively.
                                    if ("player".equalsIgnoreCase(type)) {
                                        imageView.setTag(R.id.TAGKEY_PLAYER, 0);
                                        FaceBitmapProducer.fillFaceAsyncMini(MainMenuActivity.this, imageView, handler, 0,
                                                TextUtils.split(parts[3], ","), parts[4], parts[5]);
                                        imageView.setVisibility(View.VISIBLE);
                                    } else if ("emblem".equalsIgnoreCase(type)) {
                                        // The downloader runs on its own once started, so its
                                        // callback posts back to the UI thread before setting the
                                        // image and making it visible.
                                        new ImageDownloader(MainMenuActivity.this, Integer.parseInt(parts[2]), parts[3],
                                                parts[4], Integer.parseInt(parts[5]), new ImageDownloader.ImageLoaderListener() {
                                            public void onImageDownloaded(final String imageName) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        imageView.setImageDrawable(ImageDownloader.getDownloadedImage(
                                                                getResources(), imageName));
                                                        imageView.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                            }
                                        }).start();
                                    } else if ("drawable".equalsIgnoreCase(type)) {
                                        imageView.setImageDrawable(getDrawable(parts[2]));
                                        imageView.setVisibility(View.VISIBLE);
                                    }
                                }

                                ((ViewGroup) newspaper.findViewById(R.id.newscontent)).addView(article);
                                index++;
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("KiO", "exception", e);
                }
            }
        });
        bc.addView(newspaper);
    }

    /**
     * Replaces the container's content with a FlowLayout holding one icon button per menu entry.
     * An available entry opens its activity with a scale-up transition on API 16+, adding the
     * entry's extra when it is non-empty. An unavailable entry shows its disabled icon and gets no
     * click listener. The whole layout is scaled once, after every entry has been added.
     */
    private void fillSimpleMenu(final ViewGroup container, MainMenuGenerator menuGenerator) {
        FlowLayout flowLayout = new FlowLayout(this);
        container.removeAllViews();
        container.addView(flowLayout, new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.MATCH_PARENT));
        for (final PopupMenuEntry pme : menuGenerator.getEntries()) {
            View entryView = getLayoutInflater().inflate(R.layout.menuicon_mainscreen, null);
            TextView text = (TextView) entryView.findViewById(R.id.MenuText);
            if (text != null) {
                GUITools.setTypefaceRegular(text, getAssets());
                text.setText(pme.getId());
            }
            final ImageButton iconButton = (ImageButton) entryView.findViewById(R.id.Button);
            if (DialogTools.isMenuItemAvailable(MainMenuActivity.this, pme.getActivityClass(), pme.getExtra())) {
                iconButton.setImageBitmap(decodeSampledBitmapFromResource(getResources(), pme.getIconId(), 72, 72));
                iconButton.setOnClickListener(createAnimatedClickListener(() -> {
                    Intent intent = new Intent(MainMenuActivity.this, pme.getActivityClass());
                    if (Build.VERSION.SDK_INT >= 16) {
                        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(iconButton, 0, 0, iconButton.getWidth(), iconButton.getHeight());
                        if (!TextUtils.isEmpty(pme.getExtra())) {
                            intent.putExtra("extra", pme.getExtra());
                        }
                        startActivity(intent, options.toBundle());
                    } else {
                        startActivity(intent);
                    }
                }));
            } else {
                iconButton.setImageBitmap(decodeSampledBitmapFromResource(getResources(), pme.getDisabledIconId(), 72, 72));
            }
            flowLayout.addView(entryView);
        }
        GUITools.scaleViewAndChildren(flowLayout);
    }


    /**
     * Periodic refresh that re-posts itself every 60 s through updateRegularlyRunnable until
     * onPause removes it. In isKng() mode, when the team holder says so, it reloads the team in
     * the background and reruns updateUI. It also refreshes the newsticker and, on the landscape
     * page, the last matches and the collapse state of their box.
     */
    private void updateRegularly() {
        int m = getMainScreenMode(getSharedPreferences("KickItOutPrefs", 0));
        // repeat after 60 seconds
        handler.postDelayed(updateRegularlyRunnable, 1000 * PAGEUPDATE_INTERVAL);
        if (isKng() && MyTeamHolder.getInstance().shallUpdate()) {
            executeInBackground(() -> {
                loadTeam();
                runOnUiThread(() -> updateUI());
            });
        }
        updateNewsticker();
        if (Settings.PAGES[currentPageIndex] == Settings.MainPage.LANDSCAPE) {
            final ViewGroup matches = (ViewGroup) root.findViewById(R.id.LinearLayoutMatches);
            updateLastMatches(matches, 3, 0, null, null);

            CollapseRoundBoxFrameLayout lastMatchesBar = (CollapseRoundBoxFrameLayout) findViewById(R.id.infobox_lastmatches);
            if (lastMatchesBar != null) {
                // The box is collapsed when the user left it collapsed or the stored main-screen
                // mode is 0; otherwise it is opened.
                if (getBooleanSetting("infobox_lastmatches_collapsed")
                        || m == 0) {
                    lastMatchesBar.collapse();
                } else {
                    lastMatchesBar.unCollapse();
                }
            }
        }
    }

    /**
     * Held in a field so that postDelayed in updateRegularly and removeCallbacks in onPause refer
     * to the same instance.
     */
    Runnable updateRegularlyRunnable = () -> updateRegularly();

    /**
     * Fetches the latest news in the background and shows it as HTML on the ticker from the UI
     * thread. A non-empty value first goes through the localized subject lookup; an empty one is
     * shown as is. Returns at once when the current page has no ticker view; a connectivity
     * failure shows the warning instead.
     */
    public void updateNewsticker() {
        final TextView tv = (TextView) findViewById(R.id.TextViewNews);
        if (tv == null) {
            return;
        }

        // Clicks reach onClick, which deliberately ignores the ticker.
        tv.setOnClickListener(this);

        executeInBackground(() -> {
            try {
                final String holderObject = LatestNewsHolder.getInstance().get();
                runOnUiThread(() -> {
                    String msg = holderObject.length() > 0 ? GUITools.getLocalizedMessageSubject(MainMenuActivity.this, holderObject) : holderObject;
                    tv.setSelected(true);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(Html.fromHtml(msg));
                });
            } catch (ConnectivityException e) {
                showConnectivityWarningUsingHandler();
            }
        });
    }

    /**
     * Shows the first active challenge when its timeout is 0 or still in the future, with
     * deadline, reward, value/target and percentage. It then sets the box state. With nothing
     * shown and no update flagged, the box collapses with the no-challenge text. Otherwise it
     * collapses if the user left it collapsed or the main-screen mode is 0, and opens in all other
     * cases.
     */
    private void updateChallengeInfo() {
        Challenge c = ChallengesHolder.getInstance().getFirstActiveChallenge();
        int m = getMainScreenMode(getSharedPreferences("KickItOutPrefs", 0));
        boolean updated;

        TextView description = (TextView) findViewById(R.id.TextViewChallenge);
        // Returns when the current page has no challenge text view.
        if (description == null) {
            return;
        }
        description.setText("");
        TextView progresstext = (TextView) findViewById(R.id.tvChallengeProgress);
        TextView percenttext = (TextView) findViewById(R.id.tvChallengePercent);
        final ProgressBar bar = (ProgressBar) findViewById(R.id.ProgressBarChallenge);

        // A timeout of 0 means no deadline; a timeout already in the past is handled like no
        // challenge. Progress reads as value/target, e.g. 3 of 10 gives "3/10".
        if (c != null && (c.getTimeout() == 0 || c.getTimeout() > System.currentTimeMillis())) {
            // The deadline suffix is only added for a non-zero timeout and is formatted in the
            // device locale.
            String deadstr = c.getTimeout() == 0 ? "" : " (" + getResources().getString(R.string.to) + " " + GUITools.formatDateTime(new Date(c.getTimeout()), getResources().getConfiguration().locale) + ")";
            description.setText(Html.fromHtml(c.get("description") + " " + deadstr + " <b>" + getString(R.string.reward) + "</b>: " + GUITools.getLocalizedChallengeAwardDescription(this, c) + " "));
            progresstext.setText(Integer.toString(c.getValue()) + "/" + Integer.toString(c.getTarget()));
            percenttext.setText(Integer.toString(c.calcPercentage()) + "%");
            bar.setVisibility(View.VISIBLE);
            bar.setProgress(c.calcPercentage());
            updated = true;
        } else {
            updated = false;
        }

        if (gameState.isChallengeUpdated()) {
            updated = true;
            // Clearing the saved flag here makes the check below open the box, unless the
            // main-screen mode is 0.
            setBooleanSetting("infobox_challenge_collapsed", false);
        }

        CollapseRoundBoxFrameLayout challengeBar = (CollapseRoundBoxFrameLayout) findViewById(R.id.infobox_challenge);
        if (challengeBar != null) {
            if (!updated) {
                bar.setVisibility(View.INVISIBLE);
                description.setText(R.string.currentlynochallenge);
                progresstext.setText("");
                percenttext.setText("");
                challengeBar.collapse();
            } else if (getBooleanSetting("infobox_challenge_collapsed")
                    || m == 0) {
                challengeBar.collapse();
            } else {
                challengeBar.unCollapse();
            }
        }

        isKng();
    }

    @Override
    protected void onPause() {
        MarqueeView mv = (MarqueeView) findViewById(R.id.TextViewNews);
        if (mv != null) {
            mv.stopMove();
        }
        handler.removeCallbacks(updateRegularlyRunnable);
        if (Settings.PAGES[currentPageIndex] == Settings.MainPage.LANDSCAPE) {
            final CollapseRoundBoxFrameLayout challenge = (CollapseRoundBoxFrameLayout) findViewById(R.id.infobox_challenge);
            if (challenge != null) {
                setBooleanSetting("infobox_challenge_collapsed", challenge.isCollapsed());
            }
            CollapseRoundBoxFrameLayout lastMatchesLayout = (CollapseRoundBoxFrameLayout) findViewById(R.id.infobox_lastmatches);
            if (lastMatchesLayout != null) {
                setBooleanSetting("infobox_lastmatches_collapsed", lastMatchesLayout.isCollapsed());
            }
            final CollapseRoundBoxFrameLayout iconbar = (CollapseRoundBoxFrameLayout) findViewById(R.id.iconbar);
            if (iconbar != null) {
                setBooleanSetting("infobox_iconbar_collapsed", iconbar.isCollapsed());
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !getBooleanSetting("CONTINUE_SERVICE_ON_FINISH")) {
            DialogTools.showYesNoDialog(this, getString(R.string.info_finish),
                    view -> {
                        finish();
                        KickItOutApplication.getInstance().getEventListener().stopListening();
                    }, view -> { /* do nothing */ });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared handler for the header views registered with this: the ICU count opens
     * PromotionActivity, and the level label, level-up bar and prestige line open the level
     * dialog.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.TextViewNews) {
            // clicks on the news ticker are ignored
        } else if (v.getId() == R.id.TextViewMainMenuIcu) {
            startActivity(new Intent(this, PromotionActivity.class));
        } else if (v.getId() == R.id.TextViewMainMenuLevel) {
            DialogTools.showLevelDialog(this);
        } else if (v.getId() == R.id.LevelupProgress) {
            DialogTools.showLevelDialog(this);
        } else if (v.getId() == R.id.TextViewMainMenuPrestige) {
            DialogTools.showLevelDialog(this);
        }
    }

    /**
     * Routes each event type to the narrowest refresh. MORALE_CHANGE triggers a full async update
     * only outside isKng() mode, and RELOAD_TEAM always does. UPDATE_TEAM_INFOS carries the new
     * list in m.obj. Connection changes repaint the online dot through runOnUiThread.
     */
    protected void onNotificationMessage(Message m) {
        super.onNotificationMessage(m);
        if (m.what == EventType.UPDATE_NOTIFICATION_INFO) {
            updateNewsticker();
        } else if (m.what == EventType.CHALLENGE_UPDATED) {
            updateChallengeInfo();
        } else if (m.what == EventType.MORALE_CHANGE) {
            if (!isKng()) {
                Log.i("KiOTiming", "updating due to MORALE_CHANGE");
                updateAsync();
            }
        } else if (m.what == EventType.NEW_MESSAGE) {
            updateTeamInfosAsync(false, true);
        } else if (m.what == EventType.MATCH_COMPLETED) {
            updateEventBox();
        } else if (m.what == EventType.RELOAD_TEAM) {
            Log.i("KiOTiming", "updating due to RELOAD_TEAM");
            updateAsync();
        } else if (m.what == EventType.UPDATE_TEAM_INFOS) {
            teamInfos = (List) m.obj;
            updateTeamInfos();
        } else if (m.what == EventType.CONNECTION_ESTABLISHED || m.what == EventType.CONNECTION_LOST) {
            runOnUiThread(() -> updateOnlineStatus());
        }
    }

}
