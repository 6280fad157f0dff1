/*
 * Runs a Runnable after a view finishes a chosen animation resource. Clicks during the animation
 * are ignored, and the Runnable runs at most once per end event.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimatedClickListener implements View.OnClickListener {

	private Context context;
	private Runnable r;
	private int animResId;
	private boolean blocked = false;
	/**
	 * Guards the Runnable against a second onAnimationEnd for the same run. onAnimationStart
	 * resets it for the next click.
	 */
	private boolean ended = false;
	
	public AnimatedClickListener(
			Context ctx,
			int animResId,
			Runnable onAnimEndRunnable
		) {
	
		this.animResId = animResId;
		this.r = onAnimEndRunnable;
		this.context = ctx;
	}
	
	@Override
	public void onClick(final View v) {

		
		if(blocked) return;
		blocked = true;
	
		
		Animation animation = AnimationUtils.loadAnimation(context, animResId);
		 
		  
		  animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					
					// Because ended is cleared only on start, repeated end callbacks after one
					// start run r only once.
					if(ended) return;
					ended = true;
					
					blocked = false;
					r.run();;
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
	
				@Override
				public void onAnimationStart(Animation animation) {
					ended = false;					
				}
			});
		 
		 v.startAnimation(animation);

	}

}
