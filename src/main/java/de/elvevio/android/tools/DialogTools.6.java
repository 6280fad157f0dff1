package de.elvevio.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.PlayerListAdapter;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.ui.ClanMemberViewProvider;
import de.elvevio.android.kickitout.ui.ClanViewProvider;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers that build, fill and show the game's KioDialog instances. Results are passed back
 * through listeners or taken as actions inside the dialog.
 */
public class DialogTools {

    /**
     * The theme resource passed to every dialog built here. It must be set before the first dialog
     * is shown; left at 0, Dialog uses its default theme.
     */
    public static int DLG_THEME;

    /**
     * Shows the stadium level and quality range needed for a player class, with the class image.
     * An OK tap or a touch outside closes the dialog.
     */
    public static void showPlayerClassInfoDialog(final Context context, String playerClass, String playerClassName) {
        final Dialog dialog = new KioDialog(context, DLG_THEME);
        dialog.setContentView(R.layout.dlg_player_class);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        mainView.startAnimation(animFadein);

        TextView text = (TextView) dialog.findViewById(androidx.room.R.id.text);

        int max = 0;
        int min = 0;
        int level;
        // playerClass must be one of Settings.PLAYER_CLASSES. An unknown class gives index -1, and
        // the array read below then throws ArrayIndexOutOfBoundsException.
        int classIx =  Arrays.asList( Settings.PLAYER_CLASSES).indexOf(playerClass);
        level = Settings.STADIUM_LEVEL_FOR_PLAYER_CLASSES[classIx ];

        // the first class covers all qualities and has its own info text
        String infoTemplate = context.getResources().getString(R.string.playerclass_info);
        if( classIx == 0)
            infoTemplate = context.getResources().getString(R.string.playerclass_info_all);
        // The quality range of a class starts just above the previous class's maximum, and the
        // first class starts at zero. For example, with a previous maximum of 40 and this maximum
        // of 60, the text reads 41 to 60. The first class always starts at 1.
        min = classIx == 0 ? 0 : Settings.PLAYER_CLASS_MAX_Q[classIx - 1];
        max = Settings.PLAYER_CLASS_MAX_Q[classIx];
        text.setText(infoTemplate
                .replace("$c", playerClassName)
                .replace("$l", Integer.toString(level))
                .replace("$f", Integer.toString(min + 1))
                .replace("$t", Integer.toString(max)));

        final ImageView button = (ImageView) dialog.findViewById(R.id.player);
        // The drawable is looked up by the name "player_" + playerClass in the package given here.
        // getIdentifier returns 0 when no such drawable exists.
        int resId = context.getResources().getIdentifier("player_" + playerClass, "drawable",
                "de.elvevio.android.kickngoal");
        button.setImageResource(resId);

        final Button buttonOK = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(buttonOK, context.getAssets());
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // show() can throw when the owning window is no longer valid. The error is swallowed, so
        // the dialog then simply does not appear.
        try {
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Shows clan details and starts two background loads, one for members and one for inventory.
     * Rows are added as the results arrive. Apply and leave actions are offered depending on the
     * own team's clan.
     */
    public static void showClanDetailsDialog(final BaseKickitoutActivity activity, final Clan clan) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_clan_details);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);

