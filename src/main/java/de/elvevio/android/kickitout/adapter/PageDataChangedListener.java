package de.elvevio.android.kickitout.adapter;

import android.widget.FrameLayout;

/**
 * Refreshes an instantiated {@link ContainerPagerAdapter} page after notifyDataSetChanged.
 */
public interface PageDataChangedListener {
	void onDataSetChanged(FrameLayout page);
}
