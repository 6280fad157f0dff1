/*
 * Base for classes that build a view from model data with createView and refill it with fillView,
 * plus shared lookups of strings and drawables by resource name. Name lookups search the package
 * de.elvevio.android.kickngoal in the application's resources; drawables not found there go to
 * ImageDownloader, whose image is either returned at once or delivered later to a listener.
 */
package de.elvevio.android.kickitout.ui;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Locale;

/**
 * View factory from model data.
 *
 */
public abstract class ViewProvider {
    protected String getString(int res) {
        return KickItOutApplication.getInstance().getResources().getString(res);
    }

    protected String getString(String key) {
        // The key doubles as the fallback, so an unknown name comes back unchanged.
        return getStringDef(key, key);
    }

    protected int getColor(int res) {
        return KickItOutApplication.getInstance().getResources().getColor(res);
    }

    protected String getStringDef(String key, String def) {
        // The lookup is by resource name within the package "de.elvevio.android.kickngoal". An id
        // of 0 means no match.
        int id = KickItOutApplication.getInstance().getResources().getIdentifier(key, "string", "de.elvevio.android.kickngoal");
        if (id == 0) {
            Log.w("KiO", "no string found for ID " + key);
            return def;
        } else {
            String s;
            try {
                s = KickItOutApplication.getInstance().getResources().getString(id);
            } catch (Resources.NotFoundException e) {
                Log.e("KiO", "resource not found: " + key);
                // A name that resolves to an id but cannot be read yields "?", not the default.
                s = "?";
            }
            return s;
        }
    }

    protected Drawable getDrawable(int res) {
        return KickItOutApplication.getInstance().getResources().getDrawable(res);
    }

    public static Drawable getTrophyDrawable(String trophyName) {
        // Lowercased with the English locale so names resolve the same under any device locale;
        // missing trophies fall back to trainingball, which may itself resolve to null.
        Drawable d = getDrawable(trophyName.toLowerCase(Locale.ENGLISH), null);
        if (d == null) d = getDrawable("trainingball");
        return d;
    }

    public static Drawable getDrawable(String drawableName) {
        // A null name becomes empty and so resolves to the empty drawable.
        return getDrawable((drawableName == null ? "" : drawableName).toLowerCase(Locale.ENGLISH), null);
    }

    public static void fillWithDrawable(BaseKickitoutActivity activity, final ImageView view, final String url) {
        // Resolution, which may go through ImageDownloader, runs in the background; both the
        // immediate result and the later listener callback set the image on the UI thread, where
        // Android requires view changes.
        activity.executeInBackground(() -> {
            Drawable d = ViewProvider.getDrawable(url, (img) ->
                    activity.runOnUiThread(() ->
                            view.setImageDrawable(ImageDownloader.getDownloadedImage(activity.getResources(), img)))
            );
            if (d != null) {
                activity.runOnUiThread(() -> view.setImageDrawable(d));
            }
        });
    }

    public static Drawable getDrawable(String drawableName, ImageDownloader.ImageLoaderListener listener) {
        // Spaces become underscores before lookup, e.g. "gold cup" becomes "gold_cup".
        drawableName = drawableName.replace(" ", "_");

        if (TextUtils.isEmpty(drawableName)) {
            return KickItOutApplication.getInstance().getResources().getDrawable(R.drawable.empty);
        }


        int id = KickItOutApplication.getInstance().getResources().getIdentifier(drawableName, "drawable", "de.elvevio.android.kickngoal");
        if (id == 0) {
            // Unknown names starting with cup_ return null without trying a download.
            if (drawableName.startsWith("cup_")) return null;
            // try fetching over live
            BitmapDrawable downloadedImage = new ImageDownloader(KickItOutApplication.getInstance().getContext(), drawableName, listener).getDownloadedImage();
            // A non-null image from getDownloadedImage is returned at once; otherwise the name is
            // logged and null returned.
            if (downloadedImage != null) {
                return downloadedImage;
            } else {
                Log.d("KiO", "no drawable found for ID " + drawableName);
                return null;
            }
        } else {
            return KickItOutApplication.getInstance().getResources().getDrawable(id);
        }
    }

    public abstract View createView(LayoutInflater inflater);

    public abstract void fillView(View v);

    protected void fillTextView(View v, CharSequence text) {
        if (v != null && v instanceof TextView) {
            ((TextView) v).setText(text);
        }
    }

    protected void setVisibility(View view, int visibility) {
        if (view == null) return;
        view.setVisibility(visibility);
    }

    /**
     * INVISIBLE keeps the view's layout space, and a missing id is ignored because setVisibility
     * skips null.
     */
    protected void hideView(View v, int id) {
        setVisibility(v.findViewById(id), View.INVISIBLE);
    }
}
