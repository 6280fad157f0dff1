/*
 * Draws a health bar. A rounded fill grows with health as a percentage of the inner width and is
 * shaded by a vertical gradient from a health-dependent colour. A frame surrounds the whole bar,
 * and a label shows the value with a status note at 80 or below. setHealth stores the value and
 * asks for a redraw. onMeasure uses fixed default sizes when the parent does not set an exact
 * size.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.tools.GUITools;

public class HealthView extends View {
	
	/**
	 * Display density, set in commonConstructor. It turns the dp insets, corner radii and text
	 * size into pixels.
	 */
	private float scale = 1.0f;
	
	public HealthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor();
	}

	public HealthView(Context context)
	{
		super(context);
		commonConstructor();
	}
	
	public HealthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonConstructor();
	}

	private void commonConstructor() {
		// These are raw pixels, not dp.
		setPadding(1,1,1,1);
		scale = getContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Read as a percent by calcQX and the label. setHealth stores it exactly as given.
	 */
	protected int health = 100;

	public void setHealth(int health) {
		this.health = health;
		invalidate();
	}

	public int getHealth() {
		return health;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawHealthBar(canvas);
	}

	private void drawHealthBar(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		// The gradient runs from half height to the bottom, and CLAMP keeps the upper half in the
		// health colour. In the layout editor there is no shader, so the paint stays at its
		// default colour.
		if (!isInEditMode()) p.setShader(new LinearGradient(0,getHeight()/2,0,getHeight(), GUITools.getHealthColor(health), getResources().getColor(R.color.kio_light), Shader.TileMode.CLAMP));
		p.setStyle(Paint.Style.FILL);
		// The fill's right edge is calcQX minus 3 dp, and it sits 1.5 dp below the top padding.
		RectF f = new RectF(getPaddingLeft(), getPaddingTop()+1.5f*scale, calcQX(health)-3*scale, getHeight()-getPaddingBottom()-3*scale);
		canvas.drawRoundRect(f, 3*scale, 3*scale, p);
		p.setShader(null);
		p.setColor(getResources().getColor(R.color.kio_bar_frame));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2);
		// The frame spans the full inner width regardless of health, so it outlines the space the
		// fill can reach.
		f = new RectF(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight()-4*scale, getHeight()-getPaddingBottom()-2*scale);
		canvas.drawRoundRect(f, 3*scale, 3*scale, p);
		
		// The 12 dp text size is scaled to pixels, with 0.5 added.
		p.setTextSize(12*scale+0.5f);
		p.setStyle(Paint.Style.FILL);
		p.setColor(getResources().getColor(R.color.black));
		if (!isInEditMode()) p.setTypeface(GUITools.typefaceRegular);
		String statusComment = "";
		// Health 0 to 29 shows the no_energydrinks note, 30 to 80 shows increased_loss, and
		// anything above 80 shows no note. For example, 50 gives "(" + increased_loss + ")".
		if (health <= 29) {
			statusComment = "(" + getResources().getString(R.string.no_energydrinks) +")";
		} else if (health <= 80 && health > 29) {
			statusComment = "(" + getResources().getString(R.string.increased_loss) + ")";
		} 
		// The label sits 2 px in from the frame's bottom-left corner.
		canvas.drawText(getResources().getString(R.string.health) + " " + Integer.toString(health)+"%" + " " + statusComment, f.left+2, f.bottom-2, p);
	}
	
	/**
	 * Right edge of the fill. With getWidth()=200, padding 1 on each side and health 75:
	 * 200-1-(198*25/100) = 199-49 = 150, using integer division.
	 */
	private int calcQX(int health) {
		// Health 100 puts the edge at the right padding and health 0 at the left padding. With the
		// example width, that is 199 and 1.
		return getWidth()-getPaddingRight()-((getWidth()-getPaddingLeft()-getPaddingRight()))*(100-health)/100;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureHeight(int measureSpecHeight) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpecHeight);
		int specSize = MeasureSpec.getSize(measureSpecHeight);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// The default height is 15 px plus padding, so 17 with the 1 px padding. Under AT_MOST
			// it is capped by the parent's limit.
			result = 15 + getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureWidth(int measureSpecWidth)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpecWidth);
		int specSize = MeasureSpec.getSize(measureSpecWidth);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// The default width is 150 px plus padding, so 152 with the 1 px padding, and it is
			// capped the same way.
			result = 100 + 50 + getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

}
