/*
 * A FrameLayout that paints a rounded box behind its children, filled with one colour and outlined
 * with another. Both colours come from the RoundBoxFrameLayout styled attributes, indices 0 and 1.
 * The corner radius is 6 dp and the stroke is 2 dp wide.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.elvevio.android.kickitout.R;

public class RoundBoxFrameLayout extends FrameLayout {

	private static final float FRAME_WIDTH = 2;
	private float scale;
	private int fillColor = 0xAAFFFFFF;
	private int frameColor = 0xFFFFFFFF;
	protected static final int ROUND_SIZE = 6;

	public RoundBoxFrameLayout(Context context,AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a=getContext().obtainStyledAttributes(attrs,R.styleable.RoundBoxFrameLayout);
		// In edit mode the attributes are not read, and the field defaults are used instead.
		if(!isInEditMode()){
			fillColor = a.getColor(0,getResources().getColor(R.color.white_trans));
			frameColor = a.getColor(1,getResources().getColor(R.color.transparent));
		}
		a.recycle();
		scale = getContext().getResources().getDisplayMetrics().density;
		
		// ViewGroups skip onDraw by default; without this call the box would never appear.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas_) {
		Canvas canvas = canvas_;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(fillColor);
		paint.setStyle(Paint.Style.FILL);
		// Inset by half the stroke width so the stroke, which is centred on the edge, stays inside
		// the view. At density 2 the stroke is 4 px and the inset is 2 px.
		RectF r = new RectF(FRAME_WIDTH*scale/2, FRAME_WIDTH*scale/2, getWidth() - FRAME_WIDTH*scale/2, getHeight() - FRAME_WIDTH*scale/2);
		canvas.drawRoundRect(r, ROUND_SIZE*scale, ROUND_SIZE*scale, paint);
		
		paint.setColor(frameColor);
		paint.setStrokeWidth(FRAME_WIDTH*scale);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(r, ROUND_SIZE*scale, ROUND_SIZE*scale, paint);
	}
	

}
