/*
 * Renders player search results as rows showing name, age, position, owning team, quality, feet,
 * class badge, face and flag. setPlayers swaps the list and refreshes it, and setListener supplies
 * the row click handler, which can read the player id and the Player object from the row's tags.
 * Players whose team name is the ANONYMOUS marker get a red exclusive-offer label and an
 * unclickable row. Every row is inflated from scoutlistrow, whatever resource the constructor
 * received.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.view.QualityView;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;

import java.util.List;
import java.util.Locale;

public class PlayerSearchListAdapter extends ArrayAdapter<Player> {
	private List<Player> mPlayers;
	private BaseKickitoutActivity activity;
	private Handler handler = new Handler();
	private View.OnClickListener listener;
	
	public PlayerSearchListAdapter(Context context, int resource, List<Player> scoutlistPlayers) {
		super(context, resource, scoutlistPlayers);
		this.mPlayers = scoutlistPlayers;
		this.activity = (BaseKickitoutActivity) context;
	}
	
	public void setPlayers(List<Player> list) {
		mPlayers = list;
		notifyDataSetChanged();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = new View(activity);
		// reuse the existing row view if there is one
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.scoutlistrow, null);
			GUITools.scaleViewAndChildren(view);
		} else view = convertView;
		GUITools.setTypefaceByTag(view);
		
		final Player aPlayer = mPlayers.get(position);
		if(aPlayer != null)	{
			TextView textView = ((TextView)view.findViewById(R.id.playerheader));
			if(textView != null) {
				String name = aPlayer.get("firstname");
				String playerName = null;
				// Example: name N, first name Fin and age 24 give "N, F. (24)"; without a first
				// name the result is "N. (24)".
				if(name != null && name.length()>0)
					playerName = aPlayer.get("name")+", "+aPlayer.get("firstname").substring(0,1)+". ("+aPlayer.get("age")+")";
				else
					playerName = aPlayer.get("name")+". ("+aPlayer.get("age")+")";
				
				String specialist = activity.getPlayerSpecialist(aPlayer);
				if (!TextUtils.isEmpty(specialist)) {
					// Only the first three characters of the specialist label are added,
					// highlighted, so a non-empty label needs at least three characters.
					playerName += " " + GUITools.addFontTagHighlight(specialist.substring(0, 3));
				}
				
				textView.setText(Html.fromHtml(playerName));

				// The position abbreviation is looked up by a lowercased key, and Locale.ENGLISH
				// keeps the lowercasing independent of the device language.
				String addinfo = activity.getString("shortPos_" + aPlayer.getPlayerPosition().toLowerCase(Locale.ENGLISH));
				// The team name is appended only when it is present and is not the literal string
				// "null".
				if(aPlayer.get("teamName")!=null && !"null".equals(aPlayer.get("teamName"))) {
					addinfo += ", ";
					if ("ANONYMOUS".equals(aPlayer.get("teamName"))) {
						addinfo += GUITools.addFontTagRed(activity.getString(R.string.exclusive_offer));
					} else {
						addinfo += aPlayer.get("teamName");
					}
				}

				TextView addinfoView = ((TextView) view.findViewById(R.id.playeraddinfo));
				addinfoView.setText(Html.fromHtml(addinfo));
			}
			
			QualityView qualityView = ((QualityView)view.findViewById(R.id.qualityDetail));
			qualityView.setQuality(aPlayer.getQuality());
			
			ImageView feetView = ((ImageView)view.findViewById(R.id.feet));
			GUITools.fillImageViewWithFeet(feetView, aPlayer.getFoot());
			
			ImageView classView = ((ImageView)view.findViewById(R.id.playerclass));
			if(classView!=null){
				// When isKng is true the class badge is hidden; otherwise its drawable is found by
				// player class, and tapping it opens the class info dialog.
				if(activity.isKng()) {
					classView.setVisibility(View.GONE);
				} else {
					int drawableId = activity.getResources().getIdentifier("player_"+aPlayer.getPlayerClass(), "drawable", "de.elvevio.android.kickngoal");
					classView.setImageResource(drawableId);
					
					classView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							DialogTools.showPlayerClassInfoDialog(activity, aPlayer.getPlayerClass(), activity.getString("playerclass_"+aPlayer.getPlayerClass()));
						}
					});
					
				}
			}
			
			String shirt = aPlayer.get("color1");
			String pants = aPlayer.get("color2");
			ImageView imageView = ((ImageView)view.findViewById(R.id.face));
			imageView.setTag(R.id.TAGKEY_PLAYER, aPlayer.getId());
			// For goalkeepers the two colours are swapped, so color2 is passed in the shirt's
			// slot.
			if("GOAL".equals(aPlayer.getPlayerPosition()))
				FaceBitmapProducer.fillFaceAsyncMini(getContext(), imageView, handler, aPlayer.getId(), aPlayer.getFace(), pants, shirt);
			else
				FaceBitmapProducer.fillFaceAsyncMini(getContext(), imageView, handler, aPlayer.getId(), aPlayer.getFace(), shirt, pants);

			// The country code serves directly as a drawable name; with no match the flag is
			// cleared, so a reused row does not keep an old flag.
			int flagResId = parent.getResources().getIdentifier(aPlayer.get("countryCode"), "drawable", "de.elvevio.android.kickngoal");
			if(flagResId>0) {
				ImageView flag = (ImageView)view.findViewById(R.id.flag);
				flag.setImageResource(flagResId);
				// The flag's height is capped at the header's current height.
				flag.setMaxHeight(textView.getHeight());
				flag.setPadding(8, 3, 3, 3);
			} else {
				((ImageView)view.findViewById(R.id.flag)).setImageDrawable(null);
			}
			// Both tags are rewritten on every bind, so a reused row never carries an earlier
			// player.
			view.setTag(R.id.TAGKEY_PLAYER, aPlayer.getId());
			view.setTag(R.id.TAGKEY_PLAYER_DETAIL, aPlayer);
			if(!"ANONYMOUS".equals(aPlayer.get("teamName")))
				view.setOnClickListener(listener);
			else {
				// Rows are reused, so the handler must be cleared here; setClickable(false) comes
				// after it because setOnClickListener marks a view clickable even for a null
				// listener.
				view.setOnClickListener(null);
				view.setClickable(false);
			}
		}
		
		return view;
	}

	@Override
	public int getCount() {
		return mPlayers.size();
	}
	
	public Player getPlayer(int position) {
		return mPlayers.get(position);
	}
	
	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
