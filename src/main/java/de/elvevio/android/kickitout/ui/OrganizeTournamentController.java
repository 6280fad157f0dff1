/*
 * Drives the form for organizing a tournament and submits it by activating a "Tournament Ticket"
 * inventory entity. init binds the spinners and the default range fields. updateUI derives the
 * size choices, section visibility and entry fee, binds the buttons and starts a periodic refresh
 * of the invited list. onClick dispatches both spinner changes and button presses. Invitees come
 * from two sources, the checked buddies in BuddiesCache and the clan members in invitedTeams, and
 * both are merged for display and submission. init must run before updateUI, and spinnerStartdelay
 * is assigned only in updateUI, which startTournament then reads.
 */
package de.elvevio.android.kickitout.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.IntValuesAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrganizeTournamentController extends BaseController implements View.OnClickListener {

    /**
     * Seconds between refreshes of the invited-teams list in fillInvitedBuddies.
     */
    private static final int REFRESH_INVITED_SEC = 5;
    private FBSpinner spinnerMode;
    private FBSpinner spinnerType;
    private FBSpinner spinnerPayout;

    /**
     * Must be set through setOnAddBuddies before the buddies button is pressed, because onClick
     * runs it directly.
     */
    private Runnable onAddBuddies;
    /**
     * A copy-on-write list, since addClanMembers fills it on a background thread while
     * fillInvitedBuddies and startTournament iterate it.
     */
    private List<Integer> invitedTeams = new CopyOnWriteArrayList<Integer>();
    private FBSpinner spinnerSize;
    private FBSpinner spinnerStartdelay;

    public OrganizeTournamentController(Activity activity, View v) {
        super(activity, v);
    }

    public void init() {
        spinnerMode = (FBSpinner) root.findViewById(R.id.spinnerMode);
        spinnerMode.setAdapter(new ResourceStringsAdapter(activity, 0).setStringIds(new int[]{R.string.mode_ko, R.string.mode_league}));
        spinnerMode.setOnSpinListener(this);

        spinnerSize = (FBSpinner) root.findViewById(R.id.spinnerSize);
        spinnerSize.setOnSpinListener(this);

        spinnerType = (FBSpinner) root.findViewById(R.id.spinnerType);
        spinnerType.setAdapter(new ResourceStringsAdapter(activity, 0).setStringIds(new int[]{R.string.type_public, R.string.type_buddies}));
        spinnerType.setOnSpinListener(this);

        spinnerPayout = (FBSpinner) root.findViewById(R.id.spinnerPayout);
        spinnerPayout.setAdapter(new IntValuesAdapter(activity, 0).setValues(Settings.TOURNAMENT_PAYOUTS));
        spinnerPayout.setOnSpinListener(this);

        // Default filter ranges are prestige 0 to 1000000 and quality 0 to 199. They are parsed as
        // integers only when the form is submitted.
        fillEditText(R.id.EditTextPrestigeFrom, "0");
        fillEditText(R.id.EditTextPrestigeTo, "1000000");
        fillEditText(R.id.EditTextQFrom, "0");
        fillEditText(R.id.EditTextQTo, "199");
    }

    @Override
    public void update() {
        super.update();

    }

    @Override
    public void updateUI() {
        // Sizes must be set before showEntryfee, because the fee divides by the selected size.
        setSizesDependingOnMode();
        showViewsDependingOnType();
        showEntryfee();

        // The selected value from this spinner goes into the start= field of the data string.
        spinnerStartdelay = (FBSpinner) root.findViewById(R.id.spinnerStartDelay);
        spinnerStartdelay.setAdapter(new IntValuesAdapter(activity, 0).setValues(new int[]{5, 10, 15, 20, 30, 60, 120}));

        root.findViewById(R.id.start).setOnClickListener(new AnimatedButtonListener(activity, this));
        root.findViewById(R.id.buddies).setOnClickListener(new AnimatedButtonListener(activity, this));
        // The clan button stays hidden when the team's clan is null or empty.
        root.findViewById(R.id.inviteClan).setVisibility(TextUtils.isEmpty(((BaseKickitoutActivity) activity).getTeam().getClan()) ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.inviteClan).setOnClickListener(new AnimatedButtonListener(activity, this));

        // Rebuilds the invited list and schedules its own periodic refresh.
        fillInvitedBuddies();

        super.updateUI();
    }

    @Override
    public void onClick(View v) {
        // Spinners deliver their changes here through setOnSpinListener, so v may be a spinner
        // rather than a button.
        if (v == spinnerType) {
            showViewsDependingOnType();
        }
        if (v == spinnerPayout || v == spinnerSize) {
            showEntryfee();
        }
        // A mode change swaps the size list, so the fee is recomputed after it.
        if (v == spinnerMode) {
            setSizesDependingOnMode();
            showEntryfee();
        }
        if (v.getId() == R.id.start) {
            // Disabled so it can't be submitted twice. It is re-enabled when the start cannot go
            // ahead or activation fails.
            v.setEnabled(false);
            executeInBackground(startTournament);
        }
        if (v.getId() == R.id.buddies) {
            // Limits how many buddies can be checked to the selected tournament size, minus one
            // when inviting self.
            BuddiesCache.getInstance().setMaxCheckCount(calcMaxAddBuddies());
            onAddBuddies.run();
        }
        if (v.getId() == R.id.inviteClan) {
            addClanMembers();
        }
    }

    private void addClanMembers() {
        // Clearing replaces any earlier clan invitation. On a ConnectivityException the list stays
        // empty and no UI refresh follows.
        invitedTeams.clear();
        final String clanAbbr = ((BaseKickitoutActivity) activity).getMyClan().getAbbreviation();
        ((BaseKickitoutActivity) activity).executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Team t : TeamCsvWebservice.getInstance().getClanMembers(LoginTokenProvider.get(), clanAbbr)) {
                        // Skips the player's own team so it is not invited twice.
                        if (t.getId() != ((BaseKickitoutActivity) activity).getTeam().getId()) {
                            invitedTeams.add(t.getId());
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI();
                        }
                    });
                } catch (ConnectivityException e) {

                }
            }
        });
    }

    private Runnable startTournament = new Runnable() {
        @Override
        public void run() {
            // Empty or non-numeric input throws NumberFormatException. reportStartProblem then
            // shows a dialog and re-enables the start button.
            int prestigeFrom, prestigeTo, qualiFrom, qualiTo;
            try {
                prestigeFrom = Integer.valueOf(readFromEditText(R.id.EditTextPrestigeFrom));
                prestigeTo = Integer.valueOf(readFromEditText(R.id.EditTextPrestigeTo));
                qualiFrom = Integer.valueOf(readFromEditText(R.id.EditTextQFrom));
                qualiTo = Integer.valueOf(readFromEditText(R.id.EditTextQTo));
            } catch (NumberFormatException e) {
                reportStartProblem();
                return;
            }
            int payoutIt = ((IntValuesAdapter) spinnerPayout.getAdapter()).getValue(spinnerPayout.getSelection());

            InventoryEntity ticket = CachedInventory.getInstance().findInventoryEntityByType("Tournament Ticket");
            // Without a ticket the tournament cannot be started. The problem is reported and
            // nothing is sent.
            if (ticket == null) {
                reportStartProblem();
            }
            if (ticket != null) {
                String data = "";
                String buddiesList = "";

                // Builds a comma-separated list with checked buddies first, then clan members,
                // such as "12,34,56". Duplicates are kept.
                for (Integer teamid : BuddiesCache.getInstance().getCheckedBuddies()) {
                    if (!TextUtils.isEmpty(buddiesList)) buddiesList += ",";
                    buddiesList += Integer.toString(teamid);
                }
                for (Integer teamid : invitedTeams) {
                    if (!TextUtils.isEmpty(buddiesList)) buddiesList += ",";
                    buddiesList += Integer.toString(teamid);
                }

                CheckBox cbInviteSelf = (CheckBox) root.findViewById(R.id.CheckBoxInviteSelf);
                if (cbInviteSelf.isChecked()) {
                    data += "self=1 ";
                }

                CheckBox cbTactical = (CheckBox) root.findViewById(R.id.CheckBoxTactical);
                if (cbTactical.isChecked()) {
                    data += "tactical=1 ";
                }

                // The result is space-separated key=value pairs, for example "self=1 mode=ko
                // type=public size=8 qmin=0 qmax=199 pmin=0 pmax=1000000 payout=600 start=10
                // email=0".
                data += "mode=";
                data += spinnerMode.getSelection() == 0 ? "ko" : "league";
                data += " ";
                data += "type=";
                data += spinnerType.getSelection() == 0 ? "public" : "buddies";
                data += " ";
                data += "size=" + spinnerSize.getAdapter().getItem(spinnerSize.getSelection()) + " ";
                if (!TextUtils.isEmpty(buddiesList)) {
                    data += "buddies=" + buddiesList + " ";
                }
                data += "qmin=" + qualiFrom + " ";
                data += "qmax=" + qualiTo + " ";
                data += "pmin=" + prestigeFrom + " ";
                data += "pmax=" + prestigeTo + " ";
                data += "payout=" + payoutIt + " ";
                data += "start=" + spinnerStartdelay.getAdapter().getItem(spinnerStartdelay.getSelection()) + " ";
                CheckBox cbEmail = (CheckBox) root.findViewById(R.id.CheckBoxEmail);
                data += "email=" + (cbEmail.isChecked() ? "1" : "0");

                Log.d("KiO", "organizing tournament with data string: " + data);

                // When self-invite is checked, a successful activation also rejoins the
                // tournament.
                activateInventoryEntity(ticket, 0, true, data, cbInviteSelf.isChecked());
            }
        }
    };

    private void reportStartProblem() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogTools.showDialog(activity, R.string.tournament_problem, 0);
                root.findViewById(R.id.start).setEnabled(true);
            }
        });
    }

    /**
     * Runs on the background thread of startTournament. A transaction id above zero counts as
     * success. If a tournament is then current, the checked buddies are cleared and onFinish runs;
     * otherwise a scheduled notice is shown. On failure a problem dialog is shown and the start
     * button is re-enabled.
     */
    private void activateInventoryEntity(final InventoryEntity entity, int opt1, final boolean showMsgOnSuccess, String data, final boolean rejoin) {
        int transactionId = ((BaseKickitoutActivity) activity).activateInventoryEntity(entity, opt1, showMsgOnSuccess, data);

        if (transactionId > 0) {
            if (rejoin) {
                ((BaseKickitoutActivity) activity).rejoinTournament();
            }
            if (TournamentState.getInstance().getCurrentTournament() != null) {
                BuddiesCache.getInstance().getCheckedBuddies().clear();
                if (onFinish != null) {
                    runOnUiThread(onFinish);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogTools.showDialog(activity, R.string.tournament_scheduled, R.drawable.tournament_ticket);
                    }
                });
            }


        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DialogTools.showDialog(activity, R.string.tournament_problem, 0);
                    root.findViewById(R.id.start).setEnabled(true);
                }
            });
        }
    }

    /**
     * Entry fee = payout / 0.6 / size, rounded. Example: payout 1200 with size 4 gives 1200 / 0.6
     * = 2000, then 2000 / 4 = 500.
     */
    private void showEntryfee() {
        float payout = ((IntValuesAdapter) spinnerPayout.getAdapter()).getValue(spinnerPayout.getSelection());
        int winning = Math.round(0.33F * payout);
        float entryfeeIt = payout / 0.6F / Integer.valueOf((String) spinnerSize.getAdapter().getItem(spinnerSize.getSelection()));
        String fee = GUITools.formatPrice(Math.round(entryfeeIt));
        fillTextView(R.id.TextViewEntryFee, fee);
    }

    private void setSizesDependingOnMode() {
        // Knockout offers sizes 4, 8, 16 and 32, and league offers 4, 6 and 8. Replacing the
        // adapter also changes the size value the fee uses.
        if (spinnerMode.getSelection() == 0) {
            spinnerSize.setAdapter(new IntValuesAdapter(activity, 0).setValues(new int[]{4, 8, 16, 32}));
        } else if (spinnerMode.getSelection() == 1) {
            spinnerSize.setAdapter(new IntValuesAdapter(activity, 0).setValues(new int[]{4, 6, 8}));
        }
    }

    /**
     * Returns how many buddies may still be invited: the size, or one less when the player joins.
     * Example: size 8 with self-invite gives 7.
     */
    public int calcMaxAddBuddies() {
        int mode = Integer.valueOf((String) spinnerSize.getAdapter().getItem(spinnerSize.getSelection()));
        CheckBox cbInviteSelf = (CheckBox) root.findViewById(R.id.CheckBoxInviteSelf);
        if (cbInviteSelf.isChecked()) {
            return mode - 1;
        } else {
            return mode;
        }

    }

    public void fillInvitedBuddies() {
        ViewGroup list = (ViewGroup) root.findViewById(R.id.buddyList);
        // Without the list view this returns before rescheduling, so the refresh chain stops.
        if (list == null) return;
        list.removeAllViews();
        int counter = 1;
        // Rows are numbered from 1 across both sources, with checked buddies first.
        for (Integer teamId : BuddiesCache.getInstance().getCheckedBuddies()) {
            Team bud = TeamsCache.getInstance().getTeam(teamId);
            counter = addEntryToList(list, counter, bud);
        }
        for (Integer teamId : invitedTeams) {
            Team bud = TeamsCache.getInstance().getTeam(teamId);
            counter = addEntryToList(list, counter, bud);
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                fillInvitedBuddies();
            }
        }, REFRESH_INVITED_SEC * 1000);

    }

    /**
     * Inflates one row with the team's name, its position and its emblem. The value column stays
     * blank. Returns counter + 1 so the caller can chain rows.
     */
    public int addEntryToList(ViewGroup resultList, int counter, final Team t) {

        String teamName = t.getName();
        String time = "";
        boolean tbd = "?".equals(teamName);


        View linearLayout = activity.getLayoutInflater().inflate(R.layout.toplistrow, null);

        TextView nameCard = (TextView) linearLayout.findViewById(R.id.toplistteamname);
        nameCard.setText(teamName);
        TextView nameGoals = (TextView) linearLayout.findViewById(R.id.toplistValue);
        nameGoals.setText(time);
        TextView nrCard = (TextView) linearLayout.findViewById(R.id.toplistPlace);
        nrCard.setText(Integer.toString(counter));

        EmblemView emblemView = (EmblemView) linearLayout.findViewById(R.id.emblem);

        ((BaseKickitoutActivity) activity).initEmblemWithTeam(t, emblemView, false);

        GUITools.setTypefaceByTag(linearLayout);

        resultList.addView(linearLayout);
        counter++;
        return counter;
    }

    private void showViewsDependingOnType() {
        // Selection 1 (buddies) shows the buddy section and hides the prestige range. Selection 0
        // (public) does the reverse.
        if (spinnerType.getSelection() == 1) {
            vanishView(R.id.LinearLayoutPrestigeMinMax);
            showView(R.id.LinearLayoutBuddies);
        } else if (spinnerType.getSelection() == 0) {
            showView(R.id.LinearLayoutPrestigeMinMax);
            vanishView(R.id.LinearLayoutBuddies);
        }
    }

    public void setOnAddBuddies(Runnable r) {
        this.onAddBuddies = r;
    }
}
