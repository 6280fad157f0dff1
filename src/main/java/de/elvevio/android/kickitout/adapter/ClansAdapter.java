/*
 * Shows clans for a selectable mode. setMode stores the mode and loads that mode's clans in the
 * background. It then swaps the list on the UI thread before invalidating the view. Rows carry
 * their 1-based rank and alternate background colours, shifted by markerOffset.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.ui.ClanViewProvider;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

public class ClansAdapter extends ArrayAdapter<Clan> {

    private final BaseKickitoutActivity activity;
    private final LayoutInflater layoutInflater;

    /**
     * Starts empty, so the count is 0 until the first load finishes.
     */
    private List<Clan> clans = Collections.emptyList();
    private String mode;
    private int markerOffset;

    public ClansAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        activity = (BaseKickitoutActivity) context;
        this.layoutInflater = activity.getLayoutInflater();
    }


    @Override
    public int getCount() {
        return clans.size();
    }

    @Override
    public Clan getItem(int position) {
        return clans.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.include_clanrow, null);
            GUITools.setTypefaceByTag(convertView);
        }

        // position + 1 is passed as the rank, so row 0 shows as 1.
        new ClanViewProvider(activity, getItem(position), mode, position + 1).fillView(convertView);

        // An even (position + markerOffset) gets white_trans1 and an odd one transparent; an
        // offset of 1 flips the stripes so row 0 is transparent.
        if ((position + markerOffset) % 2 == 0)
            convertView.setBackgroundColor(convertView.getResources().getColor(R.color.white_trans1));
        else
            convertView.setBackgroundColor(convertView.getResources().getColor(R.color.transparent));

        return convertView;
    }

    public void setMode(String mode) {
        this.mode = mode;

        // On a connectivity failure loaded stays null, so the previous list is kept, but the view
        // is still invalidated.
        activity.executeInBackground(()->{
                List<Clan> loaded = null;
                try {
                    loaded = TeamCsvWebservice.getInstance().getClans(LoginTokenProvider.get(), mode);
                } catch (ConnectivityException e) {
                    // ignore, list may not be refreshed
                }
                final List<Clan> result = loaded;

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (result != null)
                            clans = result;
                        ClansAdapter.this.notifyDataSetInvalidated();
                    }
                });
        });
    }

    public String getMode() {
        return mode;
    }

    /**
     * Applies from the next getView call; setting it does not redraw.
     */
    public void setMarkerOffset(int markerOffset) {
        this.markerOffset = markerOffset;
    }
}
