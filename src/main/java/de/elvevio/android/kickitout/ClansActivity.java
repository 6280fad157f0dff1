/*
 * Shows the player's own clan, with its image, role, chat and management buttons and current clan
 * challenge, above a pager with one clan list per entry of Settings.CLAN_LIST_TYPES. update()
 * refreshes ClansHolder and the base data, then, for a clan member, fetches the clan inventory and
 * renders the challenge on the UI thread. updateUI switches the header views by whether myClan is
 * set and whether the own team founded it, and calls updateClanInventory too, so the challenge
 * appears whichever of the two finishes last.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.ClansAdapter;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.List;
import java.util.Locale;

public class ClansActivity extends BaseKickitoutActivity  {
	
	private ClansPagerAdapter pagerAdapter;

	private List<InventoryEntity> clanInventory;

	private ViewPager pager;

	/**
	 * Shared by the clan image and the abbreviation, so both open the details of the own clan.
	 */
	private Runnable showMyClanDetailsRunnable = new Runnable() {
		
		@Override
		public void run() {
			DialogTools.showClanDetailsDialog(ClansActivity.this, myClan);
			
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clans);		

		pagerAdapter = new ClansPagerAdapter();
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		
		PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
		tabStrip.setTabIndicatorColorResource(R.color.kio_highlight);
	}
	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {		
		// Clan rows carry their clan under the TAGKEY_CLAN tag; a click on a row without one does
		// nothing.
		Clan c = (Clan) v.getTag(R.id.TAGKEY_CLAN);
		if(c != null)
			DialogTools.showClanDetailsDialog(this, c);
	}
	
	@Override
	protected void update() {
		// A connectivity exception ends the update early with the previous data kept, skipping
		// super.update() as well if ClansHolder threw first.
		try {
			ClansHolder.getInstance().update();			
			super.update();
			if(myClan != null) {
				// Fetched only for a team in a clan, using the login token and the clan
				// abbreviation.
				clanInventory  = TeamCsvWebservice.getInstance().getInventory(LoginTokenProvider.get(), myClan.getAbbreviation());
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateClanInventory();
					}
				});
			}
		} catch (ConnectivityException e) {			
		}
				
	}	
	
	private void updateClanInventory() {
		// Both update() and updateUI call this; nothing happens until the clan and the inventory
		// are both known.
		if(myClan == null || clanInventory == null)
			return;
		
		// first clan challenge that is still valid
		InventoryEntity challengeEntity = null;
		for (InventoryEntity inventoryEntity : clanInventory) {
			// The type match ignores case and the validity must lie in the future; the first such
			// entry wins.
			if("Clan Challenge".equalsIgnoreCase(inventoryEntity.getPhysicalEntityType()) && inventoryEntity.getValidity() > System.currentTimeMillis()) {
				challengeEntity = inventoryEntity;
				break;
			}
		}
		if(challengeEntity != null) {
			ViewGroup viewGroup = (ViewGroup) findViewById(R.id.challengeContainer);
			// Clearing first keeps repeated calls from stacking challenge rows.
			viewGroup.removeAllViews();
			View view = new InventoryEntityViewProvider(this, challengeEntity, R.layout.inventoryrow, 0, 0L, null).createView(getLayoutInflater());
			viewGroup.addView(view);
			
			// Example: opt2 of "5" turns $s into 5 and $t into 10.
			final String info = getString(R.string.clan_challenge_info).replace("$s", challengeEntity.get("opt2")).replace("$t", (challengeEntity.getInt("opt2") * 2) + "");
			 
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogTools.showDialog(ClansActivity.this, info, R.drawable.clan_challenge, null);					
				}
			});
		}
		
	}
	
	protected void updateUI() {		
		vanishView(R.id.clanManagement);
		final ImageView imageView = (ImageView) findViewById(R.id.clan_image);		
		if(myClan != null) {			
			// The founder id is compared with the own team's id; only the founder sees the founder
			// label and the management button.
			if(myClan.getFounder() == team.getId()) {
				fillTextView(R.id.clan_abbr, getString(R.string.clan_founder)+" - "+myClan.getAbbreviation());				
			} else {
				fillTextView(R.id.clan_abbr, getString(R.string.clan_member_of)+" "+ myClan.getAbbreviation());				
			}
				
			vanishView(R.id.no_clan_info);
			showView(R.id.clan_abbr);
			showView(R.id.challengeContainer);
			if(!TextUtils.isEmpty(myClan.getImage()))
				imageView.setImageDrawable(getDrawable(myClan.getImage().replace(".png", ""), new ImageDownloader.ImageLoaderListener() {
					
					@Override
					public void onImageDownloaded(final String imageUrl) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								imageView.setImageDrawable(ImageDownloader.getDownloadedImage(getResources(), imageUrl));									
							}
						});
					}
				}));
			showView(R.id.clanChat);
			if(myClan.getFounder() == team.getId()) {
				showView(R.id.clanManagement);
				bindAnimatedButton(R.id.clanManagement, new Runnable() {
					
					@Override
					public void run() {
						// The language tag is the first two letters of the locale language,
						// lowercased, e.g. de.
						String langTag      = getResources().getConfiguration().locale.getLanguage().substring(0, 2).toLowerCase();
						showUrl(URLSettings.CLAN_MANAGEMENT_URL + LoginTokenProvider.get()+ "&lang="+langTag);
						
					}
				});
			} 			
			
			bindAnimatedButton(R.id.clanChat, new Runnable() {
				
				@Override
				public void run() {
					// Opening the chat first clears the new-message notification for this clan.
					GameState.getInstance().clearNewChatMessageNotification(myClan.getAbbreviation());
					String langTag      = getResources().getConfiguration().locale.getLanguage().substring(0, 2).toLowerCase();
					// The chat page receives the login token, the clan abbreviation and the
					// language as query parameters.
					showUrl("https://chat.example/clanchat.html?loginToken="+LoginTokenProvider.get()+"&clan="+myClan.getAbbreviation()+"&lang="+langTag);					
				}
			});						
			
			
			bindClick(findViewById(R.id.clan_image), showMyClanDetailsRunnable);
			bindClick(findViewById(R.id.clan_abbr), showMyClanDetailsRunnable);
			
			updateClanInventory();
		} else {
			vanishView(R.id.clan_abbr);
			showView(R.id.no_clan_info);
			
			imageView.setImageResource(R.drawable.clans);
			
			vanishView(R.id.clanChat);
			vanishView(R.id.challengeContainer);
			
		}
		

		super.updateUI();		
	}	
	
	@Override
	protected void onNotificationMessage(Message message) {
		// A team reload refreshes the page; every message, this one included, is also passed to
		// the base class.
		if(message.what == EventType.RELOAD_TEAM) {
			updateAsync();				
		}
		super.onNotificationMessage(message);
	}
	
	private class ClansPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {			
			return Settings.CLAN_LIST_TYPES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// Each page gets a fresh ListView and ClansAdapter; the view itself serves as the page
			// key, which isViewFromObject checks by identity.
			ListView listView = new ListView(ClansActivity.this);
			listView.setCacheColorHint(0);
			listView.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
			listView.setDivider(null);
			listView.setOnItemClickListener(ClansActivity.this);			
		
			ClansAdapter clansAdapter = new ClansAdapter(ClansActivity.this, 0, R.layout.include_clanrow);			
			
			listView.setAdapter(clansAdapter);		
			// The mode is the list type at this position, the same value getPageTitle uses for the
			// tab title.
			clansAdapter.setMode(Settings.CLAN_LIST_TYPES[position]);
			showView(R.id.ProgressBar); 
			
			container.addView(listView, 0);
			return listView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
			
		}

		@Override
		public void finishUpdate(View container) {
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String t=Settings.CLAN_LIST_TYPES[position];  					
			// The title comes from a string resource named after the type; Locale.ENGLISH keeps
			// the lowercasing independent of the device language.
			return getString("clanlisttype_"+t.toLowerCase(Locale.ENGLISH)); 
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {			
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {			
			// No pager state is saved, so pages are rebuilt from scratch after recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {			
		}
		
	}

}
