package de.elvevio.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.elvevio.android.kickitout.AcademyActivity;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.CoachActivity;
import de.elvevio.android.kickitout.MainMenuActivity;
import de.elvevio.android.kickitout.MainMenuManager;
import de.elvevio.android.kickitout.PlayerDetailActivity;
import de.elvevio.android.kickitout.PromotionActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.ScoutListActivity;
import de.elvevio.android.kickitout.ShopActivity;
import de.elvevio.android.kickitout.StatsActivity;
import de.elvevio.android.kickitout.TournamentActivity;
import de.elvevio.android.kickitout.TrainingActivity;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PopupMenuEntry;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.view.ParticleView;
import java.util.HashMap;
import java.util.Map;

public class DialogTools {

    /**
     * Passed as the theme to every KioDialog created here. It is 0 until assigned.
     */
    public static int DLG_THEME;

    /**
     * Shows a dialog pointing to the shop when activityClass is one of the gated screens and the
     * item it needs is not owned. The checks match those in isMenuItemAvailable, apart from the
     * promotion and tournament rules.
     */
    public static void showNotAvailableDueToMissingItemDialog(final BaseKickitoutActivity activity, final Class<?> activityClass) {
        int noText = 0;
        int picture = 0;
        Intent targetActivity = null;
        if (activityClass.equals(ScoutListActivity.class)) {
            if (!CachedInventory.getInstance().hasScout()) {
                noText = R.string.info_get_scoutext;
                picture = R.drawable.scout;
                targetActivity = new Intent(activity, ShopActivity.class);
            }
        }

        if (activityClass.equals(CoachActivity.class)) {
            if (!CachedInventory.getInstance().hasCoach()) {
                noText = R.string.info_get_coach;
                picture = R.drawable.coach;
                targetActivity = new Intent(activity, ShopActivity.class);
            }
        }

        if (activityClass.equals(StatsActivity.class)) {
            if (!CachedInventory.getInstance().hasArchivist()) {
                noText = R.string.info_get_archivist;
                picture = R.drawable.archivist;
                targetActivity = new Intent(activity, ShopActivity.class);
            }
        }

        if (activityClass.equals(AcademyActivity.class)) {
            if (CachedInventory.getInstance().findInventoryEntityByType("Academy") == null) {
                noText = R.string.info_get_academy;
                picture = R.drawable.academy;
                targetActivity = new Intent(activity, ShopActivity.class);
            }
        }

        if (activityClass.equals(TrainingActivity.class)) {
            if (!CachedInventory.getInstance().hasTrainingRequirements()) {
                noText = R.string.info_get_training_field;
                picture = R.drawable.training_field_1;
                targetActivity = new Intent(activity, ShopActivity.class);
            }
        }

        // noText stays 0 when activityClass is not gated or the item is already owned, and then no
        // dialog is shown.
        if (noText > 0) {
            final Intent clickIntent = targetActivity;
            showDialog(activity, noText, picture, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (clickIntent != null) {
                        activity.startActivity(clickIntent);
                    }
                }
            });
        }
    }

    public static void showMainMenuPopup(final BaseKickitoutActivity activity) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_popupmenu);
        dialog.setCanceledOnTouchOutside(true);

        final View layoutRoot = dialog.findViewById(R.id.layout_root);
        // The main menu opens from the lower right unless the TOP_CORNER_NAVIGATION setting is on.
        // Every other activity opens it from the top right.
        final Animation anim = AnimationUtils.loadAnimation(activity,
                (activity instanceof MainMenuActivity && !activity.getBooleanSetting("TOP_CORNER_NAVIGATION")) ? R.anim.scale_in_from_lower_right : R.anim.scale_in_from_top_right);
        layoutRoot.startAnimation(anim);

        final TextView headline = (TextView) dialog.findViewById(R.id.TextViewMainMenuHeader);
        final View close = dialog.findViewById(R.id.close);
        // The scale-away animation plays first and the dialog is dismissed only after it, so the
        // close click still shows the animation.
        close.setOnClickListener((v) ->
                GUITools.playAnimationThenRun(activity, layoutRoot, R.anim.scaleaway, dialog::dismiss)
        );

        GUITools.setTypeface(headline, activity.getAssets());

        // new Handler() binds to the calling thread's Looper, so this method has to run on a
        // thread that has one, normally the UI thread.
        final Handler handler = new Handler();
        MainMenuManager mngr = new MainMenuManager();

        final TableLayout popupTable = (TableLayout) dialog.findViewById(R.id.PopupTable);
        popupTable.removeAllViews();
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TableRow currentRow = new TableRow(popupTable.getContext());
        int cols = 0;
        int rows = 0;
        final View template = inflater.inflate(R.layout.popupmenuicon, null);
        final ImageButton button = (ImageButton) template.findViewById(R.id.Button);
        final TextView text = (TextView) template.findViewById(R.id.MenuText);
        // Entries are filtered by isMenuItemAvailable, so items whose feature is missing are left
        // out of the grid rather than shown disabled.
        for (PopupMenuEntry entry : mngr.getEntries()) {
            if (isMenuItemAvailable(activity, entry.getActivityClass(), entry.getExtra())) {
                final View listEntry = inflater.inflate(R.layout.popupmenuicon, null);
                final TextView menuText = (TextView) listEntry.findViewById(R.id.MenuText);
                if (menuText != null) {
                    GUITools.setTypefaceRegular(menuText, activity.getAssets());
                    menuText.setText(entry.getId());
                }
                final ImageButton menuButton = (ImageButton) listEntry.findViewById(R.id.Button);
                if (isMenuItemAvailable(activity, entry.getActivityClass(), entry.getExtra())) {
                    // The icon is decoded sampled toward 72x72, which keeps the bitmaps small
                    // while the grid is filled.
                    menuButton.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(activity.getResources(), entry.getIconId(), 72, 72));
                } else {
                    menuButton.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(activity.getResources(), entry.getDisabledIconId(), 72, 72));
                }

                menuButton.setOnClickListener(new PopupIconClickListener(dialog, handler, activity, entry.getActivityClass()));
                currentRow.addView(listEntry);
                cols++;
            }
            // The row is closed once it holds four icons. After the sixth full row the loop stops
            // before resetting cols, so at most 24 icons are shown. For example, 10 available
            // entries give two full rows plus a trailing row of 2.
            if (cols >= 4) {
                popupTable.addView(currentRow);
                currentRow = new TableRow(popupTable.getContext());
                rows++;
                if (rows > 5) {
                    break;
                }
                cols = 0;
            }
        }
        // The trailing row is added only when the loop did not stop at the cap. When the available
        // count is an exact multiple of four, this row has no icons.
        if (rows <= 5) {
            popupTable.addView(currentRow);
        }

        // Dialog.show() can throw when the activity's window is no longer usable. Any exception
        // here is discarded and the popup just does not appear.
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true for any class not listed below, so new screens are available unless a rule is
     * added here.
     */
    public static boolean isMenuItemAvailable(final BaseKickitoutActivity activity, final Class<?> activityClass, final String extra) {
        // disable menu items of missing features
        if (activityClass.equals(ScoutListActivity.class) && !CachedInventory.getInstance().hasScout()) {
            return false;
        }

        if (activityClass.equals(StatsActivity.class) && !CachedInventory.getInstance().hasArchivist()) {
            return false;
        }

        if (activityClass.equals(TrainingActivity.class) && !CachedInventory.getInstance().hasTrainingRequirements()) {
            return false;
        }

        if (activityClass.equals(AcademyActivity.class) && CachedInventory.getInstance().findInventoryEntityByType("Academy") == null) {
            return false;
        }

        if (activityClass.equals(CoachActivity.class) && !CachedInventory.getInstance().hasCoach()) {
            return false;
        }

        // The promotion screen is offered only when isGoogle() is true.
        if (activityClass.equals(PromotionActivity.class) && !activity.isGoogle()) {
            return false;
        }
        // Only the "eurocup" extra (matched ignoring case) needs a current EUROCUP tournament. A
        // null extra never matches, so other tournament entries stay available.
        if (activityClass.equals(TournamentActivity.class) && "eurocup".equalsIgnoreCase(extra) && TournamentState.getInstance().getMyCurrentTournament(TournamentState.TournamentType.EUROCUP) == null) {
            return false;
        }

        return true;

    }

    public static void showNewItemToast(final BaseKickitoutActivity activity, final String pet) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_newitem, null);
            final TextView text = (TextView) layout.findViewById(R.id.text);
            GUITools.setTypefaceRegular(text, activity.getAssets());

            final ImageView image = (ImageView) layout.findViewById(R.id.image);

            // These keys give InventoryEntity one item of the given type: pet and name are both
            // the key, count is 1, id is 0 and all five options are 0. That is enough for the
            // visualizer to draw its picture.
            Map<String, String> raw = new HashMap<String, String>();
            raw.put("pet", pet);
            raw.put("name", pet);
            raw.put("opt1", "0");
            raw.put("opt2", "0");
            raw.put("opt3", "0");
            raw.put("opt4", "0");
            raw.put("opt5", "0");
            raw.put("count", "1");
            raw.put("id", "0");

            final InventoryEntity inventoryEntity = new InventoryEntity(raw);
            final InventoryItemVisualizer itemVisualizer = new InventoryItemVisualizer(activity, inventoryEntity);
            itemVisualizer.fillWithInventoryEntity(text, image, null, null, null, false);

            final Toast toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (final Exception e) {
            Log.w("KiO", "could not show new item toast for pet: " + pet + " because of exception " + e.getMessage());
        }
    }

    public static void showNewPlayerDialog(final BaseKickitoutActivity activity, final int playerId) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_newplayer);
        dialog.setCanceledOnTouchOutside(true);

        ParticleView particles = (ParticleView) dialog.findViewById(R.id.particles);
        // OR-ing with 0xff000000 sets the alpha byte to 0xff, so the particle colour is fully
        // opaque whatever toInt puts in the top byte.
        particles.setColor1(new RGB(activity.getTeam().get("color1")).toInt() | 0xff000000);
        particles.setColor2(new RGB(activity.getTeam().get("color2")).toInt() | 0xff000000);
        particles.confetti();
        particles.setLifetime(20000);
        particles.setRandomStartV(80);


        final View layoutRoot = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(layoutRoot);

        final Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        layoutRoot.startAnimation(anim);
        final Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
        // Without a cached player the dialog still opens, but the close and to_player buttons get
        // no listeners. It can then be closed only by touching outside, which
        // setCanceledOnTouchOutside allows.
        if (player != null) {
            new PlayerViewProvider(activity, activity.getTeam(), player, new Handler(), false).fillView(layoutRoot);
            dialog.findViewById(R.id.close).setOnClickListener((v) -> dialog.dismiss());
            dialog.findViewById(R.id.to_player).setOnClickListener((v) -> {
                // The detail screen receives the id under the "playerId" extra. The dialog is
                // dismissed after the activity is started.
                activity.startActivity(new Intent(activity, PlayerDetailActivity.class).putExtra("playerId", player.getId()));
                dialog.dismiss();
            });
        }
        try {
            dialog.show();
        } catch (final Exception ignored) {
        }
    }

    public static void showNewPlayerToast(final BaseKickitoutActivity activity, final int playerId) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_newitem, null);
            final TextView count = (TextView) layout.findViewById(R.id.count);
            GUITools.setTypeface(count, activity.getAssets());

            final ImageView image = (ImageView) layout.findViewById(R.id.image);
            // A player missing from the cache makes the next line throw. The catch below logs it
            // and no toast is shown.
            final Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
            // Goalkeepers are drawn with the team colours swapped, color2 before color1, matching
            // showPlayerChangeToast.
            if ("GOAL".equals(player.getPlayerPosition())) {
                image.setImageBitmap(FaceBitmapProducer.faceMini(activity, playerId, player.getFace(), activity.getTeam().get("color2"), activity.getTeam().get("color1")));
            } else {
                image.setImageBitmap(FaceBitmapProducer.faceMini(activity, playerId, player.getFace(), activity.getTeam().get("color1"), activity.getTeam().get("color2")));
            }
            // The new-player toast shows only the face, so the count view is hidden.
            count.setVisibility(View.GONE);
            final Toast toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            Log.d("KiO", "toast: new player - " + playerId);
            toast.show();
        } catch (final Exception e) {
            Log.w("KiO", "could not show new player toast for player: " + playerId + " because of exception " + e.getMessage());
        }
    }

    public static void showPlayerChangeToast(final BaseKickitoutActivity activity, final int playerId, final String category) {
        final Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
        if (player != null) {
            // The message is looked up by name as "playerchange_" plus the lower-cased category.
            // category must not be null, because it is used before any try block.
            showPlayerChangeToast(activity, player, activity.getString("playerchange_" + category.toLowerCase()));
        }
    }

    public static void showPlayerChangeToast(final BaseKickitoutActivity activity, final Player player, final String what) {
        if (player == null) {
            return;
        }
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);
            final TextView text = (TextView) layout.findViewById(R.id.text);
            GUITools.setTypeface(text, activity.getAssets());
            GUITools.scaleViewAndChildren(text);
            final ImageView image = (ImageView) layout.findViewById(R.id.image);
            if ("GOAL".equals(player.getPlayerPosition())) {
                image.setImageBitmap(FaceBitmapProducer.faceMini(activity, player.getId(), player.getFace(), activity.getTeam().get("color2"), activity.getTeam().get("color1")));
            } else {
                image.setImageBitmap(FaceBitmapProducer.faceMini(activity, player.getId(), player.getFace(), activity.getTeam().get("color1"), activity.getTeam().get("color2")));
            }
            // The text is parsed as HTML, so the change description appears bold after the
            // player's name.
            text.setText(Html.fromHtml(player.getName() + ": <b>" + what + "</b>"));
            final Toast toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            Log.d("KiO", "toast: player change - " + player.getId());
            toast.show();
        } catch (final Exception e) {
            Log.w("KiO", "could not show player change toast for player: " + player.getId() + " because of exception " + e.getMessage());
        }
    }


    public static void showNewItemWithSubtypeToast(final BaseKickitoutActivity activity, final String item, final String subtype, final String count) {
        Log.i("KiO", "new item: " + item + ", subtype" + subtype);
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_newitem, null);
            GUITools.scaleViewAndChildren(layout);
            final TextView text = (TextView) layout.findViewById(R.id.count);
            GUITools.setTypeface(text, activity.getAssets());

            final ImageView image = (ImageView) layout.findViewById(R.id.image);

            Map<String, String> raw = new HashMap<String, String>();
            raw.put("pet", item);
            raw.put("name", item);
            raw.put("subtype", subtype);
            raw.put("opt1", "0");
            raw.put("opt2", "0");
            raw.put("opt3", "0");
            raw.put("opt4", "0");
            raw.put("opt5", "0");
            raw.put("count", "1");
            raw.put("id", "0");

            final InventoryEntity inventoryEntity = new InventoryEntity(raw);
            final InventoryItemVisualizer itemVisualizer = new InventoryItemVisualizer(activity, inventoryEntity);
            itemVisualizer.fillWithInventoryEntity(text, image, null, null, null, false);
            // The count is set after fillWithInventoryEntity so it replaces whatever the
            // visualizer wrote into the same view. A count of "1" hides the view.
            text.setText(count);
            text.setVisibility("1".equalsIgnoreCase(count) ? View.GONE : View.VISIBLE);

            final Toast toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (final Exception e) {
            Log.w("KiO", "could not show new item toast for pet: " + item + " because of exception " + e.getMessage());
        }
    }

    public static void showFireworksToast(BaseKickitoutActivity context) {
        try {
            ParticleView particleView = new ParticleView(context);
            particleView.setColor1(new RGB(context.getTeam().get("color1")).toInt() | 0xff000000);
            particleView.setColor2(new RGB(context.getTeam().get("color2")).toInt() | 0xff000000);
            particleView.fireworks();

            final Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            // The particle view itself is the toast content and is centered on screen instead of
            // placed at the bottom.
            toast.setView(particleView);
            toast.show();
            // A new MediaPlayer is created and started for each toast, and only when sound is
            // enabled.
            if (context.withSound()) {
                MediaPlayer.create(context, R.raw.success).start();
            }
        } catch (final Exception e) {
            Log.w("KiO", "could not show fireworks toast, exception ", e);
        }
    }

    public static void showInfoToast(final BaseKickitoutActivity activity, final String text, final String picture) {
        // Delegates with a null subtype. HashMap accepts the null value in the raw map.
        showInfoToast(activity, text, picture, null);
    }

    public static void showInfoToast(final BaseKickitoutActivity activity, final String text, final String picture, final String subtype) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);
            final TextView textView = (TextView) layout.findViewById(R.id.text);
            GUITools.setTypefaceRegular(textView, activity.getAssets());
            GUITools.scaleViewAndChildren(textView);

            final ImageView image = (ImageView) layout.findViewById(R.id.image);

            Map<String, String> raw = new HashMap<>();
            raw.put("pet", picture);
            raw.put("subtype", subtype);
            raw.put("name", picture);
            raw.put("opt1", "0");
            raw.put("opt2", "0");
            raw.put("opt3", "0");
            raw.put("opt4", "0");
            raw.put("opt5", "0");
            raw.put("count", "1");
            raw.put("id", "0");

            final InventoryEntity inventoryEntity = new InventoryEntity(raw);
            final InventoryItemVisualizer itemVisualizer = new InventoryItemVisualizer(activity, inventoryEntity);
            itemVisualizer.fillWithInventoryEntity(textView, image, null, null, null, false);
            // The caller's text is set after the visualizer fills the view, so it replaces the
            // item text.
            textView.setText(text);
            final Toast toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (final Exception e) {
            Log.w("KiO", "could not show info toast for pet: " + picture + " because of exception " + e.getMessage());
        }
    }

    public static void showIconToast(final BaseKickitoutActivity activity, final Drawable icon) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);
            final TextView textView = (TextView) layout.findViewById(R.id.text);
            textView.setVisibility(View.GONE);

            final ImageView image = (ImageView) layout.findViewById(R.id.image);
            image.setImageDrawable(icon);

            final Toast toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (final Exception e) {
            Log.w("KiO", "could not show icon toast because of exception " + e.getMessage());
        }
    }

    public static void showMoraleToast(final BaseKickitoutActivity activity, int delta, final String reason) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_morale, null);
            GUITools.setTypefaceByTag(layout);

            final TextView textView = (TextView) layout.findViewById(R.id.text);
            // Only a negative delta turns the text red. Zero and positive values keep the layout's
            // colour.
            if (delta < 0) {
                textView.setTextColor(GUITools.KIO_RED_INT);
            }
            // %+d always prints a sign: 3 gives "+3", -2 gives "-2" and 0 gives "+0".
            textView.setText(String.format("%+d", delta));

            final TextView reasonView = (TextView) layout.findViewById(R.id.reason);
            reasonView.setText(reason);

            final Toast toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (final Exception e) {
            Log.w("KiO", "could not show icon toast because of exception " + e.getMessage());
        }
    }

    public static void showChallengeProgressToast(final BaseKickitoutActivity activity, int progress) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);

            GUITools.setTypefaceByTag(layout);
            GUITools.scaleViewAndChildren(layout);

            final TextView textView = (TextView) layout.findViewById(R.id.text);
            // For example, progress 40 shows the challenge label followed by ": 40%".
            textView.setText(activity.getString(R.string.challenge) + ": " + progress + "%");

            final ImageView image = (ImageView) layout.findViewById(R.id.image);
            image.setImageResource(R.drawable.challenge);

            final Toast toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (final Exception e) {
            Log.w("KiO", "could not show icon toast because of exception " + e.getMessage());
        }
    }

    public static void showFormationTrainingToast(final BaseKickitoutActivity activity, int progress, String formationName) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);

            GUITools.setTypefaceByTag(layout);

            final TextView textView = (TextView) layout.findViewById(R.id.text);
            textView.setText(String.format("%s \u2192 %d%%", formationName, progress));

            final ImageView image = (ImageView) layout.findViewById(R.id.image);
            image.setImageResource(R.drawable.brain);

            final Toast toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (final Exception e) {
            Log.w("KiO", "could not show icon toast because of exception " + e.getMessage());
        }
    }
}
