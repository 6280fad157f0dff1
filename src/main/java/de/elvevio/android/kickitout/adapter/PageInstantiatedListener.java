package de.elvevio.android.kickitout.adapter;

import android.widget.FrameLayout;

/**
 * Fills a {@link ContainerPagerAdapter} page when it is created.
 */
public interface PageInstantiatedListener {
	void onPageInstantiated(FrameLayout page);
}
