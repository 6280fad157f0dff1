/*
 * Shows one adapter item at a time between left and right arrow buttons, in the slot held by
 * vImage. An arrow click moves the selection by one with wraparound and fetches that item's view
 * from the adapter. It swaps the view into the parent at the same child index, with the old layout
 * params and background, and then notifies the spin listener. setAdapter selects index 0 when the
 * adapter has entries. setSelection jumps straight to an index. Neither of these calls the spin
 * listener.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.elvevio.android.kickitout.R;

/**
 * Simple spinner replacement that cycles through the views of an adapter
 * with a left and a right button.
 */
public class TinyFBSpinner extends LinearLayout implements View.OnClickListener {
	private BaseAdapter adapter;
	private ImageView bLeft = null;
	private ImageView bRight = null;
	private View vImage = null;
	private LinearLayout myView = null;
	/**
	 * Stays -1 until setAdapter gets a non-empty adapter or setSelection is called.
	 */
	private int selection = -1;
	/**
	 * Called with this spinner as argument, after an arrow click has changed the selection.
	 */
	private View.OnClickListener onSpinListener = null;
	
	public TinyFBSpinner(Context context) {
		super(context);
		commonConstructor(context);
	}
	
	public TinyFBSpinner(Context context, AttributeSet attrs) {
		super(context,attrs);
		commonConstructor(context);
	}

	private void commonConstructor(Context context) {
		LayoutInflater li = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a non-null root attaches the layout's children to this spinner and
		// returns the root.
		myView = (LinearLayout) li.inflate(R.layout.tinyfbspinner, this);
		bLeft = (ImageView) myView.findViewById(R.id.FBButtonLeft);
		// The arrow drawables are left out in the layout editor's preview.
		if(!isInEditMode())
			bLeft.setImageDrawable(new ArrowDrawable('W'));
		bRight = (ImageView) myView.findViewById(R.id.FBButtonRight);
		if(!isInEditMode())
			bRight.setImageDrawable(new ArrowDrawable('E'));
		vImage = myView.findViewById(R.id.FBImage);
		
		bLeft.setOnClickListener(this);
		bRight.setOnClickListener(this);
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * vImage is replaced whenever the adapter returns a different view, so a reference kept from
	 * here can go stale.
	 */
	public View getSelectedView() {
		return vImage;
	}


	
	/**
	 * Sets the currently visible image as requested
	 */
	public void setSelection(int selectedIndex) {
		selection = selectedIndex;
		// The index goes to adapter.getView unchanged; it is not checked against getCount().
		setCurrentView();
	}

	public void setAdapter(BaseAdapter adapterFromTemplate) {
		this.adapter = adapterFromTemplate;
		// With an empty adapter, the selection and the shown view stay as they were.
		if (adapterFromTemplate.getCount() > 0) {
			selection = 0;
			setCurrentView();
		}
	}

	public void onClick(View v) {
		
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		if (v == bLeft) {
			// Wraps to the last entry. For example, with 3 entries, 0 becomes -1 and then 2.
			if (--selection < 0) {
				selection = adapter.getCount() - 1;
			}
			setCurrentView();
			
			if(onSpinListener!=null)
				onSpinListener.onClick(this);
		}
		if (v == bRight) {
			
			// Wraps to the first entry. For example, with 3 entries, 2 becomes 3 and then 0.
			if(++selection>=adapter.getCount())
				selection = 0;
			setCurrentView();
			
			if(onSpinListener!=null)
				onSpinListener.onClick(this);
		}
	}

	private void setCurrentView() {
		
		
		if (adapter == null) {
			return;
		}
		// The background is captured before any swap so the new view can be given the same one.
		Drawable background = vImage.getBackground();
		
		// The current view is offered as the convertView. If the adapter reuses it, no swap is
		// needed.
		View newView = adapter.getView(selection, vImage, this);
		
		if(vImage!=newView){
			// replace old view with new view
			ViewGroup parent = (ViewGroup)vImage.getParent();
			int index = parent.indexOfChild(vImage);
			// If vImage is no longer a child of that parent, nothing is removed or added and only
			// the field is updated.
			if(index!=-1) {
				// Copying the old params makes the new view fill the same slot in the row.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vImage.getLayoutParams());
				parent.removeViewAt(index);
				parent.addView(newView, index,lp);
			}
			vImage = newView;
		}
		
		vImage.setBackgroundDrawable(background);
	}

	/**
	 * Returns the number of entries of the adapter, or 0 if no adapter is set.
	 */
	public int getCount() {
		if(adapter==null)
			return 0;
		return adapter.getCount();
	}

	/**
	 * Get the currently selected index.
	 */
	public int getSelection() {
		return selection;
	}

	public void setOnSpinListener(OnClickListener onSpinListener) {
		this.onSpinListener = onSpinListener;
	}

}
