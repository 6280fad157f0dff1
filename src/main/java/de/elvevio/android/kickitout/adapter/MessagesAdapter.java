/*
 * Lists team messages with a localized subject and body, the sent date, an icon chosen from the
 * tags, and a remove button. Remove runs the web service call inside a progress dialog. Only when
 * that call returns without a ConnectivityException does it post the list removal and refresh to
 * the Handler. The context must be a BaseKickitoutActivity, because getView casts it for body
 * localization and the dialog.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for message notifications
 * 
 *
 */
public class MessagesAdapter extends ArrayAdapter<TeamMessage> {

    /**
     * getCount, getItem and getView read this field, so after setMessages they follow the new
     * list, not the one given to the superclass.
     */
    private List<TeamMessage> messages = new ArrayList<TeamMessage>();
    private Context mContext;
    /**
     * Bound to the looper of the thread that constructs the adapter.
     */
    private Handler handler = new Handler();

    public MessagesAdapter(Context context, int textViewResourceId, List<TeamMessage> messages) {
        super(context, textViewResourceId, messages);
        this.messages = messages;
        mContext = context;
    }

    public int getCount() {
        return messages.size();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        // Only new rows are inflated and scaled; the typeface is applied on every bind.
        if (row == null) {

            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = vi.inflate(R.layout.messagerow, null);
            GUITools.scaleViewAndChildren(row);
        }

        GUITools.setTypefaceByTag(row);

        View b = null;

        // The remove button must exist in messagerow, since it is used without a null check.
        b = row.findViewById(R.id.ButtonRemove);

        final TeamMessage p = messages.get(position);
        if (p != null) {

            TextView subject = (TextView) row.findViewById(R.id.TextViewMessageSubject);
            // The subject key drives both subject and body localization.
            subject.setText(GUITools.getLocalizedMessageSubject(mContext, p.get("subject")));

            TextView date = (TextView) row.findViewById(R.id.TextViewMessageDate);
            date.setText(GUITools.formatDateTime(p.getSentDate(), mContext.getResources()
                    .getConfiguration().locale));

            TextView message = (TextView) row.findViewById(R.id.TextViewMessage);
            message.setText(GUITools.getLocalizedMessageBody((BaseKickitoutActivity) mContext, p.get("subject"), p.get("message")));

            ImageView image = (ImageView) row.findViewById(R.id.image);
            if (image != null) {
                image.setImageResource(GUITools.getDrawableForMessageTags(p.getTags()));
            }

            // Each bind sets a new listener, which replaces the recycled row's listener and
            // captures this row's message.
            b.setOnClickListener(v -> {
                GUITools.playButtonAnim(mContext, v);
                DialogTools.doWithProgressDialog((BaseKickitoutActivity) mContext,
                        mContext.getResources().getString(R.string.waitforserver), () -> {
                try {
                    EventsCsvWebService.getInstance().removeMessage(LoginTokenProvider.get(), p.getId());
                    // The removal and refresh are posted through the Handler, which was created on the thread
                    // that built the adapter, so that thread must be the UI thread.
                    handler.post(() -> {
                        // Removes by object, not position, so earlier removals that shift
                        // positions cannot remove the wrong message.
                        messages.remove(p);
                        notifyDataSetChanged();
                    });
                } catch (ConnectivityException e) {
                }
                });

            });


        } else {
            // A null entry hides the remove button.
            b.setVisibility(View.GONE);

        }
        return row;
    }

    public void setMessages(List<TeamMessage> messages) {
        // A null list is ignored and the current list stays.
        if (messages != null) {
            this.messages = messages;
            notifyDataSetInvalidated();
        }
    }

    @Override
    public TeamMessage getItem(int i) {
        // An index past the end returns null instead of throwing; a negative index still throws.
        if (i >= messages.size())
            return null;
        return messages.get(i);
    }

}
