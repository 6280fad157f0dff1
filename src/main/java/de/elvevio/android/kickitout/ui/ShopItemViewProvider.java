/*
 * Builds and fills a shop tile for one item. createView inflates the tile layout, scales it and
 * calls fillView, and fillView can also refill an existing tile. fillView sets the name and "new"
 * badge, the description, the price with one of two currency icons, and the image. It then decides
 * whether the buy button passes the item id to the supplied listener, opens a not-enough-ICU
 * dialog, or is disabled. Affordability compares the cash price with the team's cash from the
 * activity, and the ICU price with the icu count given to the constructor.
 */
package de.elvevio.android.kickitout.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.GetPacksActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.TabletActivity;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

public class ShopItemViewProvider extends ViewProvider {


	private ShopItem shopItem;
	private View.OnClickListener listener;
	/**
	 * ICU balance checked against getPriceICU; it is fixed when the provider is built, and
	 * refilling does not update it.
	 */
	private int icu;
	BaseKickitoutActivity activity;

	public ShopItemViewProvider(BaseKickitoutActivity activity, int icu, ShopItem shopItem, View.OnClickListener listener) {
		this.shopItem = shopItem;
		this.listener = listener;
		this.activity = activity;
		this.icu = icu;
	}

	public View createView(LayoutInflater layoutInflater) {
		View view = layoutInflater.inflate(R.layout.shopitem_tile, null);
		GUITools.scaleViewAndChildren(view);
		fillView(view);
		return view;
	}

	public void fillView(View shopitemTile) {
		GUITools.setTypefaceByTag(shopitemTile);

		TextView name = (TextView) shopitemTile.findViewById(R.id.TextViewShopItemName);
		String n = shopItem.getName();
		// A name ending in " new" shows the is_new badge and drops that suffix, so "Boots new"
		// displays as "Boots". Otherwise the badge is hidden, so a reused tile does not keep it.
		if (n.endsWith(" new")) {
			n = n.substring(0, n.lastIndexOf(" new"));
			setVisibility(shopitemTile.findViewById(R.id.is_new), View.VISIBLE);
		} else {
			setVisibility(shopitemTile.findViewById(R.id.is_new), View.GONE);
		}
		name.setText(n);
		
		TextView description = (TextView) shopitemTile.findViewById(R.id.TextViewShopItemDescription);
		description.setText(GUITools.getDescription(shopitemTile.getContext(), shopItem));
		
		TextView price = (TextView) shopitemTile.findViewById(R.id.TextViewShopItemPrice);
		// A positive cash price wins, and the ICU price is shown only when the cash price is zero
		// or less. If both are zero or less, neither branch runs, and the price text and icons
		// keep what the layout or an earlier fill left.
		if (shopItem.getPrice() > 0) {
			shopitemTile.findViewById(R.id.icu).setVisibility(View.GONE);
			shopitemTile.findViewById(R.id.kdollar).setVisibility(View.VISIBLE);
			
			price.setText(GUITools.formatPrice(shopItem.getPrice()));
		} else if (shopItem.getPriceICU() > 0) {
			shopitemTile.findViewById(R.id.icu).setVisibility(View.VISIBLE);
			shopitemTile.findViewById(R.id.kdollar).setVisibility(View.GONE);
			
			price.setText(GUITools.formatPrice(shopItem.getPriceICU()));
		}
		
		Button buttonBuy = (Button) shopitemTile.findViewById(R.id.ButtonBuyShopItem);
		ImageView imageView = (ImageView) shopitemTile.findViewById(R.id.ImageViewShopItem);
		
		Drawable drawable = getDrawable(shopItem.getImage()); 
		imageView.setImageDrawable(drawable);

		// Cash works when the price is positive and not above the team's cash. ICU works when the
		// ICU price is positive and icu is at least that price. For example, price 0, ICU price 50
		// and icu 40 fails both checks.
		boolean canAfford = (shopItem.getPrice() <= activity.getTeam().getCash() && shopItem.getPrice() > 0)
				|| (shopItem.getPriceICU() > 0 && icu >= shopItem.getPriceICU());
		boolean mayBuy = shopItem.isAvailable() && canAfford && !CachedInventory.getInstance().hasDebt();
		if (mayBuy) {
			
			buttonBuy.setEnabled(true);
			// The item id is tagged on the button so that a listener shared by many tiles can tell
			// which item was pressed.
			buttonBuy.setTag(R.id.TAGKEY_ITEM, shopItem.getId());
			buttonBuy.setOnClickListener(listener);

		} else {
			// Only an ICU shortfall keeps the button enabled, and only when isKng is false. It
			// then shows a dialog whose action opens GetPacksActivity, except on a TabletActivity,
			// where that action starts nothing.
			if (shopItem.getPriceICU()>0 && icu < shopItem.getPriceICU()) {
				if (!activity.isKng()) {
					buttonBuy.setEnabled(true);
					buttonBuy.setOnClickListener(new AnimatedButtonListener(activity, view ->
							DialogTools.showDialog(activity, R.string.not_enough_icu, R.drawable.icu, new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									if (!(activity instanceof TabletActivity)) {
										Intent i = new Intent(activity, GetPacksActivity.class);
										activity.startActivity(i);
									}
								}
							})));
				} else {
					buttonBuy.setEnabled(false);
				}
			} else {
				// Any other reason disables the button, such as an unavailable item, debt, or too
				// little cash.
				buttonBuy.setEnabled(false);
			}
		}

	}

}
