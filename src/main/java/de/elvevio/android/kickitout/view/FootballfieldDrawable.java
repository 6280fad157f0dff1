/*
 * Paints a football pitch. It fills the canvas with opaque green, then draws white markings inside
 * a rectangle inset 10 dp from the bounds: the outline, the halfway line, the centre circle, the
 * penalty boxes with their arcs, and the goal boxes at the top and bottom. Marking positions and
 * sizes are fractions of that inset rectangle, so the pitch stretches with the bounds, while
 * stroke widths follow display density.
 */
package de.elvevio.android.kickitout.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import de.elvevio.android.kickitout.KickItOutApplication;

import java.util.Random;

public class FootballfieldDrawable extends Drawable {
	
	/**
	 * Field initialisers run before this body, so lines and scale already have their values here.
	 */
	public FootballfieldDrawable() {
		lines.setARGB(255, 240, 240, 240);
		lines.setStyle(Paint.Style.STROKE);
		lines.setStrokeWidth(4*scale);
		lines.setAntiAlias(true);
		grass = new Paint();
		grass.setARGB(255, 130, 160, 30);
		grass.setStyle(Paint.Style.STROKE);
		grass.setStrokeWidth(1*scale);
		grass.setAntiAlias(true);
	}
	private Paint lines = new Paint();
	private Paint grass;
	/**
	 * Display density from the application instance. It turns dp values such as the 10 dp inset
	 * and the 4 dp stroke into pixels.
	 */
	private float scale = KickItOutApplication.getInstance().getResources().getDisplayMetrics().density;
	private static final int GRASS_COUNT = 0;

	@Override
	public void draw(Canvas canvas) {
		new Random(42);
		
		// grass
		canvas.drawARGB(255, 140, 179, 26);
		
		// frame
		Rect bounds = copyBounds();
		// For example, a 400 px wide bound at density 2 gives left 20 and right 380, so the inset
		// width is 360.
		bounds.top += 10*scale;
		bounds.bottom -= 10*scale;
		bounds.left += 10*scale;
		bounds.right -= 10*scale;
		// outer
		canvas.drawRect(bounds, lines);
		// center line
		canvas.drawLine(bounds.left, (bounds.top+bounds.bottom)/2, bounds.right, (bounds.top+bounds.bottom)/2, lines);
		// penalty circle middle
		float centerx = (bounds.left+bounds.right)/2;
		float centery = (bounds.top+bounds.bottom)/2;
		// The radius is a sixth of the inset width: 60 px in the 360 px example.
		canvas.drawCircle(centerx, centery, bounds.width()/6, lines);
		// penalty area top
		float s = bounds.width()/3;
		float t = bounds.height()/6;
		canvas.drawRect(centerx-s,bounds.top,centerx+s,bounds.top+t, lines);
		// penalty arc top
		RectF angle = new RectF(centerx-bounds.width()/6, 0, centerx+bounds.width()/6, 0);
		angle.top = bounds.top+t-bounds.height()/5;
		angle.bottom = bounds.top+t+bounds.height()/16;
		// Angles run clockwise from 3 o'clock, so 30 to 150 degrees is the lower part of the oval,
		// which bulges out below the top penalty box.
		canvas.drawArc(angle, 30, 120, false, lines);
		// penalty area bottom
		canvas.drawRect(centerx-s,bounds.bottom-t,centerx+s,bounds.bottom, lines);
		// penalty arc bottom
		angle.top = bounds.bottom-t-bounds.height()/16;
		angle.bottom = bounds.bottom-t+bounds.height()/5;
		// 210 to 330 degrees is the upper part of the oval, which bulges out above the bottom
		// penalty box.
		canvas.drawArc(angle, 180+30, 120, false, lines);
		// goal top
		int u = bounds.width()/9;
		int v = bounds.width()/12;
		canvas.drawRect(centerx-u,bounds.top,centerx+u,bounds.top+v,lines);
		canvas.drawRect(centerx-u,bounds.bottom-v,centerx+u,bounds.bottom,lines);
	}

	@Override
	public int getOpacity() {
		// Opaque because draw paints the whole canvas at full alpha before adding the markings.
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	
	public void setColorFilter(ColorFilter cf) {
	}

}
