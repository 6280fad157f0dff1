/*
 * Shows a tutorial hint as a full-screen translucent window above the app, with HTML text and,
 * when a target view is given, an animated arrow beside that target. The constructor fixes the
 * window parameters once; show() inflates a fresh overlay on each call and adds it to the
 * WindowManager, and hide() removes it, so show() may be called repeatedly.
 */
package de.elvevio.android.kickitout.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.tools.GUITools;

public class TutorialOverlay {
    private final WindowManager wm;
    private View overlay;
    private View root;
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    private Context context;
    private View target;
    private String html;

    public TutorialOverlay(Context context, String html, View root, View target) {
        this.context = context;
        this.html = html;
        this.root = root;
        this.target = target;
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Not focusable and not touchable, so key and touch input pass to the windows beneath
        // while the hint is shown.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        ;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
    }

    public void show() {
        // Removes any overlay still shown, so at most one window from this instance is attached.
        hide();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlay = inflater.inflate(R.layout.overlay_tutorial, null);

        TextView tv = (TextView) overlay.findViewById(R.id.text);
        tv.setText(Html.fromHtml(html));
        GUITools.setTypefaceRegular(tv, context.getAssets());
        GUITools.scaleViewAndChildren(overlay);
        View arrowLeft = overlay.findViewById(R.id.arrow_l);
        View arrowRight = overlay.findViewById(R.id.arrow_r);
        // Both arrows start hidden; only the one on the target's side is shown.
        arrowLeft.setVisibility(View.GONE);
        arrowRight.setVisibility(View.GONE);

        if (target != null) {
            int[] targetLocation = new int[2];
            target.getLocationOnScreen(targetLocation);
            int arrowX = targetLocation[0] + target.getWidth() / 2;
            int arrowY = targetLocation[1] + target.getHeight() / 2;

            // The side follows the target's centre: right of the screen middle picks the right
            // arrow.
            boolean rightArrow = arrowX > context.getResources().getDisplayMetrics().widthPixels / 2;
            View targetArrow = rightArrow ? arrowRight : arrowLeft;

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) targetArrow.getLayoutParams();
            // dp offsets become pixels: with density 2 and centre (800, 500) the right arrow gets
            // leftMargin 800 - 200 = 600, a left arrow at x 200 gets 200 + 40 = 240, and topMargin
            // is 500 - 200 = 300 either way.
            params.leftMargin = arrowX - (rightArrow ? Math.round(context.getResources().getDisplayMetrics().density * 100) : 0) + (rightArrow ? 0 : Math.round(context.getResources().getDisplayMetrics().density * 20));
            params.topMargin = arrowY - Math.round(context.getResources().getDisplayMetrics().density * 100);
            targetArrow.setLayoutParams(params);

            Animation anim = AnimationUtils.loadAnimation(context, rightArrow ? R.anim.arrow_r_pointing : R.anim.arrow_l_pointing);
            targetArrow.startAnimation(anim);
            targetArrow.setVisibility(View.VISIBLE);
        }

        wm.addView(overlay, layoutParams);
    }

    public void hide() {
        if (overlay != null) {
            // Removed only while attached, since WindowManager.removeView throws for a view it
            // does not hold.
            if (overlay.getParent() != null) {
                wm.removeView(overlay);
            }
            if (target != null) target.clearAnimation();
            overlay = null;
        }
    }

}
