/*
 * Lets the team redeem promotion codes and browse promotion campaigns, and holds the rewarded
 * video ad flow. onCreate redirects to WelcomeActivity when there is no login token, then wires
 * the code button, the offerwall button and an optional legal hint. update loads the campaign list
 * and the ICU inventory count, and updateUI turns each campaign into a tappable view that opens
 * its URL. startRewardedVideo loads an ad and shows it; an earned reward is reported to the server
 * under an order id made from the team id and the current time.
 */
package de.elvevio.android.kickitout;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.kickitout.ui.PromotionViewProvider;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PromotionActivity extends BaseKickitoutActivity {

    /**
     * Ad unit id passed to the RewardedAd constructor in onCreate.
     */
    private static final String REWARDED_AD_BLOCK_ID = "ca-app-pub-0000000000000000/0000000000";
    private RewardedAd rewardedAd;

    /**
     * Starts as an empty list, so updateUI before the first update builds no campaign views.
     */
    protected List<PromotionCampaign> campaigns = Collections.emptyList();
    /**
     * Number of inventory entries of type "ICU", counted in update and put into the info text by
     * updateUI.
     */
    private int icu;
    /**
     * Created with the activity and used to move background results back to its thread before any
     * dialogs are shown.
     */
    private Handler handler = new Handler();


    // //////////////////
    // lifecycle /////////
    // //////////////////

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // force login if we don't have a key
        if (TextUtils.isEmpty(LoginTokenProvider.get())) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }

        // Sets the promotion layout, which the view lookups below depend on.
        setContentView(R.layout.promotion);

        Intent intent = getIntent();

        // A promocode extra prefills the code field, so a launch that carries a code only needs
        // the send tap.
        if(intent.hasExtra("promocode")) {
            fillTextView(R.id.promocode, intent.getStringExtra("promocode"));
        }

        // The code is redeemed in the background; the dialog is then posted through handler,
        // because dialogs must be created on the UI thread.
        bindAnimatedButton(R.id.send, () -> executeInBackground(() -> {
            String promocode = ((TextView) findViewById(R.id.promocode)).getText().toString();

            int ret = activatePromocode(promocode);

            handler.post(() -> {
                // A return above 0 counts as success; 0 or a negative value shows the promocode
                // warning.
                if (ret > 0) {
                    DialogTools.showDialog(PromotionActivity.this, R.string.extinstallsuccess, R.drawable.menuicon_promotion);
                } else {
                    DialogTools.showDialog(PromotionActivity.this, R.string.warn_promocode, R.drawable.menuicon_promotion);
                }
            });
        }));

        bindAnimatedButton(R.id.getFreeICU, () -> {
            showOfferwall();
        });

        // The setting holds epoch milliseconds as text; when it is missing, the legal hint stays
        // hidden.
        String offerwallLastOpenedMillis = getStringSetting("fyber_legal_hint_shown_2018", null);
        vanishView(R.id.sponsorpay_legal_hint);

        if(offerwallLastOpenedMillis != null) {
            // Long.parseLong throws NumberFormatException if the stored text is not a decimal
            // number.
            Date date = new Date(Long.parseLong(offerwallLastOpenedMillis));
            showView(R.id.sponsorpay_legal_hint);
            ((TextView) findViewById(R.id.sponsorpay_legal_hint)).setText(
                    getString(R.string.sponsorpay_legal_hint).replace("$d", GUITools.formatDate(date, getResources().getConfiguration().locale)));
        }


        // Use an activity context to get the rewarded video instance.
        rewardedAd = new RewardedAd(this, REWARDED_AD_BLOCK_ID);
        // The rewarded video button stays disabled here, so nothing in this activity reaches
        // startRewardedVideo from that button.
        disableButton(findViewById(R.id.startRewardedVideo));
    }

    private void startRewardedVideo() {
        // The progress dialog is dismissed in both load callbacks, so it closes whether or not an
        // ad loads.
        Dialog waitDialog = DialogTools.createProgressDialog(PromotionActivity.this, getString(R.string.waitforserver));
        waitDialog.show();

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                waitDialog.dismiss();
                // Ad successfully loaded.
                if (rewardedAd.isLoaded()) {
                    // Builds an order id from the team id and the current time; team 42 at
                    // millisecond 1000 gives "reward_42_1000".
                    String orderId = "reward_" + getTeam().getId() + "_" + System.currentTimeMillis();
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            // Ad opened.
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            // Ad closed.
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem item) {
                            // User earned reward.
                            Log.i(getClass().getSimpleName(), "we get the reward: " + item.getType() + " x" + item.getAmount());
                            // The reward is reported to the server under the progress dialog,
                            // using the order id built when the ad loaded.
                            DialogTools.doWithProgressDialog(PromotionActivity.this, getString(R.string.waitforserver), () -> {
                                finishPaymentOnServer(orderId, "998", "admob");
                            });
                        }

                        @Override
                        public void onRewardedAdFailedToShow(AdError adError) {
                            // Ad failed to display.
                            DialogTools.showWarning(PromotionActivity.this,"sorry, cannot show rewarded ad");
                        }
                    };
                    rewardedAd.show(PromotionActivity.this, adCallback);
                } else {
                    Log.d("TAG", "The rewarded ad wasn't loaded yet.");
                    DialogTools.showWarning(PromotionActivity.this,"Ad wasn't loaded yet, please try again");
                }
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError adError) {
                waitDialog.dismiss();
                // Ad failed to load.
                String messageShown = adError.getMessage();
                // A no-fill result replaces the SDK message with "no ad available"; every failure
                // also shows the numeric error code, for example "Error: no ad available(3)".
                if(adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    messageShown = "no ad available";
                }
                DialogTools.showWarning(PromotionActivity.this,"Error: " + messageShown + "(" + adError.getCode() + ")");
            }
        };
        // Loading starts only after the callback is built, and all the showing happens inside
        // onRewardedAdLoaded.
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);

    }

    protected void update() {
        // Refreshes both values that updateUI displays, then hands over to the base update.
        campaigns = getAvailablePromotionCampaigns();
        icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
        super.update();
    }

    @Override
    protected void updateUI() {
        final ViewGroup container = (ViewGroup) findViewById(R.id.container);
        // The container is cleared before it is rebuilt, so repeated updates do not stack campaign
        // views.
        container.removeAllViews();

        for (final PromotionCampaign c : campaigns) {
            container.addView(new PromotionViewProvider(createAnimatedClickListener(new Runnable() {
                @Override
                public void run() {

                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Each campaign's URL is opened with ACTION_VIEW, so whichever app handles
                    // that URL shows it.
                    intent.setData(Uri.parse(c.getUrl()));
                    Log.d("KiO", "opening: " + c.getUrl());
                    startActivity(intent);
                }
            }), c).createView(getLayoutInflater()));
        }

        ((TextView)findViewById(R.id.getruby)).setText(getString(R.string.icu_info).replace("$c",Integer.toString(icu)));
    }

}
