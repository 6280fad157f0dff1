/*
 * Shows a filtered view of transfer-list entries and lets the user buy a player after
 * confirmation. Entries collect in masterTransferlistPart through add or
 * setMasterTransferlistPart, and notifyDataSetChanged rebuilds transferlistPart from it according
 * to mode. getCount, getItem and getView read only that filtered list, plus one trailing show-more
 * row when thereIsMore is set. A buy tap rechecks lock reasons and asks for confirmation, then
 * buyPlayer calls the transfer webservice under a progress dialog and either marks the held team
 * as expired or shows a warning for the error code.
 */
package de.elvevio.android.kickitout.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.kickitout.view.QualityView;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * adapter for transferlists (including sending updates to webservice)
 */
public class TransferListAdapter extends ArrayAdapter<TransferlistEntry> implements
        View.OnClickListener {

    /**
     * Passed to FaceBitmapProducer for the asynchronous face images of each row.
     */
    private Handler handler = new Handler();

    /** min q */
    private int minQ = 0;
    /** max q */
    private int maxQ = 100;

    private BaseKickitoutActivity activity;

    /**
     * Filtered rows actually displayed, rebuilt from the master list on every
     * notifyDataSetChanged.
     */
    private List<TransferlistEntry> transferlistPart = new ArrayList<TransferlistEntry>();
    /**
     * When true, one extra show-more row follows the filtered entries.
     */
    private boolean thereIsMore = false;
    /**
     * Filter key compared literally in notifyDataSetChanged against the four tlist_type_ strings.
     */
    private String mode = Settings.TRANSFERLIST_MODES[0];
    /**
     * Unfiltered entries from which transferlistPart is rebuilt.
     */
    private List<TransferlistEntry> masterTransferlistPart = new CopyOnWriteArrayList<TransferlistEntry>();
    /**
     * Click listener shared by the player rows and the show-more row.
     */
    private View.OnClickListener detailClickListener;
    /**
     * Optional callback run when the user confirms a purchase, before the buy request starts.
     */
    private View.OnClickListener afterBuyListener;
    private LayoutInflater layoutInflater;

    public TransferListAdapter(Context context, int textViewResourceId,
                               int textViewResourceId2, boolean premium) {
        super(context, textViewResourceId, textViewResourceId2);
        activity = (BaseKickitoutActivity) context;
        this.premium = premium;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null argument keeps the previous master list; otherwise the given list is stored by
     * reference, so later add calls append to the caller's list.
     */
    public synchronized void setMasterTransferlistPart(
            List<TransferlistEntry> transferlistPart) {
        if (transferlistPart != null) {
            this.masterTransferlistPart = transferlistPart;
        }
        notifyDataSetChanged();
    }

    public void setDetailClickListener(View.OnClickListener listener) {
        this.detailClickListener = listener;
    }

    @Override
    public int getCount() {

        // E.g. 5 filtered entries with thereIsMore set give 6 rows, the last being the show-more
        // row.
        return transferlistPart.size() + (thereIsMore ? 1 : 0);
    }

    /**
     * Valid only below the filtered size; the show-more position has no entry and throws
     * IndexOutOfBoundsException.
     */
    public TransferlistEntry getItem(int idx) {
        return transferlistPart.get(idx);
    }

    /**
     * Set once in the constructor and only read through isPremium.
     */
    private final boolean premium;

    public View getView(int position, View convertView, ViewGroup parent) {

        // Positions past the filtered entries render the show-more row, which reuses
        // detailClickListener.
        if (position >= transferlistPart.size()) {
            convertView = layoutInflater.inflate(
                    R.layout.showmorelistrow, null);
            convertView.setOnClickListener(detailClickListener);
            return convertView;
        }

        // Every call inflates a new row and ignores convertView, so typeface and scaling are
        // applied exactly once per view.
        convertView = layoutInflater.inflate(
                R.layout.transferlistrow, null);
        GUITools.setTypefaceByTag(convertView);
        GUITools.scaleViewAndChildren(convertView);

        TransferlistEntry rp = transferlistPart.get(position);

        // Entries that are null or have no position are returned as an unfilled row.
        if (rp != null && rp.getPlayerPosition() != null) {
            TextView textViewPlayerName = null;
            ImageView ivflag;
            textViewPlayerName = (TextView) convertView
                    .findViewById(R.id.playerheader);

            TextView textViewPlayerOwner = null;
            textViewPlayerOwner = (TextView) convertView
                    .findViewById(R.id.playerowner);

            TextView textViewPlayerPrice = null;
            textViewPlayerPrice = (TextView) convertView
                    .findViewById(R.id.playerPrice);

            ImageView icuMarker = (ImageView) convertView.findViewById(R.id.icu);
            // E.g. name "Smith", firstname "John", age 24 gives "Smith, J. (24)", and without a
            // first name "Smith. (24)"; the position abbreviation from the shortPos_ string is
            // appended.
            String name = rp.get("firstname");
            if (name != null && name.length() > 0) {
                name = rp.get("name") + ", " + name.substring(0, 1) + ". (" + rp.get("age") + ")";
            } else {
                name = rp.get("name") + ". (" + rp.get("age") + ")";
            }
            name += " " + activity.getString("shortPos_" + rp.getPlayerPosition().toLowerCase(Locale.ENGLISH));
            String specialist = activity.getPlayerSpecialistAbbreviated(rp);
            // A non-empty specialist abbreviation is appended with highlight markup, so the text
            // goes through Html.fromHtml.
            textViewPlayerName.setText(Html.fromHtml(!TextUtils.isEmpty(specialist) ? name + " " + GUITools.addFontTagHighlight(specialist) : name));

            textViewPlayerOwner.setText("");
            // The owner stays empty when teamName is missing or is the literal string "null".
            if (rp.get("teamName") != null && !"null".equals(rp.get("teamName"))) {
                textViewPlayerOwner.setText(rp.get("teamName"));
            }
            // In kng mode the owner line also shows the salary, and the contract icon is picked by
            // contractLength.
            if (activity.isKng()) {
                textViewPlayerOwner.setText(textViewPlayerOwner.getText() + " " + activity.getString(R.string.salary) + " " + rp.get("salary"));

                ImageView icon = (ImageView) convertView.findViewById(R.id.contract_info);
                if (icon != null) {
                    icon.setImageDrawable(activity.getDrawable("player_contract_" + rp.get("contractLength")));
                }
            }

            // A positive fee is shown as a price, with a red "⇊" appended when the entry has an
            // auction factor, and the ICU marker is hidden.
            boolean auction = rp.getAuctionFactor() > 0;
            if (rp.getCurrentTransferFee() > 0) {
                textViewPlayerPrice.setText(Html.fromHtml(GUITools.formatPrice(rp.getCurrentTransferFee())
                        + (auction ? GUITools.addFontTagRed("⇊") : "")));
                if (icuMarker != null) {
                    icuMarker.setVisibility(View.GONE);
                }
            } else {
                // A fee of zero or below is shown negated as an ICU amount with the marker
                // visible, e.g. -50 shows "50".
                textViewPlayerPrice.setText(Integer.toString(-(int) rp
                        .getCurrentTransferFee()));
                if (icuMarker != null) {
                    icuMarker.setVisibility(View.VISIBLE);
                }
            }

            ImageView pc = (ImageView) convertView.findViewById(R.id.playerclass);
            // In kng mode the player class icon is hidden; otherwise the layout must contain it,
            // and tapping it opens the class info dialog.
            if (activity.isKng()) {
                if (pc != null) {
                    pc.setVisibility(View.GONE);
                }
            } else {
                pc.setImageResource(activity.getResources().getIdentifier("player_" + rp.getPlayerClass(), "drawable", "de.elvevio.android.kickngoal"));
                pc.setOnClickListener(v -> DialogTools.showPlayerClassInfoDialog(activity, rp.getPlayerClass(), activity.getString("playerclass_" + rp.getPlayerClass())));
            }

            ImageView pp = (ImageView) convertView.findViewById(R.id.personality);
            if (pp != null) {
                pp.setImageDrawable(activity.getDrawable("personality_" + rp.getPersonality().toLowerCase(Locale.ENGLISH)));
            }

            GUITools.fillImageViewWithFeet((ImageView) convertView.findViewById(R.id.playerfeet), rp.getFoot());
            ((QualityView) convertView.findViewById(R.id.qualityDetail)).setQuality(rp.getQuality());

            // player color
            String color1;
            String color2;
            // Missing or literal "null" entry colors fall back to the user's team colors.
            if (rp.get("color1") != null && !"null".equals(rp.get("color1"))) {
                color1 = rp.get("color1");
                color2 = rp.get("color2");
            } else {
                color1 = activity.getTeam().get("color1");
                color2 = activity.getTeam().get("color2");
            }


            ImageView face = (ImageView) convertView.findViewById(R.id.face);
            face.setTag(R.id.TAGKEY_PLAYER, rp.getId());
            // Goalkeepers get the two colors passed in swapped order.
            if ("GOAL".equals(rp.getPlayerPosition())) {
                FaceBitmapProducer
                        .fillFaceAsyncMini(getContext(), face, handler, rp.getId(),
                                rp.getFace(), color2, color1);
            } else {
                FaceBitmapProducer
                        .fillFaceAsyncMini(getContext(), face, handler, rp.getId(),
                                rp.getFace(), color1, color2);
            }
            // countryCode is used directly as a drawable name; with no match the flag view keeps
            // its layout default.
            int flagDrawable = parent.getResources().getIdentifier(rp.get("countryCode"), "drawable", "de.elvevio.android.kickngoal");
            if (flagDrawable > 0) {
                ivflag = (ImageView) convertView
                        .findViewById(R.id.flag);
                try {
                    // An OutOfMemoryError while loading the flag is swallowed and the row simply
                    // has no flag.
                    ivflag.setImageResource(flagDrawable);
                } catch (OutOfMemoryError e) {
                    //do nothing we get no flag
                }
                ivflag.setMaxHeight(textViewPlayerName.getHeight());
                ivflag.setPadding(8, 3, 3, 3);
            }

            Set<Settings.BuyPlayerLockReason> lockReasons = activity.findBuyPlayerLockReasons(rp);
            // The buy button is enabled only when no lock reason applies.
            boolean maybeBuy = lockReasons.isEmpty();

            Button buyPlayerButton = (Button) convertView
                    .findViewById(R.id.ButtonBuyPlayer);

            // onClick reads the entry back from this tag to know which player to buy.
            buyPlayerButton.setTag(rp);

            buyPlayerButton.setOnClickListener(this);
            buyPlayerButton.setEnabled(maybeBuy);
            // When a non-kng player is too strong for the team, the button shows the minimum level
            // needed, e.g. "Level" followed by the value from
            // calcMinLevelForPurchaseOfPlayerStrength.
            if (!maybeBuy && rp.getQ() > activity.getTeam().calcMaxPurchasablePlayerStrength() && !activity.isKng()) {
                int minLevel = Settings.calcMinLevelForPurchaseOfPlayerStrength(rp.getQ());
                buyPlayerButton.setText(activity.getString(R.string.level) + " " + minLevel);
            }

            // The row carries its entry under TAGKEY_PLAYER so detailClickListener can identify
            // it.
            convertView.setTag(R.id.TAGKEY_PLAYER, rp);
            convertView.setOnClickListener(detailClickListener);

        }

        return convertView;
    }

    @Override
    public synchronized void notifyDataSetChanged() {
        // Mode filters: all keeps entries with icu price 0, auctions-only those with a positive
        // auction factor, without-auctions those with factor 0, and premium those with a positive
        // icu price; any other mode yields an empty list.
        transferlistPart.clear();
        for (TransferlistEntry e : masterTransferlistPart) {
            if ("tlist_type_all".equals(mode) && e.getIcuPrice() == 0 ||
                    "tlist_type_auctions_only".equals(mode) && e.getAuctionFactor() > 0 ||
                    "tlist_type_without_auctions".equals(mode) && e.getAuctionFactor() == 0 ||
                    "tlist_type_premium".equals(mode) && e.getIcuPrice() > 0) {
                transferlistPart.add(e);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public synchronized void add(TransferlistEntry object) {
        // Only the master list grows; nothing is shown until notifyDataSetChanged rebuilds the
        // filtered rows.
        masterTransferlistPart.add(object);
    }


    @Override
    public synchronized void clear() {
        masterTransferlistPart.clear();
        notifyDataSetChanged();
    }

    public void onClick(View v) {

        // findViewById on a view returns the view itself when its id matches, so the next check
        // passes only when the buy button was clicked.
        Button buyPlayerButton = (Button) v
                .findViewById(R.id.ButtonBuyPlayer);


        if (v == buyPlayerButton) {
            GUITools.playButtonAnim(activity, v);

            Player p = (Player) buyPlayerButton.getTag();
            // Lock reasons are checked again at click time, because the state may have changed
            // since the row was drawn.
            Set<Settings.BuyPlayerLockReason> reasons = activity.findBuyPlayerLockReasons(p);
            if (!reasons.isEmpty()) {
                String warning = "";
                for (Settings.BuyPlayerLockReason reason : reasons) {
                    // Each reason's name is lowercased and prefixed with warn_ to find its string,
                    // and all messages are joined into one warning.
                    warning += activity.getString("warn_" + reason.name().toLowerCase(Locale.ENGLISH)) + " ";
                }
                DialogTools.showWarning(activity, warning);
            } else {
                final Dialog dlg = new KioDialog(activity, DialogTools.DLG_THEME);
                dlg.setContentView(R.layout.dlg_yes_no);
                dlg.setCanceledOnTouchOutside(true);
                TextView text = (TextView) dlg.findViewById(R.id.text);
                GUITools.setTypefaceRegular(text, activity.getAssets());
                // The confirmation text fills $n with the name, $f with the fee, and $p and $c
                // with the numbers computed below.
                String txt = activity.getResources().getString(R.string.reallyBuy).replace("$n", p.getName());

                // A negative fee is an ICU price and is shown negated with the ICU label.
                if (p.getCurrentTransferFee() < 0) {
                    text.setText(txt.replace("$f",
                            (Integer.toString(-(int) p.getCurrentTransferFee()) + " " + activity.getString(R.string.icu))).replace("$p", "0").replace("$c","0"));
                } else {
                    long comm = 0;
                    // The multiplier is zero, so comm is 0 for any fee.
                    comm = (p.getCurrentTransferFee() * 0 / 100);

                    text.setText(txt.replace("$f", GUITools.formatPrice(p.getCurrentTransferFee())).replace("$p", Integer.toString(0)).replace("$c", Long.toString(comm)));
                }

                View layoutBg = dlg.findViewById(R.id.layout_bg);
                GUITools.playRoleInAnim(activity, layoutBg);

                Button no = (Button) dlg
                        .findViewById(R.id.ButtonN);
                GUITools.setTypeface(no, activity.getAssets());
                no.setOnClickListener(arg0 -> {
                    GUITools.playButtonAnim(activity, arg0);
                    dlg.dismiss();
                });

                Button yes = (Button) dlg
                        .findViewById(R.id.ButtonY);
                GUITools.setTypeface(yes, activity.getAssets());
                // Dismisses first, then runs afterBuyListener, then starts the purchase.
                yes.setOnClickListener(arg0 -> {
                    GUITools.playButtonAnim(activity, arg0);
                    dlg.dismiss();
                    if (afterBuyListener != null) {
                        afterBuyListener.onClick(arg0);
                    }
                    doBuyPlayer(p);
                });

                dlg.show();
            }
        }
    }

    private void doBuyPlayer(Player p) {
        // The purchase runs under a progress dialog while the server answers.
        DialogTools.doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver), () -> buyPlayer(p));
    }

    private synchronized void buyPlayer(Player p) {
        int res;
        try {
            // The player id and the currently shown fee are sent with the login token.
            res = TransferCsvWebservice.getInstance().buyPlayer(LoginTokenProvider.get(), p.getId(), p.getCurrentTransferFee());

        } catch (ConnectivityException e) {
            // A connectivity failure is only logged; the user sees no warning.
            Log.e("KiO", "error buying player", e);
            return;
        }

        if (res > 0) {
            // On success the bought player's position is kept in GameState and the held team is
            // marked expired.
            GameState.getInstance().playersPosition = p.getPlayerPosition();


            MyTeamHolder.getInstance().expire();

        } else {

            // runOnUiThread puts the warning dialog on the main thread, whatever thread buyPlayer
            // runs on.
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    // -1, -2 and -4 map to specific warnings; every other non-positive code,
                    // including 0 and -3, shows a generic message.
                    if (res == -1) {
                        DialogTools.showWarning(activity, activity.getString(R.string.warn_transfer_failed_not_on_list));

                    } else if (res == -2) {
                        DialogTools.showWarning(activity, activity.getString(R.string.warn_transfer_failed_different_price));
                    } else if (res == -4) {
                        DialogTools.showWarning(activity, activity.getString(R.string.warn_transfer_failed_recently_sold));
                    } else {
                        DialogTools.showWarning(activity, "Transfer failed");
                    }

                }
            });
        }
    }

    public void setMinQ(int newMin) {
        this.minQ = newMin;
        notifyDataSetChanged();
    }

    public void setMaxQ(int newMax) {
        this.maxQ = newMax;
        notifyDataSetChanged();
    }

    public int getMinQ() {
        return this.minQ;
    }

    public int getMaxQ() {
        return this.maxQ;
    }

    /**
     * Does not refresh; getCount picks up the change on the next redraw.
     */
    public void setThereIsMore(boolean thereIsMore) {
        this.thereIsMore = thereIsMore;
    }

    public boolean isThereMore() {
        return thereIsMore;
    }

    /**
     * Changing the mode rebuilds the filtered rows at once.
     */
    public void setMode(String mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public String getMode() {
        return mode;
    }

    /**
     * Called with the confirmation dialog's yes button as the view argument.
     */
    public void setAfterBuyListener(View.OnClickListener l) {
        this.afterBuyListener = l;
    }

    public boolean isPremium() {
        return premium;
    }
}
