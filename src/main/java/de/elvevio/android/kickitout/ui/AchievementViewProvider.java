/*
 * Fills an already inflated achievement row from an Achievement record. The first line is the
 * description plus an optional class label, the second line shows progress toward the next class,
 * and the image is chosen by achievement id and status. Rows without a status keep the default
 * image and get dark text. The view must be inflated elsewhere and passed to fillView, because
 * createView refuses to build one.
 */
package de.elvevio.android.kickitout.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.tools.GUITools;

import java.util.Locale;

public class AchievementViewProvider extends ViewProvider {
	private Achievement achievement;
	private boolean complete;
	
	public AchievementViewProvider(Achievement achievement, boolean complete) {
		super();
        this.achievement = achievement;
        this.complete = complete;
	}

	/**
	 * Always throws, so callers must inflate the row layout themselves and call fillView on it.
	 */
	public View createView(LayoutInflater inflater) {
		throw new IllegalStateException("this class cannot create a view");
	}

	public void fillView(View v) {
		GUITools.setTypefaceByTag(v);
		TextView tvDescr1 = (TextView) v.findViewById(R.id.description1);
        String descr = achievement.get("description");
        // Only a non-empty status adds the suffix: status "gold" turns "Score goals" into "Score
        // goals - " plus the string found under the key "playerclass_gold".
        if (!TextUtils.isEmpty(achievement.get("status"))){
        	descr += " - " + getString("playerclass_" + achievement.get("status"));
        }
		tvDescr1.setText(descr);
		TextView tvDescr2 = (TextView) v.findViewById(R.id.description2);
		long next = Long.valueOf(achievement.getNext());
		long cnt = Long.valueOf(achievement.getCounter());
		// The second line is written only when both counts are positive and the provider was built
		// with complete set to true.
		if (next>0 && cnt>0 && complete){
			String line2="";
	        // Example: status "silver", next 5000, cnt 1200 gives the gold label, the "requires"
	        // text, formatted 5000, then the formatted 1200 in brackets. Any other status leaves
	        // only the bracketed counter.
	        if ("silver".equals(achievement.get("status"))){
	        	line2 += getString(R.string.playerclass_gold) + " " + getString(R.string.requires) + " " + GUITools.formatPrice(next);
	        }else if ("gold".equals(achievement.get("status"))){
	        	line2 += getString(R.string.playerclass_platinum) + " "+ getString(R.string.requires) + " " + GUITools.formatPrice(next);
	        }
	        line2 += " ("+GUITools.formatPrice(cnt) + ")";
	        tvDescr2.setText(line2);
		}
		String status = achievement.get("status");
		if (!TextUtils.isEmpty(status)){
			ImageView image = (ImageView)v.findViewById(R.id.image);
			// Example: id "GOALS" with status "gold" loads the drawable "achievement_goals_gold".
			// Locale.ENGLISH keeps the lowercasing the same on every device locale.
			image.setImageDrawable(getDrawable("achievement_" + achievement.get("id").toLowerCase(Locale.ENGLISH) + "_" + status));
		}else{
			tvDescr1.setTextColor(v.getContext().getResources().getColor(R.color.kio_text_dark));
		}
	}
}
