/*
 * Shows the academy screen: a row with the team's Rookie Point count and a list of Rookie
 * Contracts from the cached inventory. update() reads the cache, pings the Academy item when the
 * team owns one and stores the point count in rookiePointCount. updateUI() then rebuilds the
 * Rookie Point row from that count and filters the contract list. Tapping a tagged row opens the
 * contract dialog with the current talent count, and certain notifications trigger updateAsync()
 * to refresh.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.InventoryAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

public class AcademyActivity extends BaseKickitoutActivity {

	private List<InventoryEntity> inventory;
	private boolean firstUpdate;
	private Handler handler = new Handler();
	private InventoryAdapter adapter;
	private int rookiePointCount;
	private int rookieTalents = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.academy);
		firstUpdate = true;

	}

	@Override
	protected void update() {
		// The whole inventory is stored here, and updateUI() later filters it down to contracts.
		inventory = CachedInventory.getInstance().getInventory();

		InventoryEntity attendanceRegister = CachedInventory.getInstance().findInventoryEntityByType("Academy");
		// The Academy item is only activated when the team owns one, and events are polled right
		// after it so that results of the ping are handled in this same update.
		if (attendanceRegister != null) {
			Log.d("KiO", "ping academy...");
			activateInventoryEntity(attendanceRegister, 0, false, "");

			pollAndHandleEventsNow();
		}

		// The count is stored in a field because updateUI() reads it, not the cache.
		int rookiePoints = CachedInventory.getInstance().countInventoryEntityByType("Rookie Point");
		rookiePointCount = rookiePoints;

		super.update();
	}

	@Override
	public void updateUI() {
		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		container.removeAllViews();
		// Because a root is passed, inflate attaches the row to the container and returns the
		// container itself, so the lookups below search the container, which holds only this row.
		View rookiePointView = getLayoutInflater().inflate(R.layout.inventoryrow, container);

		// With points, the explanatory hint is hidden and the Rookie Point item is tagged so a tap
		// can open the dialog; with none, the hint is shown, nothing is tagged and the amount
		// shows 0.
		if (rookiePointCount > 0) {
			rookieTalents = rookiePointCount;
			vanishView(R.id.rookiePointInfo);
			InventoryEntity rookiePointIE = CachedInventory.getInstance().findInventoryEntityByType("Rookie Point");
			rookiePointView.setTag(R.id.TAGKEY_ITEM, rookiePointIE);
		} else {
			rookieTalents = 0;
			showView(R.id.rookiePointInfo);
		}

		TextView tvName = (TextView) rookiePointView.findViewById(R.id.TextViewInventoryName);
		ImageView ivIcon = (ImageView) rookiePointView.findViewById(R.id.ImageViewInventory);

		tvName.setText(R.string.rookie_point);
		ivIcon.setImageResource(R.drawable.rookie_point);

		TextView tvInfo = (TextView) rookiePointView.findViewById(R.id.amount);
		tvInfo.setText(Integer.toString(rookieTalents));
		GUITools.setTypefaceByTag(rookiePointView);

		List<InventoryEntity> filteredInventory = new ArrayList<InventoryEntity>();
		adapter = new InventoryAdapter(this, R.layout.inventoryrow, filteredInventory);
		adapter.setInventoryEntities(inventory);
		adapter.setCurrentFilter("contracts");
		// Only items of type "Rookie Contract" that have a non-empty name pass, so getCount()
		// below is the number of usable contracts.
		adapter.setInventoryFilter((type, name, rarity) -> "Rookie Contract".equals(type) && !TextUtils.isEmpty(name));

		if (adapter.getCount() > 0) {
			fillTextView(R.id.contract_info, getString(R.string.academy_choose_info));
		} else {
			fillTextView(R.id.contract_info, getString(R.string.academy_no_contract));
		}

		setListAdapter(adapter);
		adapter.notifyDataSetChanged();

		firstUpdate = false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Rows without an InventoryEntity tag are ignored.
		if (v.getTag(R.id.TAGKEY_ITEM) != null) {

			// The dialog gets the talent count from the last updateUI() and the team prestige, and
			// it refreshes the screen through its callback.
			DialogTools.showRookieContractDialog(this, (InventoryEntity) v.getTag(R.id.TAGKEY_ITEM), rookieTalents, new Runnable() {
				@Override
				public void run() {
					updateAsync();
				}
			}, getTeam().getPrestige());

		}
	}

	@Override
	protected void onNotificationMessage(Message msg) {
		if (msg.what == EventType.NEW_ITEM || msg.what == EventType.NEW_ITEM_EXT || msg.what == EventType.RELOAD_TEAM || msg.what == EventType.RELOAD_INVENTORY) {
			updateAsync();
		}
		super.onNotificationMessage(msg);
	}
}
