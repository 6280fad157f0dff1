/*
 * Builds a larger ordered list of main menu entries for the horizontal menu and applies the same
 * inventory-based availability rules as the other menu managers. Unlike the office and simple
 * managers, it does not implement MainMenuGenerator, so callers use it through its own getEntries.
 * Some entries also carry an R.id view id, which links them to a specific button in a layout.
 * Entries gated by isMenuItemAvailable (training, academy, coach, scout, stats) all have disabled
 * icons set here, so a caller can pair the check with the icon.
 */
package de.elvevio.android.kickitout;

import android.content.Context;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.PopupMenuEntry;

import java.util.ArrayList;
import java.util.List;

public class MainMenuManagerHorizontal {

    /**
     * Built once in the constructor; the list order is the display order callers get.
     */
    private List<PopupMenuEntry> entries = new ArrayList<>();

    public MainMenuManagerHorizontal() {

        // The four-argument constructor adds an R.id view id between the icon and the target
        // class. Only friendly lounges, tournaments, setup squad and shop pass one.
        entries.add(new PopupMenuEntry(R.string.friendly_lounges, R.drawable.menuicon_play_buddies, R.id.ButtonPlayFriendly, FriendlyLounges2Activity.class).setActiveIconId(R.drawable.menuicon_play_buddies_glow));
        entries.add(new PopupMenuEntry(R.string.tournaments, R.drawable.menuicon_play_tournament, R.id.ButtonPlayTournament, TournamentLoungeActivity.class).setActiveIconId(R.drawable.menuicon_play_tournament_glow));
        // The leagues entry sets no glow icon and points to LeaguesActivity, whereas tournaments
        // route to TournamentLoungeActivity.
        entries.add(new PopupMenuEntry(R.string.leagues, R.drawable.menuicon_play_league, LeaguesActivity.class));
        entries.add(new PopupMenuEntry(R.string.setupSquad, R.drawable.menuicon_setupsquad, R.id.ButtonSetupSquad, SetupSquadActivity.class).setActiveIconId(R.drawable.menuicon_setupsquad_glow));
        entries.add(new PopupMenuEntry(R.string.inventory, R.drawable.menuicon_inventory, InventoryActivity.class).setActiveIconId(R.drawable.menuicon_inventory_glow));
        entries.add(new PopupMenuEntry(R.string.getPacks, R.drawable.menuicon_getpacks, GetPacksActivity.class).setActiveIconId(R.drawable.menuicon_getpacks_glow));
        entries.add(new PopupMenuEntry(R.string.yourplayers, R.drawable.menuicon_squad, PlayersActivity.class).setActiveIconId(R.drawable.menuicon_squad_glow));
        // Here messages use a plain PopupMenuEntry with a fixed icon, so the icon does not change
        // with the unread count the way the dynamic entry in the other managers does.
        entries.add(new PopupMenuEntry(R.string.messages, R.drawable.menuicon_messages, MessagesActivity.class).setActiveIconId(R.drawable.menuicon_messages_glow));
        entries.add(new PopupMenuEntry(R.string.transferlist, R.drawable.menuicon_transferlist, TransferlistActivity.class).setActiveIconId(R.drawable.menuicon_transferlist_glow));
        entries.add(new PopupMenuEntry(R.string.buddies, R.drawable.menuicon_buddies, BuddyActivity.class).setActiveIconId(R.drawable.menuicon_buddies_glow));
        entries.add(new PopupMenuEntry(R.string.clans, R.drawable.menuicon_clans, ClansActivity.class).setActiveIconId(R.drawable.menuicon_clans_glow));

        entries.add(new PopupMenuEntry(R.string.stadium, R.drawable.menuicon_stadium, StadiumActivity.class).setActiveIconId(R.drawable.menuicon_stadium_glow));
        entries.add(new PopupMenuEntry(R.string.shop, R.drawable.menuicon_shop, R.id.ButtonShop, ShopActivity.class).setActiveIconId(R.drawable.menuicon_shop_glow));
        // The training, academy, coach and scout entries each get a disabled icon, matching the
        // classes that isMenuItemAvailable can reject.
        entries.add(new PopupMenuEntry(R.string.training, R.drawable.menuicon_training, TrainingActivity.class).setDisabledIconId(R.drawable.menuicon_training_disabled).setActiveIconId(R.drawable.menuicon_training_glow));
        entries.add(new PopupMenuEntry(R.string.academy, R.drawable.menuicon_academy, AcademyActivity.class).setDisabledIconId(R.drawable.menuicon_academy_disabled).setActiveIconId(R.drawable.menuicon_academy_glow));
        entries.add(new PopupMenuEntry(R.string.coach, R.drawable.menuicon_coach, CoachActivity.class).setDisabledIconId(R.drawable.menuicon_coach_disabled));
        entries.add(new PopupMenuEntry(R.string.scout, R.drawable.menuicon_scoutlist, ScoutListActivity.class)
                .setDisabledIconId(R.drawable.menuicon_scoutlist_disabled)
                .setActiveIconId(R.drawable.menuicon_scoutlist_glow));

        entries.add(new PopupMenuEntry(R.string.achievements, R.drawable.menuicon_achievements, AchievementsActivity.class));

        entries.add(new PopupMenuEntry(R.string.transactions, R.drawable.menuicon_transactions, TransactionsActivity.class).setActiveIconId(R.drawable.menuicon_transactions_glow));
        entries.add(new PopupMenuEntry(R.string.toplists, R.drawable.menuicon_toplists, TopListActivity.class).setActiveIconId(R.drawable.menuicon_toplists_glow));
        entries.add(new PopupMenuEntry(R.string.stats, R.drawable.archivist, StatsActivity.class)
                .setDisabledIconId(R.drawable.menuicon_archivist_disabled)
                .setActiveIconId(R.drawable.menuicon_archivist_glow));
        entries.add(new PopupMenuEntry(R.string.profile, R.drawable.menuicon_profile, ProfileActivity.class).setActiveIconId(R.drawable.menuicon_profile_glow));
        // Promotion and Facebook have disabled icons but no matching check in isMenuItemAvailable,
        // so that method always reports them available.
        entries.add(new PopupMenuEntry(R.string.promotion, R.drawable.menuicon_promotion, PromotionActivity.class).setDisabledIconId(R.drawable.menuicon_promotion_disabled));
        entries.add(new PopupMenuEntry(R.string.facebook, R.drawable.menuicon_facebook, FacebookActivity.class).setDisabledIconId(R.drawable.menuicon_facebook_disabled));
        entries.add(new PopupMenuEntry(R.string.faq, R.drawable.menuicon_feedback, FeedbackActivity.class).setActiveIconId(R.drawable.menuicon_feedback_glow));

    }

    /**
     * Returns the live list, not a copy, so changes made by a caller persist in this manager.
     */
    public List<PopupMenuEntry> getEntries() {
        return entries;
    }

    /**
     * Same rule chain as the other managers. For ScoutListActivity it returns false unless the
     * cached inventory has a scout, and any class not named in a check returns true.
     */
    public static boolean isMenuItemAvailable(Context context, Class<?> clazz) {
        if (clazz.equals(ScoutListActivity.class) && !CachedInventory.getInstance().hasScout()) {
            return false;
        }
        if (clazz.equals(StatsActivity.class) && !CachedInventory.getInstance().hasArchivist()) {
            return false;
        }
        if (clazz.equals(TrainingActivity.class) && !CachedInventory.getInstance().hasTrainingRequirements()) {
            return false;
        }
        if (clazz.equals(AcademyActivity.class) && CachedInventory.getInstance().findInventoryEntityByType("Academy") == null) {
            return false;
        }
        if (clazz.equals(CoachActivity.class) && !CachedInventory.getInstance().hasCoach()) {
            return false;
        }
        return true;
    }

}
