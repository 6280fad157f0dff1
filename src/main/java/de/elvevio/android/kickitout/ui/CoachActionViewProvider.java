/*
 * Builds and fills a tile for one coach action, deciding from the coach entity's opt3 string, its
 * opt2 value and the given cap which of the learn and execute controls appear and whether they
 * react. createView inflates the tile layout, scales it and hands it to fillView, which can also
 * be called again on a recycled view. Both buttons share one click listener; the learn button
 * carries the action id under TAGKEY_ACTION and the execute button under TAGKEY_MATCH_CA, so the
 * listener can tell them apart by tag key. In learn mode the description also shows the experience
 * and prerequisite requirements, colored by whether they are met.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.tools.GUITools;

public class CoachActionViewProvider extends ViewProvider {
	private CoachAction ca;
	/**
	 * Passed to getCost, so both the displayed cost and the cap comparison depend on it.
	 */
	private boolean planned;
	/**
	 * Upper bound for the action's cost; a cost above it hides the execute button.
	 */
	private int cap;
	private View.OnClickListener listener;
	private InventoryEntity coach;
	private final boolean learnMode;
	/**
	 * Must be above zero for the learn button to be enabled.
	 */
	private int availableCourseCount;
	private long matchId;
	
	public CoachActionViewProvider(CoachAction ca, boolean planned, boolean learnMode, 
			InventoryEntity coach, View.OnClickListener listener, int cap, long matchId, int availableCourseCount) {
		this.ca = ca;
		this.planned = planned;
		this.learnMode = learnMode;
		this.coach = coach;
		this.listener = listener;
		this.cap = cap;
		this.matchId = matchId;
		this.availableCourseCount = availableCourseCount;
	}
	
	/**
	 * Checks the flags from fifth down to second so the highest one wins, e.g. a string holding
	 * both the 3rd and 5th flags yields 5; with none of them it returns 1. opt3 must not be null.
	 */
	public static int availablePrematchActions(String opt3) {
		if (opt3.contains("kng_5th_prematch_action"))return 5;
		else if (opt3.contains("kng_4th_prematch_action"))return 4;
		else if (opt3.contains("kng_3rd_prematch_action"))return 3;
		else if (opt3.contains("kng_2nd_prematch_action"))return 2;
		else return 1;
	}


	@Override
	public View createView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.coachaction_tile, null);
		GUITools.scaleViewAndChildren(v);
		fillView(v);
		return v;
	}


	@Override
	public void fillView(View v) {
		ImageView image = (ImageView) v.findViewById(R.id.image);
		TextView title = (TextView) v.findViewById(R.id.description);
		TextView amount = (TextView) v.findViewById(R.id.amount);
		View used = v.findViewById(R.id.used);
		// opt3 of the coach lists the ids of the coach actions already learned
		String opt3 = "";
		// A null opt3 is treated as empty so the contains checks below can run; an empty opt3 also
		// skips the whole learn block.
		if (coach.get("opt3") == null) opt3 = "";
		else opt3 = coach.get("opt3");
		
		if (used!= null) {
			// Hidden first so a reused view does not keep the learned marker of a previous action.
			used.setVisibility(View.GONE);
			if (learnMode && opt3.length()>0) {
				boolean isLearned = opt3.contains(ca.getId());
				used.setVisibility(isLearned ? View.VISIBLE : View.GONE);
				
				// Learnable needs remaining courses, an action not yet learned and opt2 at least
				// the required XP, e.g. opt2 120 against requiresXp 150 gives false.
				boolean learnable = 
						(availableCourseCount > 0) && !isLearned && 
						(coach.getOpt2() >= ca.getRequiresXp());
				if (!TextUtils.isEmpty(ca.getRequiresCA())) {
					// A prerequisite action missing from opt3 blocks learning whatever the other
					// checks gave.
					if (!opt3.contains(ca.getRequiresCA())) {
						learnable = false;
					}
				}
				
				View learn = v.findViewById(R.id.learn);
				learn.setVisibility(isLearned?View.GONE:View.VISIBLE);
				learn.setEnabled(learnable);
				if (learnable) {
					// The tag carries the action id so the shared listener knows which action to
					// learn.
					learn.setTag(R.id.TAGKEY_ACTION, ca.getId());
					learn.setOnClickListener(listener);
					
					Animation a = AnimationUtils.loadAnimation(KickItOutApplication.getInstance().getContext(), R.anim.scalein);
					learn.startAnimation(a);
				}
			}
			
		}
		
		
		// Falls back to the generic coach action image when no drawable named after the action id
		// exists.
		Drawable d = getDrawable("coach_action_"+ca.getId());
		if (d != null) image.setImageDrawable(d);
		else image.setImageResource(R.drawable.coach_action);
		
		
		
		Button use = (Button) v.findViewById(R.id.use);
		
		// The first part before " - " is highlighted and the rest rejoined with spaces, so
		// "Pressing - more tempo" becomes a highlighted "Pressing" followed by " - more tempo ".
		String[] parts = TextUtils.split(ca.getDescription(), " - ");
		String description = GUITools.addFontTagHighlight(parts[0])+" - ";
		for (int i=1;i<parts.length;i++) description += parts[i]+" ";
		// Only in learn mode and for a nonzero XP requirement is the requirement appended, in red
		// when opt2 is below it.
		if (ca.getRequiresXp() > 0 && learnMode) description += 
				(ca.getRequiresXp() > coach.getInt("opt2") ?
						GUITools.addFontTagRed(", "+getString(R.string.requires)+" "+Integer.toString(ca.getRequiresXp())+" "+getString(R.string.experience_points)) :
						(", "+getString(R.string.requires)+" "+Integer.toString(ca.getRequiresXp())+" "+getString(R.string.experience_points)));
		
		if (!TextUtils.isEmpty(ca.getRequiresCA()) && learnMode) {
			// The local ca shadows the field, so this.ca refers to the action; only the text
			// before the first '-' of the prerequisite's description is shown, bold, green when
			// opt3 already contains it and red otherwise.
			String ca = getString("coachaction_" + this.ca.getRequiresCA() + "_descr");
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('-');
			splitter.setString(ca);
			String firstPart = splitter.iterator().next();			
			description +=
					(opt3.contains(this.ca.getRequiresCA())?GUITools.addFontTagGreen(", "+getString(R.string.requires)+" "+GUITools.addBoldTag(firstPart)):
					GUITools.addFontTagRed(", "+getString(R.string.requires)+" "+GUITools.addBoldTag(firstPart)));
		}
		title.setText(Html.fromHtml(description));
		
		
		amount.setText(Integer.toString(ca.getCost(planned)));
		use.setText(R.string.execute);
		
		// Execute is hidden when XP is short, the cost exceeds cap, the action is not usable or
		// its prerequisite is not learned; unlike learning, this check ignores learnMode, and
		// INVISIBLE keeps the button's layout space.
		if (ca.getRequiresXp() > coach.getInt("opt2") || ca.getCost(planned) > cap || !ca.isUsable() ||
				(!TextUtils.isEmpty(ca.getRequiresCA()) && !opt3.contains(ca.getRequiresCA()))  ) {
			use.setEnabled(false);
			use.setVisibility(View.INVISIBLE);
			
		} else {
			use.setEnabled(true);
			use.setVisibility(View.VISIBLE);
			use.setTag(R.id.TAGKEY_MATCH_CA, ca.getId());
			use.setOnClickListener(listener);
		}
		
		// The cost written into amount above is hidden together with the cap icon.
		v.findViewById(R.id.cap_icon).setVisibility(View.GONE);
		amount.setVisibility(View.GONE);
		
		
		
		GUITools.setTypefaceByTag(v);
	}
	
	
	
}
