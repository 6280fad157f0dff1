/*
 * Draws a filled circle whose color reflects q as a share of playerQ, with q printed in white over
 * it. Both setters store their value and invalidate, so each change leads to a redraw. onDraw
 * derives all sizes from the view dimensions and the display density.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import de.elvevio.android.tools.GUITools;

/**
 * a view displaying a colored circle with a overlaying Q
 *
 */
public class QCircleView extends View {

    /**
     * paint objects
     */
    Paint paint;
    Paint mqPaint, mqtPaint;

    /**
     * current Q
     */
    private int q = 50;

    /**
     * Reference value that q is measured against; with the default 100, q reads directly as a
     * percentage.
     */
    private int playerQ = 100;

    /**
     * current scale
     */
    private float scale;

    /**
     * common constructor
     */
    public QCircleView(Context context) {
        super(context);
        commonConstructor();
    }

    /**
     * common constructor
     */
    public QCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonConstructor();
    }

    public QCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonConstructor();
    }

    /**
     * do common constructor stuff
     */
    private void commonConstructor() {
        paint = new Paint();
        // the circle and text paints are copied from the plain paint
        mqPaint = new Paint(paint);
        mqtPaint = new Paint(paint);
        scale = getContext().getResources().getDisplayMetrics().density;
        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // q as a rounded percentage of playerQ picks the circle color; e.g. q 45 with playerQ 90
        // gives 50.
        int q100 = (int) Math.round(100.0 * q / playerQ);


        // GUITools is used only outside edit mode, so the layout editor draws with the paint's
        // default color and typeface.
        if (!isInEditMode()) mqPaint.setColor(GUITools.getHealthColor(q100));
        mqPaint.setShadowLayer(scale, -scale, scale, Color.BLACK);
        // Radius is half the width less two density-scaled pixels, so the circle is inset from the
        // edge.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - (scale * 2), mqPaint);


        // Text size is 70% of the height, and the baseline below also sits at 70% of the height;
        // values up to 10 are stretched and values of 100 or more are narrowed.
        mqtPaint.setTextSize(getHeight() * 0.7f);
        float scaleH = 1.0f;
        if (q <= 10)
            scaleH = 1.2f;
        else if (q >= 100)
            scaleH = 0.8f;
        mqtPaint.setTextScaleX(scaleH);

        if (!isInEditMode()) mqtPaint.setTypeface(GUITools.typeface);
        mqtPaint.setTextAlign(Align.CENTER);
        mqtPaint.setColor(Color.WHITE);
        mqtPaint.setStyle(Style.FILL);
        canvas.drawText(Integer.toString(q), getWidth() / 2, getHeight() * 0.7f,
                mqtPaint);


    }


    /**
     * updates the q value
     *
     * @param q new q value
     */
    public void setQ(int q) {
        this.q = q;
        invalidate();
    }


    public int getQ() {
        return q;
    }

    public int getPlayerQ() {
        return playerQ;
    }

    public void setPlayerQ(int playerQ) {
        this.playerQ = playerQ;
        invalidate();

    }
}
