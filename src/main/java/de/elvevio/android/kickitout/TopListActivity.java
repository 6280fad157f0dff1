/*
 * Shows one top list per entry of Settings.TOP_LIST_TYPES as pages of a ViewPager. Each page is a
 * ListView whose adapter is filled by a background download, started when the pager instantiates
 * the page. The adapter is then attached and refreshed back on the main thread through the
 * handler. waitCounter counts pending downloads, so the shared progress bar stays visible until
 * the last one finishes. Tapping a team emblem in a row opens that team's details.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.TopListAdapter;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Locale;

public class TopListActivity extends BaseKickitoutActivity {

	private ViewPager pager;
	private TopListPagerAdapter pagerAdapter;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there and may
	 * touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Number of pages whose download has not finished; changed only on the main thread, in
	 * instantiateItem and in the posted runnable.
	 */
	private int waitCounter = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.toplist);
		TextView tv = (TextView)findViewById(R.id.TextViewTopListHeader);
		GUITools.setTypeface(tv, getAssets());
		
		pagerAdapter = new TopListPagerAdapter();
		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		PagerTabStrip pagerTab = ((PagerTabStrip)findViewById(R.id.pagerTabStrip));
		pagerTab.setTabIndicatorColorResource(R.color.kio_highlight);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the count fresh; the hide check uses <= 0, so a count pushed below zero by
		// downloads started before the reset still hides the bar.
		waitCounter = 0;
	}

	private class TopListPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return Settings.TOP_LIST_TYPES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final ListView list = new ListView(TopListActivity.this);

			// A transparent cache color hint keeps the list from drawing a solid background while
			// scrolling.
			list.setCacheColorHint(0);
			list.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
			list.setDivider(null);
			list.setOnItemClickListener(TopListActivity.this);

			final TopListAdapter adapter = new TopListAdapter(TopListActivity.this, R.layout.toplistrow);
			
			adapter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TopListActivity.this, OtherTeamActivity.class);
					intent.putExtra("teamId", (Integer)v.getTag(R.id.TAGKEY_TEAM));
					startActivity(intent);
				}
			});

			adapter.setTopListType(Settings.TOP_LIST_TYPES[position]);
			
			// DOWNLOAD
			showView(R.id.ProgressBar);
			// Counted before the download starts, so another page finishing first cannot hide the
			// bar while this one is still loading.
			waitCounter++;
			executeInBackground(new Runnable() {
				
				@Override
				public void run() {
					try {
						// setTopList runs off the main thread while the adapter is not yet
						// attached to a list, so no view reads it in the meantime.
						adapter.setTopList(getTopList(Settings.TOP_LIST_TYPES[position]));
					} catch (ConnectivityException e) {
						Log.e("KiO", "could not get toplist for " + Settings.TOP_LIST_TYPES[position]);
						// On failure the adapter keeps whatever list it had and is still attached
						// below, so the counter is decremented either way.
						showConnectivityWarningUsingHandler();
					}	

					// then attach and refresh the adapter (through handler)
					handler.post(new Runnable() {

						@Override
						public void run() {
							list.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							waitCounter--;
							// With two pages loading, the count goes 2, 1, 0, and the bar hides
							// only after the second download finishes.
							if(waitCounter <= 0)
								hideView(R.id.ProgressBar);
						}
					});
				}
			});
				

			container.addView(list, 0);
			return list;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			((ViewPager) container).removeView((View) object);
		}


		@Override
		public CharSequence getPageTitle(int position) {
			// title is "toplisttype_" + string
			String key = Settings.TOP_LIST_TYPES[position];
			// Builds a string resource name, so a key TOP gives toplisttype_top; Locale.ENGLISH
			// keeps the lowercasing independent of the device language.
			return getString("toplisttype_" + key.toLowerCase(Locale.ENGLISH));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so pages and their downloads are redone whenever the pager
			// recreates them.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
}
