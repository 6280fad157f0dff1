/*
 * Draws up to two centred lines of text: the position, and below it the specialist in a highlight
 * colour when that string is not empty. The setters only store the strings, so new text shows up
 * on the next draw pass.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.elvevio.android.tools.GUITools;

public class SpecialistAndPositionView extends View {
	
	private String position = "";
	private String specialist = "";
	private Paint paint = new Paint();
	
	
	public SpecialistAndPositionView(Context context) {
		super(context);
		
	}

	public SpecialistAndPositionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public SpecialistAndPositionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(GUITools.KIO_TEXTCOLOR_INT);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(GUITools.typeface);
        // Text size is 14 scaled by screen density. For example, density 2.0 gives 28 px.
        paint.setTextSize(14*getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        
        // drawText takes y as the baseline, so the position's baseline sits at one third of the
        // height. For example, a height of 90 puts it at 30.
        int yHint = this.getHeight()/3;
        int xHint = (this.getWidth()/2);
        
        canvas.drawText(position, xHint, yHint, paint);
        
        // An empty specialist draws only the position. A null specialist would fail here on
        // length().
        if(this.specialist.length()!=0) {
        	paint.setColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
            int yHint2 = this.getHeight()*2/3;
            
            canvas.drawText(specialist, xHint, yHint2, paint);
            	
        }
	}
	
	public void setPosition(String position) {
		this.position = position;
	}
	
	public void setSpecialist(String specialist) {
		this.specialist = specialist;
	}

}