        ((View)mainView.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ClanViewProvider provider = new ClanViewProvider(activity, clan, null, 0);
        provider.fillView(mainView);

        // fill in members
        final ViewGroup membersGroup = (ViewGroup) mainView.findViewById(R.id.clan_members);
        // Any views already in the layout are cleared before the background fetch appends rows.
        membersGroup.removeAllViews();
        activity.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Team> members = TeamCsvWebservice.getInstance().getClanMembers(LoginTokenProvider.get(), clan.getAbbreviation());
                    Collections.sort(members, new Comparator<Team>() {
                        @Override
                        public int compare(Team t0, Team t1) {
                            // Higher clan score comes first.
                            return t1.getClanScore() - t0.getClanScore();
                        }
                    });
                    int i=1;
                    for(final Team t : members) {
                        // The closure needs a final copy of the 1-based rank. Ranks 1 to 7 get the
                        // highlighted background.
                        final int place = i;
                        // Views must be added on the UI thread. Each member is posted separately,
                        // in sorted order, so the list fills in rank order.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The founder flag is true only for the team whose id equals the
                                // clan's founder.
                                ClanMemberViewProvider provider = new ClanMemberViewProvider(t, clan.getFounder() == t.getId(), new View.OnClickListener() {
                                    @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                activity.showOtherTeam(t.getId());
                                            }
                                        }
                                );
                                provider.setBackgroundColor(activity.getResources().getColor(place <= 7 ? R.color.table_background_first : R.color.transparent));
                                View v = provider.createView(activity.getLayoutInflater());
                                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadein);
                                v.startAnimation(anim);
                                membersGroup.addView(v);
                            }
                        });
                        i++;
                    }
                } catch (ConnectivityException e) {
                    // ignore
                }
            }
        });

        // fill in inventory
        final ViewGroup inventoryGroup = (ViewGroup) mainView.findViewById(R.id.clan_inventory);
        // Any views already in the layout are cleared before the background fetch appends rows.
        inventoryGroup.removeAllViews();
        activity.executeInBackground(()-> {
            try {
                final List<InventoryEntity> entities = TeamCsvWebservice.getInstance().getInventory(LoginTokenProvider.get(), clan.getAbbreviation());
                Collections.sort(entities, new Comparator<InventoryEntity>() {
                    final List<String> medalSubtypes = Arrays.asList("platinum","gold","silver","beginner");
                    @Override
                    public int compare(InventoryEntity e0, InventoryEntity e1) {
                        int res = e0.getName().compareTo(e1.getName());
                        // Entities with equal names are ordered platinum, gold, silver, beginner.
                        // For example, gold (1) against silver (2) gives -1, so gold comes first.
                        // A subtype not in the list gives -1 and sorts before platinum.
                        return res!=0 ? res :  medalSubtypes.indexOf(e0.getSubtype()) - medalSubtypes.indexOf(e1.getSubtype());
                    }
                });
                for(final InventoryEntity e : entities) {
                    activity.runOnUiThread(()-> {
                                // Inventory rows get a no-op click listener, so tapping them does
                                // nothing.
                                InventoryEntityViewProvider provider = new InventoryEntityViewProvider(activity, e, R.layout.inventoryrow, 0, 0L,  (v) -> {});
                                View v = provider.createView(activity.getLayoutInflater());
                                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadein);
                                v.startAnimation(anim);
                                inventoryGroup.addView(v);
                            });
                }
            } catch (ConnectivityException e) {
                // ignore
            }
        });

        mainView.findViewById(R.id.ClanClosed).setVisibility( clan.isOpen() ? View.GONE : View.VISIBLE);
        // The apply button is shown only when the own team has no clan and this clan is open.
        mainView.findViewById(R.id.ButtonApply).setVisibility( TextUtils.isEmpty(activity.getTeam().getClan()) && clan.isOpen() ? View.VISIBLE : View.GONE);
        // The leave button is shown only when the own team belongs to this clan and is not its
        // founder.
        mainView.findViewById(R.id.ButtonLeaveClan).setVisibility( ! clan.getAbbreviation().equals(activity.getTeam().getClan()) || clan.getFounder()== activity.getTeam().getId() ? View.GONE : View.VISIBLE);

        mainView.findViewById(R.id.ButtonApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = activity.getString(R.string.apply_for_membership)+ " - " + clan.getAbbreviation()+"?";
                DialogTools.showYesNoDialog(activity, msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogTools.doWithProgressDialog(activity, activity.getString(R.string.apply_for_membership), new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The dialog closes and the confirmation appears only when
                                    // applyForMembership returns true. A false result or a
                                    // ConnectivityException leaves the dialog open without
                                    // feedback.
                                    if( TeamCsvWebservice.getInstance().applyForMembership( LoginTokenProvider.get(), clan.getAbbreviation(), clan.getFounder(), activity.getTeam().getId(), activity.getMyTeamName(), activity.getTeam().getPrestige())) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                DialogTools.showDialog(activity, R.string.message_sent, R.drawable.clans);
                                            }
                                        });
                                    }
                                } catch (ConnectivityException e) {
                                    // ignore
                                }
                            }
                        });
                            }
                }, null);
            }
        });

        mainView.findViewById(R.id.ButtonLeaveClan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = activity.getString(R.string.leave_clan)+ ": " + clan.getAbbreviation()+"?";
                DialogTools.showYesNoDialog(activity, msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogTools.doWithProgressDialog(activity, activity.getString(R.string.leave_clan) +"...", new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The return of leaveClan is not checked. The dialog closes
                                    // whenever the call finishes without a ConnectivityException.
                                    TeamCsvWebservice.getInstance().leaveClan(LoginTokenProvider.get());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    });
                                } catch (ConnectivityException e) {
                                    // ignore
                                }
                            }
                        });
                    }
                }, null);
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Collects name, abbreviation and description, and passes them to the listener as one
     * '|'-separated string.
     */
    public static void showClanFoundationDialog(final BaseKickitoutActivity activity, final OnStringChangeListener onStringChangeListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_clan_foundation);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        EditText text = (EditText)dialog.findViewById(R.id.clan_abbr);
        // setFilters replaces any filters from the layout. With only AllCaps, typed letters are
        // upper-cased and no length limit applies here.
        text.setFilters(new InputFilter[] {
                new InputFilter.AllCaps()
        });

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        mainView.startAnimation(animFadein);

        final Button buttonCancel = (Button) dialog.findViewById(R.id.ButtonCancel);
        GUITools.setTypeface(buttonCancel, activity.getAssets());
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        final Button buttonOK = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(buttonOK, activity.getAssets());
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);

                try {

                    String abbr = ((EditText) dialog.findViewById(R.id.clan_abbr)).getText().toString().trim().replace("|", "");
                    String name = ((EditText) dialog.findViewById(R.id.clan_name)).getText().toString().trim().replace("|", "");
                    // A CRLF pair becomes a single space and '|' becomes a space, so the
                    // description stays one field. A bare "\n" is left as it is.
                    String descr = ((EditText) dialog.findViewById(R.id.clan_descr)).getText().toString().replace("\r\n", " ").replace("|", " ").trim();

                    // Invalid input returns without dismissing, so the dialog stays open with no
                    // message. The abbreviation needs at least 3 characters after trimming.
                    if( name.length() == 0 ) return;
                    if( abbr.length() < 3 ) return;
                    if( descr.length() == 0 ) return;

                    // Fields are joined with '|' in the order name, description, abbreviation,
                    // colour, image name, followed by a trailing '|'. For example, name "Lions",
                    // description "Best", abbreviation "ABC" gives "Lions|Best|ABC|red|clan_ABC|".
                    // This is why '|' is stripped from every field above.
                    String clanString = name+"|"+descr+"|"+abbr+"|red|clan_"+abbr+"|";
                    onStringChangeListener.onChangeString(clanString);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    // Any exception from reading the fields or from the listener is logged, and
                    // the dialog stays open.
                    Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Passes the entered text to the listener unchanged: not trimmed, and possibly empty.
     */
    public static void showRenameDialog(final BaseKickitoutActivity activity, final OnStringChangeListener onStringChangeListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_edittext_okcancel);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        mainView.startAnimation(animFadein);

        TextView text  = (TextView)dialog.findViewById(androidx.room.R.id.title);
        text.setText( activity.getResources().getString(R.string.renameinfo));

        final EditText textentry  = (EditText)dialog.findViewById(R.id.textentry);

        final Button buttonCancel = (Button) dialog.findViewById(R.id.ButtonCancel);
        GUITools.setTypeface(buttonCancel, activity.getAssets());
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        final Button buttonOK = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(buttonOK, activity.getAssets());
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);

                try {
                    String newName = textentry.getText().toString();
                    onStringChangeListener.onChangeString(newName);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Pre-fills the old slot name and passes the edited text to the listener unchanged.
     */
    public static void showRenameSetupSlotDialog(final BaseKickitoutActivity activity, String oldName, final OnStringChangeListener onStringChangeListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_edittext_okcancel);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        mainView.startAnimation(animFadein);

        TextView text  = (TextView)dialog.findViewById(androidx.room.R.id.title);
        text.setText( activity.getResources().getString(R.string.rename_setup_slot));

        final EditText textentry  = (EditText)dialog.findViewById(R.id.textentry);
        textentry.setText(oldName);
        // setFilters replaces any filters defined in the layout. Because it runs after setText, an
        // oldName longer than 10 characters is shown in full; only later edits are capped at 10.
        textentry.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(10)
        });

        final Button buttonCancel = (Button) dialog.findViewById(R.id.ButtonCancel);
        GUITools.setTypeface(buttonCancel, activity.getAssets());
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        final Button buttonOK = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(buttonOK, activity.getAssets());
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);

                try {
                    String newName = textentry.getText().toString();
                    onStringChangeListener.onChangeString(newName);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Passes the entered stadium name to the listener unchanged.
     */
    public static void showRenameStadiumDialog(final BaseKickitoutActivity activity, final OnStringChangeListener onStringChangeListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_edittext_okcancel);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        mainView.startAnimation(animFadein);

        TextView text  = (TextView)dialog.findViewById(androidx.room.R.id.title);
        text.setText( activity.getResources().getString(R.string.rename_stadium_descr));

        final EditText textentry  = (EditText)dialog.findViewById(R.id.textentry);

        final Button buttonCancel = (Button) dialog.findViewById(R.id.ButtonCancel);
        GUITools.setTypeface(buttonCancel, activity.getAssets());
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        final Button buttonOK = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(buttonOK, activity.getAssets());
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);

                try {
                    String newName = textentry.getText().toString();
                    onStringChangeListener.onChangeString(newName);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }


    /**
     * Builds one string from the two name fields. playerId is not used in this method.
     */
    public static void showRenamePlayerDialog(final BaseKickitoutActivity activity, final long playerId, final OnStringChangeListener onStringChangeListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_rename_player);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        mainView.startAnimation(animFadein);

        TextView text  = (TextView)dialog.findViewById(androidx.room.R.id.title);
        text.setText( activity.getResources().getString(R.string.rename_player_descr));

        final EditText firstname  = (EditText)dialog.findViewById(R.id.firstname);
        final EditText lastname  = (EditText)dialog.findViewById(R.id.lastname);

        final Button buttonCancel = (Button) dialog.findViewById(R.id.ButtonCancel);
        GUITools.setTypeface(buttonCancel, activity.getAssets());
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        final Button buttonOK = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(buttonOK, activity.getAssets());
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);

                try {
                    // The result is "lastname,firstname", so "Ann" and "Lee" give "Lee,Ann". Empty
                    // fields are not checked, so two empty entries give ",".
                    String newName = lastname.getText().toString()+","+firstname.getText().toString();
                    onStringChangeListener.onChangeString(newName);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Lists the cached players that match the filter. Tapping one calls the listener and closes
     * the dialog.
     */
    public static void showChoosePlayerDialog(final BaseKickitoutActivity activity, String title, final AdapterView.OnItemClickListener listener, PlayerFilter filter) {
        final List<Player> players = MyPlayersHolder.getInstance().getCachedPlayersFiltered(filter);

        // With no matching players, only a warning is shown and no dialog is built.
        if (players.isEmpty()) {
            showWarning(activity, title + " - " + activity.getString(R.string.no_such_player));
            return;
        }

        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_chooseplayer);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        mainView.startAnimation(animFadein);

        if (title != null) {
            ((TextView) dialog.findViewById(androidx.room.R.id.title)).setText(title);
        }

        ListView list = (ListView) dialog.findViewById(R.id.list);

        PlayerListAdapter adapter = new PlayerListAdapter(activity, R.layout.playerslistrow_setup, players);
        adapter.setPlayers(players);
        adapter.setPos("ALL", new Comparator<Player>() {
            @Override
            public int compare(Player p0, Player p1) {
                // An unknown position gives -1. The difference posy - posx puts the player whose
                // position is later in PLAYER_POSITIONS first, so unknown positions come last. For
                // example, posx 0 and posy 2 returns 2, so p1 comes first.
                int posx = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(p0.getPlayerPosition());
                int posy = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(p1.getPlayerPosition());
                if (posx != posy) return (posy - posx);
                // Within the same position, higher Q comes first.
                return p1.getQ() - p0.getQ();
            }
        });
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        adapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter must have set this tag to an Integer on every clickable row. A
                // missing tag fails on unboxing. The value is passed as the id argument, and the
                // position argument is always 0.
                int i = (Integer) v.getTag( R.id.TAGKEY_PLAYER);
                listener.onItemClick(list, v, 0, i);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    //ignore
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }
}
