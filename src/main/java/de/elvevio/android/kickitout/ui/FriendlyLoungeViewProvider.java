/*
 * Fills a lounge tile for friendly matches with name, image, and prestige and quality limits
 * marked against the team's values, then either waiting counts and times for lounges without a
 * botType or cost, reward and bot info for lounges with one. The home and away buttons both carry
 * the lounge as tag and use the listener given to setListener, which has to be set before
 * createView or fillView for clicks to reach it. Each button's visibility comes from allowed,
 * which combines player setup, the league calendar, cash and the game state's rule, together with
 * the lounge's onlyHome and onlyAway flags.
 */
package de.elvevio.android.kickitout.ui;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.tools.GUITools;

import java.util.Locale;

public class FriendlyLoungeViewProvider extends ViewProvider {
	
	private int prestige;
	private final int teamQ;
	private final long teamCash;
	private final int teamDay;
	private FriendlyLounge lounge;
	private View.OnClickListener listener;
	private int layoutId;
	private final int teamId;
	
	public FriendlyLoungeViewProvider(FriendlyLounge lounge, int layoutId, int prestige, int teamQ, 
			long teamCash, int teamDay, int teamId) {
		this.lounge = lounge;
		this.layoutId = layoutId;
		this.prestige = prestige;
		this.teamQ = teamQ;
		this.teamCash = teamCash;
		this.teamDay = teamDay;
		this.teamId = teamId;
	}

	@Override
	public void fillView(View v) {
		
		((TextView)v.findViewById(R.id.loungename)).setText(getString("lounge_"+lounge.get("name")));
		
		((ImageView)v.findViewById(R.id.image)).setImageDrawable(getDrawable("lounge_"+lounge.get("name").toLowerCase(Locale.ENGLISH)));
		
		TextView info1 = (TextView)v.findViewById(R.id.loungeinfo1);
		// A minPrestige of 0 and a maxPrestige above 99999 mean no limit and print nothing;
		// otherwise the second argument of addFontTagRedOrGreen marks a violated limit, e.g.
		// prestige 40 against minPrestige 50 passes true.
		int minPrestige = lounge.getInt("minPrestige");
		int maxPrestige = lounge.getInt("maxPrestige");
		info1.setText(Html.fromHtml(
				(minPrestige==0 ? "" :
				getString(R.string.minPrestige)+": "+
				GUITools.addFontTagRedOrGreen(""+minPrestige, prestige < minPrestige))
				+" "+
				(maxPrestige>99999?"":
					getString(R.string.maxPrestige)+": "+
					GUITools.addFontTagRedOrGreen(""+maxPrestige, prestige > maxPrestige)
				)));
		
		TextView info2 = (TextView)v.findViewById(R.id.loungeinfo2);
		// Quality limits work the same way, with minQ of 1 or less and maxQ above 100 treated as
		// unbounded.
		int minQ = lounge.getInt("minQ");
		int maxQ = lounge.getInt("maxQ");
		info2.setText(Html.fromHtml(
				(minQ<=1 ? "" : 
					getString(R.string.minQ)+": "+
					GUITools.addFontTagRedOrGreen(""+minQ, teamQ < minQ)
				)+" "+
				(maxQ>100?"":
					getString(R.string.maxQ)+": "+
					GUITools.addFontTagRedOrGreen(""+maxQ, teamQ > maxQ)
				)));
		
		
		// With an empty botType the lounge shows how many home and away offers are waiting and
		// their waiting times in seconds.
		if (TextUtils.isEmpty(lounge.get("botType"))) {
			TextView info3 = (TextView)v.findViewById(R.id.loungeinfo3);		
			
			info3.setText(Html.fromHtml(
				getString(R.string.waiting)+": "+
				getString(R.string.home)+" "+
				GUITools.addFontTagHighlight(lounge.get("offerCountHome"))+" "+
				getString(R.string.away)+" "+
				GUITools.addFontTagHighlight(lounge.get("offerCountAway")))
			);
			
			TextView info4 = (TextView)v.findViewById(R.id.loungeinfo4);		
			
			info4.setText(Html.fromHtml(
				getString(R.string.waitingtime)+": "+
				getString(R.string.home)+" "+
				GUITools.addFontTagHighlight(lounge.get("waitTimeHome")+"s")+" "+
				getString(R.string.away)+" "+
				GUITools.addFontTagHighlight(lounge.get("waitTimeAway")+"s"))
			);
		} else {
			TextView info3 = (TextView)v.findViewById(R.id.loungeinfo3);
			info3.setText("");
			if (lounge.getInt("cost") > 0) info3.setText(Html.fromHtml(
				getString(R.string.cost)+": "+
				GUITools.addFontTagRed(GUITools.formatPrice(lounge.getInt("cost")))));
			
			// When both cost and reward are positive, the reward text replaces the cost text.
			if (lounge.getInt("reward") > 0) info3.setText(Html.fromHtml(
					getString(R.string.reward)+": "+
					//Slightly misusing addFontTagRedOrGreen to get the html colour tags
					GUITools.addFontTagRedOrGreen(GUITools.formatPrice(lounge.getInt("reward")), false)));
			
			TextView info4 = (TextView)v.findViewById(R.id.loungeinfo4);
			info4.setText("");
			if (!TextUtils.isEmpty(lounge.get("botType"))) {
				info4.setText(getString("lounge_bottype_info_"+lounge.get("botType").toLowerCase(Locale.ENGLISH)));
			}
		}
		v.findViewById(R.id.ButtonAway).setEnabled(true);
		v.findViewById(R.id.ButtonAway).setTag(lounge);
		v.findViewById(R.id.ButtonAway).setOnClickListener(listener);
		// Away is visible only when allowed and not onlyHome, home only when allowed and not
		// onlyAway; INVISIBLE keeps the row's layout.
		v.findViewById(R.id.ButtonAway).setVisibility(allowed(lounge)&&!lounge.getBoolean("onlyHome") ? View.VISIBLE : View.INVISIBLE);
		v.findViewById(R.id.ButtonHome).setEnabled(true);
		v.findViewById(R.id.ButtonHome).setTag(lounge);
		v.findViewById(R.id.ButtonHome).setOnClickListener(listener);
		v.findViewById(R.id.ButtonHome).setVisibility(!allowed(lounge)||lounge.getBoolean("onlyAway") ? View.INVISIBLE : View.VISIBLE);
		
		GUITools.setTypefaceByTag(v);
	}

	@Override
	public View createView(LayoutInflater inflater) {
		// The layout id is chosen by the caller through the constructor.
		View v = inflater.inflate(layoutId, null);
		
		fillView(v);
		return v;
	}
	
	/**
	 * Returns false as soon as one condition fails: not exactly 11 set-up players, a league match
	 * on teamDay, or a cost above the team's cash; only then does the game state decide from the
	 * lounge, prestige and quality.
	 */
	private boolean allowed(FriendlyLounge lounge) {
		if (MyPlayersHolder.getInstance().countSetupPlayers() != 11)return false;
		
		if (new KngCalendar(TournamentState.getInstance()).hasLeagueOnDay(teamDay)) return false;
		
		if (lounge.getInt("cost") > teamCash) return false;
		
	return GameState.getInstance().isFriendlyLoungeAllowed(lounge, prestige, teamQ);
	}
	
	
	

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;		
	}

}
