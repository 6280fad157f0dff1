/*
 * Draws decorations over a player's face: a colored match-value badge with its number, the
 * player's name, a short position label, a specialist abbreviation and a feet symbol. Setters
 * store the player, the match value and the visibility flags, and onDraw reads them on each
 * redraw. Items are placed either by fractions of the view size or through x() and y(), which map
 * a fixed design grid onto a square centered in the padded height. The badge appears only when
 * matchQ is zero or more. Position, specialist and feet appear only when the name or info flag is
 * on. Measurement falls back to a small default size unless the parent fixes it.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.View;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.tools.GUITools;

import java.util.Arrays;
import java.util.Locale;

public class PlayerFaceOverlayView extends View {

    Paint facePaint = new Paint(), borderPaint = new Paint();
    /**
     * mqPaint fills the match-value circle and mqtPaint draws its number; tPaint draws the
     * position and specialist labels.
     */
    Paint mqPaint, mqtPaint;
    Paint tPaint;
    TextPaint textPaint = new TextPaint();

    private Vector2 positionOnField;

    private Player player = null;
    /**
     * Match value shown in the badge; any value below zero, such as the default -1, hides the
     * badge.
     */
    private int matchQ = -1;
    private float scale;

    /**
     * When true, position, specialist and feet are drawn even while the name is hidden.
     */
    private boolean showInfo;

    private boolean showName = false;

    private boolean showPos = true;

    private boolean drawSpecialistAbbr = true;

    /**
     * @see View#View(Context)
     */
    public PlayerFaceOverlayView(Context context) {
        super(context);
        commonConstructor();
    }

    /**
     * @see View#View(Context, AttributeSet)
     */
    public PlayerFaceOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonConstructor();
    }

    /**
     * @see View#View(Context, AttributeSet, int)
     */
    public PlayerFaceOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonConstructor();
    }

    /**
     * Maps a horizontal grid value from -125..125 onto the padded height H, shifted so that span
     * is centered across the width. Example: height 252, width 300 and padding 1 give H 250 and
     * offset 25, so x(0) is 1 + 125 + 25 = 151.
     */
    private int x(int d) {
        int offset = getWidth() / 2 - (getHeight() - getPaddingBottom() - getPaddingTop()) / 2;

        return getPaddingLeft()
                + ((getHeight() - getPaddingBottom() - getPaddingTop()) * (d + 125) / 250)
                + offset;
    }

    /**
     * Maps a vertical grid value from 150 at the top down to -150 at the bottom onto the padded
     * height H, using integer division. With H 250 and padding 1, y(-140) is 1 + 250*290/300 =
     * 242.
     */
    private int y(int d) {
        return getPaddingBottom() + ((getHeight() - getPaddingBottom() - getPaddingTop()) * (-d + 150) / 300);
    }

    /**
     * Builds a rectangle in grid units; onDraw reads only its left and top, as a text anchor.
     */
    private RectF calcRect(int l, int t, int r, int b) {
        return new RectF(x(l), y(t), x(r), y(b));
    }

    /**
     * do common constructor stuff
     */

    private void commonConstructor() {
        // The one-pixel padding on every side feeds the grid mapping in x() and y() and the
        // default measured size.
        setPadding(1,1,1,1);
        scale = getContext().getResources().getDisplayMetrics().density;
        facePaint.setStyle(Style.FILL);
        facePaint.setAntiAlias(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setARGB(255, 0, 0, 0);
        borderPaint.setStyle(Style.STROKE);
        // These copies are taken after facePaint gets its fill style and anti-aliasing, so the
        // badge and label paints inherit both settings.
        mqPaint = new Paint(facePaint);
        mqtPaint = new Paint(facePaint);
        tPaint = new Paint(facePaint);
    }

    /**
     * Layout is requested as well as a redraw, so the view is measured again for the new player.
     */
    public void setPlayer(Player player) {
        this.player = player;
        requestLayout();
        invalidate();
    }

    public Player getPlayer() {
        return player;
    }

    public Vector2 getPositionOnField() {
        return positionOnField;
    }

    public void setPositionOnField(Vector2 positionOnField) {
        this.positionOnField = positionOnField;
    }

    /**
     * Returns the match value set through setMatchQ.
     */
    public int getQ() {
        return matchQ;
    }

    /**
     * Stores the value without invalidating, so the badge changes on the next redraw.
     */
    public void setMatchQ(int matchQ) {
        this.matchQ = matchQ;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (player != null) {
            if (matchQ >= 0) {
                // if player is superstitious, add mascot bonus
                int bonus = 0;
                // For a superstitious player, the mascot bonus from the shared inventory is added
                // to the reference value.
                if (player == null ? false : player.isSuperstitious()) {
                    bonus = CachedInventory.getInstance().calcMascotBonus();
                }

                int q = Math.round(player.getQ() + player.getEffBoost() + bonus);

                // Match value as a percentage of the reference value, used to pick the badge
                // color; e.g. matchQ 45 against q 90 gives 50.
                double ratio = matchQ * 100 / q;

                mqPaint.setColor(GUITools.getHealthColor(ratio));
                mqPaint.setShadowLayer(scale, -scale, scale, Color.BLACK);
                canvas.drawCircle(getWidth() * 0.8f, getHeight() * 0.15f,
                        getWidth() * 0.13f, mqPaint);

                mqtPaint.setColor(Color.WHITE);
                mqtPaint.setTextSize(GUITools.getTextScale()
                        * (15 * scale + 0.5f));
                // Values up to 10 are stretched horizontally and values of 100 or more are
                // narrowed, so the number fits inside the badge.
                float scaleH = 1.0f;
                if (matchQ <= 10)
                    scaleH = 1.2f;
                else if (matchQ >= 100)
                    scaleH = 0.8f;
                mqtPaint.setTextScaleX(scaleH);
                mqtPaint.setTypeface(GUITools.typeface);
                mqtPaint.setTextAlign(Align.CENTER);
                canvas.drawText(Integer.toString(matchQ), getWidth() * 0.8f,
                        getHeight() * 0.24f, mqtPaint);
            }

            if (showName) {
                textPaint.setAntiAlias(true);
                textPaint.setShadowLayer(scale, -scale, scale, Color.BLACK);
                textPaint.setStyle(Style.FILL);
                textPaint.setARGB(255, 255, 255, 255);
                textPaint.setTextSize((12 * scale + 0.5f) * GUITools.getTextScale());
                textPaint.setTypeface(GUITools.typefaceRegular);
                textPaint.setTextAlign(Align.CENTER);
                // The name is cut with an ellipsis to the view width and centered at grid point
                // x(0), y(-140), near the bottom.
                canvas.drawText(TextUtils.ellipsize(player.getName(), textPaint, getWidth(), TruncateAt.END)
                        .toString(), x(0), y(-140), textPaint);
            }


            if (showName || showInfo) {

                // Looks up a string resource named shortPos_ plus the position, lower-cased with a
                // fixed locale so the name does not depend on the device language; getIdentifier
                // returns 0 when no such resource exists, and then no label is drawn.
                int idName = getResources().getIdentifier("shortPos_" + player.getPlayerPosition().toLowerCase(Locale.ENGLISH),
                        "string", "de.elvevio.android.kickngoal");
                if (idName > 0) {

                    if (showPos) {
                        String posString = getResources().getString(idName);

                        tPaint.setTypeface(GUITools.typeface);
                        tPaint.setTextSize((11 * scale + 0.5f) * GUITools.getTextScale());
                        tPaint.setColor(GUITools.POSITION_COLOR_MAP.get(player.getPlayerPosition()));
                        tPaint.setTextAlign(Align.CENTER);
                        // Only the left and top of this grid rectangle are used, as the centered
                        // text position.
                        RectF anchor = calcRect(-90, 80, -50, 10);

                        canvas.drawText(posString, anchor.left, anchor.top, tPaint);
                    }
                }

                // draw specialist
                int specialistIdx = Arrays.asList(Settings.SPECIALISTS).indexOf(player.getSpecialist());
                // SPECIALISTS and SPECIALIST_ABBR_RESIDS are read as parallel arrays: the index
                // found in the first picks the abbreviation resource in the second, and -1 for an
                // unknown specialist draws nothing.
                if (specialistIdx >= 0 && drawSpecialistAbbr) {

                    String spString= getResources().getString(Settings.SPECIALIST_ABBR_RESIDS[specialistIdx]);
                    tPaint.setTypeface(GUITools.typeface);
                    tPaint.setTextSize((11.5f * scale + 0.5f) * GUITools.getTextScale());
                    tPaint.setTextAlign(Align.CENTER);
                    RectF anchor = calcRect(-90, 5, -50, -70);
                    tPaint.setColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);

                    canvas.drawText(spString, anchor.left, anchor.top, tPaint);

                }


                // draw feet symbol depending on player.foot field

                Drawable feet = null;

                // The foot value is matched ignoring case; any value other than left, right or
                // both leaves feet null, and no symbol is drawn.
                if ("left".equalsIgnoreCase(player.getFoot()))
                    feet = getResources().getDrawable(R.drawable.playerfeet_left);
                if ("right".equalsIgnoreCase(player.getFoot()))
                    feet = getResources().getDrawable(R.drawable.playerfeet_right);

                if ("both".equalsIgnoreCase(player.getFoot()))
                    feet = getResources().getDrawable(R.drawable.playerfeet_both);

                if (feet != null) {
                    // Bounds span 75% to 90% of the width and 38% to 55% of the height.
                    feet.setBounds((int) (getWidth() * 0.75f), (int) (getHeight() * 0.38f),
                            (int) (getWidth() * 0.9f), (int) (getHeight() * 0.55f));
                    feet.draw(canvas);
                }
            }
        }
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // EXACTLY takes the parent's size; otherwise the default is 25 plus padding, capped by the
        // spec size under AT_MOST, e.g. 27 with the one-pixel padding.
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Use the default width plus padding
            result = 25 + getPaddingLeft() + getPaddingRight();

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Same rule as measureWidth, with a default of 35 plus padding, 37 with the one-pixel
        // padding.
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Use the default height plus padding
            result = 35 + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }

        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    public boolean isShowName() {
        return showName;
    }

    public void setShowName(boolean showName) {
        this.showName = showName;
    }


    /**
     * Stores the flag without invalidating; it takes effect on the next redraw.
     */
    public void setShowInfo(boolean showInfo) {
        this.showInfo = showInfo;
    }

    public boolean isShowInfo() {
        return showInfo;
    }

    public void setShowPos(boolean b) {
        this.showPos = b;
    }

    public void setDrawSpecialistAbbr(boolean b) {
        this.drawSpecialistAbbr = b;
    }
}
