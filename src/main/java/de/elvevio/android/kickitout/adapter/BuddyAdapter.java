/*
 * Lists a team's buddies for a BuddyActivity and fills each row through BuddyViewProvider. One
 * click listener per row dispatches by view id to four actions. Remove asks first, deletes through
 * BuddiesCache in the background, then swaps in the reloaded list on the UI thread. Emblem opens
 * the buddy's team screen, play sends a friendly invite with a 20-second cooldown kept in the game
 * state, and chat opens the buddy chat. Count and rows always read mBuddies, not the superclass
 * storage, so they follow whatever setBuddies installed last.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BuddyActivity;
import de.elvevio.android.kickitout.OtherTeamActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.ui.BuddyViewProvider;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.Collections;
import java.util.List;

public class BuddyAdapter extends ArrayAdapter<TeamBuddy> {

    /**
     * Source for rows, count and items; the constructor stores the given list, or an empty list
     * when it is null.
     */
    private List<TeamBuddy> mBuddies;
    protected boolean blocked;
    private boolean showButtons = true;
    private boolean showCheckboxes = false;
    private BuddyActivity activity;
    /**
     * Bound to the main thread; invite results are shown through it.
     */
    private Handler handler = new Handler();

    public BuddyAdapter(Context context, int textViewResourceId, List<TeamBuddy> buddies) {
        super(context, textViewResourceId, buddies);
        if (buddies == null)
            mBuddies = Collections.emptyList();
        else
            mBuddies = buddies;
        // The context must be a BuddyActivity, as the cast fails for any other context.
        this.activity = (BuddyActivity) context;
    }

    /**
     * Also clears blocked. The remove flow calls this on the UI thread right before the
     * redraw.
     */
    public void setBuddies(List<TeamBuddy> buddies) {
        mBuddies = buddies;
        blocked = false;
    }

    public List<TeamBuddy> getBuddies() {
        return mBuddies;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated and scaled only once and then recycled; the typeface is reapplied on
        // every call.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.buddylistrow, null);

            GUITools.scaleViewAndChildren(convertView);
        }

        GUITools.setTypefaceByTag(convertView);

        // With no buddies the row is returned unfilled.
        if (mBuddies.size() == 0) {
            return convertView;
        }

        final TeamBuddy buddy = mBuddies.get(position);

        if (buddy == null) {
            return convertView;
        }
        // A single listener serves all buttons of the row and tells them apart by view id; the
        // row's buddy is captured as final for the background work.
        new BuddyViewProvider(activity.getTeam(), buddy, showCheckboxes, showButtons, new AnimatedButtonListener(
            activity, new View.OnClickListener() {

                public void onClick(View v) {
                    if (v.getId() == R.id.ButtonRemoveBuddy) {
                        DialogTools.showYesNoDialog(activity, activity.getString(R.string.reallyRemoveBuddy),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // Removal and reload run off the UI thread; only the list swap
                                    // and the redraw run on it.
                                    activity.executeInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            BuddiesCache.getInstance().removeBuddy(buddy.getBuddyId());
                                            final List<TeamBuddy> buddies = BuddiesCache.getInstance().getBuddies();

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setBuddies(buddies);
                                                    notifyDataSetChanged();
                                                }
                                            });

                                        }
                                    });

                                }
                            }, null);
                        return;
                    }

                    if (v.getId() == R.id.emblem) {

                        // The friend's team id is stored as a string under "teamIdFriend" and
                        // parsed to an int for the "teamId" extra.
                        int teamId = Integer.parseInt(buddy.get("teamIdFriend"));
                        Intent intent = new Intent(activity, OtherTeamActivity.class);
                        intent.putExtra("teamId", teamId);
                        activity.startActivity(intent);
                        return;

                    }
                    if (v.getId() == R.id.ButtonPlayBuddy) {
                        // An invite is allowed when none was sent yet (0) or the last was over
                        // 20000 ms ago; after an invite at t=100000, taps do nothing until
                        // t>120000.
                        if (activity.getGameState().lastBuddyInvite == 0 || activity.getGameState().lastBuddyInvite < System.currentTimeMillis()
                            - 1000 * 20) {
                            // The timestamp is set before the request starts, so a second tap
                            // during the request is already blocked.
                            activity.getGameState().lastBuddyInvite = System.currentTimeMillis();
                            BuddyAdapter.this.notifyDataSetChanged();

                            activity.executeInBackground(new Runnable() {

                                @Override
                                public void run() {
                                    int teamId = Integer.parseInt(buddy.get("teamIdFriend"));
                                    final Team otherTeam = activity.getOtherTeam(teamId);
                                    final int res = activity.inviteBuddyForFriendly(buddy.getBuddyId());

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A positive result from inviteBuddyForFriendly means
                                            // the invite went out.
                                            if (res > 0) {

                                                DialogTools.showBuddyInvitation(activity, otherTeam, true);
                                            } else {
                                                DialogTools.showWarning(activity,
                                                    activity.getString(R.string.warn_inviteBuddyForFriendlyFailed));
                                                // On failure the cooldown is reset to 0 so the user
                                                // can retry at once, and RELOAD_BUDDIES is queued.
                                                activity.getGameState().lastBuddyInvite = 0;
                                                EventMessageQueue.getInstance().enqueue(EventType.RELOAD_BUDDIES);
                                            }
                                        }
                                    });

                                }
                            });

                        }
                    }
                    if (v.getId() == R.id.ButtonChatBuddy) {
                        // The buddy's team id comes from the button's TAGKEY_TEAM tag, and the
                        // name comes from the cached team.
                        long buddyTeamId = (Long) v.getTag(R.id.TAGKEY_TEAM);
                        Team buddyTeam = TeamsCache.getInstance().getCachedTeam(buddyTeamId);
                        activity.showBuddyChat(buddyTeamId, buddyTeam.getName());
                    }
                }
            })).fillView(convertView);

        return convertView;
    }

    @Override
    public int getCount() {
        // Guards against setBuddies(null), which would otherwise make size() fail.
        if (mBuddies == null) {
            return 0;
        } else {
            return mBuddies.size();
        }
    }

    @Override
    public TeamBuddy getItem(int position) {
        return mBuddies.get(position);
    }

    public boolean isShowButtons() {
        return showButtons;
    }

    public void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
    }

    public void setShowCheckboxes(boolean showCheckBox) {
        this.showCheckboxes = showCheckBox;
    }

    public boolean isShowCheckboxes() {
        return this.showCheckboxes;
    }
}
