package de.elvevio.android.tools;

import android.content.Context;
import android.view.View;

/**
 * Like AnimatedClickListener, but plays the animation on the clicked view's parent.
 */
public class AnimatedParentViewClickListener extends AnimatedClickListener {

	public AnimatedParentViewClickListener(Context ctx, int animResId, Runnable onAnimEndRunnable) {
		super(ctx, animResId, onAnimEndRunnable);
	}

	@Override
	public void onClick(View v) {
		super.onClick((View) v.getParent());
	}
}
