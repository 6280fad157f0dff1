/*
 * Renders shop items as rows whose content is filled by ShopItemViewProvider. Each row gets a
 * buy-button listener and a row click listener that opens the item's detail dialog. A purchase
 * asks for confirmation when the price exceeds 50,000,000, then runs activity.buyShopItem under a
 * progress dialog and posts a data-set refresh through the Handler. icu and buyStringResId are
 * configuration that the caller sets before rows are built.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.ui.ShopItemViewProvider;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

public class ShopItemAdapter extends ArrayAdapter<ShopItem> {

	private BaseKickitoutActivity activity;
	private List<ShopItem> shopItems = new ArrayList<ShopItem>();
	private Handler handler = new Handler();
	private long icu = 0;
	/**
	 * The buy label is applied only when a row is inflated, so setBuyStringResId must be called
	 * before the rows are first created.
	 */
	private int buyStringResId = R.string.buyplayer;

	public ShopItemAdapter(Context context, int textViewResourceId, List<ShopItem> objects) {
		// The context must be a BaseKickitoutActivity, or the cast throws ClassCastException.
		super(context, textViewResourceId, objects);
		shopItems = objects;
		activity = (BaseKickitoutActivity) context;
	}

	@Override
	public int getCount() {
		return shopItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = new View(activity);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.shoprow, null);
			((TextView) convertView.findViewById(R.id.ButtonBuyShopItem)).setText(activity.getString(buyStringResId));
			GUITools.scaleViewAndChildren(convertView);
			GUITools.setTypefaceByTag(convertView);
		}
		final ShopItem si = shopItems.get(position);
		if (si != null) {
			// A new listener is made on every bind and captures this bind's item, so a recycled
			// button always buys what the row currently shows.
			View.OnClickListener buttonBuyClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The comparison is strict: a price of exactly 50,000,000 is bought without
					// confirmation.
					if (si.getPrice()>50000000) {
						// The $n and $p placeholders in the warning text are replaced with the
						// item name and the formatted price.
						String warning = activity.getString(R.string.shop_high_price_warning)
								.replace("$n", si.getName())
								.replace("$p", GUITools.formatPrice(si.getPrice()));
						DialogTools.showYesNoDialog(activity, warning, v -> {doPurchaseWithProgressDialog();}, null);
					} else {
						doPurchaseWithProgressDialog();
					}
				}

				public void doPurchaseWithProgressDialog() {
					DialogTools.doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver), new Runnable() {
						@Override
						public void run() {
							activity.buyShopItem(si.getId(), si.getName(), si.getPriceICU());
							// Handler() binds to the looper of the thread that built the adapter,
							// so the refresh runs there whichever thread executes this runnable.
							handler.post(() -> notifyDataSetChanged());
						}
					});
				}
			};
			// icu is narrowed from long to int here, so values outside the int range wrap.
			new ShopItemViewProvider(activity, (int)icu, si, buttonBuyClickListener).fillView(convertView);
			convertView.setOnClickListener(new OnShopItemClickListener(position));
		}
		return convertView;
	}

	/**
	 * Unlike the other setters, this one notifies at once.
	 */
	public void setShopItems(List<ShopItem> shopItems) {
		this.shopItems = shopItems;
		notifyDataSetChanged();
	}

	@Override
	public ShopItem getItem(int position) {
		return shopItems.get(position);
	}

	public void setIcu(long icu) {
		this.icu=icu;
	}

	public void setBuyStringResId(int buyStringResId) {
		this.buyStringResId = buyStringResId;
	}

	/** Implementation of onClickListener */
	private class OnShopItemClickListener implements View.OnClickListener {
		/**
		 * Only the position is stored. getItem reads the current list when the click happens, so a
		 * list replaced through setShopItems is what the position refers to.
		 */
		private int mPosition;
		OnShopItemClickListener(int position) {
            mPosition = position;
        }

		@Override
		public void onClick(View view) {
			ShopItem si = getItem(mPosition);
			if (si != null) {
				DialogTools.showShopItemDetailDialog(activity, si);
			}
		}
	}

}
