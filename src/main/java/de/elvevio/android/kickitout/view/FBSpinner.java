/*
 * Cycles through the items of a BaseAdapter one at a time using two arrow buttons, wrapping around
 * at both ends. Inflating the fbspinner layout into this view supplies the two buttons and a
 * placeholder view. Each change of selection asks the adapter for the item's view, passing the
 * current one for reuse, and puts the result into the placeholder's slot with the old background
 * kept. After a button press, the optional spin listener is called with this spinner as its view.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.elvevio.android.kickitout.R;

public class FBSpinner extends LinearLayout implements OnClickListener {
	
	private ImageView bLeft = null;
	private ImageView bRight = null;
	/**
	 * Inflating with a root returns that root, so this field refers to the spinner itself.
	 */
	private LinearLayout myView = null;
	private BaseAdapter adapter;
	/**
	 * The view currently showing the selected item. It is replaced whenever the adapter returns a
	 * different view.
	 */
	private View vImage = null;
	/**
	 * Stays -1 until an adapter with at least one item is set.
	 */
	private int selection = -1;
	private Animation spinAnimation;
	private OnClickListener onSpinListener = null;
	
	public FBSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor(context);
	}
	
	public FBSpinner(Context context) {
		super(context);
		commonConstructor(context);
	}
	
	private void commonConstructor(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myView = (LinearLayout) inflater.inflate(R.layout.fbspinner, this);
		bLeft = (ImageView)myView.findViewById(R.id.FBButtonLeft);
		// The arrows are only set at run time, not in the layout editor's preview.
		if (!isInEditMode()) bLeft.setImageDrawable(new ArrowDrawable('W'));
		bRight = (ImageView)myView.findViewById(R.id.FBButtonRight);
		if (!isInEditMode()) bRight.setImageDrawable(new ArrowDrawable('E'));
		vImage = myView.findViewById(R.id.FBImage);
		bLeft.setOnClickListener(this);
		bRight.setOnClickListener(this);
		// One animation instance is shared by both buttons.
		spinAnimation = AnimationUtils.loadAnimation(context, R.anim.buttonpress);
	}
	
	public BaseAdapter getAdapter() {
		return adapter;
	}
	
	public View getSelectedView() {
		return vImage;
	}

	/**
	 * Precondition: an adapter is set and the value is within 0..count-1. It is passed to the
	 * adapter unchecked.
	 */
	public void setSelection(int selection) {
		this.selection = selection;
		setCurrentView();
	}
	
	/**
	 * The adapter must be non-null. If it is empty, the previous selection and shown view are
	 * kept.
	 */
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		if (adapter.getCount()>0) {
			selection = 0;
			setCurrentView();
		}
	}

	public void onClick(View v) {
		// Ignores presses when there is nothing to show, which also keeps selection from changing
		// with no items.
		if (adapter == null || adapter.getCount() == 0) return;
		if (v == bLeft) {
			bLeft.startAnimation(spinAnimation);
			// Wraps from the first item to the last. With 3 items, selection 0 becomes -1 and then
			// 2.
			selection--;
			if (selection < 0) {
				selection = adapter.getCount()-1;
			}
			setCurrentView();
			if (onSpinListener!=null) {
				onSpinListener.onClick(this);
			}
		}
		if (v == bRight) {
			bRight.startAnimation(spinAnimation);
			// Wraps from the last item to the first. With 3 items, selection 2 becomes 3 and then
			// 0.
			selection++;
			if (selection >= adapter.getCount()) {
				selection = 0;
			}
			setCurrentView();
			if (onSpinListener!=null) {
				onSpinListener.onClick(this);
			}
		}
	}
	
	private void setCurrentView() {
		// The background is read before the swap so the new item view can be given the same frame.
		Drawable bg = vImage.getBackground();
		View v = adapter.getView(selection, vImage, this);
		if (vImage != v) {
			ViewGroup parent = (ViewGroup)vImage.getParent();
			int index = parent.indexOfChild(vImage);
			// If the old view is no longer a child of its parent, no swap happens, but vImage
			// still changes to the new view.
			if (index != -1) {
				// The old params are copied, then the new view is forced to fill the slot and be
				// centred.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vImage.getLayoutParams());
				lp.gravity = Gravity.CENTER;
				lp.height = LinearLayout.LayoutParams.FILL_PARENT;
				lp.width = LinearLayout.LayoutParams.FILL_PARENT;
				parent.removeViewAt(index);
				parent.addView(v, index, lp);
			}
			vImage = v;
		}
		vImage.setBackgroundDrawable(bg);
	}

	/**
	 * Returns 0 when no adapter is set, instead of failing.
	 */
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();		
	}

	public int getSelection() {
		return selection;
	}

	public void setOnSpinListener(OnClickListener onSpinListener) {
		this.onSpinListener = onSpinListener;
	}
}
