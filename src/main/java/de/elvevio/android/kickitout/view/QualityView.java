/*
 * Draws a horizontal bar whose filled length and colour follow a number taken from a quality
 * string such as "25+", with a caption written inside the bar. setQuality stores the string and
 * asks for a redraw. onDraw strips the plus signs, parses the first space-separated token and
 * passes the number to drawQualityBar. drawQualityBar paints a frame, a gradient fill whose right
 * edge comes from calcQX, and a caption that adds the calcMaxImprove range when the first token
 * carries plus signs. onMeasure falls back to 150 by 15 pixels plus padding when the size is not
 * fixed.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.tools.GUITools;

public class QualityView extends View {

    /**
     * Display density, used to turn the dp offsets and radii below into pixels.
     */
    private float scale = 1.0f;

    /**
     * Shared across draws, so any shader or style set during one draw stays on it until it is
     * reset.
     */
    private Paint paint = new Paint();
    protected String quality = "25+";

    public QualityView(Context context) {
        super(context);
        commonConstructor();
    }

    public QualityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonConstructor();
    }

    public QualityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonConstructor();
    }

    private void commonConstructor() {
        setPadding(1,1,1,1);
        scale = getContext().getResources().getDisplayMetrics().density;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(quality!=null && quality.length()!=0) {
            String qBar =  quality;

            if (qBar.contains("+")) {
                for (int i = 0; i < quality.length(); i++) {
                    char c = quality.charAt(i);
                }
                qBar = quality.replace("+", "");
            }

            // Only the first space-separated token is parsed, so "25 (x)" gives 25; a token that
            // is not numeric makes parseInt throw while drawing.
            drawQualityBar(canvas, Integer.parseInt(TextUtils.split(qBar, " ")[0]));

        }

    }

    private void drawQualityBar(Canvas canvas, int value) {
        paint.setAntiAlias(true);

        int colorId = R.color.kio_strength_bar_beginner;

        // In edit mode the beginner colour is kept. Otherwise the thresholds are tested from
        // highest to lowest so the first match wins, and a value above PLAYER_CLASS_MAX_Q[2] is
        // platinum.
        if(!isInEditMode()) {

        if (value > Settings.PLAYER_CLASS_MAX_Q[2])
            colorId =  R.color.kio_strength_bar_platinum;
        else if (value > Settings.PLAYER_CLASS_MAX_Q[1])
            colorId =  R.color.kio_strength_bar_gold;
        else if (value > Settings.PLAYER_CLASS_MAX_Q[0])
            colorId =  R.color.kio_strength_bar_silver;
        }

        paint.setColor( getResources().getColor(R.color.kio_bar_frame));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(2);
        // The frame is inset 4 dp on the right and 2 dp at the bottom; the fill rectangle below
        // sits 1.5 dp lower and ends 3 dp higher, so the frame colour shows around it.
        RectF r = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight() -
                4*scale, getHeight() - getPaddingBottom() - 2*scale);

        canvas.drawRoundRect(r, 3*scale, 3*scale, paint);

        // Vertical gradient that runs from the class colour at the top to the light colour at the
        // view's bottom edge.
        paint.setShader(new LinearGradient(0,0,0,getHeight(), getResources().getColor(colorId), getResources().getColor(R.color.kio_light), Shader.TileMode.MIRROR));
        paint.setStyle(Paint.Style.FILL);
        RectF rq = new RectF(getPaddingLeft(), getPaddingTop() + 1.5f*scale, calcQX(value) - 5f*scale, getHeight() - getPaddingBottom() - 3*scale);
        canvas.drawRoundRect(rq, 3*scale, 3*scale, paint);

        // Clears the gradient so the caption is drawn in black and the next frame at the top of
        // this method is not painted with this gradient.
        paint.setShader(null);

        paint.setTextSize(GUITools.getTextScale() * 12.5f * scale);
        paint.setStyle(Paint.Style.FILL);

        if(!isInEditMode())
        paint.setTypeface(GUITools.typefaceRegular);

        paint.setColor( Color.BLACK);

        String maxImprove = "";
        if (TextUtils.split(getQuality(), " ")[0].contains("+") ) {
             maxImprove = "Max: " + calcMaxImprove();
        }
        // The text baseline sits 2 px above the bottom of the fill rectangle, starting 2 px right
        // of its left edge.
        canvas.drawText(getResources().getString(R.string.quality) + " " + quality + (!TextUtils.isEmpty(maxImprove) ? " (" + maxImprove+")" : ""),  rq.left + 2, rq.bottom - 2, paint);

    }

    /**
     * For "25+" strength becomes 35 and the result is "26-35". "25++" gives "36-45" and "25+++"
     * gives ">45". Each bound is capped at 125, and a token without a plus gives an empty string.
     * "+++" is tested first because a token with three plus signs also contains "++".
     */
    public String calcMaxImprove() {

        String[] spl = TextUtils.split(getQuality()," ");
        Integer strength = Integer.valueOf(spl[0].replace("+",""));
        int max = 125;
        String maxImprove = "";

        if (spl[0].contains("+++")) {
            strength+=20;
            maxImprove =  ">" + Integer.toString(Math.min(max, strength));
        } else if (spl[0].contains("++")) {
            strength+=20;
            maxImprove = Integer.toString(Math.min(max, strength-9)) + "-" + Integer.toString(Math.min(max,strength));
        } else if (spl[0].contains("+")) {
            strength+=10;
            maxImprove = Integer.toString(Math.min(max, strength-9)) + "-" + Integer.toString(Math.min(max,strength));
        }
        return maxImprove;
    }

    /**
     * Integer arithmetic. With width 152 and padding 1, the inner width is 150, and quality 25
     * gives 152 - 1 - 150*75/100 = 39. Quality 100 reaches the right padding edge.
     */
    private int calcQX(int quality) {
        return getWidth() - getPaddingRight() - ( (getWidth() -getPaddingLeft() - getPaddingRight()) * (100-quality)/100);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);

    }

    /**
     * Determines the height of this view
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Fixed default height plus padding
            result =  getPaddingTop() + 15 + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Determines the width of this view
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Fixed default width plus padding
            result = getPaddingLeft() + 150 + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }



}
