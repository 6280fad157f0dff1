/*
 * Shows the league table for one tournament, and optionally one division, in a list whose rows
 * open the tapped team's details. The tournament id and the division come from the starting
 * intent. update loads the table, then updateUI hands it to the adapter and hides the progress
 * bar, so row positions match the table field. A click on a row or on a row's emblem opens
 * OtherTeamActivity for that team.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.TableAdapter;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.TableEntry;

import java.util.List;

public class TableActivity extends BaseKickitoutActivity implements View.OnClickListener {

	private Handler handler = new Handler();
	private List<TableEntry> table;

	private int tournamentId = 0;

	private TableAdapter adapter;

	/**
	 * Stays 0 when the intent carries no division extra.
	 */
	private int division = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (intent != null && intent.getExtras() != null) {
			// When extras are present, id must be an Integer extra, because it is unboxed into an
			// int.
			tournamentId = (Integer) intent.getExtras().get("id");
			Integer d = (Integer) intent.getExtras().get("division");
			if (d != null)
				division = d.intValue();
			else
				division = 0;
		}

		setContentView(R.layout.leaguetable);

		ListView table = (ListView) findViewById(R.id.ListViewTable);
		// The activity is passed as the click listener so taps on row emblems reach onClick below.
		adapter = new TableAdapter(this, R.layout.tablelistrow, this);
		adapter.setDivision(division);
		table.setAdapter(adapter);
		table.setOnItemClickListener(this);
		TextView tv = (TextView)findViewById(R.id.TextViewTableHeader);
	}

	@Override
	protected void update() {
		// Fetches the table into the field before super.update(), so updateUI reads the freshly
		// loaded list.
		table = getTable(tournamentId);

		super.update();
	}

	@Override
	protected void updateUI() {
		adapter.setTable(table);
		adapter.notifyDataSetChanged();

		findViewById(R.id.ProgressBar).setVisibility(View.GONE);

		super.updateUI();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Intent intent = new Intent(this, OtherTeamActivity.class);
		// Relies on list positions matching the table that updateUI set on the adapter.
		intent.putExtra("teamId", table.get(position).getTeamId());
		startActivity(intent);
	}
	
	@Override
	protected void onNotificationMessage(Message msg) {
		// Cached team data changed but the table did not, so rows are only redrawn, with no new
		// fetch.
		if(msg.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
			adapter.notifyDataSetChanged();
		} else
			super.onNotificationMessage(msg);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.emblem:
				Intent intent = new Intent(this, OtherTeamActivity.class);
				// The team id is read from the emblem's tag under TAGKEY_TEAM and must be an
				// Integer.
				intent.putExtra("teamId", (Integer)v.getTag(R.id.TAGKEY_TEAM));
				startActivity(intent);
				break;
	
			default:
				break;
		}		
	}
	

}
