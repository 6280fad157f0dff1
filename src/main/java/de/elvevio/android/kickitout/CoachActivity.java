/*
 * Shows the team's coach, its pullover state and the list of coach actions, and closes itself when
 * no coach is found. onCreate sets up the action adapter from the cached inventory and the intent
 * extras. update looks up the coach in CachedInventory and stores the coach, pullover flag and
 * action point entity in fields that updateUI reads to fill the views. Notifications about new
 * items or reloaded team or inventory reset CoachActionsHolder and start a fresh async update.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.CoachActionAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;

import java.util.List;

public class CoachActivity extends BaseKickitoutActivity {

	private CoachActionAdapter adapter;
	private boolean hasActivePullover;
	private InventoryEntity ieCoachActionPoints;
	private Handler handler = new Handler();

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.coach);
		adapter = new CoachActionAdapter(this,R.layout.coachactionrow);
		adapter.setLearned(true);
		adapter.setAvailableCourseCount(CachedInventory.getInstance().countInventoryEntityByType("Coach Course"));
		adapter.setPlanned(this.getIntent().getBooleanExtra("planned", false));
		// The "match" extra falls back to the current match's id, or to 0 when there is no current
		// match.
		adapter.setMatchId(this.getIntent().getLongExtra("match", gameState.getCurrentMatch()==null?0:gameState.getCurrentMatch().getId()));
		setListAdapter(adapter);
	}
	

	@Override
	protected void update() {
		
		// A null result means there is no coach, and the activity closes.
		InventoryEntity coach = CachedInventory.getInstance().findInventoryEntityByType("Coach");
		if (coach != null){
			// Only outside isKng mode is the coach entity activated and events polled right away,
			// before pullover state and action points are read from the cache.
			if (!isKng()){
    			Log.d("KiO", "ping coach...");
    			activateInventoryEntity(coach, 0, false, "");
    			this.pollAndHandleEventsNow();
			}
			hasActivePullover = CachedInventory.getInstance().hasActivePullover();
			ieCoachActionPoints = CachedInventory.getInstance().findInventoryEntityByType("Coach Action Point");
		} else {
			Log.d("KiO", "no coach or fired");
			// finish is posted to the handler, which was created along with the activity and so
			// runs it on that activity's thread even when update runs elsewhere.
			handler.post(() -> {
                finish();
            });
		}
		// Set even when null, so updateUI's null check sees the missing coach and finishes.
		adapter.setCoach(coach);
		
		super.update();
	}
	
	
	@Override
	protected void updateUI() {
		
		if (adapter.getCoach() ==null){
			Log.d("KiO", "no coach");
			finish();
			return;
		}
		
		this.updateActions();

		ImageView ivCoach = (ImageView) findViewById(R.id.coach);
		InventoryItemVisualizer iv = new InventoryItemVisualizer(this, adapter.getCoach());
		
		iv.fillWithInventoryEntity((TextView) findViewById(R.id.title),
				ivCoach, (TextView) findViewById(R.id.coach_descr), null,
				null, true);
		

		
		if (hasActivePullover){
			showView(R.id.coach_pullover_info);
			showView(R.id.coach_pullover);
		} else {
			vanishView(R.id.coach_pullover_info);
			vanishView(R.id.coach_pullover);
		}
		
		// The container is emptied first so that repeated updateUI calls don't stack summary rows;
		// inflate with a root attaches the layout and returns the container, which the lookups
		// below then search.
		ViewGroup container = (ViewGroup) super.findViewById(R.id.container);
		container.removeAllViews();
		
		View actionView = this.getLayoutInflater().inflate(R.layout.coach_action, container);
		
		TextView tvTitle = (TextView) actionView.findViewById(R.id.TextViewInventoryName);
		ImageView ivInventory = (ImageView) actionView.findViewById(R.id.ImageViewInventory);
		TextView tvAmount = (TextView) actionView.findViewById(R.id.amount);
		
		GUITools.scaleViewAndChildren(tvTitle);
		
		adapter.setCap(0);
		// In isKng mode the row counts "Coach Course" items, otherwise it shows the action point
		// entity, which is stored as the view's tag.
		if (isKng()) {
			tvTitle.setText(R.string.coach_course);
			ivInventory.setImageResource(R.drawable.coach_course);
			tvAmount.setText(Integer.toString(CachedInventory.getInstance().countInventoryEntityByType("Coach Course")));
		} else{
			tvTitle.setText(R.string.coach_action_point);
			ivInventory.setImageResource(R.drawable.coach_action_point);
			actionView.setTag(R.id.TAGKEY_ITEM, ieCoachActionPoints);
			tvAmount.setText(Integer.toString(0));
		}
		
		
		GUITools.setTypefaceByTag(actionView);
		
		super.updateUI();
	}
	
	/**
	 * In isKng mode the adapter gets all coach actions, otherwise the available ones for argument
	 * 0. Both posts go to the same handler queue in order, so setCoachActions runs before
	 * notifyDataSetChanged.
	 */
	private void updateActions(){
		// The action list is built in the background. Setting it and the change notification are
		// posted back to the handler's thread.
		this.executeInBackground(() -> {
            if (isKng()){
                final List<CoachAction> actions = getAllCoachActions();
                handler.post(() -> adapter.setCoachActions(actions));
            } else {
                final List<CoachAction> actions = getAvailableCoachActions(0);
                handler.post(() -> adapter.setCoachActions(actions));
            }
            handler.post(() -> {
                adapter.notifyDataSetChanged();
            });
        });
	}

	@Override
	protected void onNotificationMessage(Message msg) {
		// Only these four event types change what a coach can do, so only they trigger a refresh.
		if (msg.what == EventType.NEW_ITEM || msg.what == EventType.NEW_ITEM_EXT || msg.what == EventType.RELOAD_TEAM || msg.what == EventType.RELOAD_INVENTORY){
			// The holder is reset before the async update so that the update rebuilds the actions
			// rather than reusing the old ones.
			CoachActionsHolder.getInstance().reset();
			this.updateAsync();
		}
		super.onNotificationMessage(msg);
	}
}
