/*
 * Draws a filled triangular arrow in the button text colour. The triangle is always built pointing
 * west inside the drawable's bounds, and the canvas is rotated about the bounds' centre for the
 * other directions; FBSpinner uses it on its left and right buttons.
 */
package de.elvevio.android.kickitout.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import de.elvevio.android.tools.GUITools;

public class ArrowDrawable extends Drawable {

	private final Paint paint = new Paint();
	/**
	 * Compass letter read at each draw: 'W', 'E', 'N' or 'S'. Any other char leaves the arrow
	 * pointing west.
	 */
	private char direction = 'W';

	public ArrowDrawable(char	direction) {
		paint.setColor(GUITools.KIO_TEXTCOLOR_BUTTON_INT);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		this.direction  = direction;
	}
	
	/**
	 * The new value only takes effect at the next draw, because this method does not ask for a
	 * redraw.
	 */
	public void setDirection(char direction) {
		this.direction = direction;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Saving and restoring the canvas keeps the rotation below from carrying over into later
		// drawing on the same canvas.
		canvas.save();
		Path p = new Path();
		// The apex is at the left quarter and the base at the right three quarters. For 40x40
		// bounds, the points are (10,20), (30,5) and (30,35), all using integer division.
		p.moveTo(getBounds().width()/4, getBounds().height()/2);
		p.lineTo(getBounds().width()*3/4, getBounds().height()/8);
		p.lineTo(getBounds().width()*3/4, getBounds().height()-getBounds().height()/8);
		p.close();
		// Android rotates clockwise on screen, so 90 degrees turns the west arrow north and 270
		// degrees turns it south.
		if (direction == 'E') {
			canvas.rotate(180, getBounds().width()/2, getBounds().height()/2);
		}
		if (direction == 'N') {
			canvas.rotate(90, getBounds().width()/2, getBounds().height()/2);
		}
		if (direction == 'S') {
			canvas.rotate(270, getBounds().width()/2, getBounds().height()/2);
		}
		canvas.drawPath(p, paint);
		canvas.restore();
			
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

}
