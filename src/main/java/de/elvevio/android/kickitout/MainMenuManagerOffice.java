/*
 * Supplies a short office menu of entries through the MainMenuGenerator interface, together with a
 * static availability check based on the cached inventory. The constructor fills the list once and
 * getEntries returns it. The messages entry picks its icon from the current unread count, and
 * stats is the only entry with a disabled icon.
 */
package de.elvevio.android.kickitout;

import android.content.Context;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.model.DynamicPopupMenuEntry;
import de.elvevio.android.kickitout.model.PopupMenuEntry;

import java.util.ArrayList;
import java.util.List;

public class MainMenuManagerOffice implements MainMenuGenerator {

    /**
     * Filled only in the constructor; the order of the adds is the order of the menu.
     */
    private List<PopupMenuEntry> entries = new ArrayList<>();

    public MainMenuManagerOffice() {

        // set menu
        entries.add(new PopupMenuEntry(R.string.stadium, R.drawable.menuicon_stadium, StadiumActivity.class).setActiveIconId(R.drawable.menuicon_stadium_glow));
        // The lambda returns menuicon_messages_new whenever MessagesHolder counts more than zero
        // unread messages, and the plain icon otherwise.
        entries.add(new DynamicPopupMenuEntry(R.string.messages, MessagesActivity.class, ()-> MessagesHolder.getInstance().countUnreadMessages() > 0 ? R.drawable.menuicon_messages_new : R.drawable.menuicon_messages).setActiveIconId(R.drawable.menuicon_messages_glow));
        entries.add(new PopupMenuEntry(R.string.inventory, R.drawable.menuicon_inventory, InventoryActivity.class).setActiveIconId(R.drawable.menuicon_inventory_glow));
        entries.add(new PopupMenuEntry(R.string.financial, R.drawable.menuicon_transactions, TransactionsActivity.class).setActiveIconId(R.drawable.menuicon_transactions_glow));
        entries.add(new PopupMenuEntry(R.string.profile, R.drawable.menuicon_profile, ProfileActivity.class).setActiveIconId(R.drawable.menuicon_profile_glow));
        entries.add(new PopupMenuEntry(R.string.toplists, R.drawable.menuicon_toplists, TopListActivity.class).setActiveIconId(R.drawable.menuicon_toplists_glow));
        entries.add(new PopupMenuEntry(R.string.buddies, R.drawable.menuicon_buddies, BuddyActivity.class).setActiveIconId(R.drawable.menuicon_buddies_glow));
        entries.add(new PopupMenuEntry(R.string.stats, R.drawable.archivist, StatsActivity.class)
                .setDisabledIconId(R.drawable.menuicon_archivist_disabled)
                .setActiveIconId(R.drawable.menuicon_archivist_glow));

        entries.add(new PopupMenuEntry(R.string.faq, R.drawable.menuicon_feedback, FeedbackActivity.class).setActiveIconId(R.drawable.menuicon_feedback_glow));

    }

    /**
     * Implements the interface method by returning the internal list itself, so callers share and
     * can modify it.
     */
    @Override
    public List<PopupMenuEntry> getEntries() {
        return entries;
    }

    /**
     * Among this menu's entries, only StatsActivity is matched by a check, and it needs an
     * archivist in the cached inventory. Every other entry here returns true.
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
