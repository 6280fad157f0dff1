/*
 * Shows a tournament's teams as rows with name, capped strength and emblem, and tapping the name
 * or the emblem asks the activity to show that team. alreadyKnownTeams records which team ids have
 * been drawn, so each team's TeamsCache entry is purged only the first time the team appears in
 * this adapter. The context given to the constructor is cast to BaseKickitoutActivity, so it must
 * be one. The name colour marks the user's own team, teams of the same clan and all others.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParticipantsAdapter extends ArrayAdapter<Team> {
	
	private final int resId;
	private List<Team> participants;
	private BaseKickitoutActivity activity;
	private Handler handler = new Handler();
	/**
	 * Upper bound on the strength shown in a row; higher values are clipped to it.
	 */
	private int tournamentMaxStrength;
	/**
	 * Team ids already drawn; ids are only ever added here, so each id triggers one purge.
	 */
	private List<Integer> alreadyKnownTeams = new ArrayList<Integer>();

	public ParticipantsAdapter(Context context, int resource, List<Team> participants, int tournamentMaxStrength) {
		super(context, resource, participants);
		this.resId = resource;
		this.tournamentMaxStrength = tournamentMaxStrength;
		// A null list is replaced with an empty one, so the field itself never starts as null.
		if(participants==null) 
			this.participants = Collections.emptyList();
		else
			this.participants = participants;
		this.activity = (BaseKickitoutActivity) context;
	}
	
	/**
	 * Replaces the list without calling notifyDataSetChanged, so callers must refresh the view
	 * themselves.
	 */
	public void setBuddies(List<Team> participants) {
		this.participants = participants;
	}
	
	public List<Team> getParticipants() {
		return participants;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// reuse the existing row view if there is one
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resId, null);
			GUITools.scaleViewAndChildren(convertView);
		}
		// With no participants the row is returned unfilled.
		if(participants.size()==0)
			return convertView;
		
		final Team team = participants.get(position);
		
		// drop cached team data the first time a team is shown
		if(!alreadyKnownTeams.contains(team.getId())) {
			TeamsCache.getInstance().purge(team.getId());
			alreadyKnownTeams.add(team.getId());
		}
		
		TextView teamName = ((TextView)convertView.findViewById(R.id.team));
		teamName.setText(team.getName());
		// This is an identity comparison: only the very Team object held by the activity is
		// highlighted, not an equal copy. The clan colour applies only when both clan names are
		// equal and non-empty.
		if(team==activity.getTeam())
			teamName.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
		else if(!TextUtils.isEmpty(team.getClan()) && TextUtils.equals(team.getClan(), activity.getTeam().getClan()))
			teamName.setTextColor(activity.getResources().getColor(R.color.kio_clan_team));
		else 
			teamName.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
		// The team id travels in the tag so the click listener knows which team to open.
		teamName.setTag(R.id.TAGKEY_TEAM, team.getId());
		teamName.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showOtherTeam((Integer) v.getTag(R.id.TAGKEY_TEAM));
			}
		});
		
		TextView qView = ((TextView)convertView.findViewById(R.id.q));
		int q = team.getQ();
		// Example: a q of 87 with a maximum of 80 is shown as 80.
		if(q>tournamentMaxStrength) q = tournamentMaxStrength;
		qView.setText(Integer.toString(q));
		
		EmblemView emblemView = ((EmblemView)convertView.findViewById(R.id.emblem));
		activity.initEmblemWithTeam(team, emblemView, false);
		
		GUITools.setTypefaceByTag(convertView);
		
		emblemView.setTag(R.id.TAGKEY_TEAM, team.getId());
		// Unlike the name's listener, the emblem's listener is wrapped in AnimatedButtonListener.
		emblemView.setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.showOtherTeam((Integer) v.getTag(R.id.TAGKEY_TEAM));
				
			}
		}));
		
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		if(participants == null) return 0;
		return participants.size();
	}
	
	@Override
	public Team getItem(int position) {
		return participants.get(position);
	}

	public void setTournamentMaxStrength(int tournamentMaxStrength) {
		this.tournamentMaxStrength = tournamentMaxStrength;
	}

}
