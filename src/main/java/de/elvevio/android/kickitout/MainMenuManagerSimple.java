/*
 * Builds a small menu that implements MainMenuGenerator. Three of its entries open the same
 * TournamentActivity and are told apart only by an extra string. It has no availability check of
 * its own, and getEntries returns the internal list directly.
 */
package de.elvevio.android.kickitout;

import de.elvevio.android.kickitout.model.PopupMenuEntry;

import java.util.ArrayList;
import java.util.List;

public class MainMenuManagerSimple implements MainMenuGenerator {

    private List<PopupMenuEntry> entries = new ArrayList<>();

    public MainMenuManagerSimple() {

        // League, cup and euro cup all target TournamentActivity. The setExtra value ("league",
        // "cup" or "euroCup") is the only field that tells these entries apart apart from their
        // text and icons.
        entries.add(new PopupMenuEntry(R.string.leagues, R.drawable.menuicon_league, TournamentActivity.class).setActiveIconId(R.drawable.menuicon_league_glow).setExtra("league"));
        entries.add(new PopupMenuEntry(R.string.leagueCup, R.drawable.menuicon_cup, TournamentActivity.class).setActiveIconId(R.drawable.menuicon_cup_glow).setExtra("cup"));
        entries.add(new PopupMenuEntry(R.string.european_cup, R.drawable.menuicon_eurocup, TournamentActivity.class).setActiveIconId(R.drawable.menuicon_eurocup_glow).setDisabledIconId(R.drawable.menuicon_eurocup_disabled).setExtra("euroCup"));
        entries.add(new PopupMenuEntry(R.string.yourplayers, R.drawable.menuicon_squad, PlayersActivity.class).setActiveIconId(R.drawable.menuicon_squad_glow));
        entries.add(new PopupMenuEntry(R.string.setupSquad, R.drawable.menuicon_setupsquad, SetupSquadActivity.class).setActiveIconId(R.drawable.menuicon_setupsquad_glow));
        entries.add(new PopupMenuEntry(R.string.transferlist, R.drawable.menuicon_transferlist, TransferlistActivity.class).setActiveIconId(R.drawable.menuicon_transferlist_glow));
        // The coach entry's active icon is set to the same drawable as its normal icon, so it
        // shows no glow variant.
        entries.add(new PopupMenuEntry(R.string.coach, R.drawable.menuicon_coach, CoachActivity.class).setActiveIconId(R.drawable.menuicon_coach));
        entries.add(new PopupMenuEntry(R.string.friendly_lounges, R.drawable.menuicon_play_buddies, FriendlyLounges2Activity.class).setActiveIconId(R.drawable.menuicon_play_buddies_glow));
        entries.add(new PopupMenuEntry(R.string.shop, R.drawable.menuicon_shop, ShopActivity.class).setActiveIconId(R.drawable.menuicon_shop_glow));

    }

    @Override
    public List<PopupMenuEntry> getEntries() {
        return entries;
    }
}
