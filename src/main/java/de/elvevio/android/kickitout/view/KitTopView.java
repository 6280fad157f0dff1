/*
 * Draws the kit_top drawable, multiplied by a settable colour, stretched over the padded area. Its
 * size comes from screen density unless the parent gives an exact size. The constructors share one
 * setup that fixes padding, paint, scale and bitmap. setColor swaps the tint and invalidates so
 * onDraw reapplies it.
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

public class KitTopView extends ImageView {
	private float scale = 1;
	private RGB orange=new RGB("white");
	private Paint p;
	private Bitmap bitmap;

	public KitTopView(Context context){
		super(context);
		commonConstructor();
	}

	public KitTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor();
		
	}

	public KitTopView(Context context, AttributeSet attrs, int defStyle) {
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
		// No layout has happened yet, so getWidth() is 0 here and inSampleSize becomes 2, halving
		// both bitmap dimensions.
		if(getWidth()<=50)
			options.inSampleSize=2;
		else if(getWidth()<=100)
			options.inSampleSize=4;
		
		// A result of 0 means no such drawable; bitmap then stays null and nothing extra is drawn.
		int resId=getResources().getIdentifier("kit_top", "drawable", "de.elvevio.android.kickngoal");
		if(resId!=0)
			bitmap=BitmapFactory.decodeResource(getResources(), resId,options);
	}
	
	public RGB getColor(){
		return orange;
	}
	
	public void setColor(RGB color){
		this.orange=color;	
		invalidate();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// There is no extra vertical inset here, unlike KitBottomView; a 100x60 view gives the box
		// (6,6)-(93,53), with the right and bottom edges one pixel inside the padding.
		Rect r=new Rect(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight()-1,
				getHeight()-getPaddingBottom()-1);
		
		ColorFilter filter;
		// The multiply-only filter tints towards the colour (white changes nothing); with a null
		// colour the paint keeps its previous filter.
		if(orange!=null){
			filter = new LightingColorFilter(orange.toInt(), 0);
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
	    	// With density 2 the width is (int)(25*4.4+12)=122 px, or the AT_MOST limit if that is
	    	// smaller, e.g. 100.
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
	        // Density 2 gives (int)(15*4.4+12)=78 px before any AT_MOST cap.
	        result = (int) (15*scale + getPaddingTop() + getPaddingBottom());
	        
	        if (specMode == MeasureSpec.AT_MOST) {
	            // Respect AT_MOST value if that was what is called for by measureSpec
	            result = Math.min(result, specSize);
	        }
	    }
	    return result;
	}
}
