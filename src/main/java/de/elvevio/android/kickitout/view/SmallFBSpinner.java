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
 * Barebones spinner stepping through the items of an adapter with a left and
 * a right button.
 */
public class SmallFBSpinner extends LinearLayout implements View.OnClickListener {
	private BaseAdapter adapter;
	private ImageView bLeft = null;
	private ImageView bRight = null;
	private LinearLayout myView = null;
	private View vImage = null;
	/**
	 * This stays -1 until setSelection is called, or setAdapter with at least one item.
	 */
	private int selection = -1;
	private OnClickListener onSpinListener = null;

	public SmallFBSpinner(Context context) {
		super(context);
		commonConstructor(context);
	}

	public SmallFBSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor(context);
	}

	/**
	 * Constructor of the spinner. The UI spinner layout is inflated, the 
	 * available widgets are recognized and the listeners are instituted.
	 * 
	 * @param c
	 *            context from which to instantiate the UI spinner.
	 * */
	private void commonConstructor(Context c) {
		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Given a root, inflate attaches the layout to this spinner and returns that root, so
		// myView is this view.
		myView = (LinearLayout) inflater.inflate(R.layout.smallfbspinner, this);

		// init buttons and set drawables for normal buttons
		bLeft = (ImageView) myView.findViewById(R.id.FBButtonLeft);
		if (!isInEditMode()) // skip in the layout editor
			bLeft.setImageDrawable(new ArrowDrawable('W'));
		bRight = (ImageView) myView.findViewById(R.id.FBButtonRight);
		if (!isInEditMode())
			bRight.setImageDrawable(new ArrowDrawable('E'));
		vImage = myView.findViewById(R.id.FBImage);

		// set listener
		bLeft.setOnClickListener(this);
		bRight.setOnClickListener(this);
	}

	/** Getter for the current adapter. */
	public BaseAdapter getAdapter() {
		return adapter;
	}

	/** Getter for the current selected view. */
	public View getSelectedView() {
		// A new view replaces this one whenever the adapter returns a different view, so a kept
		// reference can go stale.
		return vImage;
	}

	/**
	 * Setter for the current selection in the list. If called before setting
	 * the adapter, nothing is shown until the adapter is set.
	 * 
	 * @param selection
	 *            desired index of the new selection.
	 */
	public void setSelection(int selection) {
		this.selection = selection;
		setCurrentView();
	}

	/**
	 * Set the adapter for the spinner. If it has items, the first one is
	 * selected and shown.
	 * */
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		// adapter must not be null. An empty adapter leaves the selection and the shown view
		// unchanged.
		if (adapter.getCount() > 0) {
			this.selection = 0;
			setCurrentView();
		}
	}

	/** Listener to handle the presses at the spinner's buttons. */
	public void onClick(View v) {
		if (adapter == null || adapter.getCount() == 0)
			return;

		// Both buttons wrap around the ends. The spin listener receives this spinner, and only
		// button presses notify it, not setSelection or setAdapter.
		if (v == bLeft) {
			selection--;
			if (selection < 0)
				selection = adapter.getCount() - 1;
			setCurrentView();
			if (onSpinListener != null)
				onSpinListener.onClick(this);
		}

		if (v == bRight) {
			selection++;
			if (selection >= adapter.getCount())
				selection = 0;
			setCurrentView();
			if (onSpinListener != null)
				onSpinListener.onClick(this);
		}

	}

	/**
	 * Helper to set the view that matches the adapters content for the current
	 * selection. The custom positioning of the item is taken over from the
	 * current selected item.
	 * */
	private void setCurrentView() {
		if (adapter == null)
			return;

		Drawable b = vImage.getBackground();
		// vImage is passed as convertView so the adapter can reuse it, and the views are swapped
		// only when it returns another one. The old background is kept either way.
		View newView = adapter.getView(selection, vImage, this);
		if (vImage != newView) {
			// the displayed view is replaced with the adapter's view for the
			// current position, keeping its index and layout params
			ViewGroup parent = (ViewGroup) vImage.getParent();
			int index = parent.indexOfChild(vImage);
			if (index != -1) {
				LayoutParams newLp = new LayoutParams(vImage.getLayoutParams());
				parent.removeViewAt(index);
				parent.addView(newView, index, newLp);
			}
			vImage = newView;
		}
		vImage.setBackgroundDrawable(b);
	}

	/** Returns the number of possible selections for this spinner. */
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Returns the current selection of this spinner. */
	public int getSelection() {
		return selection;
	}

	/** Sets OnSpinListener for SmallFBSpinner. */
	public void setOnSpinListener(OnClickListener l) {
		onSpinListener = l;
	}
}
