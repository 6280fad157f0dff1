/*
 * Shows the player's statistics as swipeable pages, one per entry of Settings.ARCHIVIST_PAGES, in
 * a ViewPager with a tab strip. Each UI refresh builds a new pager adapter. Its instantiateItem
 * picks the layout from the page's title string resource and fills it through the base activity's
 * show methods. The selected page index is written to the STATS_PAGER int setting whenever the
 * user changes page and read back on the next refresh, so the user returns to the same page. A
 * click on any view this activity listens on triggers an asynchronous reload.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.tools.GUITools;

public class StatsActivity extends BaseKickitoutActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private ViewPager pager;
	private StatsPagerAdapter pagerAdapter; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stats);
		PagerTabStrip pagerTab = ((PagerTabStrip)findViewById(R.id.pagerTabStrip));
		// Only the tab indicator color is set here; the pager itself is wired up in updateUI, not
		// in onCreate.
		pagerTab.setTabIndicatorColorResource(R.color.kio_highlight);
	}

	@Override
	protected void updateUI() {
		// A new adapter on each refresh makes the pager rebuild all pages, so the stats shown
		// match the data loaded by the latest update.
		pagerAdapter = new StatsPagerAdapter();
		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// Restores the page index that onPageSelected stored.
		pager.setCurrentItem(getIntSetting("STATS_PAGER"));
		pager.setOnPageChangeListener(this);

		super.updateUI();
	}

	/**
	 * Replaces the $m placeholder in the won-tournaments hint with the given limit, so a limit of
	 * 25 puts "25" where "$m" stood, and shows the result in the amount5 view of the inflated
	 * page.
	 */
	private void updateInnerUI(View inner, int tournamentsToWinArchiviesLimit) {
		TextView tv = (TextView)inner.findViewById(R.id.amount5);
		tv.setText(getString(R.string.won_tournaments_hint).replace("$m", Integer.toString(tournamentsToWinArchiviesLimit)));
	}
	
	@Override
	protected void update() {
		super.update();
	}

	@Override
	public void onClick(View v) {
		updateAsync();
	}

	/**
	 * Pages are built on demand and never kept: saveState returns null and restoreState ignores
	 * its input, so the pager recreates each page from current data.
	 */
	private class StatsPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return Settings.ARCHIVIST_PAGES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A ScrollView may hold only one child, and each switch case inflates exactly one
			// layout into it.
			ScrollView scroller = new ScrollView(StatsActivity.this);

			LayoutInflater l = getLayoutInflater();

			scroller.removeAllViews();

			// The page type is chosen by the title string resource stored at this position; an id
			// that matches no case leaves the ScrollView empty, but it is still added to the
			// pager.
			int resId = Settings.ARCHIVIST_PAGES[position];
			
			switch(resId) {
			case R.string.team: 
				// Inflating with a root attaches the layout to the ScrollView and returns that
				// root, so inner is the ScrollView and the lookups that follow search the whole
				// page.
				View inner = l.inflate(R.layout.statscontentbasics, scroller);
				
				GUITools.scaleViewAndChildren(inner); // use scaled fonts
				
				showTeamStats(inner);
				break;
				
			case R.string.leagues: 
				View teams = l.inflate(R.layout.statscontenttournaments, scroller);
				// The tournament pages share one layout; only the limit in the hint and the show
				// method differ between the cases below.
				updateInnerUI(teams, 500);
				showMyLeagues(teams, 2, 2);
				break;
				
			case R.string.league_cups: 
				teams = l.inflate(R.layout.statscontenttournaments, scroller);
				updateInnerUI(teams, 500);
				showMyLeagues(teams, 4, 2);
				break;
				
			case R.string.cup_clan_master_cup: 
				teams = l.inflate(R.layout.statscontenttournaments, scroller);
				updateInnerUI(teams, 500);
				showClanMasterCupTournaments(teams);
				break;
				
			case R.string.regional_cup: 
				teams = l.inflate(R.layout.statscontenttournaments, scroller);
				updateInnerUI(teams, 25);
				showRegionalCupTournaments(teams);
				break;

			case R.string.galaxy_cup: 
				teams = l.inflate(R.layout.statscontenttournaments, scroller);
				updateInnerUI(teams, 25);
				showGalaxyCupTournaments(teams);
				break;
				
			case R.string.universe_cup: 
				teams = l.inflate(R.layout.statscontenttournaments, scroller);
				updateInnerUI(teams, 25);
				showUniverseCupTournaments(teams);
				break;
				
			case R.string.won_tournaments: 
				teams = l.inflate(R.layout.statscontenttournaments, scroller);
				updateInnerUI(teams, 200);
				showLastWonTournaments(teams);
				break;
			case R.string.lastMatches: 
				View matches = l.inflate(R.layout.statscontentmatches, scroller);
				showLastMatches(matches);
				break;
				
			case R.string.highest_results: 
				View highest = l.inflate(R.layout.statscontenthighestresults, scroller);
				showHighestResults(highest);
				break;
			}
			
			// Runs after inflation so the typeface reaches the views each case added.
			GUITools.setTypefaceByTag(scroller);
				
			// isViewFromObject matches pages by identity, so the returned key must be the same
			// view that is added here.
			container.addView(scroller, 0);
			return scroller;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			
			((ViewPager)container).removeView((View)object);
		}

		
		@Override
		public CharSequence getPageTitle(int position) {
			return getString(Settings.ARCHIVIST_PAGES[position]);
		}		
		
		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View)arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {		
	}

	@Override
	public void onPageSelected(int position) {
		// Persists the page so the next updateUI opens on it.
		setIntSetting("STATS_PAGER", position);
	}
	
}
