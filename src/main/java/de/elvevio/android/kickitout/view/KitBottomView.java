/*
 * Draws the kit_bottom drawable tinted with a settable colour. The drawable is inset by the
 * padding and by a further 3*scale band at the top and bottom. Its size comes from screen density
 * unless the parent fixes it. All constructors share one setup that fixes padding, paint, scale
 * and the decoded bitmap. setColor stores the tint and invalidates, and onDraw applies it.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.RGB;

public class KitBottomView extends ImageView {
	/**
	 * Set to screen density times 2.2 (density 2 gives 4.4), and used for both the default size
	 * and the vertical inset.
	 */
	private float scale = 1;
	private RGB purple=new RGB("white");
	private Paint p;
	private Bitmap bitmap;

	public KitBottomView(Context context){
		super(context);
		commonConstructor();
	}

	public KitBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor();
		
	}

	public KitBottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonConstructor();
	}
	
	private void commonConstructor(){
		setPadding(6, 6, 6, 6);
		p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setAntiAlias(true);
		scale = getContext().getResources().getDisplayMetrics().density*2.2f;
		Options options = new Options();
		options.inPurgeable = true;
		options.inPreferredConfig = GUITools.preferredBitmapOptions();
		options.inInputShareable = true;
		// At construction the view has not been laid out, so getWidth() returns 0 and the first
		// branch sets inSampleSize 2, decoding at half width and height.
		if(getWidth()<=50)
			options.inSampleSize=2;
		else if(getWidth()<=100)
			options.inSampleSize=4;
		
		// The drawable is found by name; 0 means none was found, so bitmap stays null and onDraw
		// draws nothing over the ImageView.
		int resId=getResources().getIdentifier("kit_bottom", "drawable", "de.elvevio.android.kickngoal");
		if(resId!=0)
			bitmap=BitmapFactory.decodeResource(getResources(), resId,options);
	}
	
	public RGB getColor(){
		return purple;
	}
	
	public void setColor(RGB color){
		this.purple=color;	
		invalidate();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// With density 2 (scale 4.4) the top edge is round(6+13.2)=19 and the bottom is
		// round(height-7-13.2), so the kit is shorter than the padded box by about 26 px.
		Rect r=new Rect(getPaddingLeft(), Math.round(getPaddingTop()+3*scale), getWidth()-getPaddingRight()-1,
				Math.round(getHeight()-getPaddingBottom()-1-3*scale));
		
		ColorFilter filter;
		// LightingColorFilter multiplies each channel by the colour's channel/255 and adds
		// nothing, so white leaves the bitmap unchanged; a null colour keeps whatever filter the
		// paint last had.
		if(purple!=null){
			filter = new LightingColorFilter(purple.toInt(), 0);
			p.setColorFilter(filter);
		}
		if(bitmap!=null)
			canvas.drawBitmap(bitmap, null, r, p);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    setMeasuredDimension(measureWidth(widthMeasureSpec),
	            measureHeight(heightMeasureSpec));
	}
	
	private int measureWidth(int measureSpec) {
	    int result = 0;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);

	    if (specMode == MeasureSpec.EXACTLY) {
	        // We were told how big to be
	        result = specSize;
	    } else {
	    	// Unconstrained or AT_MOST gives 25 scale units plus padding; density 1 gives
	    	// (int)(55+12)=67 px, which AT_MOST then caps at its size.
	    	result = (int)( 25*scale+ getPaddingLeft() + getPaddingRight());
	        if (specMode == MeasureSpec.AT_MOST) {
	            // Respect AT_MOST value if that was what is called for by measureSpec
	            result = Math.min(result, specSize);
	        }
	    }

	    return result;
	}

	private int measureHeight(int measureSpec) {
	    int result = 0;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);

	    if (specMode == MeasureSpec.EXACTLY) {
	        // We were told how big to be
	        result = specSize;
	    } else {
	        // Same rule with 15 units: density 1 gives (int)(33+12)=45 px.
	        result = (int) (15*scale + getPaddingTop() + getPaddingBottom());
	        
	        if (specMode == MeasureSpec.AT_MOST) {
	            // Respect AT_MOST value if that was what is called for by measureSpec
	            result = Math.min(result, specSize);
	        }
	    }
	    return result;
	}
}
