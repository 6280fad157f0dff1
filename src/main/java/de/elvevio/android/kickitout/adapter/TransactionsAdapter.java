/*
 * Renders account transactions as list rows, each showing a localized label, the date with
 * optional extra text, a signed and colored amount, and the cash balance after the transaction.
 * setTransactions swaps the backing list and refreshes, and getCount and getView read that list
 * rather than the one handed to the superclass.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Transaction;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * adapter for transactions
 */
public class TransactionsAdapter extends ArrayAdapter<Transaction> {

    private Context mContext;
    /**
     * Row layout inflated for each new row, taken from the constructor's textViewResourceId.
     */
    private int resid;

    private List<Transaction> transactions = new ArrayList<Transaction>();

    public TransactionsAdapter(Context context, int textViewResourceId,
                               ArrayList<Transaction> t) {
        super(context, textViewResourceId, t);
        mContext = context;
        resid = textViewResourceId;

        this.transactions = t;
    }

    public void setTransactions(List<Transaction> t) {
        this.transactions = t;
        notifyDataSetChanged();
    }

    public int getCount() {
        return transactions.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        new View(mContext);

        // Only freshly inflated rows are scaled, so recycled rows are not scaled again.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resid, null);
            GUITools.scaleViewAndChildren(convertView);
        }
        GUITools.setTypefaceByTag(convertView);
        Transaction ta = transactions.get(position);
        if (ta != null) {
            TextView tvName = (TextView) convertView
                    .findViewById(R.id.TextViewName);
            String key = ta.getDescr();
            // Looks up a string resource named transaction_ plus the lowercased description, e.g.
            // "Bonus" becomes transaction_bonus; Locale.ENGLISH keeps the lowercasing independent
            // of the device locale, and getIdentifier returns 0 when no such resource exists.
            int resId = mContext.getResources().getIdentifier("transaction_" + key.toLowerCase(Locale.ENGLISH), "string", "de.elvevio.android.kickngoal");

            // Without a matching resource the raw description is shown.
            tvName.setText(resId > 0 ? mContext.getString(resId) : key);
            TextView tvDesc = (TextView) convertView
                    .findViewById(R.id.TextViewDescription);
            // getDate is taken as epoch milliseconds and formatted in the configuration locale; a
            // non-empty getOptStr is appended after " - ".
            String d = GUITools.formatDateTime(new Date(ta.getDate()),mContext.getResources().getConfiguration().locale);
            if (!TextUtils.isEmpty(ta.getOptStr())) {
                d += " - " + ta.getOptStr();
            }
            tvDesc.setText(d);
            TextView tvAmount = (TextView) convertView
                    .findViewById(R.id.TextViewAmount);
            String s = GUITools.formatPrice(ta.getAmount());
            // Only positive amounts get a "+" and green text, e.g. 500 shows as "+" plus formatted
            // 500; zero and negative amounts are red and keep whatever formatPrice produces.
            if (ta.getAmount() > 0) {
                s = "+" + s;
                tvAmount.setTextColor(getContext().getResources().getColor(R.color.kio_health_green));
            } else {
                tvAmount.setTextColor(getContext().getResources().getColor(R.color.kio_health_red));
            }

            tvAmount.setText(s);
            TextView tvCash = (TextView) convertView
                    .findViewById(R.id.TextViewCash);
            s = GUITools.formatPrice(ta.getCashAfter());
            tvCash.setText(s);
            // odd rows
            if (position % 2 == 1) {
                // Both branches set a background because recycled views would otherwise keep the
                // previous row's color.
                convertView.setBackgroundColor(convertView.getResources()
                        .getColor(R.color.white_trans1));
            } else {
                convertView.setBackgroundColor(convertView.getResources()
                        .getColor(R.color.transparent));
            }
        }

        return convertView;
    }
}
