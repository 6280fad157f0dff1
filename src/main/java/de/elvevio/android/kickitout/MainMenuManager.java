/*
 * Builds the main popup menu as a fixed, ordered list of entries and decides whether an entry's
 * screen can be opened from what the cached inventory holds. The constructor fills the list once,
 * and getEntries hands it out. isMenuItemAvailable is static and needs no instance, so a caller
 * can read entries from one object and check each entry's target class separately. Each entry
 * pairs a string resource, an icon and the activity class it opens, and some also carry glow or
 * disabled icon variants.
 */
package de.elvevio.android.kickitout;

import android.content.Context;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.model.DynamicPopupMenuEntry;
import de.elvevio.android.kickitout.model.PopupMenuEntry;

import java.util.ArrayList;
import java.util.List;

public class MainMenuManager {

    /**
     * Filled only in the constructor; the order of the add calls is the order callers see in the
     * list.
     */
    private List<PopupMenuEntry> entries = new ArrayList<>();

    public MainMenuManager() {

        // Each builder call sets the glow icon and returns the entry itself, which is why the
        // result can be passed straight to add.
        entries.add(new PopupMenuEntry(R.string.friendly_lounges, R.drawable.menuicon_play_buddies, FriendlyLounges2Activity.class).setActiveIconId(R.drawable.menuicon_play_buddies_glow));
        entries.add(new PopupMenuEntry(R.string.leagues, R.drawable.menuicon_league, TournamentLoungeActivity.class).setActiveIconId(R.drawable.menuicon_league_glow));
        entries.add(new PopupMenuEntry(R.string.stadium, R.drawable.menuicon_stadium, StadiumActivity.class).setActiveIconId(R.drawable.menuicon_stadium_glow));
        entries.add(new PopupMenuEntry(R.string.setupSquad, R.drawable.menuicon_setupsquad, SetupSquadActivity.class).setActiveIconId(R.drawable.menuicon_setupsquad_glow));
        entries.add(new PopupMenuEntry(R.string.yourplayers, R.drawable.menuicon_squad, PlayersActivity.class).setActiveIconId(R.drawable.menuicon_squad_glow));
        // Coach, training and stats are the only entries here given a disabled icon, and their
        // classes match the inventory checks in isMenuItemAvailable. Coach gets no glow icon.
        entries.add(new PopupMenuEntry(R.string.coach, R.drawable.menuicon_coach, CoachActivity.class)
                .setDisabledIconId(R.drawable.menuicon_coach_disabled));
        entries.add(new PopupMenuEntry(R.string.training, R.drawable.menuicon_training, TrainingActivity.class)
                .setDisabledIconId(R.drawable.menuicon_training_disabled)
                .setActiveIconId(R.drawable.menuicon_training_glow));
        entries.add(new PopupMenuEntry(R.string.transferlist, R.drawable.menuicon_transferlist, TransferlistActivity.class).setActiveIconId(R.drawable.menuicon_transferlist_glow));

        entries.add(new PopupMenuEntry(R.string.inventory, R.drawable.menuicon_inventory, InventoryActivity.class).setActiveIconId(R.drawable.menuicon_inventory_glow));
        entries.add(new PopupMenuEntry(R.string.shop, R.drawable.menuicon_shop, ShopActivity.class).setActiveIconId(R.drawable.menuicon_shop_glow));
        entries.add(new PopupMenuEntry(R.string.financial, R.drawable.menuicon_transactions, TransactionsActivity.class).setActiveIconId(R.drawable.menuicon_transactions_glow));
        entries.add(new PopupMenuEntry(R.string.toplists, R.drawable.menuicon_toplists, TopListActivity.class).setActiveIconId(R.drawable.menuicon_toplists_glow));
        // Instead of a fixed icon id, this entry receives a lambda that asks MessagesHolder for
        // the unread count each time it runs. With 3 unread it yields menuicon_messages_new, and
        // with 0 it yields menuicon_messages.
        entries.add(new DynamicPopupMenuEntry(R.string.messages, MessagesActivity.class, ()-> MessagesHolder.getInstance().countUnreadMessages() > 0 ? R.drawable.menuicon_messages_new : R.drawable.menuicon_messages).setActiveIconId(R.drawable.menuicon_messages_glow));
        entries.add(new PopupMenuEntry(R.string.buddies, R.drawable.menuicon_buddies, BuddyActivity.class).setActiveIconId(R.drawable.menuicon_buddies_glow));

        entries.add(new PopupMenuEntry(R.string.stats, R.drawable.archivist, StatsActivity.class)
                .setDisabledIconId(R.drawable.menuicon_archivist_disabled)
                .setActiveIconId(R.drawable.menuicon_archivist_glow));
        entries.add(new PopupMenuEntry(R.string.profile, R.drawable.menuicon_profile, ProfileActivity.class).setActiveIconId(R.drawable.menuicon_profile_glow));
        entries.add(new PopupMenuEntry(R.string.faq, R.drawable.menuicon_feedback, FeedbackActivity.class).setActiveIconId(R.drawable.menuicon_feedback_glow));

    }

    /**
     * Returns the field itself rather than a copy, so a caller that adds or removes items changes
     * this manager's menu.
     */
    public List<PopupMenuEntry> getEntries() {
        return entries;
    }

    /**
     * Each check runs only when the class matches its activity, so at most one inventory lookup
     * decides the result. For example, TrainingActivity without training requirements gives false,
     * while ShopActivity matches no check and gives true.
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
        // The academy check looks up an inventory entity by the type string "Academy" and treats a
        // null result as not owned.
        if (clazz.equals(AcademyActivity.class) && CachedInventory.getInstance().findInventoryEntityByType("Academy") == null) {
            return false;
        }
        if (clazz.equals(CoachActivity.class) && !CachedInventory.getInstance().hasCoach()) {
            return false;
        }
        return true;
    }

}
