/*
 * Shows the extension packs for sale in a list backed by PacksAdapter and the payment manager,
 * next to a banner, the ICU count and reward news. update() loads extensions, owned packs, the ICU
 * count and reward specials, and prepares the payment manager; updateUI() then puts all of this on
 * screen. Payment updates and purchase notifications refresh the list or reload the whole screen.
 */
package de.elvevio.android.kickitout;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.PacksAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.TeamInfo;
import de.elvevio.android.transport.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class GetPacksActivity extends BaseKickitoutActivity implements
		BasePaymentManager.OnUpdatePaymentInfoListener {

	private Handler handler = new Handler();
	private PacksAdapter adapter;
	private List<Extension> yourExtensions;
	private int icu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.getpacks);

		// Create the list adapter
		adapter = new PacksAdapter(this, R.layout.getpacks_row);
		// announce for list how to fill its rows
		ListView adsView = (ListView) findViewById(R.id.ListView);
		// show List
		adsView.setAdapter(adapter);

		// The progress bar stays visible until the first updateUI() hides it.
		showView(R.id.progressBar1);

		if (!isGoogle())
			vanishView(R.id.TextViewExtensionsInfo);

	}

	@Override
	protected void update() {
		extensionInfos = getExtensionInfos();
		yourExtensions = getYourExtensions();
		icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");

		// Payment setup needs the freshly loaded extension ids before prepare() is called.
		paymentManager.setAvailableExtensionsIds(extensionInfos);
		paymentManager.prepare();

		// Rebuilt on each update, so only specials of type PACK_PURCHASE_REWARD (any letter case)
		// from the latest load are kept.
		teamInfos = new ArrayList<TeamInfo>();
		List<Special> specials = loadSpecials();
		if (!specials.isEmpty())
			for (Special s : specials) {
				if (s.getType().equalsIgnoreCase("PACK_PURCHASE_REWARD")) {
					teamInfos
							.add(new TeamInfo(s, "", s.getPriority()));
				}
			}

		super.update();
	}

	@Override
	protected void updateUI() {
		Log.d("KiO", "update UI");
		ImageView bannerView = (ImageView) findViewById(R.id.banner);
		// The banner depends on the device country: "de" picks the German banner, and any other
		// country picks the English one.
		String locale = getResources().getConfiguration().locale.getCountry()
				.toLowerCase();
		Drawable banner = getDrawable("de".equalsIgnoreCase(locale) ? "packspecial_de"
				: "packspecial_en", new ImageDownloader.ImageLoaderListener() {

			@Override
			public void onImageDownloaded(String imageName) {
				Log.d("KiO", "onImageDownloaded");
				updateAsync();
			}
		});
		// A null drawable hides the banner; once the image is downloaded, the listener calls
		// updateAsync(), which runs this method again to show it.
		if (banner != null) {
			bannerView.setImageDrawable(banner);
			bannerView.setVisibility(View.VISIBLE);
		} else {
			Log.d("KiO", "no banner");
			bannerView.setVisibility(View.GONE);
		}

		vanishView(R.id.progressBar1);
		adapter.setExtensions(extensionInfos, yourExtensions);
		adapter.setPaymentManager(paymentManager);
		Log.d("KiO", "extension count " + extensionInfos.size());

		paymentManager.setOnUpdatePaymentInfoListener(this);

		((TextView) findViewById(R.id.getruby)).setText(getString(
				R.string.icu_info).replace("$c",
				Integer.toString(icu)));
		bindActivity(findViewById(R.id.getFreeICU), PromotionActivity.class);

		if (!teamInfos.isEmpty()) {
			updateTeamInfos();
			showView(R.id.infobox_mainnews);
		} else {
			vanishView(R.id.infobox_mainnews);
		}

		super.updateUI();
	}


	private boolean paymentPending(String extId) {
		return paymentManager.hasPendingPayment(extId);
	}

	@Override
	public void onUpdatePaymentInfo() {
		Log.d("KiO", "update payment info");
		// Redraws the list rows so that changed payment states show up.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onNotificationMessage(Message m) {
		// A finished purchase reloads everything, and the message is then still passed to the base
		// class.
		if (m.what == EventType.PACK_PURCHASED) {
			updateAsync();
		}

		super.onNotificationMessage(m);
	}

}
