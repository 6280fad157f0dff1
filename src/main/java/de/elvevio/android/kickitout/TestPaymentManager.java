/*
 * Stands in for a real store. A purchase completes at once on the server with a made-up order id.
 * The shop name and every price are the literal test, and the lifecycle and catalog hooks do
 * nothing.
 */
package de.elvevio.android.kickitout;

import android.util.Log;

import de.elvevio.android.kickitout.model.ExtensionInfo;

import java.util.Collection;

/**
 * This class simulates purchase of in-app items.
 *
 */
public class TestPaymentManager extends BasePaymentManager {

	public TestPaymentManager(BaseKickitoutActivity activity) {
		super(activity);
	}

	@Override
	public void prepare() {
	}
	
	@Override
	public void dismiss() {
	}
	
	@Override
	public void purchase(ExtensionInfo info) {
		notifyBillingFlowStarted(info.getId());
		// The order id is built from whole seconds since the epoch: 1700000000123 ms gives
		// test-1700000000, so two purchases within one second share an id.
		String orderId = "test-" + (System.currentTimeMillis() / 1000);
		Log.i("KiO", "test purchase: " + info.getId());
		// No store dialog is shown; after notifyBillingFlowStarted has announced the flow, the
		// purchase goes straight to server-side completion.
		finishPaymentOnServer(orderId, info.getId());
	}
	
	@Override
	public String getShopname() {
		return "test";
	}
	
	@Override
	public void setAvailableExtensionsIds(Collection<ExtensionInfo> extensions) {
	}
	
	@Override
	public String getPrice(String extensionId) {
		return "test";
	}
}
