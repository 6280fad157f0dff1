/*
 * Displays league table entries and hands each row's content to TableEntryViewProvider. The
 * provider receives the current team, the row position, the division, the last place that
 * qualifies for the higher division and one shared click listener. setDivision refreshes the list,
 * but setTable and setLastHigherDivisionQualifierPlace do not, so after those the caller must
 * notify.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.ui.TableEntryViewProvider;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

public class TableAdapter extends ArrayAdapter<TableEntry> {

	private BaseKickitoutActivity activity;

	private List<TableEntry> table = new ArrayList<TableEntry>();
	private int division = 0;
	private View.OnClickListener onClickListener;
	/**
	 * Passed to every row's provider. It defaults to place 4 until a caller changes it.
	 */
	private int lastHigherDivisionQualifierPlace = 4;
	
	public TableAdapter(Context context, int textViewResourceId, View.OnClickListener onClickListener) {
		// No list is passed to super, so all counting and lookup go through the table field.
		super(context, textViewResourceId);
		this.activity = (BaseKickitoutActivity) context;
		this.onClickListener = onClickListener;
	}
	
	public int getDivision() {
		return division;
	}
	
	public void setDivision(int division) {
		this.division=division;
		notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = new View(activity); 
	    if(convertView==null){
		    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = inflater.inflate(R.layout.tablelistrow, null);
			// Scaling and typeface are applied only to newly inflated rows.
			GUITools.scaleViewAndChildren(convertView);
			GUITools.setTypefaceByTag(convertView);
	    }
		
		TableEntry te = table.get(position);
		if (te != null) {
			// A new provider is built on every bind. Its position argument is the row index in the
			// current list.
			TableEntryViewProvider provider  = new TableEntryViewProvider(activity.getTeam(), position, division, lastHigherDivisionQualifierPlace, te, onClickListener);
			provider.fillView(convertView);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		// A null table counts as empty.
		if (table==null) {
			return 0;
		} else {
			return table.size();
		}
	}

	public List<TableEntry> getTable() {
		return table;
	}

	public void setTable(List<TableEntry> table) {
		this.table = table;
	}

	public void setLastHigherDivisionQualifierPlace(int lastHigherDivisionQualifierPlace) {
		this.lastHigherDivisionQualifierPlace = lastHigherDivisionQualifierPlace;
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

}
