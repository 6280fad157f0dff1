/*
 * A TextView that fills its whole bounds with a translucent rounded rectangle, using a 6 dp corner
 * radius, before drawing its text.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;

public class RoundBoxTextView extends TextView {
	
	private float scale;
	private static final int ROUND_SIZE = 6;

	public RoundBoxTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scale = getContext().getResources().getDisplayMetrics().density;
	}
	
	@Override
	protected void onDraw(Canvas canvas_) {
		Canvas canvas = canvas_;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.white_trans));
		paint.setStyle(Paint.Style.FILL);
		RectF r = new RectF(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(r, ROUND_SIZE*scale, ROUND_SIZE*scale, paint);
		
		// Called after the background is painted so the text lands on top of it.
		super.onDraw(canvas_);
	}

}
