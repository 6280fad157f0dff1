/*
 * A ScrollView whose measured height is capped at maxHeight. The cap comes from attribute index 0
 * in the two-argument constructor, or from setMaxHeight. onMeasure clamps the parent's height size
 * to the cap, passes it on as an AT_MOST spec, and also writes it into the layout params.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import de.elvevio.android.kickitout.R;

public class ScrollViewWithMaxHeight extends ScrollView {
    /**
     * Sentinel meaning no cap is applied.
     */
    public static int WITHOUT_MAX_HEIGHT_VALUE = -1;

    public ScrollViewWithMaxHeight(Context context) {
        super(context);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Look up any layout defined attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ScrollViewWithMaxHeight, 0, 0
        );

        try {
            // Get the max height (if set)
            setMaxHeight(
                    a.getDimension(0,WITHOUT_MAX_HEIGHT_VALUE)
            );
        } finally {
            a.recycle();
        }
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The initializer runs before the constructor body, so the value set from the attribute is not
     * overwritten.
     */
    private float maxHeight = WITHOUT_MAX_HEIGHT_VALUE;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            float currentHeightMeasureSpec = MeasureSpec.getSize(heightMeasureSpec);
            // With a parent size of 800 and a cap of 500, the height becomes 500.
            if (maxHeight != WITHOUT_MAX_HEIGHT_VALUE && currentHeightMeasureSpec > maxHeight)
                currentHeightMeasureSpec = maxHeight;

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(currentHeightMeasureSpec), MeasureSpec.AT_MOST);
            // A null layout params object throws here. The exception is logged, and the finally
            // block still measures with whatever spec has been built by then.
            getLayoutParams().height = Math.round(currentHeightMeasureSpec);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error forcing height", e);
        } finally {
            // Runs in every case, because super.onMeasure must set the measured dimension.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
    }
}
