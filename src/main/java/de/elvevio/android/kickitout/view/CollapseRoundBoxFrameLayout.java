/*
 * Makes a rounded box fold into a narrow strip when tapped, and open again on the next tap. A
 * click runs toggleCollapse, which plays the collapse or collapse_back animation and calls
 * collapse or unCollapse only when that animation ends. Those two methods rewrite the width and
 * gravity in the layout params, show or hide every child and set the collapsed flag. onDraw reads
 * that flag to choose between two pictures: a full-size dark tab with a left-pointing arrow, or
 * the normal box with a strip at its left edge holding a right-pointing arrow. Only LinearLayout
 * or FrameLayout params get resized; with any other params, children are still hidden or shown.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.elvevio.android.kickitout.R;

public class CollapseRoundBoxFrameLayout extends RoundBoxFrameLayout implements OnClickListener {
	/**
	 * Width of the folded strip in dp, multiplied by display density before use. At density 2 this
	 * is 46 px.
	 */
	private static final float COLLAPSED_WIDTH = 23;
	/**
	 * Read by onDraw and toggleCollapse. It changes only inside collapse and unCollapse, so it
	 * keeps its old value while an animation is still running.
	 */
	boolean collapsed = false;
	/**
	 * Used in dp as both the corner radius and the arrow's inset from the strip edges.
	 */
	private static final float ARROW_WIDTH = 6;
	/**
	 * This is a colour resource id, not a colour; getColor resolves it at draw time.
	 */
	private static final int COLOR = R.color.kio_text;

	public CollapseRoundBoxFrameLayout(Context context, AttributeSet attrs) {
		super(context,attrs);
		// Registering itself means a tap anywhere on the box that no child consumes reaches
		// onClick.
		setOnClickListener(this);
	}
	
	public void onClick(View v) {
		// Only clicks on the box itself toggle it. Any other view that shares this listener is
		// ignored.
		if (v == this) {
			toggleCollapse();
		}
	}

	private void toggleCollapse() {
		// The state change is deferred to onAnimationEnd, so the layout is only resized after the
		// animation has played on the old size.
		if (collapsed) {
			// open
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.collapse_back);
			anim.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationEnd(Animation animation) {
					unCollapse();						
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
			});
			startAnimation(anim);
		} else {
			// collapse
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.collapse);
			anim.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationEnd(Animation animation) {
					collapse();
				}
				public void onAnimationRepeat(Animation animation) {					
				}
				public void onAnimationStart(Animation animation) {					
				}});
			startAnimation(anim);
		}
		}
	
	public void unCollapse() {
		// open
		collapsed = false;
		// Both param types are checked because the box may sit in either kind of parent. Its width
		// is set back to FILL_PARENT and it is centred.
		if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
			params.gravity = Gravity.CENTER_HORIZONTAL;
			params.width = LinearLayout.LayoutParams.FILL_PARENT;
			setLayoutParams(params);
		}
		if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
			params.gravity = Gravity.CENTER_HORIZONTAL;
			params.width = LinearLayout.LayoutParams.FILL_PARENT;
			setLayoutParams(params);
		}
		// Reverses collapse, which set every child to GONE.
		for(int i=0;i<getChildCount();i++) {
			getChildAt(i).setVisibility(View.VISIBLE);
		}				
	}

	public void collapse() {
		// collapse
		if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
			final float scale = getResources().getDisplayMetrics().density;
			android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
			params.gravity = Gravity.RIGHT;
			// Math.round turns dp into whole pixels. For example, density 1.5 gives 23*1.5 = 34.5,
			// which rounds to 35.
			params.width = Math.round(scale*COLLAPSED_WIDTH);
			setLayoutParams(params);
		}
		if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
			final float scale = getResources().getDisplayMetrics().density;
			android.widget.FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
			params.gravity = Gravity.RIGHT;
			params.width = Math.round(scale*COLLAPSED_WIDTH);
			setLayoutParams(params);
		}
		// GONE rather than INVISIBLE, so the children take no space in the narrowed box.
		for(int i=0;i<getChildCount();i++) {
			getChildAt(i).setVisibility(View.GONE);
		}				
		// The flag is set last, after the layout has changed, while unCollapse clears it first.
		collapsed = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float scale = getContext().getResources().getDisplayMetrics().density;

		
		if (collapsed) {
			

			Paint p = new Paint();
			p.setAntiAlias(true);			p.setColor(getResources().getColor(R.color.black_trans2));
			p.setStyle(Paint.Style.FILL);
			// When folded, the whole view is the tab. The arrow's apex sits at the left inset,
			// halfway down, and its base is on the right.
			RectF f = new RectF(0,0,getWidth(),getHeight());
			canvas.drawRoundRect(f, ARROW_WIDTH*scale, ARROW_WIDTH*scale, p);
			p.setColor(getResources().getColor(COLOR));
			Path arrow = new Path();
			arrow.moveTo(getWidth()-ARROW_WIDTH*scale, ARROW_WIDTH*scale);
			arrow.lineTo(ARROW_WIDTH*scale, getHeight()/2);
			arrow.lineTo(getWidth()-ARROW_WIDTH*scale, getHeight()-ARROW_WIDTH*scale);
			arrow.close();
			canvas.drawPath(arrow, p);
		} else {
			// super draws the normal box first, so the strip and arrow are painted over its left
			// edge.
			super.onDraw(canvas);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(getResources().getColor(R.color.black_trans2));
			p.setStyle(Paint.Style.FILL);
			// The strip covers only the left COLLAPSED_WIDTH dp. Its arrow points right, with the
			// apex inset by ARROW_WIDTH from the strip's right edge.
			RectF f = new RectF(0,0,COLLAPSED_WIDTH*scale,getHeight());
			canvas.drawRoundRect(f, ARROW_WIDTH*scale, ARROW_WIDTH*scale, p);
			p.setColor(getResources().getColor(COLOR));
			Path arrow = new Path();
			arrow.moveTo(ARROW_WIDTH*scale, ARROW_WIDTH*scale);
			arrow.lineTo(COLLAPSED_WIDTH*scale-ARROW_WIDTH*scale, getHeight()/2);
			arrow.lineTo(ARROW_WIDTH*scale, getHeight()-ARROW_WIDTH*scale);
			arrow.close();
			canvas.drawPath(arrow, p);
		}
	}

	public boolean isCollapsed() {
		return collapsed;
	}


}
