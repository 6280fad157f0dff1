/*
 * Shows the user's players in a swipeable pager with one list page per entry of
 * Settings.PLAYER_POSITIONS. onCreate builds one PlayerListAdapter per position string and stores
 * it in adapters; the pager adapter then looks each one up by page index when it creates that
 * page's ListView. update asks MyPlayersHolder for the players, and updateUI gives every adapter
 * the cached player list again. A REFRESH_PLAYERS notification also triggers updateUI. Tapping a
 * row opens PlayerDetailActivity with the current mode and the tapped player's id.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.PlayerListAdapter;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayersActivity extends BaseKickitoutActivity implements ViewPager.OnPageChangeListener {

    /**
     * One list adapter per position string, keyed by that string and filled once in onCreate;
     * updateUI and instantiateItem both assume every position has an entry.
     */
    private Map<String, PlayerListAdapter> adapters;
    private ViewPager pager;
    private PlayersPagerAdapter pagerAdapter;
    /**
     * Defaults to view mode and is replaced only when the launching intent carries an action; it
     * is passed on unchanged to every detail screen opened from here.
     */
    private PlayerDetailActivity.PlayerDetailMode mode = PlayerDetailActivity.PlayerDetailMode.PLM_VIEW;

    public PlayersActivity() {
        super();
        adapters = new HashMap<String, PlayerListAdapter>();
    }

    // /////////////
    // lifecycle //
    // /////////////

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playerslist);

        if (getIntent().getAction() != null) {
            // The intent action must match a PlayerDetailMode constant name exactly, because
            // Enum.valueOf throws IllegalArgumentException for any other string.
            mode = PlayerDetailActivity.PlayerDetailMode.valueOf(getIntent().getAction());
        }

        pagerAdapter = new PlayersPagerAdapter();

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        final PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
        pagerTabStrip.setTabIndicatorColorResource(R.color.kio_highlight);

        // Creates one adapter per position, each starting with an empty list; real players arrive
        // only when updateUI calls setPlayers.
        for (String pos : Settings.PLAYER_POSITIONS) {
            PlayerListAdapter adapter = new PlayerListAdapter(this, R.layout.playerslistrow,
                    new ArrayList<>());

            adapter.setPos(pos, null);
            adapter.setClickListener(new View.OnClickListener() {

                public void onClick(final View v) {
                    final Intent i = new Intent(PlayersActivity.this,
                            PlayerDetailActivity.class);
                    // Forwards the mode as the intent action, the same convention this activity
                    // reads in onCreate, so the detail screen gets the mode this list was opened
                    // in.
                    i.setAction(mode.name());
                    // The player id is read from the row view's TAGKEY_PLAYER tag; a row without
                    // that tag sends a null extra.
                    i.putExtra("playerId", (Integer) v.getTag(R.id.TAGKEY_PLAYER));
                    startActivity(i);
                }
            });

            adapters.put(pos, adapter);
        }

        pager.setOnPageChangeListener(this);

        bindAnimatedButton(R.id.ButtonSetupSquad, SetupSquadActivity.class);
        bindAnimatedButton(R.id.ButtonTransferlist, TransferlistActivity.class);
    }

    protected void update() {
        try {
            // The returned list is discarded here, and updateUI reads getCachedPlayers instead. A
            // ConnectivityException only shows a warning, and super.update still runs.
            MyPlayersHolder.getInstance().getPlayers();
        } catch (final ConnectivityException ce) {
            showConnectivityWarningUsingHandler();
        }
        super.update();
    }

    protected void onNotificationMessage(final Message m) {
        // Reacts only to player refresh events and only once a team is loaded; every message is
        // still passed on to super.
        if (m.what == EventType.REFRESH_PLAYERS && getTeam() != null) {
            Log.d("KiO", "refreshing player list");
            updateUI();
        }
        super.onNotificationMessage(m);
    }

    protected void updateUI() {
        for (String pos : Settings.PLAYER_POSITIONS) {
            PlayerListAdapter adapter = adapters.get(pos);
            // Every adapter receives the same full cached list, and setPos is applied again after
            // setPlayers for that page's position.
            adapter.setPlayers(MyPlayersHolder.getInstance().getCachedPlayers());
            adapter.setPos(pos, null);
            adapter.notifyDataSetInvalidated();
        }

        // The personalities container is shown and filled only in the isKng case; otherwise it is
        // left as it is.
        if (isKng()) {
            showView(R.id.containerPersonalities);
            fillPersonalitiesInfo(findViewById(R.id.containerPersonalities));
        }

        super.updateUI();
    }

    //
    // UI
    //

    private class PlayersPagerAdapter extends PagerAdapter {

        /**
         * Each page object is the ListView itself, returned from instantiateItem, so identity
         * comparison is enough to match views to pages.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // Returns no saved state, so the pager keeps nothing of its own across recreation.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            // One page per configured position, in the same order as Settings.PLAYER_POSITIONS,
            // which the page index is used against.
            return Settings.PLAYER_POSITIONS.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // A new ListView is built each time the pager asks for a page, and it reuses the
            // adapter stored for that position.
            ListView lv = new ListView(PlayersActivity.this);
            // A cache colour hint of 0 makes the list's scrolling cache transparent, so the layout
            // background shows through while scrolling.
            lv.setCacheColorHint(0);

            lv.setSelector(getResources().getDrawable(R.drawable.list_selector_background));

            lv.setOnItemClickListener(PlayersActivity.this);
            lv.setAdapter(adapters.get(Settings.PLAYER_POSITIONS[position]));

            container.addView(lv, 0);

            return lv;
        }

        /**
         * Removes the ListView that instantiateItem added, so pages the pager drops leave the
         * container.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        public CharSequence getPageTitle(int position) {
            // Uses the first two letters of the position string in upper case; for a position
            // string "keeper" the resource key is "playerposition_KE". A position string shorter
            // than two characters makes substring throw.
            String pos = Settings.PLAYER_POSITIONS[position].toUpperCase().substring(0, 2);
            return getString("playerposition_" + pos);
        }
    }

    public void onPageScrollStateChanged(int arg0) {
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    public void onPageSelected(int arg0) {
    }

}
