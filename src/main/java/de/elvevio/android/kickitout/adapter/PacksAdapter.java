/*
 * Backs a list of purchasable extension packs. setExtensions supplies the catalogue and the owned
 * extensions, and getView inflates or reuses a row and hands it to PackViewProvider together with
 * this adapter and the payment manager. onClick then handles the two purchase buttons. A market
 * purchase is locked by the blocked flag until its delayed payment call has run, while a shop
 * purchase opens a browser view built from the login token and the button's tag. Rows drawn before
 * setPaymentManager is called give their provider a null manager.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.BasePaymentManager;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.ExtensionInfo;
import de.elvevio.android.kickitout.ui.PackViewProvider;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

public class PacksAdapter extends ArrayAdapter<ExtensionInfo> implements View.OnClickListener {
	private BaseKickitoutActivity activity;
	private List<ExtensionInfo> extensions = new ArrayList<ExtensionInfo>();
	private List<Extension> myExtensions = new ArrayList<Extension>();
	private final int rowLayoutResId;
	/**
	 * Set while a market purchase is pending, so repeated taps within the 100 ms delay start only
	 * one payment; the delayed task and setExtensions clear it again.
	 */
	private boolean blocked = false;
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so the delayed purchase
	 * tasks run on that thread.
	 */
	private Handler handler = new Handler();
	private BasePaymentManager paymentManager;

	public PacksAdapter(BaseKickitoutActivity context, int resId) {
		super(context, resId);
		this.activity = context;
		this.rowLayoutResId = resId;
	}

	public void setExtensions(List<ExtensionInfo> extensions, List<Extension> myExtensions) {
		this.extensions = extensions;
		this.myExtensions = myExtensions;
		// A fresh list also releases the purchase lock, so the market buttons respond again.
		blocked = false;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return extensions.size();
	}
	
	@Override
	public ExtensionInfo getItem(int position) {
		return extensions.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// reuse the existing row view if there is one
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(rowLayoutResId, null);
			GUITools.scaleViewAndChildren(convertView);
		}
		// A new provider is built on every bind, so a reused row is refilled from the current
		// item; this adapter is handed over so that button taps reach onClick.
		new PackViewProvider(activity, extensions.get(position), myExtensions, this, this, paymentManager).fillView(convertView);
		Animation in = AnimationUtils.loadAnimation(activity, R.anim.fadein);
		// Staggers the fade-in by row: row 0 starts at once and row 4 starts after 200 ms.
		in.setStartOffset(position * 50);
		convertView.startAnimation(in);
		
		return convertView;
	}

	@Override
	public void onClick(final View v) {
		if(v.getId() == R.id.ButtonGetFromMarket && !blocked) {
			blocked = true;
			GUITools.playButtonAnim(activity, v);
			// The payment starts 100 ms later, after the button animation has begun, and only then
			// is the lock released.
			handler.postDelayed(() -> {
				activity.startInAppPayment((String) v.getTag());
				blocked = false;
			}, 100);				
		}
		
		if(v.getId()==R.id.ButtonGetFromShop) {
			GUITools.playButtonAnim(activity, v);
			handler.postDelayed(() -> {
				// The button's tag supplies the article id, and the current login token is added
				// as a query parameter.
				Uri uri = Uri.parse("https://www.game-shop.example/shop/extshop.php?loginToken="+LoginTokenProvider.get()+"&articleId="+v.getTag());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(goToMarket);
			}, 100);
		}
	}
	
	public void setPaymentManager(BasePaymentManager paymentManager) {
		this.paymentManager = paymentManager;
	}

}
