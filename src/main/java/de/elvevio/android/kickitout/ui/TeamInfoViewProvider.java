/*
 * Shows one news panel whose image and text depend on the runtime type of the object passed in.
 * createView only inflates and scales, so fillView must be called afterwards. fillView wires the
 * arrows and horizontal swipes to onSwitchedNews with -1 or +1, and taps and clicks to
 * onNewsClicked with the object and opt. It resets the panel to image mode and then runs a
 * separate instanceof check for each supported type, filling the image and text. An unplayed Match
 * instead replaces the image with a countdown view.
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
import de.elvevio.android.kickitout.model.Scenario;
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

/**
 * 
 * displays news (text and image) in a definable panel for all kinds of
 * interesting kickitout stuff
 * 
 */
public class TeamInfoViewProvider extends ViewProvider {

	private NewsClickedListener listener;
	private Object object;
	private String content;
	/**
	 * Passed back unchanged to onNewsClicked together with the object.
	 */
	private final long opt;
	private BaseKickitoutActivity activity;
	/**
	 * Cutoff for the KioNews HTML string. It counts the markup added around the title, so the
	 * visible text is shorter.
	 */
	private static final int KIONEWS_MAXLEN = 150;
	/**
	 * maySwipeLeft allows a right-to-left swipe and shows the right arrow, both stepping +1.
	 * maySwipeRight allows the opposite, stepping -1.
	 */
	private final boolean maySwipeLeft;
	private final boolean maySwipeRight;

	public interface NewsClickedListener {
		public void onNewsClicked(Object object, long opt);
		public void onSwitchedNews(int i);
	}

	public TeamInfoViewProvider(Object object, String content, long opt, NewsClickedListener listener, BaseKickitoutActivity activity, boolean maySwipeLeft, boolean maySwipeRight) {
		this.object = object;
		this.content = content;
		this.opt = opt;
		this.listener = listener;
		this.activity = activity;
		this.maySwipeLeft = maySwipeLeft;
		this.maySwipeRight = maySwipeRight;
	}

	public View createView(LayoutInflater layoutInflater) {
		View view = layoutInflater.inflate(R.layout.include_mainnews, null);
		GUITools.scaleViewAndChildren(view);
		return view;
	}

