/*
 * Gives a ViewPager one empty FrameLayout per registered page and lets callers fill each page
 * through callbacks. addPage registers pages in order, so the list index is the pager position.
 * instantiateItem creates the frame, stores it on the matching ContainerPage and passes it to that
 * page's instantiation listener. Each notifyDataSetChanged, including the one addPage triggers,
 * then passes every frame created so far to its data-changed listener, so a page whose frame was
 * never created gets no refresh callback.
 */
package de.elvevio.android.kickitout.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;

import java.util.ArrayList;
import java.util.List;

public class ContainerPagerAdapter extends PagerAdapter {

    private final BaseKickitoutActivity activity;
    private final AdapterView.OnItemClickListener listener;
    /**
     * Index in this list is the pager position used by instantiateItem and getPageTitle.
     */
    private List<ContainerPage> pages = new ArrayList<>();

    public ContainerPagerAdapter(BaseKickitoutActivity activity, AdapterView.OnItemClickListener listener) {
        this.activity = activity;

        this.listener = listener;

    }

    /**
     * Appends the page and notifies at once, so pages that already have a frame receive a
     * data-changed callback right away.
     */
    public void addPage(String title, PageInstantiatedListener pageInstantiatedListener, PageDataChangedListener pageDataChangedListener) {
        pages.add(new ContainerPage(title, pageInstantiatedListener, pageDataChangedListener));
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(activity);
        container.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The frame is remembered so notifyDataSetChanged can reach it later; a recreated page
        // overwrites it, and destroyItem leaves it set.
        pages.get(position).rootView = page;
        // The instantiation listener is optional; without it the page stays an empty frame.
        if (pages.get(position).pageInstantiatedListener != null)
            pages.get(position).pageInstantiatedListener.onPageInstantiated(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the frame itself as the key object, so an identity check is
        // enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void notifyDataSetChanged() {
        // The pager is told first, then each created frame is handed to its listener to refresh
        // its contents.
        super.notifyDataSetChanged();
        for (ContainerPage page : pages) {
            if (page.pageDataChangedListener != null && page.rootView != null)
                page.pageDataChangedListener.onDataSetChanged(page.rootView);
        }
    }

    /**
     * Per-page state: title, the two optional callbacks, and the frame once it exists.
     */
    class ContainerPage {
        String title;
        private final PageInstantiatedListener pageInstantiatedListener;
        private final PageDataChangedListener pageDataChangedListener;
        /**
         * Null until instantiateItem has run for this page.
         */
        public FrameLayout rootView;

        public ContainerPage(String title, PageInstantiatedListener pageInstantiatedListener, PageDataChangedListener pageDataChangedListener) {
            this.title = title;
            this.pageInstantiatedListener = pageInstantiatedListener;
            this.pageDataChangedListener = pageDataChangedListener;
        }
    }
}
