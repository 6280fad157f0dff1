/*
 * Builds one news card and fills it according to the runtime type of the wrapped object.
 * createView inflates and scales the layout, and fillView wires the arrows, swipe gestures and
 * taps to the NewsClickedListener, then sets the image and text. Arrows and horizontal swipes
 * report a direction of -1 or 1 through onSwitchedNews. Taps on the image, the container or the
 * swipe-detected text report the object together with opt. The type checks are separate ifs, so
 * every branch whose type matches runs in turn.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.view.ArrowDrawable;
import de.elvevio.android.tools.AnimatedClickListener;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.tools.SwipeDetector;
import de.elvevio.android.tools.Weekday;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Locale;

public class NewsViewProvider extends ViewProvider {

    /**
     * onNewsClicked receives the wrapped object and the opt value passed to the constructor.
     * onSwitchedNews receives -1 from the left arrow or a left-to-right swipe, and 1 from the
     * right arrow or a right-to-left swipe.
     */
    public interface NewsClickedListener {
        void onNewsClicked(Object o, long opt);
        void onSwitchedNews(int direction);
    }

    /**
     * Caps the KioNews title-plus-excerpt markup string. The length is measured before HTML
     * parsing, so font tags count toward the limit.
     */
    private static final int KIONEWS_MAXLEN = 150;
    private Object object;
    private String content;
    private NewsClickedListener listener;
    private BaseKickitoutActivity activity;
    private final long opt;
    /**
     * The flags cross over: maySwipeLeft gates the right arrow and right-to-left swipes (direction
     * 1), and maySwipeRight gates the left arrow and left-to-right swipes (direction -1).
     */
    private final boolean maySwipeLeft;
    private final boolean maySwipeRight;

    public NewsViewProvider(Object o, String content, long opt, NewsClickedListener listener, BaseKickitoutActivity activity, boolean maySwipeLeft, boolean maySwipeRight) {
        this.object = o;
        this.content = content;
        this.opt = opt;
        this.listener = listener;
        this.activity = activity;
        this.maySwipeLeft = maySwipeLeft;
        this.maySwipeRight = maySwipeRight;
    }


    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated without a parent, then scaled together with its children by GUITools.
        View v = inflater.inflate(R.layout.include_mainnews, null);
        GUITools.scaleViewAndChildren(v);
        return v;
    }

    @Override
    public void fillView(View v) {
        ImageView left = (ImageView) v.findViewById(R.id.left);
        // The left arrow moves to -1, the same direction as a left-to-right swipe, so it shares
        // that swipe's flag.
        left.setVisibility(maySwipeRight?View.VISIBLE:View.GONE);

        left.setImageDrawable(new ArrowDrawable('W'));
        left.setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new Runnable() {
                    @Override
                    public void run() {
                        listener.onSwitchedNews(-1);
                    }
                }));

        ImageView right = (ImageView) v.findViewById(R.id.right);
        right.setVisibility(maySwipeLeft?View.VISIBLE:View.GONE);
        right.setImageDrawable(new ArrowDrawable('E'));
        right.setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new Runnable() {
            @Override
            public void run() {
                listener.onSwitchedNews(1);
            }
        }));

        ImageView image = (ImageView)v.findViewById(R.id.image);
        TextView text = (TextView)v.findViewById(R.id.text);
        ViewGroup container = (ViewGroup) v.findViewById(R.id.container_news);

        GUITools.setTypefaceRegular(text, activity.getAssets());
        image.setOnClickListener(onClickListener);

        container.setOnClickListener(onClickListener);

        // Default state: the image is shown and the countdown container is hidden. Only the
        // unplayed Match branch flips these.
        image.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);

        // Vertical swipes do nothing. A tap behaves like a click on the image, and still checks
        // for a null listener.
        SwipeDetector swipeDetector = new SwipeDetector(new SwipeDetector.SwipeInterface() {
            @Override
            public void left2right(View v) {
                if(maySwipeRight) listener.onSwitchedNews(-1);

            }

            @Override
            public void right2left(View v) {
                if(maySwipeLeft) listener.onSwitchedNews(1);
            }

            @Override
            public void top2bottom(View v) {

            }

            @Override
            public void bottom2top(View v) {

            }

            @Override
            public void tap(View v) {
                if (listener != null) {
                    listener.onNewsClicked(object, opt);
                }
            }
        });

        text.setOnTouchListener(swipeDetector);
        v.findViewById(R.id.mainnews_inner).setOnTouchListener(swipeDetector);

        if (object instanceof Player) {
            Player p = (Player) object;
            activity.fillImageViewWithPlayerFaceAsync(image, p);
            // Example: first name "Jan", name "Berg", age 23 gives "Jan Berg(23) - " followed by
            // content.
            text.setText(p.getFirstname() + " " + p.getName() + "(" + p.getAge() + ") - " + content);
        }
        if (object instanceof InventoryEntity) {
            InventoryItemVisualizer visualizer = new InventoryItemVisualizer(activity, (InventoryEntity) object);
            image.setImageResource(visualizer.getDrawableResId());
            text.setText(content);
        }
        if (object instanceof Integer) {
            image.setImageResource((Integer) object);
            text.setText(content);
        }
        if (object instanceof Special) {
            Special s = (Special) object;
            image.setImageDrawable(activity.getBitmapDrawable("special"));

            String head = s.isCurrentlyActive() ?
                    GUITools.addFontTagHighlight(getString(R.string.running_for) + " " + GUITools.formatTimespan(activity, s.getRemainingSeconds()))
                    : "";
            // An upcoming special overrides the running-time head. If neither case applies, head
            // stays empty and the text starts with a line break.
            head = s.isUpcoming() ? GUITools.addFontTagRed(getString(R.string.start) + ": " + GUITools.formatTimespan(activity, s.getRemainingSeconds())) : head;
            String c = head + "<br/>" + s.getDescription();
            text.setText(Html.fromHtml(c));
        }
        if (object instanceof KioNews) {
            KioNews n = (KioNews) object;
            image.setImageResource(R.drawable.kionews);
            String c = GUITools.addFontTagHighlight(n.getTitle()) + "<br/>"+n.getExcerpt();
            // Example: a 200-character string becomes its first 150 characters plus "...", 153 in
            // all. The cut can fall inside an HTML tag.
            if(c.length() > KIONEWS_MAXLEN) c = c.substring(0, KIONEWS_MAXLEN) + "...";
            text.setText(Html.fromHtml(c));
        }
        if (object instanceof Match) {
            Match match = (Match) object;

            if (match != null) {
                // A played match leaves the default image and text untouched, because no text is
                // set for it.
                if (!match.isPlayed()) { // show countdown
                    text.setText(Html.fromHtml(content));
                    container.setVisibility(View.VISIBLE);
                    image.setVisibility(View.GONE);

                    // Clearing first keeps repeated fills from stacking several countdown views in
                    // the container.
                    container.removeAllViews();
                    View countdown = activity.getLayoutInflater().inflate(R.layout.include_match_countdown, null);
                    countdown.setVisibility(View.VISIBLE);
                    container.addView(countdown);
                }
            }

        }

        if (object instanceof Achievement) {
            Achievement aSaved = (Achievement) object;
            if (aSaved != null) {
                // The image shows the next tier: silver becomes gold, gold becomes platinum, and
                // any other or missing status becomes silver. Example: id "GOALS" with status
                // "gold" gives achievement_goals_platinum.
                String state = aSaved.get("status");
                if ("silver".equals(state)) {
                    state = "gold";
                } else if ("gold".equals(aSaved.get("status"))) {
                    state = "platinum";
                } else {
                    state = "silver";
                }
                image.setImageDrawable(getDrawable("achievement_" + aSaved.get("id").toLowerCase(Locale.ENGLISH) + "_" + state));
                text.setText(content);
            }
        }

        if (object instanceof Tournament) {
            Tournament t = (Tournament) object;
            String trophy = t.getTrophyName();
            // Falls back to the tournament menu icon when the trophy name yields no drawable.
            Drawable trophyDrawable = getTrophyDrawable(trophy);
            if (trophyDrawable != null) {
                image.setImageDrawable(trophyDrawable);
            } else {
                image.setImageResource(R.drawable.menuicon_play_tournament);
            }

            text.setText(content);
        }

        if (object instanceof Weekday) {
            Weekday weekday = (Weekday) object;
            // Uses the first three letters of the constant's name in lower case, so MONDAY gives
            // calendar_mon.
            Drawable d = getDrawable("calendar_" + weekday.name().substring(0, 3).toLowerCase(Locale.ENGLISH));
            image.setImageDrawable(d);
            text.setText(content);
        }

        if (object instanceof Team) {

            Team team = (Team) object;

            ImageDownloader downloader = new ImageDownloader(activity, team.getId(), null);
            BitmapDrawable drawable = downloader.getDownloadedImage();

            // If no downloaded image is returned, the image view is left as it was.
            if(drawable != null) image.setImageBitmap(drawable.getBitmap());

            text.setText(content);
        }

    }


    /**
     * Shared by the image and the container, and does nothing when no listener is set.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onNewsClicked(object, opt);
            }
        }
    };
}
