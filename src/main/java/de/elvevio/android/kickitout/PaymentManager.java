/*
 * Links the app's extension purchases to Google Play Billing. prepare() builds the billing client
 * and starts its connection; on a successful setup it fetches prices for any extension list stored
 * while the client was null, then processes unfinished purchases. Prices arrive asynchronously in
 * skuDetailsMap, which purchase() uses to launch the billing flow and getPrice() reads.
 * Store-reported purchases, from onPurchasesUpdated or the incomplete-purchase query, go to
 * handlePurchase, which consumes each purchased item and then hands its order id and first SKU to
 * finishPaymentOnServer. A null billingClient means billing is unavailable.
 */
package de.elvevio.android.kickitout;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import de.elvevio.android.kickitout.model.ExtensionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentManager extends BasePaymentManager implements PurchasesUpdatedListener {


    /**
     * Null until prepare() builds it, and set back to null when setup fails or the service
     * disconnects; purchase() shows a toast and setAvailableExtensionsIds() postpones fetching
     * while it is null.
     */
    private BillingClient billingClient;
    private final  BaseKickitoutActivity activity;
    /**
     * SKU details keyed by product id, filled only by the fetchPrices callback; a product is
     * absent here until its details have arrived.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private Handler handler = new Handler();
    /**
     * Extension list remembered when prices are requested while billingClient is null; read once
     * setup finishes with OK.
     */
    private Collection<ExtensionInfo> extensionsForFetch;

    public PaymentManager(BaseKickitoutActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void prepare() {
        // This object is registered as the purchase listener, so results of a launched billing
        // flow arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                    // The postponed price fetch and the incomplete-purchase check both run only if
                    // a list was stored before setup completed.
                    if (extensionsForFetch!=null) {
                        fetchPrices(extensionsForFetch);
                        handleIncompletePurchases();
                    }
                } else {
                    // no store to bill with: as after a disconnect, purchase() shows the toast
                    billingClient = null;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClient = null;
            }
        });
    }

    @Override
    public void setAvailableExtensionsIds(final Collection<ExtensionInfo> extensions) {
        if(billingClient!=null) {
            // With a client present, the price query is started from a new thread instead of the
            // caller's.
            Thread t = new Thread() {
                public void run() {
                    fetchPrices(extensions);
                }
            };
            t.start();
        }
        else {
            Log.d("KiO","billingClient not ready, postponing price fetching");
            extensionsForFetch=extensions;
        }
    }

    private void fetchPrices(Collection<ExtensionInfo> extensions) {
            // Every extension id becomes an in-app SKU in one query; the result callback fills the
            // map, and a failed query only logs and leaves earlier entries in place.
            List<String> skuList = new ArrayList<>();
            for(ExtensionInfo ei : extensions)
                skuList.add(ei.getId());
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(),(result, skuDetailsList) -> {
                if(result.getResponseCode()==BillingClient.BillingResponseCode.OK && skuDetailsList!=null) {
                    for(SkuDetails sd : skuDetailsList) {
                        Log.i("KiO", "available ext "+sd.getSku()+" price "+sd.getPrice());
                        skuDetailsMap.put(sd.getSku(),sd);
                    }
                    // The listener is invoked on the UI thread, and only after a successful query.
                    if(onUpdatePaymentInfoListener!=null)
                        activity.runOnUiThread(()-> onUpdatePaymentInfoListener.onUpdatePaymentInfo());
                }
                else {
                    Log.e("KiO","could not get details: "+result.getDebugMessage());
                }
            });
    }

    @Override
    public void dismiss() {
        // nothing to be done for Android
    }

    @Override
    public String getPayKeyCaption() {
        return "GOOGLE";
    }

    @Override
    public void purchase(ExtensionInfo ext) {
        if(billingClient == null) {
            Toast.makeText(activity, "Sorry, Payment is unavailable. Please restart and try again.",Toast.LENGTH_SHORT).show();
            return;
        }
        // The informational toast appears before launching, so it shows even if the launch then
        // fails.
        Toast.makeText(activity, activity.getResources().getString(R.string.purchasemessage), Toast.LENGTH_LONG).show();
        String sku = ext.getId();
        Log.i("KiO","starting purchase of: "+ext.getId()+", skuDetails: "+skuDetailsMap.get(sku));
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsMap.get(sku))
                .setObfuscatedAccountId(LoginTokenProvider.get())
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity,billingFlowParams);
        // OK only means the flow was launched; the purchase outcome arrives later through
        // onPurchasesUpdated.
        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            notifyBillingFlowStarted(ext.getId());
        else {
            Log.e("KiO","could not launch payment: "+result.getDebugMessage());
            Toast.makeText(activity, "Sorry, could not launch payment. Error code: "+ result.getDebugMessage(),Toast.LENGTH_LONG).show();

        }

    }


    @Override
    public void handleIncompletePurchases() {
        super.handleIncompletePurchases();
        Log.d("KiO","looking for incomplete purchases");
        // Owned in-app purchases are queried synchronously; since purchased items are consumed in
        // handlePurchase, those still listed have not been consumed.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        int handled=0;
        if (result.getResponseCode()== BillingClient.BillingResponseCode.OK)
            for(Purchase purchase : result.getPurchasesList()) {
                Log.d("KiO","found incomplete purchase "+purchase.getOrderId()+" "+purchase.getDeveloperPayload());
                handlePurchase(purchase);
                // Counts every purchase passed on, including ones handlePurchase skips because
                // they are not in the PURCHASED state.
                handled++;
            }
        Log.d("KiO","handled "+handled+" incomplete purchases.");
    }



    @Override
    public String getPrice(String productId) {
        // Live details are preferred and their price is saved as "lastknownprice_<id>"; before
        // details load, the saved price is returned, or "" if none was ever saved.
        SkuDetails sd = skuDetailsMap.get(productId);
        if(sd==null)
            return activity.getStringSetting("lastknownprice_"+productId,"");
        else {
            activity.setStringSetting("lastknownprice_" + productId, sd.getPrice());
            return sd.getPrice();
        }
    }

    @Override
    public String getShopname() {
        return "android market";
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null list falls through to the error log, since it matches neither
        // the first nor the cancel branch.
        if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && purchases!=null) {
            for(Purchase purchase : purchases)
                handlePurchase(purchase);
        }
        else if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.USER_CANCELED)
            Log.w("KiO","cancelled payment: "+billingResult.getDebugMessage());
        else
            Log.e("KiO","could not finish payment: "+billingResult.getDebugMessage());
    }

    private void handlePurchase(Purchase purchase) {
        // Only completed purchases are consumed; other states, such as pending, are left untouched
        // here.
        if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
            Log.d("KiO", "now consuming purchase " + purchase.getOrderId()+"...");
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            // Consuming the purchase lets the same in-app item be bought again;
            // finishPaymentOnServer is reached only after the store confirms the consumption.
            billingClient.consumeAsync(consumeParams, (result, purchaseToken) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    finishPaymentOnServer(purchase.getOrderId(), purchase.getSkus().get(0));
                else
                    throw new IllegalStateException("could not complete purchase, " + activity.getTeam().getId() + ", " + purchase.getOrderId() + ": " + result.getDebugMessage());
            });
        }
    }
}
