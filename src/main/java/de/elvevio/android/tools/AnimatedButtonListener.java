/*
 * Plays a bounce animation on the clicked view and forwards the click to a wrapped listener only
 * once the animation has ended. Clicks that arrive while an animation is running are dropped.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.elvevio.android.kickitout.R;

public class AnimatedButtonListener implements View.OnClickListener {

	private Context context;
	private View.OnClickListener l;
	private static final int ANIM_RESID = R.anim.buttonbounce;
	
	/**
	 * Set on the first click and cleared only in onAnimationEnd, so every click in between returns
	 * early.
	 */
	private boolean blocked = false;

	public AnimatedButtonListener(Context ctx, View.OnClickListener l) {
		this.l = l;
		this.context = ctx;
	}
	
	@Override
	synchronized public void onClick(final View v) {

		if(blocked) return;
		
		blocked = true;
		
		// Captured at click time and written back before delegating. The wrapped listener then
		// sees the id the view had when it was clicked.
		final Integer idTag = (Integer)v.getTag(R.id.TAGKEY_ID);
		Animation animation = AnimationUtils.loadAnimation(context, ANIM_RESID);
		 
		  
		  animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					blocked = false;
					v.setTag(R.id.TAGKEY_ID, idTag);
					l.onClick(v);
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
	
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
			});
		 
		 v.startAnimation(animation);

	}

}
