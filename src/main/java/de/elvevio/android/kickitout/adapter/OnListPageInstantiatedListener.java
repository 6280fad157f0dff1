package de.elvevio.android.kickitout.adapter;

import android.widget.ListView;

/**
 * Told about the ListView of a {@link ListPagerAdapter} page once it has its adapter.
 */
public interface OnListPageInstantiatedListener {
	void onPageInstantiated(ListView listView);
}
