/*
 * Shows contract negotiation offers. A NO_OFFER entry becomes a placeholder row; a real offer
 * shows contract image, new salary, added seasons, prices in cash and ICU, and an accept button.
 * Each bind reads the team's cash and its count of ICU inventory entries, so the accept button is
 * enabled only when both costs can be paid. Accept passes the offer to the listener given to
 * setOnNegotiationAcceptedClickListener, so that listener must be set before any click. The
 * context must be a BaseKickitoutActivity.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.NegotiationOffer;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.NegotiationDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for negotiations offers
 *
 *
 */
public class NegotiationsAdapter extends ArrayAdapter<NegotiationOffer> {

    private List<NegotiationOffer> offers = new ArrayList<NegotiationOffer>();
    private Handler handler = new Handler();
    private NegotiationDialog.OnNegotiationAccepted listener;

    public NegotiationsAdapter(Context context, int resource) {
        super(context, resource);
        activity = (BaseKickitoutActivity) context;
        // Layout resource inflated for each new row.
        this.resource = resource;
    }

    private BaseKickitoutActivity activity;
    private final int resource;

    public void setOffers(List<NegotiationOffer> offers) {
        // Stored by reference; an empty list gives no rows.
        this.offers = offers;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        if (row == null) {
            // Only new rows are inflated and scaled.
            row = activity.getLayoutInflater().inflate(resource, null);
            GUITools.scaleViewAndChildren(row);
        }
        // Cash and the ICU count are read on every bind, so button state follows current values.
        long cash = activity.getTeam().getCash();

        int countICU = CachedInventory.getInstance().countInventoryEntityByType("ICU");
        final NegotiationOffer offer = offers.get(position);

        //hide prices as default
        row.findViewById(R.id.kdollar).setVisibility(View.GONE);
        // Both price icons are hidden first because a recycled row may have shown one.
        row.findViewById(R.id.icu).setVisibility(View.GONE);

        // The placeholder clears both texts and hides the button, contract image and price label.
        if (offer.getType().equals(NegotiationOffer.Type.NO_OFFER)){
            TextView infoTV = (TextView) row.findViewById(R.id.TextViewContractInfo);
            infoTV.setText(activity.getString(R.string.currently_no_negotiation));
            ((TextView) row.findViewById(R.id.TextViewContractLengthInfo)).setText("");

            row.findViewById(R.id.ButtonBuyShopItem).setVisibility(View.GONE);
            row.findViewById(R.id.ImageViewContract).setVisibility(View.GONE);
            row.findViewById(R.id.TextViewPriceLabel).setVisibility(View.GONE);

        } else {
            // Shown again because a recycled row may have been a placeholder. The contract image
            // is player_contract_ plus n, where n is opt2 of the player's current contract plus
            // the added seasons, e.g. 2 + 1 gives player_contract_3. The player must be in the
            // MyPlayersHolder cache and have a contract.
            row.findViewById(R.id.ButtonBuyShopItem).setVisibility(View.VISIBLE);
            row.findViewById(R.id.ImageViewContract).setVisibility(View.VISIBLE);
            row.findViewById(R.id.TextViewPriceLabel).setVisibility(View.VISIBLE);
            // player offer
            Player player = MyPlayersHolder.getInstance().findCachedPlayer(offer.getPlayerId());
            // use current contract
            int contractLevel = (int) (CachedInventory.getInstance().findContractForPlayer(player.getId()).getOpt2()
                    + offer.getAddSeasons());
            ((ImageView) row.findViewById(R.id.ImageViewContract)).setImageDrawable(activity.getDrawable("player_contract_" + contractLevel));

            // salary
            String salaryS = activity.getString(R.string.salary) + ":" + GUITools.formatPrice(offer.getNewSalary());
            ((TextView) row.findViewById(R.id.TextViewContractInfo)).setText(salaryS);
            // contract length
            String contractLengthS = activity.getString(R.string.plusSeasons).replace("$n", Integer.toString(offer.getAddSeasons()));
            ((TextView) row.findViewById(R.id.TextViewContractLengthInfo)).setText(contractLengthS);
            ((TextView) row.findViewById(R.id.TextViewPriceLabel)).setText(R.string.bargain_money);

            // Each icon shows only for a positive cost. The cash price is written first, then the
            // ICU price, into the same TextView.
            if (offer.getCost() > 0) {
                row.findViewById(R.id.kdollar).setVisibility(View.VISIBLE);
                ((TextView) row.findViewById(R.id.TextViewShopItemPrice)).setText(
                        GUITools.formatPrice(offer.getCost()));
            }

            if (offer.getICUCost() > 0) {
                row.findViewById(R.id.icu).setVisibility(View.VISIBLE);
                ((TextView) row.findViewById(R.id.TextViewShopItemPrice)).setText(GUITools.formatPrice(offer.getICUCost()));
            }

            ((TextView) row.findViewById(R.id.ButtonBuyShopItem)).setText(R.string.accept);
            // Example: cost 500 with cash 400 disables the button, whatever the ICU count is.
            row.findViewById(R.id.ButtonBuyShopItem).setEnabled(cash >= offer.getCost() && countICU >= offer.getICUCost());
            // The listener receives the offer captured for this row.
            row.findViewById(R.id.ButtonBuyShopItem).setOnClickListener(v -> {
                listener.onAccepted(offer);
            });

        }

        return row;
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public NegotiationOffer getItem(int i) {
        return offers.get(i);
    }

    public void setOnNegotiationAcceptedClickListener(
            NegotiationDialog.OnNegotiationAccepted listener) {
        this.listener = listener;

    }
}
