/*
 * Base for shop-specific payment handling, which keeps a pending-payment marker per extension id
 * in a Paper book. notifyBillingFlowStarted() writes the start time, hasPendingPayment() treats it
 * as pending for ten minutes, and finishPaymentOnServer() clears the marker only after the server
 * accepts the purchase. Paper.init() runs in the constructor before any book is used.
 */
package de.elvevio.android.kickitout;

import android.util.Log;
import android.widget.TextView;

import de.elvevio.android.kickitout.model.ExtensionInfo;

import io.paperdb.Paper;

import java.util.Collection;

public abstract class BasePaymentManager {

	private static final int PAYMENT_PENDING_TIMEOUT_SECONDS = 60 * 10; // 10 minutes

	public static final String PAYMENT_TIME = "paymentTime";

	protected BaseKickitoutActivity activity;
	protected OnUpdatePaymentInfoListener onUpdatePaymentInfoListener;

	public BasePaymentManager(BaseKickitoutActivity activity) {
		this.activity = activity;
		Paper.init(activity);
	}

	public abstract void purchase(ExtensionInfo ext);

	public abstract void setAvailableExtensionsIds(Collection<ExtensionInfo> li);

	public abstract void prepare();

	public abstract void dismiss();

	public abstract String getShopname();

	public abstract String getPrice(String extId);

	public void handleIncompletePurchases() {

	}

	protected void notifyBillingFlowStarted(String extId) {
		// The value is the start time in milliseconds, stored under the extension id, and it
		// replaces any earlier start for that id.
		Paper.book(PAYMENT_TIME).write(extId, System.currentTimeMillis());
	}

	public String getPayKeyCaption() {
		return activity.getResources().getString(R.string.buyplayer);
	}

	public boolean hasPendingPayment(String extId) {
		if (!Paper.book(PAYMENT_TIME).contains(extId)) {
			return false;
		}
		long time = Paper.book(PAYMENT_TIME).read(extId);
		// For a start at 1,000,000 ms, this returns true until 1,600,000 ms; after that the stale
		// entry stays in the book but counts as not pending.
		return System.currentTimeMillis() < time + 1000 * PAYMENT_PENDING_TIMEOUT_SECONDS;
	}

	public void markPaymentCompleteInternal(String extId) {
		Paper.book(PAYMENT_TIME).delete(extId);
	}

	public void fillPriceWhenAvailable(final String extId, final TextView tvPrice) {
		// If no price is known yet, the view keeps its current text.
		if (getPrice(extId) != null) {
			tvPrice.setText(getPrice(extId));
		}
	}

	protected void finishPaymentOnServer(final String purchaseData, final String extId) {
		activity.executeInBackground(() -> {
			// If the server call fails, the marker stays, so the payment still counts as pending
			// until the ten-minute window runs out.
			if (activity.finishPaymentOnServer(purchaseData, extId, getShopname())) {
				markPaymentCompleteInternal(extId);
			} else {
				Log.w("KiO", "could not notify account server");
			}
		});
	}

	public void setOnUpdatePaymentInfoListener(OnUpdatePaymentInfoListener onUpdatePaymentInfoListener) {
		this.onUpdatePaymentInfoListener = onUpdatePaymentInfoListener;
	}

	public interface OnUpdatePaymentInfoListener {
		void onUpdatePaymentInfo();
	}

}
