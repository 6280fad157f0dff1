/*
 * Builds or refills a clan list row: abbreviation, name, description, foundation date, an optional
 * clickable home page, a number in the prestige field, a medal and the clan image. The mode string
 * decides which clan figure fills the prestige field and whether a medal is shown for the given
 * place. The clan image may arrive later from ImageDownloader, whose callback swaps it in on the
 * activity's UI thread. The row is tagged with the clan under TAGKEY_CLAN.
 */
package de.elvevio.android.kickitout.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Date;

public class ClanViewProvider extends ViewProvider {

    private final Clan clan;
	private final BaseKickitoutActivity activity;
	private final String mode;
	private final int place;
	
	/**
	 * Indexed by place minus one: place 1 gets platinum, place 2 gold, place 3 silver.
	 */
	private final int[] CLAN_TROPHY_RESIDS = new int[]{
			R.drawable.clan_championship_medal_platinum,
			R.drawable.clan_championship_medal_gold,
			R.drawable.clan_championship_medal_silver};

	public ClanViewProvider(BaseKickitoutActivity activity,Clan clan,String mode,int place) {
		super();
        this.clan = clan;
        this.activity = activity;
        this.mode = mode;
        this.place = place;
	}

	public View createView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.include_clanrow, null);
		GUITools.scaleViewAndChildren(v);
		fillView(v);
		return v;
	}

	public void fillView(View v) {
		GUITools.setTypefaceByTag(v);
		fillTextView(v.findViewById(R.id.clan_abbr), clan.getAbbreviation());
		fillTextView(v.findViewById(R.id.clan_name), clan.getName());
		fillTextView(v.findViewById(R.id.clan_descr), clan.getDescription());
		fillTextView(v.findViewById(R.id.clan_foundation_date), GUITools.formatDate(new Date(clan.getFoundation()), activity.getResources().getConfiguration().locale));
		// When there is no home page, the text and listener are reset, so a reused row keeps
		// neither from an earlier clan.
		View homepage = v.findViewById(R.id.clan_homepage);
		if (homepage!=null && !TextUtils.isEmpty(clan.getHomepage())){
			fillTextView(homepage, clan.getHomepage());
			homepage.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The URL is read from the clan at click time and opened through the activity.
					activity.showUrl(clan.getHomepage());
				}
			});
		}else if (homepage!=null){
			fillTextView(homepage, "");
			homepage.setOnClickListener(null);
		}
		ImageView trophy = (ImageView) v.findViewById(R.id.clan_trophy);
		// The medal is cleared first, so only the mode branches below can set one.
		if (trophy!=null){
			trophy.setImageResource(0);
		}
		// The specific modes are tested before the generic endsWith("11") branch. Otherwise
		// "lastseason11" and "clanchampions11" would fall into it and show the current score
		// instead.
		if ("lastseason".equalsIgnoreCase(mode)){
			fillTextView(v.findViewById(R.id.clan_prestige), Integer.toString(clan.getPrestigePreviousSeason()));
		}else if ("lastseason11".equalsIgnoreCase(mode)){
			fillTextView(v.findViewById(R.id.clan_prestige), Integer.toString(clan.getScorePrevious()));
			
			//trophies if ranked position
			if (place<=3 && place>0){
				trophy.setImageResource(CLAN_TROPHY_RESIDS[place-1]);
			}
		} else if ("clanchampions".equalsIgnoreCase(mode)){
			fillTextView(v.findViewById(R.id.clan_prestige), Integer.toString(clan.getSeason()));
		} else if ("clanchampions11".equalsIgnoreCase(mode)){
			fillTextView(v.findViewById(R.id.clan_prestige), Integer.toString(clan.getSeason()));
		} else if ("clan_master_cup".equalsIgnoreCase(mode)){
			fillTextView(v.findViewById(R.id.clan_prestige), Integer.toString(clan.getSeason()));
		} else if (mode==null || mode.endsWith("11")){
			fillTextView(v.findViewById(R.id.clan_prestige), Integer.toString(clan.getScore()));
			if (trophy!=null){
				if ("newcomer11".equals(mode)){
					if (place==1){
						trophy.setImageResource(R.drawable.clan_championship_medal_beginner);
					}
				}else if (place<=3 && place>0){
					trophy.setImageResource(CLAN_TROPHY_RESIDS[place-1]);
				}
			}
		}else{
			fillTextView(v.findViewById(R.id.clan_prestige), Integer.toString(clan.getPrestige()));
		}
		final ImageView clanImageView = (ImageView) v.findViewById(R.id.clan_image);
        if (!TextUtils.isEmpty(clan.getImage())){
        	// The image name is used without ".png" as the drawable name. The listener may be
        	// called off the UI thread, so it posts the swap to the activity's UI thread.
        	clanImageView.setImageDrawable(getDrawable(clan.getImage().replace(".png", ""),new ImageDownloader.ImageLoaderListener() {
				
				public void onImageDownloaded(final String filename) {
					activity.runOnUiThread(new Runnable() {
						
						public void run() {
							clanImageView.setImageDrawable(ImageDownloader.getDownloadedImage(activity.getResources(),filename));
						}
					});
				}
			}));
        }
        
        // Click handlers can read the clan back from the row through this tag.
        v.setTag(R.id.TAGKEY_CLAN, clan);
	}
}