	public void fillView(View view) {
		ImageView left = ((ImageView) view.findViewById(R.id.left));
		// The left arrow depends on maySwipeRight and steps -1, matching a left-to-right swipe.
		left.setVisibility(maySwipeRight ? View.VISIBLE : View.GONE);
		left.setImageDrawable(new ArrowDrawable('W'));
		left.setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new Runnable() {
			public void run() {
				listener.onSwitchedNews(-1);
			}
		}));
		ImageView right = ((ImageView) view.findViewById(R.id.right));
		right.setVisibility(maySwipeLeft ? View.VISIBLE : View.GONE);
		right.setImageDrawable(new ArrowDrawable('E'));
		right.setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new Runnable() {
			public void run() {
				listener.onSwitchedNews(1);
			}
		}));

		final ImageView image = (ImageView) view.findViewById(R.id.image);
		final TextView text = (TextView) view.findViewById(R.id.text);
		final ViewGroup container = (ViewGroup) view.findViewById(R.id.container_news);

		GUITools.setTypefaceRegular(text, activity.getAssets());

		image.setOnClickListener(onClickListener);
		
		container.setOnClickListener(onClickListener);

		// Image mode is restored before the type checks. Only an unplayed Match switches to the
		// container, so a reused view leaves countdown mode on the next fill.
		image.setVisibility(View.VISIBLE);

		container.setVisibility(View.GONE);
		
		// Vertical swipes are ignored, and a tap acts like a click on the image or container.
		SwipeDetector swipeDetector = new SwipeDetector(new SwipeDetector.SwipeInterface() {

			@Override
			public void top2bottom(View v) {

			}

			@Override
			public void right2left(View v) {
				if (maySwipeLeft) {
					listener.onSwitchedNews(1);
				}
			}

			@Override
			public void left2right(View v) {
				if (maySwipeRight) {
					listener.onSwitchedNews(-1);
				}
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
		// Swipes are detected on the text and the inner panel. The image and container use the
		// plain click listener instead.
		text.setOnTouchListener(swipeDetector);
		view.findViewById(R.id.mainnews_inner).setOnTouchListener(swipeDetector);
		
		// Each type has its own if rather than else-if. An object matching none of them leaves the
		// image and text as the view already had them.
		if (object instanceof Player) {
			Player player = (Player) object;
			activity.fillImageViewWithPlayerFaceAsync(image, player);
			text.setText(player.getFirstname()+" "+player.getName()+"("+player.getAge()+") - "+content);
		}
		if (object instanceof InventoryEntity) {
			InventoryEntity item = (InventoryEntity) object;
			InventoryItemVisualizer invPic = new InventoryItemVisualizer(activity, item);
			image.setImageResource(invPic.getDrawableResId());
			text.setText(content);
		}
		// The Integer is used directly as an image resource id.
		if (object instanceof Integer /* Ressource ID */) {
			Integer icon = (Integer) object;
			image.setImageResource(icon);
			text.setText(content);
		}
		if (object instanceof Special) {
			Special special = (Special) object;
			image.setImageDrawable(activity.getBitmapDrawable("special"));
			String higlight = "";
			if (special.isCurrentlyActive()) {
				higlight = GUITools.addFontTagHighlight(getString(R.string.running_for)+" "+GUITools.formatTimespan(activity, special.getRemainingSeconds()));
			}
			// An upcoming special shows a red start countdown. Otherwise an active one shows the
			// highlighted remaining time, and any other special shows nothing before the break.
			// Both countdowns use getRemainingSeconds, then the description follows.
			text.setText(Html.fromHtml((special.isUpcoming() ? GUITools.addFontTagRed(getString(R.string.start)+": "+GUITools.formatTimespan(activity,special.getRemainingSeconds())) : higlight) + "<br/>" + special.getDescription()));
		}
		if (object instanceof KioNews) {
			KioNews news = (KioNews) object;
			image.setImageResource(R.drawable.kionews);
			String txt = GUITools.addFontTagHighlight(news.getTitle()) + "<br/>" + news.getExcerpt();
			if (txt.length() > KIONEWS_MAXLEN) {
				txt = txt.substring(0, KIONEWS_MAXLEN)+"...";
			}
			text.setText(Html.fromHtml(txt));
		}
		if (object instanceof Match) {
			Match match = (Match) object;
			// A played match changes nothing, so the text and image keep earlier content.
			if (match != null && !match.isPlayed()) {
				text.setText(Html.fromHtml(content));
				container.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
				// Clearing first stops repeated fills from stacking several countdown views in the
				// container.
				container.removeAllViews();
				View matchCountdownView = activity.getLayoutInflater().inflate(R.layout.include_match_countdown, null);
				matchCountdownView.setVisibility(View.VISIBLE);
				container.addView(matchCountdownView);
			}
		}
		if (object instanceof Achievement) {
			Achievement achievement = (Achievement) object;
			if (achievement != null) {
				String status = achievement.get("status");
				// The image shows the next tier above the current status. Silver shows gold, gold
				// shows platinum, and anything else shows silver. For example, id "ABC" with
				// status "silver" gives achievement_abc_gold.
				String statusCode = "silver";
				if ("silver".equals(status)) {
					statusCode = "gold";
				} else if ("gold".equals(achievement.get("status"))) {
					statusCode = "platinum";
				}
				image.setImageDrawable(getDrawable("achievement_" + achievement.get("id").toLowerCase(Locale.ENGLISH) + "_" + statusCode));

				text.setText(content);
			}			
		}
		if (object instanceof Tournament) {
			// Falls back to the tournament menu icon when no trophy drawable is found.
			Drawable trophyDrawable = getTrophyDrawable(((Tournament) object).getTrophyName());
			if (trophyDrawable != null) {
				image.setImageDrawable(trophyDrawable);
			} else {
				image.setImageResource(R.drawable.menuicon_play_tournament);
			}
			text.setText(content);
		}
		if (object instanceof Weekday) {
			// Uses the first three letters of the constant's name, lower-cased, after "calendar_".
			// substring throws if a name has fewer than three letters.
			image.setImageDrawable(getDrawable("calendar_" + ((Weekday) object).name().substring(0, 3).toLowerCase(Locale.ENGLISH)));
			text.setText(content);
		}
		if (object instanceof Team) {
			ImageDownloader imageDownloader = new ImageDownloader(activity, ((Team) object).getId(), null);
			BitmapDrawable downloadedImage = imageDownloader.getDownloadedImage();
			// The image is set only when getDownloadedImage returns a drawable; otherwise it keeps
			// its previous content.
			if (downloadedImage != null) {
				image.setImageBitmap(downloadedImage.getBitmap());
			}
			text.setText(content);
		}
		if (object instanceof Scenario) {
			image.setImageDrawable(getDrawable("bg_scenario_"+((Scenario) object).getId()));
			text.setText(content);
		}

	}
	
	/**
	 * Created with the provider. It reads listener on each click and checks it for null, like the
	 * swipe tap path.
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
