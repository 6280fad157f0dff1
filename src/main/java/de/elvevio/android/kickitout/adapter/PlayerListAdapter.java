/*
 * Lists a team's players filtered to one position and sorted, drawing each row through
 * PlayerViewProvider. setPlayers stores the full list and setPos builds mPlayersPos from it, which
 * getCount, getView, getPlayer and getItemId read. A new player list therefore shows only after
 * setPos has run. Listeners for row clicks and the training button, and a comparison position for
 * quality, are stored and handed to each row as it is filled.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlayerListAdapter extends ArrayAdapter<Player> {
	private int myRowResourceId;
	private List<Player> mPlayers;
	private BaseKickitoutActivity activity;
	private List<Player> mPlayersPos = new ArrayList<Player>();
	private Handler handler = new Handler();
	/**
	 * Passed to setPosForQ for every row; it stays null until setComparePos is called.
	 */
	private Vector2 comparePos = null;
	private View.OnClickListener trainingListener, clickListener;

	public PlayerListAdapter(Context context, int resourceId, List<Player> players) {
		super(context, resourceId, players);
		this.myRowResourceId = resourceId;
		this.mPlayers = players;
		this.activity = (BaseKickitoutActivity) context;
	}
	
	/**
	 * Synchronized so that two rebuilds cannot interleave on mPlayersPos. The value "ALL" keeps
	 * every player, and any other value keeps only players whose position string equals it.
	 */
	public synchronized void setPos(String pos, final Comparator<Player> comparator) {
		mPlayersPos.clear();
		
		for(Player aPlayer : mPlayers) {
			if(pos.equals("ALL") || pos.equals(aPlayer.getPlayerPosition())) 
				mPlayersPos.add(aPlayer);
		}
		Comparator<Player> usedComparator = comparator;
		if(usedComparator==null)
			usedComparator = new Comparator<Player>() {
				// A position's rank is its index in Settings.PLAYER_POSITIONS; an unknown position
				// gets -1 and so sorts first.
				private List<String> positions = Arrays.asList(Settings.PLAYER_POSITIONS);
				@Override
				public int compare(Player lhs, Player rhs) {
					// Example: ranks 2 and 0 give 2, so lhs sorts after rhs.
					int comp = positions.indexOf(lhs.getPlayerPosition()) - positions.indexOf(rhs.getPlayerPosition());
					if(comp==0) {
						// The reversed operands put higher quality first, then higher id.
						comp = rhs.getQ() - lhs.getQ();
						if(comp==0)
							comp = rhs.getId() - lhs.getId();
					}
					return comp;
				}
		};
		Collections.sort(mPlayersPos, usedComparator); // default: by position order, then by quality descending, then by id descending
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		// reuse the existing row view if there is one
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(myRowResourceId, null);
			GUITools.scaleViewAndChildren(convertView);
		}
		GUITools.setTypefaceByTag(convertView);
		
		// position indexes the filtered list, not the list given to the constructor.
		final Player aPlayer = mPlayersPos.get(position);
		if(aPlayer != null)	{
			fillPlayerIntoListrow(convertView, aPlayer, comparePos);
			// The row's tag carries the player id, or 0 for a null entry, for click handlers to
			// read.
			convertView.setTag(R.id.TAGKEY_PLAYER, aPlayer.getId());
		}
		else
			convertView.setTag(R.id.TAGKEY_PLAYER, 0);
		
		return convertView;
	}

	public void fillPlayerIntoListrow(View convertView, Player aPlayer, Vector2 comparePos) {
		// A new provider per bind means each row uses the comparePos and clickListener current at
		// draw time.
		PlayerViewProvider provider = new PlayerViewProvider(activity, activity.getTeam(), aPlayer, handler, false);
		provider.setPosForQ(comparePos);
		provider.setBig(false);
		provider.setListener(clickListener);
		provider.fillView(convertView);
		
		View training = convertView.findViewById(R.id.training);
		// Rows without a training view skip this step. Without a training listener the button is
		// disabled; with one, the Player object itself goes into the tag.
		if(training!=null){
			if(trainingListener != null) {
				training.setTag(R.id.TAGKEY_PLAYER, aPlayer);
				training.setEnabled(true);
				training.setOnClickListener(new AnimatedButtonListener(activity, trainingListener));
			} else {
				training.setEnabled(false);
			}
		}
	}
	

	@Override
	public int getCount() {
		return mPlayersPos.size();
	}
	
	public Player getPlayer(int position) {
		return mPlayersPos.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Row ids are player ids, not list positions.
		return mPlayersPos.get(position).getId();
	}
	
	/**
	 * Does not rebuild the filtered list; call setPos afterwards.
	 */
	public void setPlayers(List<Player> players) {
		this.mPlayers = players;
	}
	
	public void setComparePos(Vector2 comparePos) {
		this.comparePos = comparePos;
	}
	
	public void setTrainingListener(View.OnClickListener listener) {
		this.trainingListener = listener;
	}
	
	public void setClickListener(View.OnClickListener lis) {
		this.clickListener = lis;
	}

}
