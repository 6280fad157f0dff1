/*
 * Lists coach actions and handles taps, which either learn an action with a Coach Course from the
 * inventory or activate it for a match. A tap disables its button and runs the server call in the
 * background under a progress dialog showing the action's drawable. Results are written back on
 * the UI thread. Per-match use counts in GameState are checked against
 * totalNumberOfAvailableActions. usedActions marks rows as used until the next
 * notifyDataSetChanged on this adapter clears it.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.ui.CoachActionViewProvider;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class CoachActionAdapter extends ArrayAdapter<CoachAction> {

    private final BaseKickitoutActivity activity;
    private final int resId;
    private List<CoachAction> coachActions = Collections.emptyList();
    private InventoryEntity coach;
    private int cap;
    private boolean planned;
    private long matchId;
    private boolean learned;
    private int availableCourseCount;
    /**
     * Holds actions activated since the last refresh through this adapter's notifyDataSetChanged,
     * which empties it.
     */
    private Collection<CoachAction> usedActions = new HashSet<>();
    private int totalNumberOfAvailableActions = 9999;

    public CoachActionAdapter(Context context, int resId) {
        super(context, resId);
        this.activity = (BaseKickitoutActivity) context;
        this.resId = resId;
    }

    @Override
    public int getCount() {
        return coachActions.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        new View(activity);
        if (convertView == null) {

            convertView = activity.getLayoutInflater().inflate(resId, null);

            GUITools.scaleViewAndChildren(convertView);
        }

        if (coachActions.isEmpty())
            return convertView;

        final CoachAction action = coachActions.get(position);

        fillView(convertView, action, new View.OnClickListener() {

            public void onClick(View view) {
                // Disabled at once so a second tap cannot start another request.
                view.setEnabled(false);

                // The dialog's icon is looked up by name as "coach_action_" plus the action id, so
                // id 3 uses coach_action_3.
                DialogTools.executeInBackgroundWithDialog(activity, DialogTools
                    .createCoachActionProgressDialog(activity,
                    activity.getResources().getIdentifier("coach_action_" + action.getId(), "drawable", "de.elvevio.android.kickngoal")), new Runnable() {
                    public void run() {
                        // In learning mode with courses left, the Coach Course entity is used for
                        // this action; on success all actions are reloaded and shown. This path
                        // always returns, so learning never goes on to match use.
                        if (learned && availableCourseCount > 0) {
                            InventoryEntity course = CachedInventory.getInstance().findInventoryEntityByType(
                                "Coach Course");
                            if (activity.activateInventoryEntity(course, 0, true,
                                action.getId()) > 0) {
                                List<CoachAction> allActions = activity.getAllCoachActions();
                                activity.runOnUiThread(() -> {
                                    coachActions = allActions;
                                    DialogTools.showDialog(activity, R.string.coachLearned, R.drawable.coach_course);
                                    notifyDataSetChanged();
                                });
                            }
                            return;
                        }

                        // Number of actions already used in this match, from GameState; a missing
                        // entry counts as 0.
                        Integer nUsed = GameState.getInstance().getUsedCoachActions().get(matchId);
                        if (nUsed == null)
                            nUsed = 0;

                        // Nothing happens if the action was already used since the last refresh,
                        // if no slots remain (total 3, used 3 gives 0), or if the action is not
                        // usable.
                        if (usedActions.contains(action))
                            return;
                        else if (totalNumberOfAvailableActions - nUsed <= 0)
                            return;
                        else if (!action.isUsable())
                            return;

                        // A positive response means the action was activated.
                        int response = activity.activateCoachAction(action.getId(), matchId, false);

                        if (response > 0) {
                            // With matchId 0 the actions are reloaded from CoachActionsHolder.
                            // Otherwise, only when isKng() holds, the action is made unusable and
                            // the match's count in GameState goes up by one.
                            if (matchId == 0)
                                updateCoachActions();
                            else if (activity.isKng()) {
                                action.setUnusable();
                                GameState.getInstance().getUsedCoachActions().put(matchId, nUsed + 1);
                            }
                            usedActions.add(action);
                            // Calls the superclass refresh directly because the override would
                            // clear usedActions, and the row must keep showing as used.
                            activity.runOnUiThread(()->CoachActionAdapter.super.notifyDataSetChanged());
                        }
                    }
                });
            }
        });

        // Used rows hide the use control and show the used marker.
        if (usedActions.contains(action)) {
            convertView.findViewById(R.id.use).setVisibility(View.GONE);
            convertView.findViewById(R.id.used).setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Runs on the background thread: the update happens there, and only the list swap is posted to
     * the UI thread.
     */
    private void updateCoachActions() {
        try {
            CoachActionsHolder.getInstance().update();
            // the list shown follows the reloaded actions (set on the UI thread, before the refresh)
            activity.runOnUiThread(() -> coachActions = CoachActionsHolder.getInstance().getCached());
        } catch (ConnectivityException e) {
            Log.w("KiO", "could not update coach actions", e);
        }
    }

    public void fillView(View view, CoachAction coachAction, View.OnClickListener listener) {

        // When the match has no slots left, cap is forced to 0 before the provider gets it; total
        // 2 with 2 used gives cap 0.
        Integer nUsed = GameState.getInstance().getUsedCoachActions().get(matchId);
        if (nUsed == null)
            nUsed = 0;

        if (totalNumberOfAvailableActions - nUsed <= 0)
            this.cap = 0;

        new CoachActionViewProvider(coachAction, planned, learned, coach, listener, cap, matchId,
            availableCourseCount).fillView(view);
    }

    public List<CoachAction> getCoachActions() {
        return coachActions;
    }

    public void setCoachActions(List<CoachAction> coachActions) {
        this.coachActions = coachActions;
        Log.i("KiOTiming", "coachactions in adapter: " + coachActions.size());
    }

    public void setCap(int cap) {
        this.cap = cap;
    }

    public void setCoach(InventoryEntity coach) {
        this.coach = coach;
    }

    public void setPlanned(boolean planned) {
        this.planned = planned;
    }

    public void setMatchId(long matchId) {
        this.matchId = matchId;
    }

    public void setAvailableCourseCount(int availableCourseCount) {
        this.availableCourseCount = availableCourseCount;
    }

    public InventoryEntity getCoach() {
        return coach;
    }

    public void setLearned(boolean learned) {
        this.learned = learned;
    }

    public Collection<CoachAction> getUsedActions() {
        return this.usedActions;
    }

    public void setTotalNumberOfAvailableActions(int totalNumberOfAvailableActions) {
        this.totalNumberOfAvailableActions = totalNumberOfAvailableActions;
    }

    @Override
    public void notifyDataSetChanged() {
        // Every refresh through this method empties usedActions, including the one after learning
        // an action.
        usedActions.clear();
        Log.i("KiOTiming", "CoachActionAdapter.notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

}
