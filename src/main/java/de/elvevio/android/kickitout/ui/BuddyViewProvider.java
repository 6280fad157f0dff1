/*
 * Fills an inflated buddy row: the team name, a "buddies since" line with an online marker, the
 * emblem, an optional selection checkbox, the flag and three buttons. The emblem and every button
 * carry the buddy's team id under TAGKEY_TEAM and share one click listener, which reads that tag
 * to tell rows apart. The checkbox keeps its state in the BuddiesCache singleton. The play button
 * is enabled only when game state, squad size, invite timing and coach actions all allow a
 * friendly.
 */
package de.elvevio.android.kickitout.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.tools.GUITools;

import java.util.Date;

public class BuddyViewProvider extends ViewProvider {

    private final Team myTeam;
    private TeamBuddy buddy;
    private boolean showCheckbox;
    private boolean showButtons;
    private View.OnClickListener listener;

	public BuddyViewProvider(Team myTeam, TeamBuddy buddy, boolean showCheckbox, boolean showButtons,View.OnClickListener listener) {
		super();
        this.myTeam=myTeam;
        this.buddy = buddy;
        this.showCheckbox=showCheckbox;
        this.showButtons = showButtons;
        this.listener = listener;
	}

	public View createView(LayoutInflater inflater) {
		throw new IllegalStateException("this class cannot create a view");
	}

	public void fillView(View v) {
		GUITools.setTypefaceByTag(v);

		long teamId = buddy.getBuddyId();
        ((TextView) v.findViewById(R.id.buddyteamname)).setText(buddy.getBuddyTeamName());
        TextView infoLine = (TextView) v.findViewById(R.id.buddyinfoline);
		// "started" is parsed as epoch milliseconds, so a missing or non-numeric value throws
		// here.
		infoLine.setText(getString(R.string.buddiesSince) + ": " + new Date(Long.parseLong(buddy.get("started"))).toLocaleString());
        // parseBoolean yields false for null or any text other than "true" in any case.
        boolean buddyOnline = Boolean.parseBoolean(buddy.get("friendOnline"));
        if (buddyOnline){
            infoLine.setText(infoLine.getText() + " (online)");
        }
        EmblemView viewImage = (EmblemView) v.findViewById(R.id.emblem);
        viewImage.setOnClickListener(listener);
        viewImage.loadEmblemForTeamAsync(teamId);
        viewImage.setTag(R.id.TAGKEY_TEAM,teamId);
        CheckBox chb = (CheckBox)v.findViewById(R.id.checkbox);
        chb.setVisibility(showCheckbox?View.VISIBLE:View.GONE);
        // The checkbox listener reads the buddy from the view's tag, which is set after it, not
        // from the field.
        if (showCheckbox){
        	chb.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v2){
                	TeamBuddy teamBuddy = (TeamBuddy)v2.getTag();
                	if (((CheckBox)v2).isChecked()){
                		// If the cache refuses another selection, the click is undone by
                		// unchecking the box again.
                		if (BuddiesCache.getInstance().canCheckAnother()){
                			BuddiesCache.getInstance().checkBuddy((int)teamBuddy.getBuddyId());
                		}else{
                			((CheckBox)v2).setChecked(false);
                		}
                	}else{
                		BuddiesCache.getInstance().uncheckBuddy((int)teamBuddy.getBuddyId());
                	}
                }
            });
            // Reading the state back from the cache means a redrawn row shows the stored
            // selection. The buddy id is narrowed to int, as the cache calls expect.
            chb.setChecked(BuddiesCache.getInstance().isBuddyChecked((int)buddy.getBuddyId()));
            chb.setTag(buddy);
        }
        String flag = buddy.get("countryCode");
        if (flag != null){
    		ImageView viewFlag = (ImageView) v.findViewById(R.id.ImageViewFlag);
    		viewFlag.setImageDrawable(getDrawable(flag));
        }
        View btn = v.findViewById(R.id.ButtonRemoveBuddy);
        btn.setVisibility(showButtons?View.VISIBLE:View.GONE);
        btn.setTag(R.id.TAGKEY_TEAM,teamId);
        btn.setOnClickListener(listener);
        btn = v.findViewById(R.id.ButtonPlayBuddy);
        // The squad counts as complete only with exactly 11 set-up players.
        boolean isSquareComplete = MyPlayersHolder.getInstance().countSetupPlayers()==11;
        btn.setVisibility(showButtons?View.VISIBLE:View.GONE);
        if (!CoachActionsHolder.getInstance().hasAnyAllowed()){
        	btn.setEnabled(false);
        }
        btn.setTag(R.id.TAGKEY_TEAM, teamId);
        GameState gs = GameState.getInstance();
        boolean locked = true;
        // The play button unlocks only when all of these hold: the buddy is online, no league
        // friendly lock minutes remain, there is no current match or it is already played, no
        // friendly is being offered, the squad is complete, and at least 20 seconds (20*1000 ms)
        // have passed since the last buddy invite. Example: a last invite at 100000 ms and a
        // current time of 115000 ms stay locked until 120000.
        if ((buddyOnline)
        		&&
        		gs.getLeagueFriendlyLockMinutes()<=0
        		&&
        		(gs.getCurrentMatch() == null || gs.getCurrentMatch().isPlayed())
        		&&
        		!gs.isCurrentlyOfferingFriendly()
        		&&
        		isSquareComplete
        		&&
        		gs.lastBuddyInvite+(20*1000) <= System.currentTimeMillis()
        	){
        	locked = false;
        }
        // Any unlock is still overridden when no coach action is allowed, which matches the
        // earlier disable.
        btn.setEnabled(!locked && CoachActionsHolder.getInstance().hasAnyAllowed());
        if (!locked){
        	btn.setOnClickListener(listener);
        }
        
        //chat
        boolean newChat = gs.getNewBuddyChats().contains(buddy.getBuddyId());
        btn = v.findViewById(R.id.ButtonChatBuddy);
        ((ImageButton)btn).setImageResource(newChat?R.drawable.btn_buddy_chat_new:R.drawable.btn_buddy_chat);
        btn.setTag(R.id.TAGKEY_TEAM, teamId);
        btn.setOnClickListener(listener);
	}
}
