/*
 * Builds and fills a tile for one purchasable pack. createView inflates and scales the tile
 * layout, then fillView works out from the owned extensions whether the pack can still be bought
 * and sets the description, icon, buy buttons and price to match. Both buttons carry the pack id
 * as their tag and pass clicks to the listeners given to the constructor. The payment manager
 * supplies the buy caption and prices.
 */
package de.elvevio.android.kickitout.ui;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.BasePaymentManager;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.ExtensionInfo;
import de.elvevio.android.tools.GUITools;

import java.util.Collection;

/**
 * Shows one deck
 */
public class PackViewProvider extends ViewProvider {

	private final BaseKickitoutActivity activity;
	private final BasePaymentManager paymentManager;
	private ExtensionInfo ei;
	private Collection<Extension> myExtensions;
	private View.OnClickListener inAppClickListener;
	private View.OnClickListener shopClickListener;

	public PackViewProvider(BaseKickitoutActivity a, ExtensionInfo ei,
			Collection<Extension> myExtensions,
			View.OnClickListener inAppClickListener,
			View.OnClickListener shopClickListener,
			BasePaymentManager paymentManager) {
		activity = a;
		this.ei = ei;
		this.myExtensions = myExtensions;
		this.inAppClickListener = inAppClickListener;
		this.shopClickListener = shopClickListener;
		this.paymentManager = paymentManager;
	}

	@Override
	public View createView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.pack_tile, null);
		GUITools.scaleViewAndChildren(v);
		fillView(v);
		return v;
	}

	@Override
	public void fillView(View v) {
		GUITools.setTypefaceByTag(v);

		// With no pack info only the typeface setup runs, so text, icon and buttons stay as
		// inflated.
		if (ei == null)
			return;

		// An owned extension matches when its numeric id, turned into a string, equals the pack
		// id, so id 12 matches "12". A maxOwn of 1 blocks any repeat purchase; otherwise a nonzero
		// monthly limit is checked through that extension's month count.
		boolean canBuy = true;
		for (Extension e : myExtensions) {
			if (Long.toString(e.getId()).equals(ei.getId())) {
				if (ei.getMaxOwn() == 1) {
					canBuy = false;
					Log.d("KiO", "purchase not allowed because already has max: " + e.getId());
					break;
				} else if (ei.getMaxPerMonth() != 0
						&& e.isMonthCountExceeded(ei.getMaxPerMonth())) {
					canBuy = false;
					Log.d("KiO", "purchase not allowed because already has max this month: " + e.getId());
					break;
				}
			}
		}
		((TextView) v.findViewById(R.id.description))
		.setText(Html
				.fromHtml("<b>"
						+ GUITools.addFontTagHighlight(ei.get("name")) + "</b>"
						+ "<br>" + ei.get("description")));
		
		// Dots in the id become underscores in the resource name, so id "a.b" looks up "pack_a_b".
		fillWithDrawable(activity, ((ImageView)v.findViewById(R.id.icon)), "pack_"+ei.getId().replace(".", "_"));
		
		Button getFromMarketButton = (Button) v
				.findViewById(R.id.ButtonGetFromMarket);
		getFromMarketButton.setVisibility(canBuy ? View.VISIBLE : View.INVISIBLE);
		// The listener reads the pack id back from this tag to know which pack was clicked.
		getFromMarketButton.setTag(ei.get("id"));
		getFromMarketButton.setOnClickListener(inAppClickListener);
		
		Button getFromShopButton = (Button) v
				.findViewById(R.id.ButtonGetFromShop);
		// The shop button is also hidden whenever isKng is true, even if the pack can be bought.
		getFromShopButton.setVisibility(canBuy && !activity.isKng() ? View.VISIBLE : View.INVISIBLE);
		getFromShopButton.setTag(ei.get("id"));
		getFromShopButton.setOnClickListener(shopClickListener);

		TextView priceOrComplete = (TextView) v
				.findViewById(R.id.price);
		if (canBuy) {
			getFromMarketButton.setText(paymentManager.getPayKeyCaption());
			priceOrComplete.setText(paymentManager.getPrice(ei.getId()));
			priceOrComplete.setVisibility(View.VISIBLE);
			
			// On the Amazon path the shop button is always hidden. The price is shown only when it
			// is nonempty, and fillPriceWhenAvailable is given the price view to fill in later.
			if(activity.isAmazon()) {
				getFromShopButton.setVisibility(View.INVISIBLE);
				
				String price = paymentManager.getPrice(ei.getId());
				if(!TextUtils.isEmpty(price)) {
					priceOrComplete.setText(price);
					priceOrComplete.setVisibility(View.VISIBLE);
				}
				paymentManager.fillPriceWhenAvailable(ei.getId(), priceOrComplete);
			}
			
		} else {
			// GONE rather than INVISIBLE frees the price's space in the layout.
			priceOrComplete.setVisibility(View.GONE);
		}
	}

}
