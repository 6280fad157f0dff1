/*
 * Builds one list row per goal scorer, showing a small face image, a name header with first
 * initial and age, the team name and the goal count. Rows read from the list in the scorer field.
 * setScorer swaps that list without notifying the adapter, so the caller triggers the refresh. The
 * face image is handed to FaceBitmapProducer together with the adapter's Handler, and the team
 * line is highlighted when the scorer's team id equals the activity's own team id.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Scorer;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;

import java.util.List;

public class ScorerListAdapter extends ArrayAdapter<Scorer> {

	private BaseKickitoutActivity activity;
	private List<Scorer> scorer;
	private Handler handler = new Handler();

	public ScorerListAdapter(BaseKickitoutActivity activity, int resource, int textViewResourceId, List<Scorer> scorer) {
		super(activity, resource, textViewResourceId, scorer);
		// getCount, getItem and getView read this field, not ArrayAdapter's copy.
		this.scorer = scorer;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return scorer.size();
	}

	@Override
	public Scorer getItem(int position) {
		return scorer.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = new View(activity); 
	    if(convertView==null){
		    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // Scaling runs only on freshly inflated rows, so recycled rows keep the scaling they
		    // already have.
		    convertView = inflater.inflate(R.layout.scorerlistrow, null);
		    GUITools.scaleViewAndChildren(convertView);
	    }
	    // The typeface is applied on every bind, whether the row is new or recycled.
	    GUITools.setTypefaceByTag(convertView);
		Scorer p = scorer.get(position);
		if (p != null) {
			String cpa = p.get("color1");
			String cpl = p.get("color2");
			ImageView face = ((ImageView) convertView.findViewById(R.id.face));
			// The tag is rewritten on every bind because a recycled image view may still carry the
			// id of the player it showed before.
			face.setTag(R.id.TAGKEY_PLAYER, p.getId());
			// Goalkeepers get the two colours in reverse order: color2 is passed where other
			// players get color1.
			if ("GOAL".equals(p.getPlayerPosition())) {
				FaceBitmapProducer.fillFaceAsyncMini(getContext(), face, handler, p.getId(), p.getFace(), cpl, cpa);
			} else {
				FaceBitmapProducer.fillFaceAsyncMini(getContext(), face, handler, p.getId(), p.getFace(), cpa, cpl);
			}
			TextView t = (TextView) convertView.findViewById(R.id.playerheader);
			String fn = p.get("firstname");
			// A name of "Smith", a first name of "John" and an age of 30 give "Smith, J. (30)".
			// With a missing or empty first name the header is "Smith. (30)".
			if (fn!=null && fn.length()>0) {
				t.setText(p.get("name") +", "+fn.substring(0, 1)+". ("+p.get("age")+")");
			} else {
				t.setText(p.get("name")+". ("+p.get("age")+")");
			}
			t = (TextView) convertView.findViewById(R.id.playeraddinfo);
			t.setText(p.get("teamName"));
			// Both branches set the colour so that a recycled row does not keep the highlight from
			// an earlier scorer.
			if (p.getTeamId() == activity.getTeam().getId()) {
				t.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
			} else {
				t.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
			}
			t = (TextView) convertView.findViewById(R.id.goals);
			GUITools.setTypeface(t, activity.getAssets());
			t.setText(p.get("scorergoals"));
			
		}
		return convertView;
	}

	public void setScorer(List<Scorer> scorer) {
		this.scorer = scorer;
	}

}
