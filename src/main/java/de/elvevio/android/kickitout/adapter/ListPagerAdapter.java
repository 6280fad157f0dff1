/*
 * Feeds a ViewPager with pages that are each a new ListView backed by a registered ListAdapter.
 * addPage appends a ListPage, and page order is add order. instantiateItem builds the ListView,
 * keeps it in the page, attaches the shared item-click listener and the page's adapter, adds the
 * ListView to the container, and then runs the page's own callback. replaceListPageAdapter swaps
 * adapters in place, but only on pages whose ListView has already been built.
 */
package de.elvevio.android.kickitout.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;

import java.util.ArrayList;
import java.util.List;

public class ListPagerAdapter extends PagerAdapter  {

	private  BaseKickitoutActivity activity;
	/**
	 * Last container passed to instantiateItem; nothing else in this class reads it.
	 */
	private ViewGroup container;  
	private List<ListPage> pages = new ArrayList<ListPage>();
	/**
	 * A single item-click listener shared by every page's ListView.
	 */
	private final AdapterView.OnItemClickListener listener;
	
	public ListPagerAdapter(BaseKickitoutActivity activity, AdapterView.OnItemClickListener listener){
		this.activity = activity;
		this.listener = listener;
	}
	
	public void addPage(ListAdapter listAdapter, String title,
			OnListPageInstantiatedListener listener){
		pages.add(new ListPage(listAdapter,title,listener));
		notifyDataSetChanged();
	}
	
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		this.container = container;         
		ListView lv = new ListView(activity);
		// A cache colour hint of 0 is transparent, so the list background shows through while
		// scrolling.
		lv.setCacheColorHint(0);
		lv.setSelector(activity.getResources().getDrawable(R.drawable.list_selector_background));
		lv.setDivider(null);
		lv.setOnItemClickListener(listener);
		ListPage p = pages.get(position);
		// Kept so replaceListPageAdapter can reach the list; each new instantiation overwrites it.
		p.lv = lv;
		lv.setAdapter(p.listAdapter);
		container.addView(lv);
		// The callback runs after the list has its adapter and sits in the container.
		if (p.listener != null){
			p.listener.onPageInstantiated(lv);
		}
		return lv;
	}


	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ListView itself as the page key, so an identity check is
		// enough.
		return view == object;
	}

	public CharSequence getPageTitle(int position){
		return pages.get(position).title;
	}


	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
	    super.setPrimaryItem(container, position, object);
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		// Removes the view but leaves the page's lv pointing at it.
		if (collection != null)
			collection.removeView((View) view);
	}

	public boolean containsPageWithAdapter(ListAdapter listAdapter){
		for (ListPage p : pages)
		{
			if (p.listAdapter.equals(listAdapter)){
				return true;
			}
		}
		return false;
	}

	public void replaceListPageAdapter(ListAdapter oldListAdapter,ListAdapter newListAdapter, String newTitle)
	{
		for (ListPage p : pages)
		{
			// Every page whose adapter equals the old one is changed, not just the first. Pages
			// whose ListView has not been built keep their old adapter and title.
			if (p.listAdapter.equals(oldListAdapter)){
				// found
				if (p.lv != null){
					p.listAdapter = newListAdapter;
					p.title = newTitle;
					p.lv.setAdapter(newListAdapter);
				}
			}
		}
	}
	
	/**
	 * Holds a page's adapter, title, last built ListView and the optional callback for when the
	 * page is instantiated.
	 */
	class ListPage{
		ListAdapter listAdapter;
		String title;
		ListView lv;
		private final OnListPageInstantiatedListener listener;

		public ListPage(ListAdapter listadapter,String title,	OnListPageInstantiatedListener listener){
			this.listAdapter = listadapter;
			this.title = title;
			this.listener = listener;
			
			
		}
	}
	

}
