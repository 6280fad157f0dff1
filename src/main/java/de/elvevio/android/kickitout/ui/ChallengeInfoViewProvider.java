/*
 * Fills a challenge row with the challenge text, a progress count, a percentage, a progress bar
 * and an award image. Without a challenge, the bar is hidden and a "no challenge" text is shown.
 */
package de.elvevio.android.kickitout.ui;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.tools.GUITools;

import java.util.Date;

public class ChallengeInfoViewProvider extends ViewProvider {

    private Challenge challenge;
	private BaseKickitoutActivity activity;

	public ChallengeInfoViewProvider(BaseKickitoutActivity activity, Challenge challenge) {
		super();
        this.challenge = challenge;
        this.activity = activity;
	}

	public View createView(LayoutInflater inflater) {
		throw new IllegalStateException("this class cannot create a view");
	}

	/**
	 * The HTML text is rendered through Html.fromHtml so the reward label appears bold.
	 */
	public void fillView(View v) {
        TextView tvChallenge = (TextView) v.findViewById(R.id.TextViewChallenge);
        TextView tvProgress = (TextView) v.findViewById(R.id.tvChallengeProgress);
        TextView tvPercent = (TextView) v.findViewById(R.id.tvChallengePercent);
        ProgressBar pbChallng = (ProgressBar) v.findViewById(R.id.ProgressBarChallenge);
        
        if (challenge != null){
        	// A timeout of 0 means no deadline. An expired challenge returns at once and leaves
        	// the row's views as they were.
        	if (challenge.getTimeout() != 0 && challenge.getTimeout() <= System.currentTimeMillis()){
        		return;
        	}
        	
            // The string is built as description, an optional " (to <date>)" in the device locale,
            // then "<b>reward</b>: " and the award text from GUITools.
            String challengeText = challenge.get("description") + " " + (challenge.getTimeout()!=0?(" (" + v.getResources().getString(R.string.to) +" "+GUITools.formatDateTime(new Date(challenge.getTimeout()),v.getResources().getConfiguration().locale)+")"):"")+" <b>" + getString(R.string.reward) + "</b>: " + GUITools.getLocalizedChallengeAwardDescription(activity,challenge) + " ";
        	tvChallenge.setText(Html.fromHtml(challengeText));
        	// Example: value 3 and target 10 show "3/10". The percentage comes from calcPercentage
        	// and is used for both the label and the bar.
        	tvProgress.setText(Integer.toString(challenge.getValue()) +"/"+Integer.toString(challenge.getTarget()));
        	tvPercent.setText(Integer.toString(challenge.calcPercentage()) +"%");
        	pbChallng.setVisibility(View.VISIBLE);
        	pbChallng.setProgress(challenge.calcPercentage());
        	ImageView viewImage = (ImageView) v.findViewById(R.id.image);
        	// The image view is optional in the layout, so it is filled only when present.
        	if (viewImage != null){
        		viewImage.setImageResource(GUITools.getChallengeAwardImage(activity,challenge));
        	}
        } else {
        	// INVISIBLE keeps the bar's space so the layout does not shift.
        	pbChallng.setVisibility(View.INVISIBLE);
        	tvChallenge.setText(R.string.currentlynochallenge);
        	tvProgress.setText("");
        	tvPercent.setText("");
        }
	}
}
