/*
 * Shows challenges from the adapter's own list rather than the superclass storage. setChallenges
 * replaces the list and refreshes, and ChallengeInfoViewProvider fills each row for its position.
 */
package de.elvevio.android.kickitout.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.ui.ChallengeInfoViewProvider;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

public class ChallengesAdapter extends ArrayAdapter<Challenge> {

    private final BaseKickitoutActivity activity;
    private final int resId;
    private List<Challenge> challenges = new ArrayList<>();

    public ChallengesAdapter(BaseKickitoutActivity activity, int resId) {
        super(activity, resId);
        this.activity = activity;
        this.resId = resId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        new View(activity);
        // Rows are inflated, scaled and given their typeface once, then recycled.
        if (convertView == null) {

            convertView = activity.getLayoutInflater().inflate(resId, null);
            GUITools.scaleViewAndChildren(convertView);
            GUITools.setTypefaceByTag(convertView);

        }

        if (challenges.isEmpty())
            return convertView;

        new ChallengeInfoViewProvider(activity, challenges.get(position)).fillView(convertView);

        return convertView;
    }

    /**
     * The list must not be null, since getCount calls size() on it.
     */
    public void setChallenges(List<Challenge> challenges) {
        this.challenges = challenges;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.challenges.size();
    }

}
