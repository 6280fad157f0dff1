/*
 * Builds, fills and shows the game's dialogs and toasts. Dialogs inflate a layout into a KioDialog
 * themed with DLG_THEME; showBuddyInvitation alone uses a plain Dialog. Buttons dismiss the dialog
 * and call back into the activity or a caller's listener. Slow work goes through
 * BaseKickitoutActivity.executeInBackground. doWithProgressDialog keeps a progress dialog up while
 * a Runnable runs off the UI thread, then posts the dismissal back through a Handler made on the
 * caller's looper; background results reach views through runOnUiThread or Handler.post. Statics
 * carry state between calls: the success-sound MediaPlayer, the pending buddy-invitation dialog,
 * the seek bar value shared by two price dialogs, and the match ids whose coach interview was
 * shown.
 */
package de.elvevio.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils.SimpleStringSplitter;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.CountryImageViewAdapter;
import de.elvevio.android.kickitout.adapter.DressBottomViewAdapter;
import de.elvevio.android.kickitout.adapter.DressTopViewAdapter;
import de.elvevio.android.kickitout.adapter.EmblemViewAdapter;
import de.elvevio.android.kickitout.adapter.EmblemViewAdapter.Type;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.ui.TeamMessageViewProvider;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import de.elvevio.android.transport.ImageDownloader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;
import de.elvevio.android.kickitout.AcademyActivity;
import de.elvevio.android.kickitout.BeforeMatchActivity;
import de.elvevio.android.kickitout.CoachActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.MainMenuActivity;
import de.elvevio.android.kickitout.MainMenuManager;
import de.elvevio.android.kickitout.PlayerDetailActivity;
import de.elvevio.android.kickitout.PromotionActivity;
import de.elvevio.android.kickitout.ScoutListActivity;
import de.elvevio.android.kickitout.ShopActivity;
import de.elvevio.android.kickitout.StatsActivity;
import de.elvevio.android.kickitout.TournamentActivity;
import de.elvevio.android.kickitout.TrainingActivity;
import de.elvevio.android.kickitout.adapter.PlayerListAdapter;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.adapter.ProspectsAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.adapter.SpecialistAndPositionViewAdapter;
import de.elvevio.android.kickitout.adapter.SpecialistsAdapter;
import de.elvevio.android.kickitout.adapter.TransferListAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.LeagueDefinition;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.PopupMenuEntry;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.model.SelectionInfo;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.ui.BuddyViewProvider;
import de.elvevio.android.kickitout.ui.ClanMemberViewProvider;
import de.elvevio.android.kickitout.ui.ClanViewProvider;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.ui.OrganizeTournamentController;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.view.ArrowDrawable;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.view.ParticleView;
import de.elvevio.android.kickitout.view.QCircleView;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.transport.ConnectivityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class holds static helpers that build and show the game's dialogs. Each one must be called
 * on the UI thread, because it creates views and a Handler on the current looper.
 * Static helpers that build, fill and show the game's KioDialog instances. Results are passed back
 * through listeners or taken as actions inside the dialog.
 * Static helpers that build and show the game's themed dialogs; every dialog here uses the shared
 * DLG_THEME.
 */
@SuppressWarnings("unchecked")
public class DialogTools {
    private static final int MAX_MAINMENU_ROWS = 5;
    private static final int MAX_MAINMENU_COLUMNS = 4;
    private static final int MAINMENU_FIRST_ROW_OFFSET = 0;
    private static final int COACH_COMMENT_PROPABILITY = 100;

    /**
     * The one player for the success sound. playSuccessSound releases the previous instance before
     * it creates and stores a new one, so this field holds at most one player.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Dialog shown to the inviting team while it waits for its buddy to answer a friendly.
     * showBuddyInvitation stores it only when toInviting is true and clears it for a received
     * invitation. closeBuddyFriendlyInvitationDialog dismisses it from elsewhere, for example once
     * an answer arrives.
     */
    private static Dialog dlgBuddyInvitation;
    /**
     * Seek bar position shared by showOfferForPlayerDialog and showPutPlayerOnTransferlistDialog.
     * Each dialog sets it when it opens and on every bar change. The transfer-list dialog reads it
     * back on confirm as the offset above 50 percent, so its value always belongs to the dialog
     * opened last.
     */
    private static int seekBarValue = 0;

    /**
     * Shared random source. It picks one flag when a league lists several countries, and it picks
     * the initial kit colours in the scenario start dialog.
     */
    private static Random rnd = new Random();
    /**
     * Ids of matches whose coach interview dialog has already been built. showCoachComment adds
     * the id before it builds the dialog, so a second call for the same match returns early.
     */
    private static Collection<Integer> shownCoachCommentForMatches = new HashSet<Integer>();

    /**
     * Theme resource handed to every dialog constructor in this class. It is public and not
     * assigned here, so it keeps the Java default of 0 until other code sets it.
     */
    public static int DLG_THEME;

    /**
     * Chooses one of three dialogs from the message subject. A subject equal to TOURNAMENT_WINNER
     * (ignoring case), or one containing the championship marker, opens the trophy dialog.
     * PACK_PURCHASED opens the pack dialog and queues an event. Any other subject renders the
     * message view inside a generic container. The subject is trimmed for the trophy test but
     * compared untrimmed for the pack test.
     */
    public static void showMessage(final BaseKickitoutActivity activity, TeamMessage msg) {
        if ("TOURNAMENT_WINNER".equalsIgnoreCase(msg.get("subject").trim())
            || msg.get("subject").trim().contains("$en:CHAMPIONSHIP")) {
            String subject = null;
            String imagekey = null;
            String amount = null;
            // The trophy body is a comma list. Field 1 is the trophy subject, fields 2 and 3 are
            // skipped, field 4 is the amount and must parse as a long, and an optional field 5
            // names the trophy image. For example "cup,a,b,3" uses "cup" both as subject and image
            // key and passes 3 as the last argument of showTrophyDialog.
            SimpleStringSplitter splitter = new SimpleStringSplitter(',');
            splitter.setString(msg.get("message"));
            subject = splitter.next();
            splitter.next();
            splitter.next();
            amount = splitter.next();
            if (splitter.hasNext()) {
                imagekey = splitter.next();
            } else {
                imagekey = subject;
            }
            GUITools.getLocalizedMessageSubject(activity, msg.get("subject"));
            String messagetext = GUITools.getLocalizedMessageBody(activity, msg.get("subject"),
                msg.get("message"));
            // The dialog shows the localized body built from subject and message. The image comes
            // from the activity's trophy drawables under the image key.
            showTrophyDialog(activity, 0, messagetext,
                activity.getTrophyDrawable(imagekey), Long.parseLong(amount));
        } else {
            // This test is an exact, case-sensitive match on the raw subject, unlike the trophy
            // test above, which trims and ignores case.
            if ("PACK_PURCHASED".equals(msg.get("subject"))) {
                // The body is "packId,packName". The first field must parse as an int because it
                // forms the pack image key; the second field is shown as the dialog text.
                SimpleStringSplitter splitter = new SimpleStringSplitter(',');
                splitter.setString(msg.get("message"));
                showPackOpenedDialog(activity, Integer.valueOf(splitter.next()), splitter.next());
                // The PACK_PURCHASED event is queued only after showPackOpenedDialog has called
                // show(), so whatever consumes the queue runs with the dialog already open.
                EventMessageQueue.getInstance().enqueue(EventType.PACK_PURCHASED);
            } else {
                // Fallback path. TeamMessageViewProvider (third argument false) creates the
                // message view, which is added to the container of a generic layout. The Okay
                // listener is wired after show() because it only needs the already-set content
                // view.
                final KioDialog dialog = new KioDialog(activity, DLG_THEME);
                dialog.setContentView(R.layout.dlg_messagecontainer);
                TeamMessageViewProvider msgViewProvider = new TeamMessageViewProvider(activity, msg, false);
                ViewGroup container = (ViewGroup)dialog.findViewById(R.id.container);
                container.addView(msgViewProvider.createView(activity.getLayoutInflater()));
                dialog.show();
                dialog.findViewById(R.id.ButtonOkay).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Shows the opened pack with its name as text. The image is looked up by the key "pack_" plus
     * the id, so pack 3 becomes "pack_3". Only a drawable that is found gets the rotate-in
     * animation; a missing one falls back to the empty drawable.
     */
    private static void showPackOpenedDialog(final BaseKickitoutActivity activity, int packId,
        String packName) {
        final KioDialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_pack_opened);
        // No button listener is wired in this dialog, so it can be closed by touching outside it
        // or by the back key.
        dialog.setCanceledOnTouchOutside(true);
        TextView subject = (TextView)dialog.findViewById(R.id.subject);
        GUITools.setTypefaceRegular(subject, activity.getAssets());
        subject.setText(activity.getString(R.string.pack_opened));

        TextView text = (TextView)dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(text, activity.getAssets());
        text.setText(packName);

        ImageView pack = (ImageView)dialog.findViewById(R.id.pack);
        Drawable drawable = activity.getDrawable("pack_" + packId);
        if (drawable != null) {
            pack.setImageDrawable(drawable);
            GUITools.playRotateInAnim(activity, pack);
        } else {
            pack.setImageResource(R.drawable.empty);
        }

        dialog.show();
    }

    /**
     * Shows HTML text with Yes and No buttons and closes after either one. onClickListenerYes must
     * not be null because it is called unchecked. onClickListenerNo may be null. Both listeners
     * run before dismiss, so they can start follow-up dialogs while this one is still up.
     */
    public static void showYesNoDialog(final Activity activity, String text,
        final OnClickListener onClickListenerYes, final OnClickListener onClickListenerNo) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_yes_no);
        dialog.setCanceledOnTouchOutside(true);

        TextView txtview = (TextView)dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(txtview, activity.getAssets());
        // Html.fromHtml lets callers pass markup, such as the font and bold tags that GUITools
        // adds in the clan and survey prompts.
        txtview.setText(Html.fromHtml(text));

        Button yes = (Button)dialog.findViewById(R.id.ButtonY);
        GUITools.setTypeface(yes, activity.getAssets());
        yes.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                GUITools.playButtonAnim(activity, arg0);
                onClickListenerYes.onClick(arg0);
                // dismiss is wrapped because it can throw once the window of the host activity is
                // gone. Such a failure is only logged, and the listener has already run.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
                }

            }
        });
        Button no = (Button)dialog.findViewById(R.id.ButtonN);
        GUITools.setTypeface(no, activity.getAssets());
        no.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                GUITools.playButtonAnim(activity, arg0);
                if (onClickListenerNo != null)
                    onClickListenerNo.onClick(arg0);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
                }
            }
        });
        // Fades the root in as the dialog appears. Most dialogs below start the same fade on
        // layout_root just before show().
        View layoutbg = dialog.findViewById(R.id.layout_root);
        layoutbg.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

        dialog.show();
    }

    /**
     * Exit prompt with a main-menu button, a dismiss button and a close icon. Both listeners are
     * required and are called unchecked before the dialog closes. The close icon only dismisses
     * and calls neither listener.
     */
    public static void showExitDialog(final Activity activity, String text,
        final OnClickListener onClickListenerMainMenu, final OnClickListener onClickListenerDismiss) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_exit);
        dialog.setCanceledOnTouchOutside(true);
        GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
        Button btnMainMenu = (Button)dialog.findViewById(R.id.ButtonMainMenu);
        GUITools.setTypeface(btnMainMenu, activity.getAssets());
        // Lambda listeners here behave exactly like the anonymous classes in showYesNoDialog:
        // animation first, then the listener, then a guarded dismiss.
        btnMainMenu.setOnClickListener(v -> {
            GUITools.playButtonAnim(activity, v);
            onClickListenerMainMenu.onClick(v);
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
            }
        });
        Button btnDismiss = (Button)dialog.findViewById(R.id.ButtonDismiss);
        GUITools.setTypeface(btnDismiss, activity.getAssets());
        btnDismiss.setOnClickListener(v -> {
            GUITools.playButtonAnim(activity, v);
            onClickListenerDismiss.onClick(v);
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
            }
        });

        final View imageView = dialog.findViewById(R.id.close);
        imageView.setOnClickListener(v -> {
            GUITools.playButtonAnim(activity, imageView);
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
            }
        });

        View layoutbg = dialog.findViewById(R.id.layout_root);
        layoutbg.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

        dialog.show();
    }

    /**
     * Shows a headline and a text, optionally with a player face. Okay runs extraaction, if given,
     * before it closes. A Cancel button appears only when extraaction is set, which turns the
     * dialog into a confirm and cancel pair; without it, the dialog is a plain acknowledgement.
     */
    public static void showNewsInDialog(Activity activity, String headline, String text,
        int playerId, final OnClickListener extraaction) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_message);
        dialog.setCanceledOnTouchOutside(true);
        TextView subjectView = (TextView)dialog.findViewById(R.id.subject);
        GUITools.setTypefaceRegular(subjectView, activity.getAssets());
        subjectView.setText(headline);

        TextView txtview = (TextView)dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(txtview, activity.getAssets());
        txtview.setText(text);

        // Only positive ids are looked up, and only players found in MyPlayersHolder's cache get a
        // face. Otherwise the face view keeps whatever visibility the layout gives it.
        if (playerId > 0) {
            Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
            if (player != null) {
                ImageView faceview = (ImageView)dialog.findViewById(R.id.face);
                // The Handler is created on the calling thread and passed to FaceBitmapProducer
                // together with the view, which is tagged with the player id first.
                Handler handler = new Handler();
                faceview.setTag(R.id.TAGKEY_PLAYER, player.getId());
                // Goalkeepers are drawn with their two colours swapped (color2 first). The player
                // toasts further down apply the same rule with the team colours.
                if ("GOAL".equals(player.getPlayerPosition()))
                    FaceBitmapProducer.fillFaceAsyncMini(activity, faceview, handler,
                        player.getId(), player.getFace(), player.get("color2"), player.get("color1"));
                else
                    FaceBitmapProducer.fillFaceAsyncMini(activity, faceview, handler,
                        player.getId(), player.getFace(), player.get("color1"), player.get("color2"));
                faceview.setVisibility(View.VISIBLE);
            }
        }

        Button Okay = (Button)dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(Okay, activity.getAssets());
        Okay.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if (extraaction != null)
                    extraaction.onClick(arg0);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
                }
            }
        });
        View btnCancel = dialog.findViewById(R.id.ButtonCancel);
        // INVISIBLE keeps the button's space in the layout, and no click listener is attached in
        // that case.
        btnCancel.setVisibility(extraaction != null ? View.VISIBLE : View.INVISIBLE);
        if (extraaction != null)
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
                    }

                }
            });

        dialog.findViewById(R.id.layout_root)
            .startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

        // Any exception from show() is swallowed, so the method returns normally even when the
        // dialog cannot be attached to a window.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Lets the user pick a country and reports Settings.COUNTRIES at the chosen spinner index.
     * This relies on CountryImageViewAdapter listing countries in the same order as that array.
     */
    public static void showCountryChangeDialog(final Activity activity,
        final OnStringChangeListener listener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_relocation);
        GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
        final SmallFBSpinner cmbCountry = (SmallFBSpinner)dialog.findViewById(R.id.spinnerCountry);
        cmbCountry.setAdapter(
            new CountryImageViewAdapter(activity, android.R.layout.simple_spinner_item));
        Button btnOkay = (Button)dialog.findViewById(R.id.ButtonSaveCountry);
        btnOkay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String country = Settings.COUNTRIES[cmbCountry.getSelection()];
                // The listener is called outside the try, before the animation and the dismiss. An
                // exception it throws therefore propagates and leaves the dialog open.
                listener.onChangeString(country);
                try {
                    GUITools.playButtonAnim(activity, v);
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.w("DialogTools",
                        "Exception during countrychange Dialog: " + e.getLocalizedMessage());
                }
            }
        });
        GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));

        dialog.show();
    }

    /**
     * Edits the kit with four linked spinners and reports the result through OnKitChangeListener.
     * It reports the top colour, the bottom colour, and an emblem type encoded as shape * 100 +
     * picture index.
     */
    public static void showKitDesignDialog(final BaseKickitoutActivity activity,
        final OnKitChangeListener listener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_kitdesign);
        GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
        Button btnOkay = (Button)dialog.findViewById(R.id.ButtonSaveEmblem);
        GUITools.setTypeface(btnOkay, activity.getAssets());

        int currentEmblemType = activity.getTeam().getEmblemType();
        String color1 = activity.getTeam().get("color1");
        String color2 = activity.getTeam().get("color2");

        // Decodes the stored emblem type. For example 305 gives shape 3 here and picture 5 below
        // through % 100. The encoding only holds while picture indexes stay below 100.
        int emblemShape = currentEmblemType / 100;

        // The picture adapter draws its previews in the team's current colours and shape, so each
        // preview matches the emblem that would be saved.
        final EmblemViewAdapter adEmblem = new EmblemViewAdapter(activity,
            android.R.layout.simple_spinner_item, color1, color2, Type.PICS, emblemShape);

        final SmallFBSpinner cmbEmblem = (SmallFBSpinner)dialog.findViewById(R.id.spinnerEmblem);
        cmbEmblem.setAdapter(adEmblem);
        cmbEmblem.setSelection(currentEmblemType % 100);

        // The shape adapter draws with fixed neutral colours and shape argument 0, so its previews
        // do not follow the colour spinners.
        final EmblemViewAdapter adEmblemShapes = new EmblemViewAdapter(activity,
            android.R.layout.simple_spinner_item, "white", "gray", Type.SHAPES, 0);
        final SmallFBSpinner cmbEmblemForm = (SmallFBSpinner)dialog
            .findViewById(R.id.spinnerEmblemForm);
        cmbEmblemForm.setAdapter(adEmblemShapes);
        cmbEmblemForm.setSelection(emblemShape);
        // Changing the shape redraws the picture previews in that shape. Shape 0 also resets the
        // picture to index 0 before the refresh.
        cmbEmblemForm.setOnSpinListener(new OnClickListener() {
            public void onClick(View v) {
                adEmblem.setShapeType(cmbEmblemForm.getSelection());
                if (cmbEmblemForm.getSelection() == 0)
                    cmbEmblem.setSelection(0);
                adEmblem.notifyDataSetChanged();
                // force refresh by setting selection
                cmbEmblem.setSelection(cmbEmblem.getSelection());
            }
        });

        final SmallFBSpinner cmbColorTop = (SmallFBSpinner)dialog.findViewById(R.id.spinnerColorTop);
        // The colour spinners get their spin listeners before their adapters. Each change sets the
        // matching colour on the emblem adapter and re-selects both emblem spinners to redraw
        // them.
        cmbColorTop.setOnSpinListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adEmblem.setColor1(Settings.COLORS[cmbColorTop.getSelection()]);
                // force refresh by setting selection
                cmbEmblem.setSelection(cmbEmblem.getSelection());
                cmbEmblemForm.setSelection(cmbEmblemForm.getSelection());
            }

        });
        DressTopViewAdapter adDressTop = new DressTopViewAdapter(activity,
            android.R.layout.simple_spinner_item);
        cmbColorTop.setAdapter(adDressTop);
        // Starts on the team's current colours. getPosition looks the stored colour name up in the
        // adapter's items.
        cmbColorTop.setSelection(adDressTop.getPosition(activity.getTeam().get("color1")));

        final SmallFBSpinner cmbColorBottom = (SmallFBSpinner)dialog
            .findViewById(R.id.spinnerColorBottom);
        cmbColorBottom.setOnSpinListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adEmblem.setColor2(Settings.COLORS[cmbColorBottom.getSelection()]);
                // force refresh by setting selection
                cmbEmblem.setSelection(cmbEmblem.getSelection());
                cmbEmblemForm.setSelection(cmbEmblemForm.getSelection());
            }

        });
        DressBottomViewAdapter adDressBottom = new DressBottomViewAdapter(activity,
            android.R.layout.simple_spinner_item);
        cmbColorBottom.setAdapter(adDressBottom);
        cmbColorBottom.setSelection(adDressBottom.getPosition(activity.getTeam().get("color2")));

        btnOkay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Colours are taken from Settings.COLORS by spinner index, so the dress adapters
                // must keep that array's order. For example shape 2 with picture 7 is reported as
                // 207.
                listener.onChangeKit(Settings.COLORS[cmbColorTop.getSelection()],
                    Settings.COLORS[cmbColorBottom.getSelection()],
                    cmbEmblemForm.getSelection() * 100 + cmbEmblem.getSelection());
                // onChangeKit runs before this try. An exception there skips the animation, the
                // dismiss and the purge of the team's emblem image in ImageDownloader.
                try {
                    GUITools.playButtonAnim(activity, v);
                    dialog.dismiss();
                    ImageDownloader.purgeEmblemImage(activity.getTeam().getId());
                } catch (Exception e) {
                    Log.w("DialogTools",
                        "Exception during kitdesign searchDialog: " + e.getLocalizedMessage());
                }
            }
        });
        GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));

        dialog.show();
    }

    /**
     * Offers a mascot for use, with a countdown bar. Use activates the entity in the background
     * with amount 0, no flag and an empty action, then closes. If Use is not pressed, the
     * countdown closes the dialog by itself.
     */
    public static void showMascotMoraleDialog(final BaseKickitoutActivity activity,
        final InventoryEntity mascot) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_mascot_morale);
        GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
        ImageView image = (ImageView)dialog.findViewById(R.id.image);
        InventoryItemVisualizer visu = new InventoryItemVisualizer(activity, mascot);
        visu.fillWithInventoryEntity(null, image, null, null, null, false);
        // createAnimatedClickListener wraps the Runnable so the press animation plays. The
        // activation goes to executeInBackground, and the dismiss happens right away on the UI
        // thread without waiting for it.
        dialog.findViewById(R.id.ButtonUse)
            .setOnClickListener(activity.createAnimatedClickListener(new Runnable() {
                @Override
                public void run() {
                    activity.executeInBackground(new Runnable() {
                        @Override
                        public void run() {
                            activity.activateInventoryEntity(mascot, 0L, false, "");
                        }
                    });
                    dialog.dismiss();
                }
            }));
        final ProgressBar pb = (ProgressBar)dialog.findViewById(R.id.ProgressBarCountdown);
        pb.setMax(10);
        pb.setProgress(0);
        // The countdown ticks once per second. Each tick reads the old progress, raises it by one,
        // and reposts while the old value is below 10. The tick that reads 10 dismisses, about 11
        // seconds after opening. The ticks continue after a Use click, and that final dismiss then
        // runs inside the try.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                int progress = pb.getProgress();
                pb.setProgress(progress + 1);
                if (progress < 10) {
                    h.postDelayed(this, 1000);
                } else
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.w("DialogTools",
                            "Exception during progress searchDialog: " + e.getLocalizedMessage());
                    }
            }
        }, 1000);
        dialog.show();
    }
	
	/**
	 * Shows a detail dialog for an {@link InventoryEntity}
	 */
	public static Runnable showInventoryDetailDialog(final BaseKickitoutActivity activity, final InventoryEntity inventoryEntity, final InventoryEntityUseListener useListener) {
		// Building sites get their own layout, with acceleration buttons. Every other item uses
		// the generic detail layout. The recycle and use buttons are null-checked because a layout
		// may lack them.
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		if(inventoryEntity.getPhysicalEntityType().equals("Building Site")) {
			dialog.setContentView(R.layout.dlg_buildingsite);
		} else {
			dialog.setContentView(R.layout.dlg_inventory_detail);
		}
		dialog.setCanceledOnTouchOutside(true);
		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));

		final TextView subjectView = (TextView) dialog.findViewById(R.id.subject);
		final ImageView imageView = (ImageView) dialog.findViewById(R.id.ImageViewInventory);
		final TextView descriptionView = (TextView) dialog.findViewById(R.id.text);
		final View recycleButton = dialog.findViewById(R.id.ButtonRecycle); 

		if (recycleButton != null)
		{
			// A positive recycling cash amount for the item's type and subtype shows the recycle
			// button and wires RecycleRunnable to it. Zero or less hides the button and leaves it
			// without a listener.
			int recyclingPrice = Settings.findRecyclingCashForPet(inventoryEntity.getPhysicalEntityType(), inventoryEntity.getSubtype());
			if (recyclingPrice > 0)
				recycleButton.setVisibility(View.VISIBLE);
			else
				recycleButton.setVisibility(View.GONE);
			if(recyclingPrice > 0) {
				recycleButton.setOnClickListener(activity.createAnimatedClickListener(
                        new RecycleRunnable(activity, inventoryEntity, dialog)
                ));
			}
		}
		
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					dialog.dismiss();
				} catch(Exception e) {
					// ignore
				}
			}
		});

		final FBSpinner spinner = (FBSpinner) dialog.findViewById(R.id.spinnerPosition);
		final View button = dialog.findViewById(R.id.ButtonUse); 
		if(button != null) {
			button.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					// Use always reports amount 0 and null for both extra arguments, then closes
					// the dialog.
					useListener.use(inventoryEntity, 0, null, null);
					
					try {
						dialog.dismiss();
					} catch(Exception e) {
						// ignore
					}
				}
			});
			if(button instanceof TextView) {
				GUITools.setTypeface(((TextView)button), activity.getAssets());
			}
		}
				
		GUITools.setTypefaceRegular(subjectView, activity.getAssets());
		GUITools.setTypefaceRegular(descriptionView, activity.getAssets());
		
		// Only the id is captured. Each run of the runnable therefore reads the current entity
		// from CachedInventory, not the object passed in.
		final int entityId = inventoryEntity.getId();
		
		// fill with the entity from the cache, as not the parameter inventoryEntity is to be edited by the user but the one in the cache
		final Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				try {
				InventoryEntity entity = CachedInventory.getInstance().getInventoryEntityById(entityId);
				// An id that is no longer in the cache closes the dialog instead of filling it.
				if(entity == null) {
					dialog.dismiss();
				} else {
					InventoryItemVisualizer visualizer = new InventoryItemVisualizer(activity, entity);
					visualizer.fillWithInventoryEntity(subjectView, imageView, descriptionView, button, spinner, false);
					
					// accelerator buttons
					if(activity.getTeam().getCash() >= 1000000L) {
						dialog.findViewById(R.id.ButtonAccelerateWithCash).setEnabled(true);
					} else {
						dialog.findViewById(R.id.ButtonAccelerateWithCash).setEnabled(false);
					}
					// The ICU price depends on the remaining building hours. The button shows that
					// price and is enabled only while the count of ICU entities covers it; a cost
					// of 12 needs at least 12. Cash acceleration is enabled from a cash balance of
					// 1,000,000 upward.
					int cost = Settings.calcIcuAccelerationCost(entity.getBuildingTimeHours());
					((Button) dialog.findViewById(R.id.ButtonAccelerateWithIcu)).setText(Integer.toString(cost));
					if(CachedInventory.getInstance().countInventoryEntityByType("ICU") >= cost ) {
						dialog.findViewById(R.id.ButtonAccelerateWithIcu).setEnabled(true);
					} else {
						dialog.findViewById(R.id.ButtonAccelerateWithIcu).setEnabled(false);				
					}
				}
				} catch(Exception e) {
					Log.e("KiO","exception: "+e);
				}
			}
		};
		// Runs once now to fill the views. The same runnable is returned so the caller can refresh
		// the dialog after the cache changes.
		updateRunnable.run();
		
		// Click handlers for acceleration are attached once here, from the cash and ICU state at
		// opening. Later runs of updateRunnable only change the enabled state and the price text.
		if(inventoryEntity.getPhysicalEntityType().equals("Building Site")) {
			if(activity.getTeam().getCash() >= 1000000L) {
				dialog.findViewById(R.id.ButtonAccelerateWithCash).setOnClickListener(new AnimatedButtonListener(dialog.getContext(), new AccelerateBuildingSiteListener(useListener, inventoryEntity, null, null)));
			}

			int cost = Settings.calcIcuAccelerationCost(inventoryEntity.getBuildingTimeHours());
			((Button) dialog.findViewById(R.id.ButtonAccelerateWithIcu)).setText(Integer.toString(cost));
			if(CachedInventory.getInstance().countInventoryEntityByType("ICU") >= cost) {
				// The ICU variant passes the cost as a string to AccelerateBuildingSiteListener;
				// the cash variant above passes null in that place.
				dialog.findViewById(R.id.ButtonAccelerateWithIcu).setOnClickListener(new AnimatedButtonListener(dialog.getContext(), new AccelerateBuildingSiteListener(useListener, inventoryEntity, Integer.toString(cost), null)));
			}
		}
		// animate and show
		GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
		dialog.show();
		// Returning the refresh runnable lets callers redraw the dialog on cache changes while it
		// is open. Running it after an item has left the cache dismisses the dialog.
		return updateRunnable;
	}
	
	/**
	 * Shows a detail dialog for a rookie contract {@link InventoryEntity}
	 */
	public static void showRookieContractDialog(final BaseKickitoutActivity activity, final InventoryEntity inventoryEntity, final int cash, final Runnable runAfterwards, final int prestige) {
		// Upgrade menu for a rookie contract. It offers at most one horizontal and one vertical
		// upgrade, an exchange for a random player, and an exchange for a chosen position. cash
		// and prestige decide which buttons are enabled. Close and the activation listeners are
		// given onFinishRunnable, so runAfterwards follows their dismissal.
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_rookiecontract);
		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
		
		final TextView subjectView = (TextView) dialog.findViewById(R.id.subject);
		final ImageView imageView = (ImageView) dialog.findViewById(R.id.ImageViewInventory);
		final TextView descriptionView = (TextView) dialog.findViewById(R.id.text);
		final FBSpinner spinner = (FBSpinner) dialog.findViewById(R.id.spinnerPosition);
		
		InventoryItemVisualizer visualizer = new InventoryItemVisualizer(activity, inventoryEntity);
		visualizer.fillWithInventoryEntity(subjectView, imageView, descriptionView, null, spinner, false);
		
		// The position spinner is made visible here, whatever visibility the visualizer left it
		// with.
		spinner.setVisibility(View.VISIBLE);
		
		// Dismisses first, then runs runAfterwards. runAfterwards must not be null.
		final Runnable onFinishRunnable = new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				runAfterwards.run();
			}
		};
		
		// close
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onFinishRunnable.run();
			}
		});
		
		// horizontal upgrades
		dialog.findViewById(R.id.FrameLayoutUpgrade1).setVisibility(View.GONE);
		// Takes the first descriptor that is horizontal and whose from-subtype matches, then
		// leaves the loop. A subtype without such a descriptor keeps the frame hidden.
		outer:
		for(Settings.RookieContractUpgradeDescriptor desc : Settings.ROOKIE_CONTRACT_UPGRADE_DESCRIPTORS) {
			if(desc.getFrom().equals(inventoryEntity.getSubtype()) && desc.isHorizontal()) {
				dialog.findViewById(R.id.FrameLayoutUpgrade1).setVisibility(View.VISIBLE);
				// The template's $c becomes the localized target contract name, looked up under
				// "rookie_contract_" plus the target subtype, and its $n becomes the cost.
				String t1 = activity.getString(R.string.upgrade_to).replace("$c", activity.getString("rookie_contract_"+desc.getTo()));
				final int cost = desc.getCost();
				t1 = t1.replace("$n", Integer.toString(cost));
				if(desc.getMinPrestige() > 0) {
					String prestigeText = " "+activity.getString(R.string.requires)+" "+Integer.toString(desc.getMinPrestige())+" "+activity.getString(R.string.prestige);
					// The requirement text is appended only when the team's prestige is below the
					// minimum; a met requirement adds no text.
					if(prestige < desc.getMinPrestige()) {
						// tint red
						t1 += GUITools.addFontTagRed(prestigeText); 
					}
				}
				((TextView) dialog.findViewById(R.id.TextViewUpgrade1)).setText(Html.fromHtml(t1));
				((TextView) dialog.findViewById(R.id.amount1)).setText(Integer.toString(cost)+(cost < 10 ? " " : ""));
				// An upgrade needs both enough cash and the minimum prestige; otherwise the button
				// is only disabled. Activation passes amount 1 for the horizontal upgrade, with
				// action "upgrade" and no exchange flag.
				if(cash >= cost && prestige >= desc.getMinPrestige()) {
					dialog.findViewById(R.id.ButtonUpgrade1).setOnClickListener(activity.createAnimatedActivationListener(inventoryEntity, 1, "upgrade", false, onFinishRunnable));
				} else {
					dialog.findViewById(R.id.ButtonUpgrade1).setEnabled(false);
				}
				break outer;
			}
		}
		
		// vertical upgrades
		dialog.findViewById(R.id.FrameLayoutUpgrade2).setVisibility(View.GONE);
		// Same search for the first matching descriptor that is not horizontal. It fills the
		// second frame and activates with amount 2.
		outer:
		for(Settings.RookieContractUpgradeDescriptor desc : Settings.ROOKIE_CONTRACT_UPGRADE_DESCRIPTORS) {
			if(desc.getFrom().equals(inventoryEntity.getSubtype()) && !desc.isHorizontal()) {
				dialog.findViewById(R.id.FrameLayoutUpgrade2).setVisibility(View.VISIBLE);
				String t2 = activity.getString(R.string.upgrade_to).replace("$c", activity.getString("rookie_contract_"+desc.getTo()));
				final int cost = desc.getCost();
				t2 = t2.replace("$n", Integer.toString(cost));
				if(desc.getMinPrestige() > 0) {
					String prestigeText = " "+activity.getString(R.string.requires)+" "+Integer.toString(desc.getMinPrestige())+" "+activity.getString(R.string.prestige);
					if(prestige < desc.getMinPrestige()) {
						// tint red
						t2 += GUITools.addFontTagRed(prestigeText);
					}
				}
				((TextView) dialog.findViewById(R.id.TextViewUpgrade2)).setText(Html.fromHtml(t2));
				((TextView) dialog.findViewById(R.id.amount2)).setText(Integer.toString(cost)+(cost < 10 ? " " : ""));
				if(cash >= cost && prestige >= desc.getMinPrestige()) {
					dialog.findViewById(R.id.ButtonUpgrade2).setOnClickListener(activity.createAnimatedActivationListener(inventoryEntity, 2, "upgrade", false, onFinishRunnable));
				} else {
					dialog.findViewById(R.id.ButtonUpgrade2).setEnabled(false);
				}
				break outer;
			}
		}				
		
		// exchange random
		String prefix = inventoryEntity.getSubtype().replace("_specialist", "").replace("_top", "");
		((ImageView) dialog.findViewById(R.id.ButtonExchangeRandom)).setImageDrawable(activity.getDrawable("player_"+prefix));
		
		// The player image key strips "_specialist" and "_top" from the subtype, so
		// "gold_specialist_top" shows "player_gold". A random exchange needs room for another
		// player and is never offered for "platinum_specialist_top". Any other subtype ending in
		// "_specialist_top" that cannot exchange hides the whole frame, platinum included. Every
		// remaining contract only disables the button.
		if(MyPlayersHolder.getInstance().canHaveAnotherPlayer() && !inventoryEntity.getSubtype().equalsIgnoreCase("platinum_specialist_top")) {
			dialog.findViewById(R.id.ButtonExchangeRandom).setOnClickListener(activity.createAnimatedActivationListener(inventoryEntity, -1, "", true, onFinishRunnable));
		} else if(inventoryEntity.getSubtype().endsWith("_specialist_top")) {
			dialog.findViewById(R.id.FrameLayoutExchange1).setVisibility(View.GONE);
		}else {
			dialog.findViewById(R.id.ButtonExchangeRandom).setEnabled(false);
		}
		
		// exchange specific
		((ImageView) dialog.findViewById(R.id.ButtonExchangeSelected)).setImageDrawable(activity.getDrawable("player_"+prefix));
		
		// Choosing a position costs a fixed 7. The cost is shown with a trailing space and put
		// into the $n of the exchange text.
		final int exchangeCost = 7;
		
		((TextView) dialog.findViewById(R.id.amount3)).setText(Integer.toString(exchangeCost)+" ");
		String t = activity.getString(R.string.exchange_select).replace("$n",Integer.toString(exchangeCost));
		((TextView) dialog.findViewById(R.id.TextViewUpgrade4)).setText(t);
		
		// Created on the UI thread. The background activation below posts onFinishRunnable through
		// it, so the dismissal and runAfterwards run on this thread.
		final Handler handler = new Handler();
		
		// A chosen exchange needs the fee and room for another player. Top specialist contracts
		// list specialist-and-position entries. Other contracts store a PlayerPositionViewAdapter
		// in the static GUITools.currentPosAdapter, built with PLAYER_POSITIONS.length - 1.
		if(cash >= exchangeCost && MyPlayersHolder.getInstance().canHaveAnotherPlayer()) {
			if(inventoryEntity.getSubtype().endsWith("_specialist_top")) {
				spinner.setAdapter(new SpecialistAndPositionViewAdapter(activity, android.R.layout.simple_spinner_item, 0));
			} else {
				GUITools.currentPosAdapter = new PlayerPositionViewAdapter(activity, android.R.layout.simple_spinner_item, Settings.PLAYER_POSITIONS.length-1);
				spinner.setAdapter(GUITools.currentPosAdapter);
			}
			dialog.findViewById(R.id.ButtonExchangeSelected).setOnClickListener(activity.createAnimatedClickListener(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The detail dialog closes before the progress dialog opens, so both
                            // are never on screen together.
                            dialog.dismiss();
                            doWithProgressDialog(activity, activity.getString(R.string.waitforserver),new Runnable() {
                                @Override
                                public void run() {
                                    if(inventoryEntity.getSubtype().endsWith("_specialist_top")) {
                                        // Specialists pass amount -1 and the selected adapter item
                                        // as the string. Other contracts pass the spinner index as
                                        // amount and an empty string. Both set the exchange flag
                                        // to true.
                                        activity.activateInventoryEntity(inventoryEntity,-1L,true, (String)spinner.getAdapter().getItem(spinner.getSelection()));
                                    } else {
                                        activity.activateInventoryEntity(inventoryEntity, spinner.getSelection(),true,"");
                                    }
                                    handler.post(onFinishRunnable);
                                }
                            });
                        }
                    }
            ));
		} else {
			dialog.findViewById(R.id.ButtonExchangeSelected).setEnabled(false);
		}
		
		// animate and show
		GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
		dialog.show();
 	}
	
	/**
	 * Shows a detail dialog for a {@link ShopItem}
	 */
	public static void showShopItemDetailDialog(final BaseKickitoutActivity activity, final ShopItem shopItem) {
		// Shows a shop item with its price and a buy button enabled from isAvailable. A positive
		// cash price wins over an ICU price. When neither is positive, both currency icons keep
		// their layout state and the price text is not set.
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_shopitem_detail);
		dialog.setCanceledOnTouchOutside(true);
		final TextView subjectView = (TextView) dialog.findViewById(R.id.subject);
		final ImageView imageView = (ImageView) dialog.findViewById(R.id.ImageViewInventory);
		final TextView descriptionView = (TextView) dialog.findViewById(R.id.text);
		
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		GUITools.setTypefaceRegular(subjectView, activity.getAssets());
		GUITools.setTypefaceRegular(descriptionView, activity.getAssets());

		GUITools.fillWithShopItem(activity, shopItem, subjectView, imageView, descriptionView);
		
		final Button button = (Button) dialog.findViewById(R.id.ButtonBuyShopItem);
		final TextView TextViewShopItemPrice = (TextView) dialog.findViewById(R.id.TextViewShopItemPrice);
		if(shopItem.getPrice() > 0) {
			dialog.findViewById(R.id.icu).setVisibility(View.GONE);
			dialog.findViewById(R.id.kdollar).setVisibility(View.VISIBLE);
			TextViewShopItemPrice.setText(GUITools.formatPrice(shopItem.getPrice()));
		} else if(shopItem.getPriceICU() > 0) {
			dialog.findViewById(R.id.icu).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.kdollar).setVisibility(View.GONE);
			TextViewShopItemPrice.setText(GUITools.formatPrice(shopItem.getPriceICU()));
		}
		
		// Availability only controls whether the button is enabled. The click handler below is
		// attached either way.
		button.setEnabled(shopItem.isAvailable());

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Buying runs in the background behind a progress dialog. The item id, name and
				// ICU price are passed even for items priced in cash.
				doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver), () -> activity.buyShopItem(shopItem.getId(),shopItem.getName(), shopItem.getPriceICU()));
			}
		});
		
		
		// animate and show
		GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
		
		dialog.show();
	}
	
	/**
	 * Shows a dialog for a {@link KioNews} and marks it as read
	 */
	public static void showKioNewsDialog(final BaseKickitoutActivity activity, KioNews kioNews) {
		
		// Renders the news HTML in a WebView, with the date formatted for the current locale
		// appended in small type.
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_kionews);
		dialog.setCanceledOnTouchOutside(true);
		TextView titleView = (TextView)dialog.findViewById(R.id.title);
		titleView.setText(kioNews.getTitle());
		WebView contentView = (WebView)dialog.findViewById(R.id.content);
		// Empty base URL and history URL; the content string is loaded as UTF-8 HTML.
		contentView.loadDataWithBaseURL("", kioNews.getContent()+"<br/><small>"+GUITools.formatDate(kioNews.getDate(), activity.getResources().getConfiguration().locale)+"</small>", "text/html", "utf-8", "");
		
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		GUITools.setTypefaceRegular(titleView, activity.getAssets());
		
		
		// animate and show
		GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
		dialog.show();
		// Marks the news as read under "read_news_" plus its id, for example "read_news_42". This
		// happens right after show() and does not wait for the user to close the dialog.
		activity.setBooleanSetting("read_news_"+kioNews.getId(), true);
	}

	/**
	 * Shows a warning dialog with given text and Okay button
	 */
	public static void showWarning(final Context context, String text) {
		// Plain warning with one Okay button. It takes any Context, so callers such as
		// showPutPlayerOnTransferlistDialog can use it without an activity type.
		final Dialog dialog = new KioDialog(context,DLG_THEME);
		dialog.setContentView(R.layout.dlg_warn);
		dialog.setCanceledOnTouchOutside(true);
		final TextView textView = (TextView) dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(textView, context.getAssets());
		textView.setText(text);
		dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
		
		final Button button = (Button) dialog.findViewById(R.id.ButtonOkay); 
		GUITools.setTypeface(button, context.getAssets());
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(context, v);
				try {
					dialog.dismiss();
				} catch(Exception e) {
					Log.w("DialogTools", "Exception during warning Dialog: "+e.getLocalizedMessage());
				}
			}
		});
		// A failed show() is swallowed, and the caller continues as if the warning had appeared.
		try {
			dialog.show();
		} catch(Exception e) {
			// ignore
		}
	}
	
	/**
	 * Shows a warning dialog with given text and a button with given text that opens the given activity
	 */
	public static void showWarningExt(final BaseKickitoutActivity activity, String text, final String buttonText, final Class<? extends BaseKickitoutActivity> actClass) {
		// Same warning layout, but the button is relabelled with buttonText and opens actClass.
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_warn);
		dialog.setCanceledOnTouchOutside(true);
		final TextView textView = (TextView) dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(textView, activity.getAssets());
		textView.setText(text);
		dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
		
		final Button button = (Button) dialog.findViewById(R.id.ButtonOkay);
		button.setText(buttonText);
		GUITools.setTypeface(button, activity.getAssets());
		
		button.setOnClickListener(activity.createAnimatedClickListener(
                new Runnable() {

                    @Override
                    public void run() {
                        // startActivity comes before dismiss. If starting fails, the dialog stays
                        // open and the failure is only logged.
                        try {
                            Intent intent = new Intent(activity,actClass);
                            activity.startActivity(intent);
                            dialog.dismiss();
                        } catch(Exception e) {
                            Log.w("DialogTools", "Exception during warning Dialog: "+e.getLocalizedMessage());
                        }
                    }
                }
        ));
		try {
			dialog.show();
		} catch(Exception e) {
			// ignore
		}
	}
	
	/**
	 * Shows a dialog with given text, icon and Okay button
	 */
	public static void showDialog(final Activity activity, int textId, int icon) {
		// Text-and-icon message built from a string resource, with one Okay button that only
		// closes.
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_text_and_icon);
		dialog.setCanceledOnTouchOutside(true);
		final TextView textView = (TextView) dialog.findViewById(R.id.text);
		textView.setText(activity.getString(textId));
		GUITools.setTypefaceRegular(textView, activity.getAssets());
		
		final ImageView iconView = (ImageView) dialog.findViewById(R.id.dialogIcon);
		// Icon 0 means no image, and the view is removed from the layout.
		if(icon == 0) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setImageResource(icon);
			iconView.setVisibility(View.VISIBLE);
		}
		dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
		
		final Button button = (Button) dialog.findViewById(R.id.ButtonOkay); 
		GUITools.setTypeface(button, activity.getAssets());
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				try {
					dialog.dismiss();
				} catch(Exception e) {
					Log.w("DialogTools", "Exception during Dialog: "+e.getLocalizedMessage());
				}
			}
		});
		try {
			dialog.show();
		} catch(Exception e) {
			// ignore
		}
	}
	
	/**
	 * Shows a dialog with given text, icon and Okay button. The Okay button calls the given listener, if any.
	 */
	public static void showDialog(final Activity activity, int textId, int icon, final View.OnClickListener listener) {
		// Same layout as the overload above, but Okay dismisses first and then calls the optional
		// listener. It skips the button animation and the guarded dismiss.
		// showNotAvailableDueToMissingItemDialog uses this overload to open the shop.
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_text_and_icon);
		dialog.setCanceledOnTouchOutside(true);
		final TextView textView = (TextView) dialog.findViewById(R.id.text);
		textView.setText(activity.getString(textId));
		GUITools.setTypefaceRegular(textView, activity.getAssets());
		
		final ImageView iconView = (ImageView) dialog.findViewById(R.id.dialogIcon);
		if(icon == 0) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setImageResource(icon);
			iconView.setVisibility(View.VISIBLE);
		}
		dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
		
		final Button button = (Button) dialog.findViewById(R.id.ButtonOkay); 
		GUITools.setTypeface(button, activity.getAssets());

		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Because dismissal happens before the listener runs, a listener can safely start
				// another screen or dialog.
				dialog.dismiss();
				if (listener!=null)
					listener.onClick(v);
			}
		});
		try {
			dialog.show();
		} catch(Exception e) {
			// ignore
		}
	}	

	// ########################## ICON TEXT DIALOGS ######################
	public static void showDialog(final Activity context, String text, int icon, final View.OnClickListener continueRunnable) {
		// String variant. The text is parsed as HTML, and the optional listener runs after
		// dismiss, as in the overload above.
		final Dialog searchDialog = new KioDialog(context, DLG_THEME);
		searchDialog.setContentView(R.layout.dlg_text_and_icon);
		searchDialog.setCanceledOnTouchOutside(true);

		TextView dialogText = (TextView) searchDialog.findViewById(R.id.text);
		dialogText.setText(Html.fromHtml(text));
		GUITools.setTypefaceRegular(dialogText, context.getAssets());

		ImageView dialogIcon = (ImageView) searchDialog.findViewById(R.id.dialogIcon);
		if (icon == 0) {
			dialogIcon.setVisibility(View.GONE);
		} else {
			dialogIcon.setImageResource(icon);
			dialogIcon.setVisibility(View.VISIBLE);
		}
		Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		searchDialog.findViewById(R.id.layout_root).startAnimation(fadein);

		Button okButton = ((Button) searchDialog.findViewById(R.id.ButtonOkay));
		GUITools.setTypeface(okButton, context.getAssets());

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDialog.dismiss();
				if (continueRunnable != null) {
					continueRunnable.onClick(v);
				}
			}
		});
		try {
			searchDialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Fills placeholders in a string resource: $1 with the integer and $2 with the string. "$1 of
	 * $2" with 3 and "cups" reads "3 of cups". String.replace is literal and replaces every
	 * occurrence. wildcardString must not be null, because replace rejects a null replacement.
	 */
	public static void showDialogWithWildcard(final Activity context, int text, int icon, int wildcardInt, String wildcardString) {
		final Dialog searchDialog = new KioDialog(context, DLG_THEME);
		searchDialog.setContentView(R.layout.dlg_text_and_icon);
		searchDialog.setCanceledOnTouchOutside(true);
		TextView dialogText = (TextView) searchDialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(dialogText, context.getAssets());

		dialogText.setText(context.getString(text).replace("$1", Integer.toString(wildcardInt)).replace("$2", wildcardString));
		ImageView dialogIcon = (ImageView) searchDialog.findViewById(R.id.dialogIcon);
		if (icon == 0) {
			dialogIcon.setVisibility(View.GONE);
		} else {
			dialogIcon.setImageResource(icon);
			dialogIcon.setVisibility(View.VISIBLE);
		}
		Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		searchDialog.findViewById(R.id.layout_root).startAnimation(fadein);

		Button okButton = ((Button) searchDialog.findViewById(R.id.ButtonOkay));
		GUITools.setTypeface(okButton, context.getAssets());

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(context, v);
				try {
					searchDialog.dismiss();
				} catch (Exception e) {
					Log.w("DialogTools", "Exception during wildcard Dialog: " + e.getLocalizedMessage());
				}
			}
		});

		try {
			searchDialog.show();
		} catch (Exception e) {

		}
	}

	// ########################## TUTORIAL DIALOG ######################
	public static void showRewardDialog(final Activity context, int text, String textString) {
		// Message in the tutorial layout. A positive resource id wins; 0 or a negative id shows
		// textString instead.
		final Dialog searchDialog = new KioDialog(context, DLG_THEME);
		searchDialog.setContentView(R.layout.dlg_tutorial);
		searchDialog.setCanceledOnTouchOutside(true);

		TextView dialogText = (TextView) searchDialog.findViewById(R.id.text);

		if (text > 0) {
			dialogText.setText(context.getString(text));
		} else {
			dialogText.setText(textString);
		}
		View root = searchDialog.findViewById(R.id.layout_root);
		GUITools.setTypefaceByTag(root);
		Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		root.startAnimation(fadein);

		Button okButton = ((Button) searchDialog.findViewById(R.id.ButtonOkay));
		GUITools.setTypeface(okButton, context.getAssets());

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(context, v);
				try {
					searchDialog.dismiss();
				} catch (Exception e) {
					Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
				}
			}
		});

		try {
			searchDialog.show();
		} catch (Exception e) {
		}
	}

	// ##################### CREDITS ###############################

	public static void showCreditsDialog(BaseKickitoutActivity context) {
		// Credits dialog with confetti in the team colours, built from RGB values of color1 and
		// color2.
		final Dialog dlgCredits = new KioDialog(context, DLG_THEME);
		dlgCredits.setContentView(R.layout.dlg_credits);
		dlgCredits.setCanceledOnTouchOutside(true);

		ParticleView pv = (ParticleView) dlgCredits.findViewById(R.id.particles);
		int color1 = new RGB(context.getTeam().get("color1")).toInt();
		// OR-ing 0xFF000000 sets the alpha byte, so the RGB value is drawn fully opaque.
		color1 |= 0xFF000000;
		pv.setColor1(color1);
		int color2 = new RGB(context.getTeam().get("color2")).toInt();
		color2 |= 0xFF000000;
		pv.setColor2(color2);
		pv.confetti();

		TextView title = (TextView) dlgCredits.findViewById(R.id.title);
		GUITools.setTypefaceBoard(title, context.getAssets());

		final Button ok = ((Button) dlgCredits.findViewById(R.id.ButtonOkay));
		ok.setOnClickListener(context.createAnimatedClickListener(() -> {
            try {
                dlgCredits.dismiss();
            } catch (Exception e) {
            }
        }));

		dlgCredits.show();

	}

	// ########################## TROPHY DIALOG ######################
	public static void showTrophyDialog(final BaseKickitoutActivity context, int text, String textString, Drawable trophy, long leagueNo) {
		// Celebration dialog with confetti in the team colours, a text chosen as in
		// showRewardDialog, and the given trophy drawable. Okay goes through the activity's
		// animated click listener.
		final String IMG_WS_URL = Settings.IMG_WS_URL;
		final Dialog dlgTrophy = new KioDialog(context, DLG_THEME);
		dlgTrophy.setContentView(R.layout.dlg_cupwinner);
		dlgTrophy.setCanceledOnTouchOutside(true);

		ParticleView pv = (ParticleView) dlgTrophy.findViewById(R.id.particles);
		int color1 = new RGB(context.getTeam().get("color1")).toInt();
		color1 |= 0xFF000000;
		pv.setColor1(color1);
		int color2 = new RGB(context.getTeam().get("color2")).toInt();
		color2 |= 0xFF000000;
		pv.setColor2(color2);
		pv.confetti();

		TextView dialogText = (TextView) dlgTrophy.findViewById(R.id.text);
		GUITools.setTypefaceRegular(dialogText, context.getAssets());
		if (text > 0) {
			dialogText.setText(context.getString(text));
		} else {
			dialogText.setText(textString);
		}
		ImageView cup = ((ImageView) dlgTrophy.findViewById(R.id.cup));


		cup.setImageDrawable(trophy);


		Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		dlgTrophy.findViewById(R.id.layout_root).startAnimation(fadein);

		Button ok = ((Button) dlgTrophy.findViewById(R.id.ButtonOkay));
		ok.setOnClickListener(context.createAnimatedClickListener(new Runnable() {
			@Override
			public void run() {
				try {
					dlgTrophy.dismiss();
				} catch (Exception e) {
					Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
				}
			}
		}));

		try {
			dlgTrophy.show();
		} catch (Exception e) {
		}

	}

	// ########################## LEVEL UP DIALOG ######################
	public static void showLevelUpDialog(BaseKickitoutActivity context, int level) {
		// Announces a new level. It shows confetti, a text whose $l becomes the level, a full
		// progress bar, and the success sound when sound is on.
		final Dialog dlg = new KioDialog(context, DLG_THEME);
		dlg.setContentView(R.layout.dlg_level_up);
		dlg.setCanceledOnTouchOutside(true);

		ParticleView pv = (ParticleView) dlg.findViewById(R.id.particles);
		int color1 = new RGB(context.getTeam().get("color1")).toInt();
		color1 |= 0xFF000000;
		pv.setColor1(color1);
		int color2 = new RGB(context.getTeam().get("color2")).toInt();
		color2 |= 0xFF000000;
		pv.setColor2(color2);
		pv.confetti();

		TextView dialogText = (TextView) dlg.findViewById(R.id.text);
		GUITools.setTypefaceRegular(dialogText, context.getAssets());
		dialogText.setText(context.getText(R.string.level_up).toString().replace("$l", Integer.toString(level)));
		ProgressBar bar = (ProgressBar) dlg.findViewById(R.id.LevelupProgress);
		bar.setProgress(100);
		bar.setMax(100);

		Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		dlg.findViewById(R.id.layout_root).startAnimation(fadein);

		Button ok = ((Button) dlg.findViewById(R.id.ButtonOkay));
		ok.setOnClickListener(context.createAnimatedClickListener(new Runnable() {
			@Override
			public void run() {
				try {
					dlg.dismiss();
				} catch (Exception e) {
					Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
				}
			}
		}));

		try {
			dlg.show();
		} catch (Exception e) {
		}

		// The sound is started after show() was attempted, so it plays even when showing failed
		// and was swallowed.
		if (context.withSound()) {
			playSuccessSound(context);
		}

	}

	/**
	 * Releases any earlier player before creating a new one. Repeated celebrations therefore keep
	 * at most one MediaPlayer alive, stored in the static field until the next call.
	 */
	private static void playSuccessSound(Context context) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = MediaPlayer.create(context, R.raw.success);
		mediaPlayer.start();
	}

	// ########################## PROGRESS DIALOG ######################
	public static void doWithProgressDialog(final BaseKickitoutActivity context, final String textString, final Runnable r) {
		// Creates the progress dialog and delegates. r runs off the UI thread, so it must not
		// touch views directly; callers here post back with Handler.post or runOnUiThread.
		final Handler handler = new Handler();
		Dialog d = createProgressDialog(context, textString);
		executeInBackgroundWithDialog(context,d, r);
	}

	/**
	 * Must be called on a thread with a Looper, normally the UI thread, because the Handler made
	 * here receives the dismissal.
	 */
	public static void executeInBackgroundWithDialog(final BaseKickitoutActivity context,final Dialog d, final Runnable r) {
		final Handler handler = new Handler();

		try {
			d.show();
		} catch (Exception e) {
		}
		// If r throws, the background task ends before the dismissal is posted, and the progress
		// dialog stays up.
		context.executeInBackground(() -> {
            r.run();
            handler.post(() -> {
                // The window check skips dismiss when the dialog's window or its window manager is
                // already gone, for example after its activity was destroyed.
                if (d.getWindow() != null && d.getWindow().getWindowManager() != null) {
                    try {
                        d.dismiss();
                    } catch (Exception e) {
                        Log.w("DialogTools", "Exception during executeInBackgroundWithDialog: " + e.getLocalizedMessage());
                    }

                }
            });
        });
	}

	/**
	 * Builds a progress dialog but does not show it. Callers show it themselves or pass it to
	 * executeInBackgroundWithDialog.
	 */
	public static Dialog createProgressDialog(final Activity context, final String text) {
		final Dialog searchDialog = new KioDialog(context, DLG_THEME);
		searchDialog.setContentView(R.layout.dlg_progressbar);
		// Touching outside closes the dialog but does not stop any background work tied to it.
		searchDialog.setCanceledOnTouchOutside(true);
		TextView dialogText = (TextView) searchDialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(dialogText, context.getAssets());
		dialogText.setText(text);
		Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		searchDialog.findViewById(R.id.layout_root).startAnimation(fadein);
		return searchDialog;
	}
	
	/**
	 * Progress dialog variant that shows a coach action icon instead of text. It is also returned
	 * unshown, with fade-in and outside-touch cancel set.
	 */
	public static Dialog createCoachActionProgressDialog(final Activity context,final int icon) {
        final Dialog searchDialog = new KioDialog(context, DLG_THEME);
        searchDialog.setContentView(R.layout.dlg_ca_progress);
        searchDialog.setCanceledOnTouchOutside(true);
        ImageView image = (ImageView) searchDialog.findViewById(R.id.coachaction);
        image.setImageResource(icon);
        
        
        Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        searchDialog.findViewById(R.id.layout_root).startAnimation(fadein);
        return searchDialog;
    }

	/**
	 * Dismisses the dialog stored for the inviting side, if any. The reference is kept, so a later
	 * call dismisses the same dialog again inside the try.
	 */
	public static void closeBuddyFriendlyInvitationDialog() {
		if (dlgBuddyInvitation != null) {
			try {
				dlgBuddyInvitation.dismiss();
			} catch (Exception e) {
				Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Buddy friendly invitation. With toInviting true, it shows the inviting team's waiting screen
	 * without buttons and remembers it in dlgBuddyInvitation. Otherwise it shows an invitation
	 * received from the buddy, with accept and decline buttons. Both variants run the same 30-step
	 * countdown. This dialog is a plain Dialog, not a KioDialog.
	 */
	public static void showBuddyInvitation(final BaseKickitoutActivity context, final Team buddy, boolean toInviting) {
		final Dialog searchDialog = new Dialog(context, DLG_THEME);
		searchDialog.setContentView(R.layout.dlg_invite_buddy_to_friendly);

		TextView dialogText = (TextView) searchDialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(dialogText, context.getAssets());
		String messageTemplate = null;

		// The two message templates differ only in wording; each has its $n replaced by the
		// buddy's name below.
		if (toInviting) {
			messageTemplate = context.getResources().getString(R.string.messageBuddyWaitingToAcceptInvitation);
			dlgBuddyInvitation = searchDialog;
		} else {
			messageTemplate = context.getResources().getString(R.string.messageBuddyFriendlyInvitation);
			dlgBuddyInvitation = null;
		}
		String message = messageTemplate.replace("$n", buddy.getName());
		dialogText.setText(message);
		Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		searchDialog.findViewById(R.id.layout_root).startAnimation(fadein);
		final ProgressBar countdown = (ProgressBar) searchDialog.findViewById(R.id.ProgressBarCountdown);
		countdown.setMax(30);
		countdown.setProgress(0);

		// counts up once per second and dismisses the dialog after about 30 seconds
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				int progress = countdown.getProgress();
				countdown.setProgress(progress + 1);
				// Trace: the tick at 1 s reads 0 and sets 1. The tick at about 31 s reads 30 and
				// dismisses. A dialog closed earlier ends the loop through the isShowing branch
				// instead.
				if (progress >= 30) {
					try {
						searchDialog.dismiss();
					} catch (Exception e) {
						Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
					}
				} else if (searchDialog.isShowing()) {
					// This reposts only while the dialog is still showing.
					handler.postDelayed(this, 1000l);
				}
			}
		}, 1000l);

		Button buttonOk = ((Button) searchDialog.findViewById(R.id.ButtonOkay));
		// The waiting screen hides both buttons, so it closes only by the countdown, by
		// closeBuddyFriendlyInvitationDialog, or by the back key.
		buttonOk.setVisibility(toInviting ? View.GONE : View.VISIBLE);
		GUITools.setTypeface(buttonOk, context.getAssets());

		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(context, v);
				// Accepting needs exactly 11 players in the setup. Any other count shows a warning
				// and leaves the invitation open.
				if (MyPlayersHolder.getInstance().countSetupPlayers() != 11) {
					showWarning(context, context.getString(R.string.notElevenPlayer));
				} else {
					// Registration runs in the background. After registerForFriendlyWithBuddy
					// returns, the invitation is dismissed and BeforeMatchActivity is started.
					doWithProgressDialog(context, context.getString(R.string.waitforserver), new Runnable() {
						@Override
						public void run() {
							context.registerForFriendlyWithBuddy(buddy.getId());
							Intent intent = new Intent(context, BeforeMatchActivity.class);

							searchDialog.dismiss();
							context.startActivity(intent);
						}
					});
				}
			};
		});

		Button buttonCancel = ((Button) searchDialog.findViewById(R.id.ButtonCancel));
		buttonCancel.setVisibility(toInviting ? View.GONE : View.VISIBLE);
		GUITools.setTypeface(buttonCancel, context.getAssets());
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(context, v);
				// Declining is posted through the Handler. It sends FRIENDLY_OFFER_DENIED with an
				// empty body to the buddy and then dismisses. If sending throws, the dismiss is
				// skipped and the failure is only logged.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							context.sendGenericMessage(buddy.getId(), "FRIENDLY_OFFER_DENIED", "");
							searchDialog.dismiss();
						} catch (Exception e) {
							Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
						}
					}
				});

			};
		});

		try {
			searchDialog.show();
		} catch (Exception e) {

		}

	}

	/**
	 * Login dialog with two forms. One logs in with team name and password. The other asks for the
	 * password to be resent to a second team-name field. Both close the dialog when pressed.
	 */
	public static void showLoginDialog(final BaseKickitoutActivity context) {
		final Dialog searchDialog = new KioDialog(context, DLG_THEME);
		searchDialog.setContentView(R.layout.dlg_login);

		View root = searchDialog.findViewById(R.id.layout_root);
		Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		root.startAnimation(fadein);
		Button buttonOk = ((Button) searchDialog.findViewById(R.id.ButtonLogin));
		buttonOk.setOnClickListener(new AnimatedButtonListener(context, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText teamnameView = ((EditText) searchDialog.findViewById(R.id.EditTextTeamName));
				EditText pwView = ((EditText) searchDialog.findViewById(R.id.EditTextPassword));

				// The team name is lowercased with the default locale before login; the password
				// is passed as typed.
				context.doLogin(teamnameView.getText().toString().toLowerCase(), pwView.getText().toString());
				searchDialog.dismiss();
			}
		}));
		Button buttonSend = ((Button) searchDialog.findViewById(R.id.ButtonSend));
		buttonSend.setOnClickListener(new AnimatedButtonListener(context, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText teamnameView = ((EditText) searchDialog.findViewById(R.id.EditTextTeamName2));
				final String teamname = teamnameView.getText().toString();
				searchDialog.dismiss();
				// The resend request runs in the background. Its boolean result becomes an info
				// toast on the UI thread. A connectivity failure shows the activity's connectivity
				// warning instead.
				context.executeInBackground(new Runnable() {

					@Override
					public void run() {
						try {
							final boolean success = context.resendPassword(teamname);

							context.runOnUiThread(() -> {
                                if (success) {
                                    showInfoToast(context, context.getString(R.string.passwordSent), "Secretary");
                                } else {
                                    showInfoToast(context, context.getString(R.string.passwordNotSent), "Secretary");
                                }
                            });
						} catch (ConnectivityException ce) {
							context.showConnectivityWarningUsingHandler();
						}
					}
				});
			}
		}));
		try {
			searchDialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Lists comma-separated team-name suggestions as tappable text. A tap reports the chosen name
	 * to the listener and closes the dialog.
	 */
	public static void showTeamnameSuggestions(BaseKickitoutActivity context, String suggestions, final OnStringChangeListener listener) {
		final Dialog dlg = new KioDialog(context, DLG_THEME);
		dlg.setContentView(R.layout.dlg_teamnamesuggestions);
		View root = dlg.findViewById(R.id.layout_root);
		Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		root.startAnimation(fadein);

		root.findViewById(R.id.back).setOnClickListener(context.createAnimatedClickListener(new Runnable() {
			@Override
			public void run() {
				dlg.dismiss();
			}
		}));

		ViewGroup groupSuggestions = (ViewGroup) root.findViewById(R.id.suggestions);

		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
		splitter.setString(suggestions);
		int t = 0;
		while (splitter.hasNext()) {
			final String teamname = splitter.next();
			TextView tv = new TextView(dlg.getContext());
			GUITools.setTypefaceRegular(tv, context.getAssets());
			tv.setText(teamname);
			tv.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
			tv.setOnClickListener(context.createAnimatedClickListener(new Runnable() {
				@Override
				public void run() {
					listener.onChangeString(teamname);
					dlg.dismiss();
				}
			}));
			groupSuggestions.addView(tv);
			t++;
			// The counter is checked after each view is added, so the loop stops after the seventh
			// suggestion. Ten suggestions show only the first seven.
			if (t > 6) {
				break;
			}
		}

		try {
			dlg.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Prefixes the completed-challenge text to the highlighted challenge description and shows it
	 * with the challenge image.
	 */
	public static void showChallengeSuccessDialog(BaseKickitoutActivity context, String text) {
		showSuccessDialog(context, context.getString(R.string.challengeCompleted) + " " + GUITools.addFontTagHighlight(text), R.drawable.challenge);
	}

	/**
	 * Success dialog with a scaling image, HTML text, fireworks in the team colours and the
	 * success sound when sound is enabled.
	 */
	public static void showSuccessDialog(final BaseKickitoutActivity context, String text, int image) {
		final KioDialog dlg = new KioDialog(context, DLG_THEME);
		dlg.setContentView(R.layout.dlg_success);

		View root = dlg.findViewById(R.id.layout_root);
		Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		root.startAnimation(fadein);

		ImageView img = (ImageView) root.findViewById(R.id.image);
		img.setImageResource(image);
		Animation up = AnimationUtils.loadAnimation(context, R.anim.scale_up);
		img.startAnimation(up);

		TextView dialogText = (TextView) root.findViewById(R.id.text);
		dialogText.setText(Html.fromHtml(text));

		ParticleView pv = (ParticleView) root.findViewById(R.id.particles);
		int color1 = new RGB(context.getTeam().get("color1")).toInt();
		color1 |= 0xFF000000;
		pv.setColor1(color1);
		int color2 = new RGB(context.getTeam().get("color2")).toInt();
		color2 |= 0xFF000000;
		pv.setColor2(color2);
		pv.fireworks();

		Button buttonOk = ((Button) dlg.findViewById(R.id.ButtonOkay));
		GUITools.setTypeface(buttonOk, context.getAssets());
		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(context, v);
				try {
					dlg.dismiss();
				} catch (Exception e) {
					Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
				}
			};
		});
		// Here the sound starts before show(); showLevelUpDialog starts it after show().
		if (context.withSound()) {
			playSuccessSound(context);
		}
		dlg.show();
	}

	/**
	 * After 3.5 seconds, fades root out and dismisses when the fade ends. A failure to start the
	 * fade or to dismiss is swallowed, for example once the host window is gone.
	 */
	private static void autoCloseDialog(final BaseKickitoutActivity context, final KioDialog dlg, final View root) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadeout);
				// Dismissing from onAnimationEnd lets the fade finish on screen before the window
				// is removed.
				anim.setAnimationListener(new SimpleAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							dlg.dismiss();
						} catch (Exception e) {

						}
					}
				});
				try {
					root.startAnimation(anim);
				} catch (Exception e) {

				}
			}
		}, 3500);
	}

	/**
	 * Shows prestige and level with bold labels, and the level_info template with $p as the
	 * prestige still needed and $l as the next level. For level 4, $l reads 5.
	 */
	public static void showLevelDialog(final BaseKickitoutActivity activity) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_level_up);
		dialog.findViewById(R.id.layout_root).startAnimation(
				AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
		final TextView tv = (TextView) dialog
				.findViewById(R.id.text);
		tv.setText(Html
				.fromHtml(GUITools.addBoldTag(activity.getString(R.string.prestige)
						+ ": ")
						+ activity.getTeam().getPrestige()
						+ " - "
						+ GUITools.addBoldTag(activity.getString(R.string.level) + ": ")
						+ activity.getTeam().calcLevel()
						+ "<br>"
						+ activity
								.getString(R.string.level_info)
								.replace(
										"$p",
										Integer.toString(activity.getTeam()
												.calcPrestigeUntilNextLevel()))
								.replace(
										"$l",
										Integer.toString(activity.getTeam()
												.calcLevel() + 1))));

		ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.LevelupProgress);
		// calcNextLevelProgress is shown on a 0 to 100 bar, so it is treated as a percentage.
		pb.setProgress(activity.getTeam().calcNextLevelProgress());
		pb.setMax(100);

		final Button loginButton = (Button) dialog
				.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(loginButton,activity.getAssets());
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				GUITools.playButtonAnim(activity, arg0);
				try {
					dialog.dismiss();
				} catch (Exception e) {
					Log.w("DialogTools",
							"Exception during progress searchDialog: "
									+ e.getLocalizedMessage());
				}

			}
		});
		dialog.show();
	}

	/**
	 * Celebrates a new emblem. The emblem view is loaded from the id, colours and superb value,
	 * with fireworks and the success sound. The dialog closes itself through autoCloseDialog
	 * unless Okay is pressed first.
	 */
	public static void showEmblemSuccessDialog(final BaseKickitoutActivity activity,
			String message, int id, String top, String bottom, int superb) {
		final KioDialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_emblem_success);

		final View layoutRoot = dialog.findViewById(R.id.layout_root);
		layoutRoot.startAnimation(AnimationUtils.loadAnimation(activity,
				android.R.anim.fade_in));

		EmblemView emblem = (EmblemView) layoutRoot.findViewById(R.id.emblem);
		emblem.loadEmblem(id, top, bottom, superb);
		emblem.startAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.scale_up));

		TextView tv = (TextView) layoutRoot.findViewById(R.id.text);
		tv.setText(Html.fromHtml(message));

		ParticleView pf = (ParticleView) layoutRoot.findViewById(R.id.particles);
		pf.setColor1(0xff000000 | new RGB(activity.getTeam().get("color1")).toInt());
		pf.setColor2(0xff000000 | new RGB(activity.getTeam().get("color2")).toInt());
		pf.fireworks();

		final Button loginButton = (Button) dialog
				.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(loginButton,activity.getAssets());
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				try {
					dialog.dismiss();
				} catch (Exception e) {
					Log.w("DialogTools",
							"Exception during progress searchDialog: "
									+ e.getLocalizedMessage());
				}
			}
		});
		if (activity.withSound()) {
			playSuccessSound(activity);
		}
		dialog.show();
		// The auto-close timer starts after show(). If Okay was used before it fires, the later
		// dismiss is swallowed.
		DialogTools.autoCloseDialog(activity, dialog, layoutRoot);
	}

	/**
	 * Explains a player's match quality. It copies the portrait's current drawable, picks a health
	 * icon, and shows the circle value round(0.01 * (Q + formbonus) * health).
	 */
	public static void showPlayerMatchQInfo(final BaseKickitoutActivity activity,
			Player player, ImageView portrait, int formbonus) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_player_matchq);
		final View layoutRoot = dialog.findViewById(R.id.layout_root);
		layoutRoot.startAnimation(AnimationUtils.loadAnimation(activity,
				android.R.anim.fade_in));

		((ImageView)layoutRoot.findViewById(R.id.face)).setImageDrawable(portrait.getDrawable());
		final ImageView ivHealthIcon = (ImageView) layoutRoot
				.findViewById(R.id.ImageViewHealthIcon);
		if (ivHealthIcon != null) {
			// Health bands: 100 is ok, 95 to 99 high, 81 to 94 medium, 30 to 80 critical, 29 or
			// less injury. The icon is set only when the layout has that view.
			if (player.getHealth() == 100) {
				ivHealthIcon.setImageResource(R.drawable.health_ok);
			} else if (player.getHealth() > 94) {
				ivHealthIcon.setImageResource(R.drawable.health_high);
			} else if (player.getHealth() > 80) {
				ivHealthIcon.setImageResource(R.drawable.health_medium);
			} else if (player.getHealth() > 29) {
				ivHealthIcon.setImageResource(R.drawable.health_critical);
			} else {
				ivHealthIcon.setImageResource(R.drawable.injury);
			}
		}

		QCircleView qcv = (QCircleView) layoutRoot.findViewById(R.id.qcircle);
		// Example: Q 60, form bonus 5 and health 90 give 0.01 * 65 * 90 = 58.5, which Math.round
		// makes 59. The bonus enters this value for every player, but the strength text and the
		// bonus line show it only for superstitious players.
		qcv.setQ((int) Math.round(0.01 * ((player.getQ() +formbonus) * player.getHealth())));
		qcv.setPlayerQ(player.getQ());

		((TextView) layoutRoot.findViewById(R.id.strength)).setText(Integer
				.toString(player.getQ())
				+ (player.isSuperstitious() ? ("+" + Integer
						.toString(formbonus)) : ""));
		((TextView) layoutRoot.findViewById(R.id.healthValue)).setText(Integer
				.toString(player.getHealth()));
		TextView tvBonus = (TextView) layoutRoot.findViewById(R.id.bonus);
		if (player.isSuperstitious())
			tvBonus.setText(activity.getPlayerSpecialist(player));
		else
			tvBonus.setText("");
		final Button loginButton = (Button) dialog
				.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(loginButton,activity.getAssets());
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				try {
					dialog.dismiss();
				} catch (Exception e) {
					Log.w("DialogTools",
							"Exception: " + e.getLocalizedMessage());
				}
			}
		});
		dialog.show();
	}

	/**
	 * Shows a player's specialist name, description and abbreviation. They are read from a
	 * PlayerViewProvider built for this purpose, which is given a new Handler and false.
	 */
	public static void showPlayerSpecialistInfo(final BaseKickitoutActivity activity,
			Player player, Team team, ImageView portrait) {
		final KioDialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_player_specialist);
		final View layoutRoot = dialog.findViewById(R.id.layout_root);
		layoutRoot.startAnimation(AnimationUtils.loadAnimation(activity,
				android.R.anim.fade_in));
		((ImageView)layoutRoot.findViewById(R.id.face)).setImageDrawable(portrait.getDrawable());

		Handler h = new Handler();
		PlayerViewProvider previewProvider = new PlayerViewProvider(activity,team, player, h, false);
		((TextView)layoutRoot.findViewById(R.id.TextViewSpecialist)).setText(previewProvider.getPlayerSpecialist());
		((TextView)layoutRoot.findViewById(R.id.TextViewSpecialistDescr)).setText(previewProvider.getPlayerSpecialistDescription());
		((TextView)layoutRoot.findViewById(R.id.TextViewSpecialistAbbr)).setText(previewProvider.getPlayerSpecialistAbbreviated());

		final Button loginButton = (Button) dialog
				.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(loginButton,activity.getAssets());
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				try {
					dialog.dismiss();
				} catch (Exception e) {
					Log.w("DialogTools",
							"Exception: " + e.getLocalizedMessage());
				}
			}
		});
		dialog.show();
	}



	/**
	 * Invites the user to a survey through the yes/no dialog. Yes opens the survey page with
	 * showUrl; No only closes, since its listener is null.
	 */
	public static void showSurveyInvitation(final BaseKickitoutActivity activity){
		showYesNoDialog(activity, "Bitte nimm an einer kleinen Umfrage teil und bewerte das Spiel, um uns bei der Weiterentwicklung zu helfen! Vielen Dank im Voraus!", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.showUrl("https://kwiksurveys.com/s/dKAUPSnn");
			}
		},null);
	}

	/**
	 * Lists the specialist roles for the player's position and reports the one chosen. Entries in
	 * Settings.SPECIALIST_POSITIONS read "position/role". Entries starting with the player's
	 * position contribute the part after the slash, so "P/R" yields "R". startsWith is a prefix
	 * test.
	 */
	public static void showChooseSpecialistDialog(final BaseKickitoutActivity activity,long playerId, final OnStringChangeListener listener){
		Player player = activity.getPlayer(playerId);
		final List<String> specialists = new ArrayList<>();
		for (String pos:Settings.SPECIALIST_POSITIONS) {
			if (pos.startsWith(player.getPlayerPosition())) {
				specialists.add(pos.substring(pos.indexOf('/')+1));
			}
		}

		final KioDialog dlg = new KioDialog(activity, DLG_THEME);
		dlg.setContentView(R.layout.dlg_choose_specialist);
		ListView lv = ((ListView)dlg.findViewById(R.id.list));
		lv.setAdapter(new SpecialistsAdapter(activity,R.layout.specialist_row,specialists));
		// The item listener reports the role at the clicked list index, which matches the
		// specialists list given to the adapter, then closes.
		lv.setOnItemClickListener((adapterView, view1, i, l) -> {
			listener.onChangeString(specialists.get(i));
			try {
				dlg.dismiss();
			} catch (Exception e) {
				Log.w("DialogTools","Exception: " + e.getLocalizedMessage());
			}
		});

		dlg.findViewById(R.id.layout_root).startAnimation(
				AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

		dlg.show();

		// The close listener is attached after show(). It works because the view already exists in
		// the dialog.
		final View.OnClickListener listener1 = v -> {
			GUITools.playButtonAnim(activity, v);
			try {
				dlg.dismiss();
			} catch (Exception e) {
				Log.w("DialogTools","Exception: " + e.getLocalizedMessage());
			}
		};
		dlg.findViewById(R.id.close).setOnClickListener(listener1);

	}

	/**
	 * Shows the next-day dialog only on the last day of the season, judged by KngCalendar from the
	 * team's day. On other days it returns at once. Okay closes the dialog and then runs runnable.
	 */
	public static boolean showLastDayOfSeasonNextDayDialog(final BaseKickitoutActivity activity, Runnable runnable){
		if (!KngCalendar.getInstance().isLastDayOfSeason(activity.getTeam().getDay())) return false;
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_next_day);
		dialog.findViewById(R.id.ButtonOkay).setOnClickListener(v -> {
			if(dialog != null){
				dialog.dismiss();
			}
			runnable.run();
		});
		dialog.show();
		return false;
	}

	/**
	 * Shows the offers of the scout item ie. The scout picture is keyed by its subtype, and the
	 * team's cash and ICU are shown above a transfer list.
	 */
	public static void showScoutsPlayerOfferList(final BaseKickitoutActivity activity, InventoryEntity ie){
		final KioDialog dlg = new KioDialog(activity, DLG_THEME);
		dlg.setContentView(R.layout.dlg_scoutlist);
		dlg.findViewById(R.id.close).setOnClickListener(v -> {
			if (dlg != null) {
				dlg.dismiss();
			}
		});
		((ImageView)dlg.findViewById(R.id.scout)).setImageDrawable(activity.getBitmapDrawable("scout_"+ie.getSubtype()));

		((TextView)dlg.findViewById(R.id.TextViewCash)).setText(GUITools.formatPrice(activity.getTeam().getCash()));
		((TextView)dlg.findViewById(R.id.TextViewIcu)).setText(GUITools.formatPrice(activity.getIcu()));
		ListView lvPlayers = (ListView)dlg.findViewById(R.id.ListViewScoutList);
		TransferListAdapter adapter = new TransferListAdapter(activity, 0, 0,false);
		// A purchase from the list closes the dialog.
		adapter.setAfterBuyListener(v -> dlg.dismiss());
		// A detail tap reads the Player from the view's TAGKEY_PLAYER tag. It opens
		// PlayerDetailActivity in foreign-player mode with the player's id and auction factor.
		adapter.setDetailClickListener(v -> {
			if (dlg != null) dlg.dismiss();
			Player pl = (Player)v.getTag(R.id.TAGKEY_PLAYER);
			Intent intent = new Intent(activity, PlayerDetailActivity.class);
			intent.setAction(PlayerDetailActivity.PlayerDetailMode.PLM_FOREIGN_PLAYER.name());
			intent.putExtra("playerId", pl.getId());
			intent.putExtra("playerAuctionFactor", pl.getAuctionFactor());
			activity.startActivity(intent);
		});
		lvPlayers.setAdapter(adapter);

		// Offers are fetched in the background after the adapter is attached, and handed to it on
		// the UI thread. Until then the list is empty.
		activity.executeInBackground(() -> {
			List<TransferlistEntry> list = activity.getScoutOffers(ie.getId());
			activity.runOnUiThread(() -> adapter.setMasterTransferlistPart(list));
		});

		dlg.show();
	}

	/**
	 * Collects team name, kit colours, country and difficulty for a scenario, then calls
	 * tryToRegister. Choices the scenario does not allow are only hidden, and the start handler
	 * still reads their spinners.
	 */
	public static void showStartScenarioDialog(final BaseKickitoutActivity activity, final Scenario scenario, boolean scenarioEnabled, boolean twisted){
		final KioDialog dlgStart = new KioDialog(activity, DLG_THEME);
		dlgStart.setContentView(R.layout.dlg_start_scenario);
		dlgStart.findViewById(R.id.close).setOnClickListener(v -> {
			if (dlgStart != null) {
				dlgStart.dismiss();
			}
		});

		Window dlgWindow = dlgStart.getWindow();
		// Keeps the soft keyboard hidden when the dialog opens, even though it contains the
		// team-name field.
		dlgWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// A twisted scenario hides the whole start form.
		if (twisted)
			dlgStart.findViewById(R.id.startForm).setVisibility(View.GONE);
		((ImageView)dlgStart.findViewById(R.id.scenarioImage)).setImageResource(scenario.getBgResId());
		((TextView)dlgStart.findViewById(R.id.title)).setText(scenario.getStrResId());
		((TextView)dlgStart.findViewById(R.id.scenarioDescr)).setText(activity.getString("scenario_"+scenario.getId()+"_descr") + " \u00b7 Highscore: "+activity.getScenarioScore(scenario.getId()));

		if (!scenario.allowsColorsChoice()){
			dlgStart.findViewById(R.id.ChooseColors).setVisibility(View.INVISIBLE);
		} else {
			SmallFBSpinner spinnerColorTop = (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerColorTop);
			spinnerColorTop
			        .setAdapter(new DressTopViewAdapter(activity, android.R.layout.simple_spinner_item));
			// Both kit colours start at a random index from the shared Random.
			spinnerColorTop.setSelection(rnd.nextInt(spinnerColorTop.getCount()));

			SmallFBSpinner spinnerColorBottom = (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerColorBottom);
			spinnerColorBottom.setAdapter(new DressBottomViewAdapter(activity,
				android.R.layout.simple_spinner_item));
			spinnerColorBottom.setSelection(rnd.nextInt(spinnerColorBottom.getCount()));
		}

		SmallFBSpinner spinnerCountry = (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerCountry);
		CountryImageViewAdapter civaCountry = new CountryImageViewAdapter(activity, android.R.layout.simple_spinner_item);
		civaCountry.setCountries(Settings.TEAM_REGISTRATION_COUNTRIES);
		spinnerCountry.setAdapter(civaCountry);
		// Preselects the device locale's country code, in lowercase, when it appears in the
		// registration list; otherwise the spinner keeps its default selection.
		final String lan = activity.getResources().getConfiguration().locale.getCountry().toLowerCase();
		final int idx = Arrays.asList(civaCountry.getCountries()).indexOf(lan);
		if (idx>=0) spinnerCountry.setSelection(idx);

		if (!scenario.allowsCountryChoice()){
			dlgStart.findViewById(R.id.TextViewCountry).setVisibility(View.INVISIBLE);
			dlgStart.findViewById(R.id.spinnerCountry).setVisibility(View.INVISIBLE);
		}

		// The difficulty spinner gets its three entries only when the scenario allows start
		// conditions; otherwise it stays hidden without them.
		if (!scenario.allowsStartConditionsChoice()){
			dlgStart.findViewById(R.id.TextViewDifficulty).setVisibility(View.INVISIBLE);
			dlgStart.findViewById(R.id.spinnerDifficulty).setVisibility(View.INVISIBLE);
		} else {
			SmallFBSpinner spinnerDiff = (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerDifficulty);
			ResourceStringsAdapter rsa = new ResourceStringsAdapter(activity, 0);
			rsa.setStringIds(new int[] { R.string.easy, R.string.intermediate, R.string.hard });
			spinnerDiff.setAdapter(rsa);
		}



		final Button btnStart = (Button) dlgStart.findViewById(R.id.ButtonStart);
		btnStart.setEnabled(scenarioEnabled);
		// A disabled scenario changes the button text to the last level's name when it is on the
		// last level. Otherwise it reveals the hint to finish an easier scenario first.
		if (!scenarioEnabled){
			String[] levels = activity.getResources().getStringArray(R.array.scenario_levels);
			if (scenario.getLevel() == levels.length-1){
				btnStart.setText(levels[levels.length-1]);
			} else {
				dlgStart.findViewById(R.id.finishEasierScenarioBeforeHint).setVisibility(View.VISIBLE);
			}
		}
		btnStart.setOnClickListener(view1 -> {
			EditText et = (EditText) dlgStart.findViewById(R.id.EditTextTeamName);
			GUITools.removeUnallowedChars(et);
			final String teamName = et.getText().toString().trim();
			// Disallowed characters are removed from the field before the name is trimmed. A name
			// shorter than 8 characters only shows a warning and keeps the dialog open.
			if (teamName.length() < 8) {
				showWarning(activity,activity.getResources().getString(
				        R.string.warn_minletters));
				return;
			}
			SmallFBSpinner sc = (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerColorTop);
			final String sColor1 = Settings.COLORS[sc.getSelection()];
			sc = (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerColorBottom);
			final String sColor2 = Settings.COLORS[sc.getSelection()];

			sc= (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerCountry);
			final String sCountry = Settings.COUNTRIES[sc.getSelection()];

			sc= (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerDifficulty);
			// Difficulty is the spinner index: 0 easy, 1 intermediate, 2 hard, in the order of the
			// string ids set above.
			final int difficulty = sc.getSelection();

			// The button is disabled before registration, and both the button and the name field
			// are passed to tryToRegister. The call also receives an empty string, the scenario
			// id, the Android id and the login token.
			btnStart.setEnabled(false);

			activity.tryToRegister(btnStart, et, teamName, sColor1,sColor2, sCountry, difficulty, "", scenario.getId(),KickItOutApplication.getInstance().getAndroidId(),LoginTokenProvider.get());
			dlgStart.dismiss();
		});

		dlgStart.show();
	}

	/**
	 * Confetti dialog with the scenario's list position in $n. Okay calls startOver and then
	 * closes; if startOver throws, the dialog stays open and the failure is logged.
	 */
	public static void showScenarioSuccessDialog(final BaseKickitoutActivity activity, int scenarioListPos){
		final Dialog d = new KioDialog(activity, DLG_THEME);
		d.setContentView(R.layout.dlg_scenario_success);
		d.setCanceledOnTouchOutside(true);

		ParticleView pf = (ParticleView) d.findViewById(R.id.particles);
		pf.setColor1(0xff000000 | new RGB(activity.getTeam().get("color1")).toInt());
		pf.setColor2(0xff000000 | new RGB(activity.getTeam().get("color2")).toInt());
		pf.confetti();

		TextView tvTitle = (TextView)d.findViewById(R.id.text);
		GUITools.setTypefaceRegular(tvTitle, activity.getAssets());
		tvTitle.setText(activity.getString(R.string.scenario_success).replace("$n", Integer.toString(scenarioListPos)));

		d.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

		final Button loginButton = (Button) d.findViewById(R.id.ButtonOkay);
		loginButton.setOnClickListener(activity.createAnimatedClickListener(() -> {
			try {
				activity.startOver();
				d.dismiss();
			} catch (Exception e) {
				Log.w("DialogTools",
					"Exception during progress searchDialog: "
						+ e.getLocalizedMessage());
			}
		}));

		try {
			d.show();
		} catch (Exception e){

		}
	}

    /**
     * Explains why a screen is locked. For the scout list, coach, stats, academy and training
     * screens it checks the matching item in CachedInventory. When the item is missing, it shows a
     * text and picture whose Okay opens the shop.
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

        // When the item is present, or for any other class, noText stays 0 and nothing is shown.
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

    /**
     * Builds the popup menu as a table of icons from the MainMenuManager entries that pass
     * isMenuItemAvailable. Each icon gets a PopupIconClickListener, and all of them share one
     * Handler and this dialog.
     */
    public static void showMainMenuPopup(final BaseKickitoutActivity activity) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_popupmenu);
        dialog.setCanceledOnTouchOutside(true);

        final View layoutRoot = dialog.findViewById(R.id.layout_root);
        // The scale-in starts from the lower right on the main menu unless the top-corner
        // navigation setting is on; otherwise it starts from the top right.
        final Animation anim = AnimationUtils.loadAnimation(activity,
                (activity instanceof MainMenuActivity && !activity.getBooleanSetting("TOP_CORNER_NAVIGATION")) ? R.anim.scale_in_from_lower_right : R.anim.scale_in_from_top_right);
        layoutRoot.startAnimation(anim);

        final TextView headline = (TextView) dialog.findViewById(R.id.TextViewMainMenuHeader);
        final View close = dialog.findViewById(R.id.close);
        // Close plays the scale-away animation and dismisses only after it has run.
        close.setOnClickListener((v) ->
                GUITools.playAnimationThenRun(activity, layoutRoot, R.anim.scaleaway, dialog::dismiss)
        );

        GUITools.setTypeface(headline, activity.getAssets());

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
        // Unavailable entries are skipped entirely, so locked features do not appear in the popup.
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
                    // Icons are decoded with sampling for 72 by 72 pixels, so the bitmaps stay
                    // small.
                    menuButton.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(activity.getResources(), entry.getIconId(), 72, 72));
                } else {
                    menuButton.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(activity.getResources(), entry.getDisabledIconId(), 72, 72));
                }

                // The listener receives the entry's activity class but not its extra.
                menuButton.setOnClickListener(new PopupIconClickListener(dialog, handler, activity, entry.getActivityClass()));
                currentRow.addView(listEntry);
                cols++;
            }
            // A row is added once it holds 4 icons. rows counts the rows added so far. After the
            // sixth row, rows is 6 and the loop stops, and the check below skips the partial row.
            // Otherwise the last row is added, even when it is empty.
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
        if (rows <= 5) {
            popupTable.addView(currentRow);
        }

        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false for a screen whose required item is missing: scout, archivist, training
     * requirements, academy or coach. It also returns false for promotions when
     * activity.isGoogle() is false, and for the eurocup tournament entry when there is no current
     * eurocup tournament. Everything else is available.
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

        // Promotion availability depends only on the activity's isGoogle flag, not on inventory.
        if (activityClass.equals(PromotionActivity.class) && !activity.isGoogle()) {
            return false;
        }
        // The eurocup test applies only when extra equals "eurocup", ignoring case.
        // PopupIconClickListener passes null, so this case never blocks its clicks.
        if (activityClass.equals(TournamentActivity.class) && "eurocup".equalsIgnoreCase(extra) && TournamentState.getInstance().getMyCurrentTournament(TournamentState.TournamentType.EUROCUP) == null) {
            return false;
        }

        return true;

    }

    /**
     * Short bottom toast for a newly received item. Any failure while building or showing it is
     * only logged.
     */
    public static void showNewItemToast(final BaseKickitoutActivity activity, final String pet) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_newitem, null);
            final TextView text = (TextView) layout.findViewById(R.id.text);
            GUITools.setTypefaceRegular(text, activity.getAssets());

            final ImageView image = (ImageView) layout.findViewById(R.id.image);

            // A throwaway field map lets InventoryItemVisualizer draw the item: type and name are
            // both pet, options are 0, count 1 and id 0.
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

            // This entity exists only for drawing. It is not added to CachedInventory.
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

    /**
     * Celebrates a new player with long-lived confetti and the player card filled by
     * PlayerViewProvider.
     */
    public static void showNewPlayerDialog(final BaseKickitoutActivity activity, final int playerId) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_newplayer);
        dialog.setCanceledOnTouchOutside(true);

        ParticleView particles = (ParticleView) dialog.findViewById(R.id.particles);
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
        // Close and go-to-player are wired only when the player is in the cache. For an unknown id
        // the card stays unfilled, and the dialog closes only by outside touch or back.
        if (player != null) {
            new PlayerViewProvider(activity, activity.getTeam(), player, new Handler(), false).fillView(layoutRoot);
            dialog.findViewById(R.id.close).setOnClickListener((v) -> dialog.dismiss());
            dialog.findViewById(R.id.to_player).setOnClickListener((v) -> {
                activity.startActivity(new Intent(activity, PlayerDetailActivity.class).putExtra("playerId", player.getId()));
                dialog.dismiss();
            });
        }
        try {
            dialog.show();
        } catch (final Exception ignored) {
        }
    }

    /**
     * Long toast with the new player's mini face in the team colours, with the count label hidden.
     */
    public static void showNewPlayerToast(final BaseKickitoutActivity activity, final int playerId) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_newitem, null);
            final TextView count = (TextView) layout.findViewById(R.id.count);
            GUITools.setTypeface(count, activity.getAssets());

            final ImageView image = (ImageView) layout.findViewById(R.id.image);
            final Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
            // An id missing from the cache makes player null; the call fails inside the try, and
            // the failure is only logged.
            if ("GOAL".equals(player.getPlayerPosition())) {
                image.setImageBitmap(FaceBitmapProducer.faceMini(activity, playerId, player.getFace(), activity.getTeam().get("color2"), activity.getTeam().get("color1")));
            } else {
                image.setImageBitmap(FaceBitmapProducer.faceMini(activity, playerId, player.getFace(), activity.getTeam().get("color1"), activity.getTeam().get("color2")));
            }
            // The count label belongs to the shared item toast layout and has no meaning for a
            // player.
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

    /**
     * Looks the player up in the cache and maps category to the string "playerchange_" plus its
     * lowercase form. Locale.ENGLISH keeps the lowercasing independent of the device language. An
     * unknown id shows nothing.
     */
    public static void showPlayerChangeToast(final BaseKickitoutActivity activity, final int playerId, final String category) {
        final Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
        if (player != null) {
            showPlayerChangeToast(activity, player, activity.getString("playerchange_" + category.toLowerCase(Locale.ENGLISH)));
        }
    }

    /**
     * Toast with the player's face and "name: what", with what in bold. A null player returns at
     * once. Goalkeepers get the team colours swapped.
     */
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
            // Html.fromHtml renders the bold tag, so what and the player name should not contain
            // unescaped markup.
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


    /**
     * Like showNewItemToast, but the field map also carries the subtype, and the visualizer draws
     * into the count view.
     */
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
            text.setText(count);
            // The count string replaces whatever the visualizer wrote. A count of exactly "1"
            // hides the label.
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

    /**
     * Uses a ParticleView itself as the toast view, centred, with fireworks in the team colours
     * and the success sound when sound is on.
     */
    public static void showFireworksToast(BaseKickitoutActivity context) {
        try {
            ParticleView particleView = new ParticleView(context);
            particleView.setColor1(new RGB(context.getTeam().get("color1")).toInt() | 0xff000000);
            particleView.setColor2(new RGB(context.getTeam().get("color2")).toInt() | 0xff000000);
            particleView.fireworks();

            final Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            // The particle view fills the toast; no layout is inflated for it.
            toast.setView(particleView);
            toast.show();
            if (context.withSound()) {
                playSuccessSound(context);
            }
        } catch (final Exception e) {
            Log.w("KiO", "could not show fireworks toast, exception ", e);
        }
    }

    /**
     * Delegates with a null subtype.
     */
    public static void showInfoToast(final BaseKickitoutActivity activity, final String text, final String picture) {
        showInfoToast(activity, text, picture, null);
    }

    /**
     * Bottom toast whose icon is drawn through the throwaway-entity approach, with picture as type
     * and name plus the given subtype.
     */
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
            // The visualizer's text is overwritten, so only the icon comes from the entity.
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

    /**
     * Icon-only toast; the text view of the info layout is hidden.
     */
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

    /**
     * Shows a signed morale change and its reason. The delta is drawn red when negative.
     */
    public static void showMoraleToast(final BaseKickitoutActivity activity, int delta, final String reason) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_morale, null);
            GUITools.setTypefaceByTag(layout);

            final TextView textView = (TextView) layout.findViewById(R.id.text);
            if (delta < 0) {
                textView.setTextColor(GUITools.KIO_RED_INT);
            }
            // %+d always prints a sign, so 3 shows "+3" and -2 shows "-2".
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

    /**
     * Challenge progress toast with the challenge image. A progress of 40 reads the challenge
     * label followed by ": 40%".
     */
    public static void showChallengeProgressToast(final BaseKickitoutActivity activity, int progress) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);

            GUITools.setTypefaceByTag(layout);
            GUITools.scaleViewAndChildren(layout);

            final TextView textView = (TextView) layout.findViewById(R.id.text);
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

    /**
     * Formation training toast with the brain image.
     */
    public static void showFormationTrainingToast(final BaseKickitoutActivity activity, int progress, String formationName) {
        try {
            final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);

            GUITools.setTypefaceByTag(layout);

            final TextView textView = (TextView) layout.findViewById(R.id.text);
            // The text reads like "name → 75%". The escaped %% prints a literal percent sign.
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

    /**
     * Explains a player class: the required stadium level and the quality range. Both come from
     * Settings arrays indexed by the class's position in PLAYER_CLASSES.
     */
    public static void showPlayerClassInfoDialog(final Context context, String playerClass, String playerClassName) {
        final Dialog dialog = new KioDialog(context, DLG_THEME);
        dialog.setContentView(R.layout.dlg_player_class);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        mainView.startAnimation(animFadein);

        TextView text = (TextView) dialog.findViewById(R.id.text);

        int max = 0;
        int min = 0;
        int level;
        // playerClass must be one of the PLAYER_CLASSES names. Index -1 would make the array
        // lookups below throw.
        int classIx =  Arrays.asList( Settings.PLAYER_CLASSES).indexOf(playerClass);
        level = Settings.STADIUM_LEVEL_FOR_PLAYER_CLASSES[classIx ];

        // the first class covers all qualities and has its own info text
        String infoTemplate = context.getResources().getString(R.string.playerclass_info);
        if( classIx == 0)
            infoTemplate = context.getResources().getString(R.string.playerclass_info_all);
        // The range runs from the previous class's maximum plus one to this class's maximum; class
        // 0 starts at 1 and uses its own template. With maxima 20 and 40, class 1 reads 21 to 40.
        min = classIx == 0 ? 0 : Settings.PLAYER_CLASS_MAX_Q[classIx - 1];
        max = Settings.PLAYER_CLASS_MAX_Q[classIx];
        text.setText(infoTemplate
                .replace("$c", playerClassName)
                .replace("$l", Integer.toString(level))
                .replace("$f", Integer.toString(min + 1))
                .replace("$t", Integer.toString(max)));

        final ImageView button = (ImageView) dialog.findViewById(R.id.player);
        // The image is resolved by name, "player_" plus the class, in a fixed package.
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
        try {
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Clan details. ClanViewProvider fills the header. Members and inventory are loaded by two
     * independent background tasks that add rows on the UI thread one at a time. Apply or leave
     * buttons depend on the team's own clan.
     */
    public static void showClanDetailsDialog(final BaseKickitoutActivity activity, final Clan clan) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_clan_details);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);

        mainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The provider gets null and 0 for its last two arguments, since this view only shows the
        // clan.
        ClanViewProvider provider = new ClanViewProvider(activity, clan, null, 0);
        provider.fillView(mainView);

        // fill in members
        final ViewGroup membersGroup = (ViewGroup) mainView.findViewById(R.id.clan_members);
        membersGroup.removeAllViews();
        // A connectivity failure leaves the member list empty without any message.
        activity.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Team> members = TeamCsvWebservice.getInstance().getClanMembers(LoginTokenProvider.get(), clan.getAbbreviation());
                    // Members are sorted by clan score, highest first. The first seven places get
                    // the highlighted background.
                    Collections.sort(members, new Comparator<Team>() {
                        @Override
                        public int compare(Team t0, Team t1) {
                            return t1.getClanScore() - t0.getClanScore();
                        }
                    });
                    int i=1;
                    for(final Team t : members) {
                        // The rank is copied into a final local, so each posted runnable keeps its
                        // own place.
                        final int place = i;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The founder is marked by comparing the clan's founder id with
                                // the member's id. Tapping a member closes the details and opens
                                // that team.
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
        inventoryGroup.removeAllViews();
        // Inventory is fetched separately; its rows may arrive before or after the member rows.
        activity.executeInBackground(()-> {
            try {
                final List<InventoryEntity> entities = TeamCsvWebservice.getInstance().getInventory(LoginTokenProvider.get(), clan.getAbbreviation());
                Collections.sort(entities, new Comparator<InventoryEntity>() {
                    // Sorted by name, then in medal order: platinum, gold, silver, beginner. A
                    // subtype outside this list has index -1 and sorts before platinum.
                    final List<String> medalSubtypes = Arrays.asList("platinum","gold","silver","beginner");
                    @Override
                    public int compare(InventoryEntity e0, InventoryEntity e1) {
                        int res = e0.getName().compareTo(e1.getName());
                        return res!=0 ? res :  medalSubtypes.indexOf(e0.getSubtype()) - medalSubtypes.indexOf(e1.getSubtype());
                    }
                });
                for(final InventoryEntity e : entities) {
                    // Each entity is posted on its own. The row listener does nothing, so the rows
                    // only display items.
                    activity.runOnUiThread(()-> {
                                InventoryEntityViewProvider entityProvider = new InventoryEntityViewProvider(activity, e, R.layout.inventoryrow, 0, 0L,  (v) -> {});
                                View v = entityProvider.createView(activity.getLayoutInflater());
                                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadein);
                                v.startAnimation(anim);
                                inventoryGroup.addView(v);
                            });
                }
            } catch (ConnectivityException e) {
                // ignore
            }
        });

        // The closed marker appears for clans that are not open.
        mainView.findViewById(R.id.ClanClosed).setVisibility( clan.isOpen() ? View.GONE : View.VISIBLE);
        // Apply is shown only to a team without a clan, and only for an open clan.
        mainView.findViewById(R.id.ButtonApply).setVisibility( TextUtils.isEmpty(activity.getTeam().getClan()) && clan.isOpen() ? View.VISIBLE : View.GONE);
        // Leave is shown only to members of this clan who are not its founder.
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
                                    // The application sends the founder id, the team's own id, its
                                    // name and its prestige. Only a true result closes the details
                                    // and shows the confirmation; a false result changes nothing
                                    // on screen.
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
                                    // Leaving closes the details on success. A connectivity
                                    // failure is ignored and the dialog stays.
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
     * Collects the clan name, description and abbreviation, and reports them as one pipe-separated
     * record.
     */
    public static void showClanFoundationDialog(final BaseKickitoutActivity activity, final OnStringChangeListener onStringChangeListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_clan_foundation);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        EditText text = (EditText)dialog.findViewById(R.id.clan_abbr);
        // The AllCaps filter turns the abbreviation into upper case as it is typed.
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

                    // Pipes are deleted from the abbreviation and the name because the record uses
                    // them as separators.
                    String abbr = ((EditText) dialog.findViewById(R.id.clan_abbr)).getText().toString().trim().replace("|", "");
                    String name = ((EditText) dialog.findViewById(R.id.clan_name)).getText().toString().trim().replace("|", "");
                    // In the description, CRLF line breaks and pipes both become spaces before
                    // trimming.
                    String descr = ((EditText) dialog.findViewById(R.id.clan_descr)).getText().toString().replace("\r\n", " ").replace("|", " ").trim();

                    // An empty name or description, or an abbreviation under 3 characters, returns
                    // silently and leaves the dialog open.
                    if( name.length() == 0 ) return;
                    if( abbr.length() < 3 ) return;
                    if( descr.length() == 0 ) return;

                    // Name "Reds", description "Fun" and abbreviation "RED" give
                    // "Reds|Fun|RED|red|clan_RED|". The colour field is always "red".
                    String clanString = name+"|"+descr+"|"+abbr+"|red|clan_"+abbr+"|";
                    onStringChangeListener.onChangeString(clanString);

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
     * Generic rename entry. It reports the raw text, untrimmed and possibly empty, to the listener
     * before closing; any validation belongs to the listener.
     */
    public static void showRenameDialog(final BaseKickitoutActivity activity, final OnStringChangeListener onStringChangeListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_edittext_okcancel);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        mainView.startAnimation(animFadein);

        TextView text  = (TextView)dialog.findViewById(R.id.title);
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
                    // If the listener throws, the dismiss is skipped and the failure is only
                    // logged, so the dialog stays open.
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
     * Same entry layout, prefilled with the current slot name.
     */
    public static void showRenameSetupSlotDialog(final BaseKickitoutActivity activity, String oldName, final OnStringChangeListener onStringChangeListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_edittext_okcancel);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        mainView.startAnimation(animFadein);

        TextView text  = (TextView)dialog.findViewById(R.id.title);
        text.setText( activity.getResources().getString(R.string.rename_setup_slot));

        final EditText textentry  = (EditText)dialog.findViewById(R.id.textentry);
        textentry.setText(oldName);
        // The LengthFilter limits typing to 10 characters. showSelectionDlg cuts the result to 10
        // again before saving it.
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
     * Stadium rename with the shared entry layout. The raw text goes to the listener unchecked.
     */
    public static void showRenameStadiumDialog(final BaseKickitoutActivity activity, final OnStringChangeListener onStringChangeListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_edittext_okcancel);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        mainView.startAnimation(animFadein);

        TextView text  = (TextView)dialog.findViewById(R.id.title);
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
     * Player rename with separate first-name and last-name fields.
     */
    public static void showRenamePlayerDialog(final BaseKickitoutActivity activity, final long playerId, final OnStringChangeListener onStringChangeListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_rename_player);
        dialog.setCanceledOnTouchOutside(true);

        View mainView = dialog.findViewById(R.id.layout_root);

        GUITools.setTypefaceByTag(mainView);
        Animation animFadein = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        mainView.startAnimation(animFadein);

        TextView text  = (TextView)dialog.findViewById(R.id.title);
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
                    // The name is reported as "Last,First", last name first, joined by a comma
                    // without a space. Empty fields still produce the comma.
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
     * Lists the cached players that match filter. A tap reports the player's id through
     * listener.onItemClick, with position 0 and the id as row id.
     */
    public static void showChoosePlayerDialog(final BaseKickitoutActivity activity, String title, final AdapterView.OnItemClickListener listener, PlayerFilter filter) {
        final List<Player> players = MyPlayersHolder.getInstance().getCachedPlayersFiltered(filter);

        // With no matching player, a warning naming the title is shown and the list dialog never
        // opens.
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
            ((TextView) dialog.findViewById(R.id.title)).setText(title);
        }

        ListView list = (ListView) dialog.findViewById(R.id.list);

        PlayerListAdapter adapter = new PlayerListAdapter(activity, R.layout.playerslistrow_setup, players);
        adapter.setPlayers(players);
        // Sorted by PLAYER_POSITIONS index in descending order, then by quality, highest first.
        adapter.setPos("ALL", new Comparator<Player>() {
            @Override
            public int compare(Player p0, Player p1) {
                int posx = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(p0.getPlayerPosition());
                int posy = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(p1.getPlayerPosition());
                if (posx != posy) return (posy - posx);
                return p1.getQ() - p0.getQ();
            }
        });
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        adapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row carries its player id in TAGKEY_PLAYER, and that id becomes the long id
                // argument of onItemClick.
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

    /**
     * Picks a replacement for the formation slot at pos. It lists cached players that can be
     * sorted by best fit at pos or by position, and keeps the chosen sort as the default.
     */
    public static void showReplacePlayerDialog(final BaseKickitoutActivity activity, int originalPlayerId, final Vector2 pos, final OnItemClickListener clickListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_replaceplayer);
        dialog.setCanceledOnTouchOutside(true);
        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);
        Animation a = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        root.startAnimation(a);
        final ListView lv = (ListView) dialog.findViewById(R.id.list);

        String title = activity.getResources().getString(R.string.replace);

        TextView tv = (TextView) dialog.findViewById(R.id.title);
        tv.setText(title);

        List<Player> m = new ArrayList<Player>(MyPlayersHolder.getInstance().getCachedPlayers());
        for (Iterator<Player> it = m.iterator(); it.hasNext(); ) {
            final Player player = it.next();
            // The player being replaced and any player with a transfer fee above 0 are left out of
            // the list.
            if (player.getId() == originalPlayerId || player.getCurrentTransferFee() > 0)
                it.remove();
        }

        final PlayerListAdapter adapter = new PlayerListAdapter(activity, R.layout.playerslistrow_setup, m);

        // Best fit sorts by the rounded game quality at pos, highest first.
        Comparator<Player> cmpBestFit = (o1, o2) -> {
            long base = 0;
            int q1 = (int) (Math.round(PlayerQCalculator.calculatePlayerGameQuality(activity, o1, pos)) + base);
            int q2 = (int) (base + Math.round(PlayerQCalculator.calculatePlayerGameQuality(activity, o2, pos)));
            return (q2 - q1);
        };

        // By position: ascending PLAYER_POSITIONS index.
        Comparator<Player> cmpPositions = (o1, o2) -> {
            int ix1 = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(o1.getPlayerPosition());
            int ix2 = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(o2.getPlayerPosition());
            return ix1 - ix2;
        };
        FBSpinner order = (FBSpinner) dialog.findViewById(R.id.order);
        final ResourceStringsAdapter spinAdapter = new ResourceStringsAdapter(activity, 0);
        final int[] sortOptions = new int[]{
                R.string.order_by_bestfit,
                R.string.order_by_positions
        };
        spinAdapter.setStringIds(sortOptions);
        order.setAdapter(spinAdapter);
        spinAdapter.notifyDataSetChanged();

        // default sort
        SharedPreferences sp = activity.getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
        // A stored "pos", ignoring case, selects the position order at spinner index 1. Any other
        // value, including none, selects best fit at index 0.
        String defaultSort = activity.getDefaultSort(sp);
        if ("pos".equalsIgnoreCase(defaultSort)) {
            adapter.setPos("ALL", cmpPositions);
            order.setSelection(1);
        } else {
            adapter.setPos("ALL", cmpBestFit);
            order.setSelection(0);
        }

        adapter.setPlayers(m);
        adapter.setComparePos(pos);

        lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Changing the order both re-sorts the list and stores "best" or "pos" as the new default
        // in the KickItOutPrefs preferences.
        order.setOnSpinListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortOptions[order.getSelection()] == R.string.order_by_bestfit) {
                    adapter.setPos("ALL", cmpBestFit);
                    adapter.notifyDataSetChanged();
                    SharedPreferences sp = activity.getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
                    activity.saveDefaultSort(sp, "best");
                } else if (sortOptions[order.getSelection()] == R.string.order_by_positions) {
                    adapter.setPos("ALL", cmpPositions);
                    adapter.notifyDataSetChanged();
                    SharedPreferences sp = activity.getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
                    activity.saveDefaultSort(sp, "pos");
                }
            }
        });

        View lv2 = dialog.findViewById(R.id.playerrow);
        // A positive original id shows that player in the header row at pos. Zero or less hides
        // the row.
        if (originalPlayerId > 0) {
            Player originalPlayer = MyPlayersHolder.getInstance().findCachedPlayer(originalPlayerId);
            adapter.fillPlayerIntoListrow(lv2, originalPlayer, pos);
        } else
            lv2.setVisibility(View.INVISIBLE);

        adapter.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap reports the tagged id through clickListener and closes the dialog.
                int id = (int) v.getTag(R.id.TAGKEY_PLAYER);
                clickListener.onItemClick(lv, v, 0, id);
                dialog.dismiss();
            }
        });

        View close = dialog.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Tutorial step whose $n is replaced by the team name, shown as HTML.
     */
    public static void showTutorialDialog(final BaseKickitoutActivity activity, int textId) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_tutorial);
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.layout_root);
        Animation a = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(a);
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        String text = activity.getResources().getString(textId).replace("$n", activity.getTeam().getName());
        tv.setText(Html.fromHtml(text));
        GUITools.setTypefaceRegular(tv, activity.getAssets());

        Button btnOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btnOkay, activity.getAssets());
        btnOkay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);
                try {
                    dialog.dismiss();
                    // The tutorial advances only through Okay, after the dismiss. Closing by
                    // touching outside does not advance it.
                    activity.getTutorialManager().doTutorialProgress();
                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during progress tutorialDialog: " + e.getLocalizedMessage());
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the tutorial layout for secretary messages. Okay also advances the tutorial.
     */
    public static void showSecretaryDialog(final BaseKickitoutActivity activity, String title, String text) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_tutorial);
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.layout_root);
        Animation a = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(a);
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        // A non-empty title is prefixed in bold, highlighted, with a line break; an empty or null
        // title adds nothing.
        text = (!TextUtils.isEmpty(title) ? "<b>" + GUITools.addFontTagHighlight(title) + "</b>" + "<br>" : "") + text;
        tv.setText(Html.fromHtml(text));
        GUITools.setTypefaceRegular(tv, activity.getAssets());
        Button btnOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btnOkay, activity.getAssets());
        btnOkay.setOnClickListener(v -> {
            GUITools.playButtonAnim(activity, v);
            try {
                dialog.dismiss();
                activity.getTutorialManager().doTutorialProgress();
            } catch (Exception e) {
                Log.w("DialogTools", "Exception during progress tutorialDialog: " + e.getLocalizedMessage());
            }
        });

        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists leagues to join, one row per league, filled by fillLeagueInfos. A null list returns
     * without any dialog.
     */
    public static void showJoinLeaguesDialog(final BaseKickitoutActivity activity, List<League> leagues) {
        if (leagues == null)
            return;

        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_joinleague);
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);

        Animation a = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(a);

        // An empty list shows the no-league hint instead of rows.
        if (leagues.size() == 0)
            dialog.findViewById(R.id.TextViewNoLeagueHint).setVisibility(View.VISIBLE);
        else
            dialog.findViewById(R.id.TextViewNoLeagueHint).setVisibility(View.GONE);

        ViewGroup container = (ViewGroup) dialog.findViewById(R.id.container);

        LayoutInflater inflater = activity.getLayoutInflater();
        for (League league : leagues) {
            View v = inflater.inflate(R.layout.joinleaguelistrow, null);
            GUITools.setTypefaceByTag(v);
            // Passing the dialog gives each row a sign-up button that can close the dialog on
            // success.
            fillLeagueInfos(activity, league, v, dialog);
            container.addView(v);
        }

        View close = dialog.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills one league row: flag, tactical marker, name, start time, payout and prestige bonus,
     * participants, status, and the sign-up button when a dialog is given. A null league returns
     * at once.
     */
    public static void fillLeagueInfos(final BaseKickitoutActivity activity, final League league, View leagueView, final Dialog dialog) {

        if (league == null)
            return;
        List<Long> teamlist = league.getTeamIds();
        // The team counts as participating when its id is in the league's team list.
        boolean participating = teamlist.contains((long) activity.getTeam().getId());
        // The league counts as running when its countdown is 0 or less and it has a start date.
        boolean running = league.getCountdown() <= 0 && league.getStartDate() != null;

        ImageView flag = (ImageView) leagueView.findViewById(R.id.flag);
        List<String> countries = league.getCountries();
        // A league without countries shows the world flag.
        if (countries.size() == 0) {
            flag.setImageResource(R.drawable.worldflag);
        } else {
            // With several countries, each fill picks one flag at random.
            String country = countries.get(rnd.nextInt(countries.size()));
            flag.setImageDrawable(activity.getDrawable(country));
        }

        // FREE2PLAY
        if (league.isFree2Play()) {
            ImageView iv_trophy = (ImageView) leagueView.findViewById(R.id.trophy);
            if (iv_trophy != null)
                iv_trophy.setImageResource(R.drawable.kio_beginnerleague_trophy);
        }
        ImageView iv_tactical = (ImageView) leagueView.findViewById(R.id.tactical);
        // The tactical marker is shown for any non-zero tactical value. Negative values switch it
        // to the low variant, and tapping it explains tactical leagues.
        iv_tactical.setVisibility(league.getTactical() != 0 ? View.VISIBLE : View.GONE);
        if (iv_tactical != null)
            if (league.getTactical() < 0)
                iv_tactical.setImageResource(R.drawable.tactical_low);
        iv_tactical.setOnClickListener(v -> showDialog(activity, R.string.help_tactical, R.drawable.tactical));

        TextView tv = (TextView) leagueView.findViewById(R.id.leaguename);
        // The name line joins the division number, league name, group name and season.
        tv.setText(GUITools.formatLeagueDivisionNo(league) + " " + league.getName() + league.getGroupName() + " " + activity.getResources().getString(R.string.season) + " " + league.get("season"));

        // TIME STATUS //
        int countdown = league.getCountdown();
        Date now = new Date();
        Date date = new Date(countdown * 1000L + now.getTime());
        // countdown is in seconds. 0 means the league starts when full; below 7200 (two hours) a
        // relative span is shown; otherwise the absolute date. 3600 shows a one-hour span, and
        // 10000 shows the date about 2.8 hours from now.
        String remainingTime = countdown == 0 ? activity.getString(R.string.when_full) :
                countdown < 7200 ? GUITools.formatTimespan(activity, countdown) :
                        GUITools.formatDateTime(date, activity.getResources().getConfiguration().locale);
        // Last-minute registration removes the pass requirement, both for the preregistration
        // label and for sign-up.
        boolean ignoringLimits = league.isLastMinuteRegistration();

        TextView tv_status = (TextView) leagueView.findViewById(R.id.leagueinfo4);
        TextView tv_starttime = (TextView) leagueView.findViewById(R.id.leagueinfo1);
        String st = "";
        int freeslots = 0;
        // REGISTRATION OPEN
        if (!running) {
            // Free slots are computed only before the start. For running leagues freeslots stays
            // 0, and the status section below depends on that.
            freeslots = league.getTeamCount() - league.getTeamIds().size();
            // Preregistration applies when the league needs a pass, last-minute registration is
            // off and slots remain.
            boolean preregistration = league.needsPass() && !ignoringLimits && freeslots > 0;
            if (preregistration)
                tv_status.setText(Html.fromHtml(GUITools.addFontTagRed(activity.getString(R.string.preregistration))));
            else
                tv_status.setText(activity.getString(R.string.leaguesLastChance));
            // The start line shows the start time and free slots, plus a tactical label for
            // positive tactical values.
            st = GUITools.addFontTagHighlight(activity.getString(R.string.start) + ": ") + remainingTime + ". " +
                    GUITools.addFontTagHighlight(activity.getString(R.string.freeSlots) + ": ") + Integer.toString(freeslots) + "" + " " +
                    (league.getTactical() > 0 ? GUITools.addFontTagHighlight(activity.getString(R.string.tactical)) : "");
            tv_starttime.setText(Html.fromHtml(st));
            tv_starttime.setVisibility(View.VISIBLE);
        }
        // LEAGUE STARTED
        else
            tv_starttime.setVisibility(View.GONE);

        // PAYOUT AND BONUS //
        TextView tv_payout = (TextView) leagueView.findViewById(R.id.leagueinfo3);

        // KO leagues pay the first two places, all others the first sixteen.
        int maxpos = league.isKO() || league.isKORematch() ? 2 : 16;
        String payout = "";
        for (int pos = 0; pos < maxpos; pos++) {
            // Each place gets the payout times LEAGUE_PAYOUT_FACTOR at that place, rounded; zero
            // amounts are left out. Payout 1000 with factors 0.5 and 0.25 reads the two formatted
            // prices joined by " + ".
            int p = (int) Math.round(league.getPayout() * Settings.LEAGUE_PAYOUT_FACTOR[pos]);
            if (p > 0) {
                if (payout.length() > 0)
                    payout += " + ";
                payout += GUITools.formatPrice(p);
            }
        }
        String bonus = "";
        // The prestige bonus always runs over sixteen places and is joined the same way.
        for (int pos = 0; pos < 16; pos++) {
            int p = (int) Math.round(league.getBonus() * Settings.LEAGUE_BONUS_FACTOR[pos]);
            if (p > 0) {
                if (bonus.length() > 0)
                    bonus += " + ";
                bonus += Integer.toString(p);
            }
        }
        tv_payout.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(R.string.payout) + ": ")
                + payout + ", " + activity.getString(R.string.prestige) + ": " + bonus));

        // PARTICIPANTS //
        TextView tv_teams = (TextView) leagueView.findViewById(R.id.leagueParticipants);
        tv_teams.setSelected(true);
        String teams = GUITools.addFontTagHighlight(activity.getString(R.string.participants) + ": ");
        {
            int i = 0;
            // Names come from TeamsCache, with their quality. An uncached id shows the own team's
            // name, or "?" for other teams.
            for (Long teamId : teamlist) {
                Team cachedTeam = TeamsCache.getInstance().getCachedTeam(teamId);
                if (cachedTeam != null)
                    teams += cachedTeam.getName() + " (Q" + Integer.toString(cachedTeam.getQ()) + ") ";
                else
                    teams += teamId == activity.getTeam().getId() ? activity.getTeam().getName() + " " : "? ";
                teams += "· ";
                // The list is cut with "..." after 16 entries for a participating team, otherwise
                // after 8.
                if (++i >= (participating ? 16 : 8)) {
                    teams += "...";
                    break;
                }
            }
        }
        tv_teams.setText(Html.fromHtml(teams));

        // TEAM STATUS //
        if (freeslots > 0) {
            // Status chain. With free slots, a participating team gets the participating note, and
            // a non-participating one keeps the registration text set above. Without free slots: a
            // full league before the start, a played league with a winner, or a running league
            // whose next match is fetched in the background.
            if (participating)
                tv_status.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(R.string.leagueParticipating))));
            // Registration open
        } else if (!running)
            tv_status.setText(Html.fromHtml(GUITools.addFontTagRed(activity.getString(R.string.leagueFull))));
            // Not started
        else if (league.isPlayed() && league.getWinner() > 0)
            tv_status.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(R.string.winner)) + ": " + TeamsCache.getInstance().getTeam(league.getWinner()).getName()));
            // Winner
        else
            activity.executeInBackground(() -> {
                // Fetches one upcoming league match off the UI thread and updates the status on
                // the UI thread.
                List<Match> ms = activity.getNextLeagueMatches(1);
                activity.runOnUiThread(() -> {
                    // The next match is shown only for a participating team. Its countdown uses
                    // the same two-hour rule, a cached opponent adds its name, and tapping the
                    // status opens the match.
                    if (!ms.isEmpty() && participating) {
                        final long matchIdFinal = ms.get(0).getId();
                        int time = ms.get(0).getCountdownSeconds();

                        Date now1 = new Date();
                        Date date1 = new Date(now1.getTime() + time * 1000L);
                        String st1 = GUITools.addFontTagRed(activity.getString(R.string.nextMatch) + ": ") + (time < 7200 ? GUITools.formatTimespan(activity, time) : GUITools.formatDateTime(date1, activity.getResources().getConfiguration().locale));

                        Team opp = TeamsCache.getInstance().getCachedTeam(ms.get(0).getTeam1Id() == activity.getTeam().getId() ? ms.get(0).getTeam2Id() : ms.get(0).getTeam1Id());
                        if (opp != null)
                            st1 += " - " + opp.getName();
                        // Match type "P" adds the league cup label.
                        if ("P".equals(ms.get(0).getMatchType()))
                            st1 += " (" + activity.getString("leagueCup") + ")";
                        tv_status.setText(Html.fromHtml(st1));
                        tv_status.setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {
                            public void onClick(View v) {
                                activity.showMatch(matchIdFinal, true);
                            }
                        }));
                    } else
                        tv_status.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(R.string.leagueRunning))));
                });
            });
            // Running

        // REGISTRATION BUTTON //
        if (dialog != null) {
            Button btnSignup = (Button) leagueView.findViewById(R.id.ButtonRegisterForLeague);
            GUITools.setTypeface(btnSignup, null);

            // Sign-up requires all of these: league not running, team not already in a league,
            // premium team or free-to-play league, fitting home country, not yet listed, free
            // slots, and a league license unless registration is last-minute or no pass is needed.
            boolean canSignup = !running && !GameState.getInstance().participatingInLeague && (activity.getTeam().isPremium() || league.isFree2Play())
                    && activity.homeCountryFits(countries) && !participating && freeslots > 0 && (ignoringLimits || !league.needsPass() || CachedInventory.getInstance().hasLeagueLicense(league.getLevel(), league.getName(), league.get("group")));
            if (canSignup) {
                btnSignup.setEnabled(true);
                final int leagueid = league.getId();
                // The Handler is created on the UI thread when the row is filled. It is passed to
                // signupForLeague and receives the success action.
                final Handler h = new Handler();
                btnSignup.setOnClickListener(
                        activity.createAnimatedClickListener(() ->
                                doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver), () -> {
                                    // A positive result queues JOINED_LEAGUE and closes the league
                                    // dialog on the UI thread.
                                    if (activity.signupForLeague(leagueid, h) > 0)
                                        h.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    EventMessageQueue.getInstance().enqueue(EventType.JOINED_LEAGUE);
                                                    dialog.dismiss();
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        });
                                })));
            } else {
                // The reason for a blocked sign-up is picked in this order: already in a league,
                // wrong country, already listed, full, missing pass, otherwise unknown.
                int cause = (GameState.getInstance().participatingInLeague) ? R.string.warn_participating_in_league : (!activity.homeCountryFits(countries) ? R.string.warn_wrong_country :
                        (participating ? R.string.warn_participating_in_league :
                                (freeslots <= 0 ? R.string.warn_league_full :
                                        ((!ignoringLimits && league.needsPass() && !CachedInventory.getInstance().hasLeagueLicense(league.getLevel(), league.getName(), league.get("group"))) ? R.string.warn_need_pass : R.string.warn_unknown))));
                btnSignup.setEnabled(false);
                btnSignup.setOnClickListener(activity.createAnimatedClickListener(new Runnable() {
                    @Override
                    public void run() {
                        showWarning(activity, activity.getString(cause));
                    }
                }));
            }
        }
    }


	/**
	 * Achievement popup with the header text, the icon and fireworks in the team colours.
	 */
	public static void showAchievementDialog(final BaseKickitoutActivity activity, String header, Drawable icon, String type, String desc, long value) {
		String playerIconUrlStr = Settings.IMG_WS_URL+ activity.getTeam().getId();
		
		// dialog
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);

		dialog.setContentView(R.layout.popup_achievement);

		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
		
		dialog.setCanceledOnTouchOutside(true);
		
		TextView tv;

		tv = (TextView) dialog.findViewById(R.id.text);
		tv.setText(header);
		
		ImageView iv = (ImageView) dialog.findViewById(R.id.image);
		iv.setImageDrawable(icon);
		
		ParticleView co = (ParticleView) dialog.findViewById(R.id.particles);
		// The same alpha rule as the other celebrations: the RGB value is made fully opaque before
		// use.
		int c1 = new RGB(activity.getTeam().get("color1")).toInt();
		c1 = (0xff000000 | c1);
		int c2 = new RGB(activity.getTeam().get("color2")).toInt();
		c2 = (0xff000000 | c2);
		co.setColor1(c1);
		co.setColor2(c2);
		co.fireworks();
		
		Button b;

		b = (Button) dialog.findViewById(R.id.ButtonOkay);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(activity,v);
				dialog.dismiss();
			}
		});


		dialog.show();
	}

	/**
	 * Asks for a team name to search and reports the raw text after closing.
	 */
	public static void showSearchTeamDialog(final Activity activity, final OnStringChangeListener listener) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);

		dialog.setContentView(R.layout.dlg_edittext_okcancel);
		dialog.setCanceledOnTouchOutside(true);
		
		TextView tv;

		tv = (TextView) dialog.findViewById(R.id.title);
		tv.setText(activity.getResources().getText(R.string.searchteam)); 

		Button b;
		
		b = (Button) dialog.findViewById(R.id.ButtonCancel);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(activity,v);
				// Cancel calls cancel() instead of dismiss(), which also notifies any cancel
				// listener set on the dialog.
				dialog.cancel();
			}
		});
		

		b = (Button) dialog.findViewById(R.id.ButtonOkay);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(activity,v);
				// The dialog is dismissed before the field is read. This still works because the
				// view stays readable after dismissal.
				dialog.dismiss();
				EditText et = (EditText) dialog.findViewById(R.id.textentry);
				String value = et.getText().toString();
				listener.onChangeString(value);					
			}
		});
		
		dialog.show();
	}


	
	/**
	 * Confirms inviting newFriend, whose name fills $n.
	 */
	public static void showFoundBuddyDialog(final Activity activity, final Team newFriend, final OnLongChangeListener listener) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);

		dialog.setContentView(R.layout.dlg_yes_no);
		
		dialog.setCanceledOnTouchOutside(true);
		
		TextView tv;
		

		tv = (TextView) dialog.findViewById(R.id.text);
		String msg = activity.getResources().getString(R.string.reallyInvite).replace("$n", newFriend.getName());
		tv.setText(msg);
		
		View dlgContent = dialog.findViewById(R.id.layout_bg);
		
		
		Button b;
		b = (Button) dialog.findViewById(R.id.ButtonN);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(activity,v);
				dialog.dismiss();
			}
		});
		
		b = (Button) dialog.findViewById(R.id.ButtonY);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(activity,v);
				dialog.dismiss();
				// Yes closes first and then reports the team id through the listener. No only
				// closes.
				listener.onChangeLong(newFriend.getId());
			}
		});

		dialog.show();
	}

	/**
	 * Edits PlayerSearchParams for the transfer search in place and runs params.onSearch with the
	 * new values. Fields start from params, arrow buttons step them, and a watcher clamps quality
	 * and age.
	 */
	public static void showSearchDialog(final BaseKickitoutActivity activity, final PlayerSearchParams params) {
		final KioDialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_transferlist_params);
		// The keyboard stays hidden when the dialog takes focus.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		final EditText etQMin = (EditText) dialog.findViewById(R.id.qmin);
		final EditText etQMax = (EditText) dialog.findViewById(R.id.qmax);
		final EditText etAgeMin = (EditText) dialog.findViewById(R.id.agemin);
		final EditText etAgeMax = (EditText) dialog.findViewById(R.id.agemax);
		final EditText etFeeMin, etFeeMax;
		
		dialog.findViewById(R.id.price_range).setVisibility(View.VISIBLE);
		etFeeMin = (EditText) dialog.findViewById(R.id.fee_min);
		etFeeMax = (EditText) dialog.findViewById(R.id.fee_max);
		final FBSpinner spinnerPos = (FBSpinner) dialog.findViewById(R.id.spinnerPosition);
		final FBSpinner spinnerSpecialist = (FBSpinner) dialog.findViewById(R.id.spinnerSpecialist);
		final FBSpinner spinnerProspects = (FBSpinner) dialog.findViewById(R.id.spinnerProspects);
		
		// allowAnyPosition adds the last PLAYER_POSITIONS entry to the position adapter. On
		// search, the spinner index maps straight into PLAYER_POSITIONS.
		spinnerPos.setAdapter(new PlayerPositionViewAdapter(activity,android.R.layout.simple_spinner_item , params.allowAnyPosition ? Settings.PLAYER_POSITIONS.length : (Settings.PLAYER_POSITIONS.length-1)));
		spinnerPos.setSelection(Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(params.position));
		// setStringIds returns the adapter itself, which allows the chained construction here.
		spinnerSpecialist.setAdapter(new ResourceStringsAdapter(activity, 0).setStringIds(Settings.SPECIALIST_STRING_RESIDS));
		
		// hiding prospects
		if(activity.isKng()) {
			// In this variant the prospects group is hidden, and the specialist and plus signs are
			// reset before the dialog opens.
			dialog.findViewById(R.id.ProspectsGroup).setVisibility(View.GONE);
			dialog.findViewById(R.id.paramsScout).setVisibility(View.GONE); 
			params.specialist = "";
			params.plussigns = 0;
		}else {		
			// Preselects the stored specialist if SPECIALIST_SEARCHPARAM contains it.
			int pos = Settings.SPECIALIST_SEARCHPARAM.indexOf(params.specialist);
			if(pos>=0) spinnerSpecialist.setSelection(pos); 
			spinnerProspects.setAdapter(new ProspectsAdapter(activity,android.R.layout.simple_spinner_item));
		}
		
		
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {// close button
			@Override
			public void onClick(View arg0) {
				try {dialog.dismiss();} catch (Exception e) {}
			}
		});
		
		final ImageButton ib = (ImageButton) dialog.findViewById(R.id.buttonFeet);
		ib.setVisibility(View.VISIBLE);
		ib.setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each tap cycles the foot filter null → LEFT → RIGHT → BOTH → null and shows the
				// matching icon.
				if (params.feet == null) {
					ib.setImageResource(R.drawable.playerfeet_left);
					params.feet = "LEFT";
				} else if ("LEFT".equals(params.feet)) {
					ib.setImageResource(R.drawable.playerfeet_right);
					params.feet = "RIGHT";
				} else if ("RIGHT".equals(params.feet)) {
					ib.setImageResource(R.drawable.playerfeet_both);
					params.feet = "BOTH";
				} else {
					ib.setImageResource(R.drawable.empty);
					params.feet = null;
				}
				
			}
		}));
		
		

		dialog.findViewById(R.id.paramsScout).setVisibility(View.VISIBLE);
		
		// Runs when Go is pressed. It closes the dialog, copies every field into params, then
		// triggers the search.
		final Runnable searchRunnable = new Runnable() {
			@Override
			public void run() {
				dialog.dismiss(); 
				
				params.minQ = GUITools.parseIntSafe(etQMin.getText().toString());
				params.maxQ = GUITools.parseIntSafe(etQMax.getText().toString());
				params.minAge = GUITools.parseIntSafe(etAgeMin.getText().toString());
				params.maxAge = GUITools.parseIntSafe(etAgeMax.getText().toString());
				params.minFee = GUITools.parseIntSafe(etFeeMin.getText().toString());
				params.maxFee = GUITools.parseIntSafe(etFeeMax.getText().toString());
				// A maximum fee of 0 is stored as -1. A maximum of 0 or less is shown as an empty
				// field the next time the dialog opens.
				if (params.maxFee == 0) params.maxFee = -1;
				
				params.position = Settings.PLAYER_POSITIONS[spinnerPos.getSelection()];
				
				// The specialist value comes from SPECIALIST_SEARCHPARAM at the spinner index,
				// which must match the order of SPECIALIST_STRING_RESIDS.
				params.specialist = Settings.SPECIALIST_SEARCHPARAM.get(spinnerSpecialist.getSelection());
				ProspectsAdapter adapter = (ProspectsAdapter) spinnerProspects.getAdapter();
				// Without the prospects group (isKng) the reset value above is kept.
				if (adapter != null)
					params.plussigns = adapter.getPlusSigns(spinnerProspects.getSelection());
				
				params.onSearch.run();
			}
		};
		
		View go = dialog.findViewById(R.id.buttonGo);
		go.setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,searchRunnable));
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		
		
		// The number fields are filled and switched to numeric input before show(). The fee fields
		// show a long value.
		etQMin.setText(Integer.toString(params.minQ));
		etQMin.setInputType(InputType.TYPE_CLASS_NUMBER);
		etQMax.setText(Integer.toString(params.maxQ));
		etQMax.setInputType(InputType.TYPE_CLASS_NUMBER);
		etAgeMin.setText(Integer.toString(params.minAge));
		etAgeMin.setInputType(InputType.TYPE_CLASS_NUMBER);
		etAgeMax.setText(Integer.toString(params.maxAge));
		etAgeMax.setInputType(InputType.TYPE_CLASS_NUMBER);
		etFeeMin.setText(Long.toString(params.minFee));
		etFeeMin.setInputType(InputType.TYPE_CLASS_NUMBER);
		etFeeMax.setText((params.maxFee > 0) ? Long.toString(params.maxFee) : "");
		etFeeMax.setInputType(InputType.TYPE_CLASS_NUMBER);
		imm.hideSoftInputFromWindow(etQMin.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etQMax.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etAgeMin.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etAgeMax.getWindowToken(), 0);
		
		// initialize foot selection
		if (params.feet == null) {
			ib.setImageResource(R.drawable.empty);
		} else {
			if ("LEFT".equals(params.feet)) {
				ib.setImageResource(R.drawable.playerfeet_left);
			} else if ("RIGHT".equals(params.feet)) {
				ib.setImageResource(R.drawable.playerfeet_right);
			} else {
				ib.setImageResource(R.drawable.playerfeet_both);
			}
		}
		
		{ImageView v; // init the arrow drawables
			// West arrows decrease a value and east arrows increase it. The fee fields have no
			// arrows.
			v=(ImageView) dialog.findViewById(R.id.qminminus);v.setImageDrawable(new ArrowDrawable('W'));
			v=(ImageView) dialog.findViewById(R.id.qmaxminus);v.setImageDrawable(new ArrowDrawable('W'));
			v=(ImageView) dialog.findViewById(R.id.agemaxminus);v.setImageDrawable(new ArrowDrawable('W'));
			v=(ImageView) dialog.findViewById(R.id.ageminminus);v.setImageDrawable(new ArrowDrawable('W'));
			v=(ImageView) dialog.findViewById(R.id.qminplus);v.setImageDrawable(new ArrowDrawable('E'));
			v=(ImageView) dialog.findViewById(R.id.qmaxplus);v.setImageDrawable(new ArrowDrawable('E'));
			v=(ImageView) dialog.findViewById(R.id.agemaxplus);v.setImageDrawable(new ArrowDrawable('E'));
			v=(ImageView) dialog.findViewById(R.id.ageminplus);v.setImageDrawable(new ArrowDrawable('E'));
		}
		
		// Each arrow steps its field by -1 or +1 through PlusMinusButtonListener, wrapped in the
		// button-press animation.
		dialog.findViewById(R.id.qminminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(-1, etQMin)));
		dialog.findViewById(R.id.qminplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(1, etQMin)));
		dialog.findViewById(R.id.qmaxminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(-1, etQMax)));
		dialog.findViewById(R.id.qmaxplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(1, etQMax)));
		dialog.findViewById(R.id.ageminminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(-1, etAgeMin)));
		dialog.findViewById(R.id.ageminplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(1, etAgeMin)));
		dialog.findViewById(R.id.agemaxminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(-1, etAgeMax)));
		dialog.findViewById(R.id.agemaxplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(1, etAgeMax)));
		
		// Clamps typed quality and age to 1 to 199: "250" becomes "199" and "0" becomes "1".
		// Replacing the text fires the watcher again, but the new value equals its own parse, so
		// it stops there. Non-numeric or empty text is left alone.
		TextWatcher tw = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence value, int arg1, int arg2, int arg3) {}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void afterTextChanged(Editable s) {
				try {
					int parsed = Integer.parseInt(s.toString());
					int i_value = parsed > 199 ? 199: parsed;
					i_value = i_value < 1 ? 1 : i_value;
					if (i_value != parsed)
						s.replace(0, s.length(), Integer.toString(i_value));
				} catch (NumberFormatException nfe) {
				}
			}
		};
		
		etQMin.addTextChangedListener(tw);
		etQMax.addTextChangedListener(tw);
		etAgeMin.addTextChangedListener(tw);
		etAgeMax.addTextChangedListener(tw);

		
		dialog.show();
	}
	
	/**
	 * Makes an offer for a listed player. The bar covers 50 to 300 percent of the transfer fee, as
	 * progress 0 to 250 plus 50. The chosen factor is stored on the Yes button's tag and sent
	 * through placeOfferForPlayer in the background.
	 */
	public static void showOfferForPlayerDialog(final BaseKickitoutActivity activity, final Player player) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);

		dialog.setContentView(R.layout.dlg_send_offer_for_player);

		final Button buttonYes = (Button) dialog.findViewById(R.id.ButtonY);

		SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekBar);
		bar.setMax(250);
		
		// Starts from the current fee. Transfer fee 1000 with a current fee of 1200 gives 120 - 50
		// = 70 on the bar, a factor of 1.2. A current fee below half the transfer fee clamps the
		// bar to 0.
		seekBarValue = Math.round((player.getCurrentTransferFee() * 100)/player.getTransferFee()) - 50;
		if(seekBarValue < 0) seekBarValue = 0;
		// The tag holds the factor as a Double. The confirm handler reads it back with that exact
		// type.
		buttonYes.setTag(R.id.TAGKEY_ITEM, (seekBarValue + 50) * 0.01d);
		bar.setProgress(seekBarValue);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}
			@Override
			public void onProgressChanged(SeekBar seekbar, int percent,	boolean arg2) {
				// Stores the raw progress, then shifts it by 50 into percent. Progress 30 gives a
				// factor of 0.80 for the text and the tag.
				seekBarValue = percent;
				percent += 50;
				long value = (percent * player.getTransferFee()) / 100;
				updateTransferlistDialogText(dialog, player, percent * 0.01f, R.string.reallyOffer);
				buttonYes.setTag(R.id.TAGKEY_ITEM, percent * 0.01d);
				
			}
		});
		
		updateTransferlistDialogText(dialog, player, (seekBarValue + 50) * 0.01d, R.string.reallyOffer);
		
		GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
		GUITools.playFadeInAnim(activity, dialog.findViewById(R.id.layout_root));
		
		Button b;

		b = (Button) dialog.findViewById(R.id.ButtonN);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver),new Runnable() {
					@Override
					public void run() {
						// The factor is read from the tag inside the background runnable, after
						// the offer dialog has been dismissed.
						double percent = (Double) buttonYes.getTag(R.id.TAGKEY_ITEM);
						activity.placeOfferForPlayer(player, percent);	
					}
				});
			}
		});


		dialog.show();
	}

	/**
	 * Writes the fee times percent, rounded and formatted, into both the $c of the text and the
	 * value label. $n takes the player's name. A fee of 2000 at 0.75 shows 1500 in both places.
	 */
	public static void updateTransferlistDialogText(final Dialog dialog, final Player player, double percent, int stringResid) {
		TextView tv = (TextView) dialog.findViewById(R.id.text);
		String dlgText = dialog.getContext().getResources().getString(stringResid).replace("$n", player.getName());
		dlgText = dlgText.replace("$c", GUITools.formatPrice(Math.round(player.getTransferFee() * percent)));
		GUITools.setTypefaceRegular(tv, dialog.getContext().getAssets());
		tv.setText(dlgText);
		
		TextView tv1 = (TextView) dialog.findViewById(R.id.value);
		GUITools.setTypefaceRegular(tv1, dialog.getContext().getAssets());		
		tv1.setText(GUITools.formatPrice(Math.round(player.getTransferFee() * percent)));
	}
	
	/**
	 * Confirms removing a player from the transfer list. Yes calls putPlayerOnTransferlist(0, 0)
	 * in the background, so activity must be a PlayerDetailActivity or the cast fails.
	 */
	public static void showRemovePlayerFromTransferListDialog(final BaseKickitoutActivity activity, final Player player) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);

		dialog.setContentView(R.layout.dlg_yes_no);

		TextView tv;

		tv = (TextView) dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(tv, activity.getAssets());
		String dlgText = activity.getResources().getString(R.string.reallyRemoveFromTransferlist).replace("$n", player.getName());
		
		tv.setText(dlgText);

		GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
		GUITools.playFadeInAnim(activity, dialog.findViewById(R.id.layout_root));
	
		Button b;

		b = (Button) dialog.findViewById(R.id.ButtonN);
		GUITools.setTypeface(b, activity.getAssets());
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(activity,v);
				dialog.dismiss();
			}
		});

		b = (Button) dialog.findViewById(R.id.ButtonY);
		GUITools.setTypeface(b, activity.getAssets());
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The confirmation closes before the progress dialog appears.
				doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver),new Runnable() {
					@Override
					public void run() {
						((PlayerDetailActivity)activity).putPlayerOnTransferlist(0L, 0);	
					}
				});
			}
		});



		dialog.show();
	}

	/**
	 * Hosts an OrganizeTournamentController on the dialog's root view.
	 */
	public static void showOrganizeTournamentDialog(
			final BaseKickitoutActivity activity,
			final Runnable onStart, final List<TeamBuddy> buddies) 
	{
		final Dialog dialog = new KioDialog(activity, DLG_THEME);

		dialog.setContentView(R.layout.dlg_organize_tournament);
		
		// The controller is initialised, then asked to load its data asynchronously, before its
		// callbacks are set.
		final OrganizeTournamentController controller = new OrganizeTournamentController(activity,dialog.findViewById(R.id.layout_root));
		controller.init();
		controller.updateAsync();
		controller.setOnFinish(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				onStart.run();
			}
		});
		// Adding buddies opens showChooseBuddiesDialog. Confirming that dialog refills the invited
		// list in this one.
		controller.setOnAddBuddies(new Runnable() {
			
			@Override
			public void run() {
				showChooseBuddiesDialog(activity, new Runnable() {
					
					@Override
					public void run() {
						controller.fillInvitedBuddies();
					}
				}, buddies);
			}
		});

		dialog.show();
		
	}

	/**
	 * Shows one tile for each buddy not yet checked in BuddiesCache. Okay runs onChosen and then
	 * closes.
	 */
	public static void showChooseBuddiesDialog(BaseKickitoutActivity activity, final Runnable onChosen, List<TeamBuddy> buddies) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);

		dialog.setContentView(R.layout.dlg_choose_buddies);
		
		ViewGroup container = (ViewGroup) dialog.findViewById(R.id.container);
		
		for(TeamBuddy buddy : buddies) {
			// Already checked buddies are skipped, so the dialog offers only buddies not yet
			// invited to the tournament being organised.
			if(!BuddiesCache.getInstance().isBuddyChecked((int) buddy.getBuddyId())) {
				View v = activity.getLayoutInflater().inflate(R.layout.buddy_tile, null);
				new BuddyViewProvider(activity.getTeam(),buddy,true,false,null).fillView(v);
				container.addView(v);
			}
		}
		
		dialog.findViewById(R.id.ButtonOkay).setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onChosen.run();
				dialog.dismiss();
			}
		}));
		
		dialog.show();
	}

	/**
	 * Asks for the asking price before a player is listed.
	 */
	public static void showPutPlayerOnTransferlistDialog(final Context context,
			final Player p, final OnLongChangeListener onYes) {
		// A player who resigns at the next birthday, or has quality below 10 without a plus in the
		// quality text, gets a warning instead of the dialog.
		if (p.resignsNextBirthday()
				|| (p.getQ() < 10 && !p.getQuality().contains("+"))) {
			showWarning(context, context.getResources().getString(R.string.badplayernotransfer));
			return;
		}
		final Dialog dialog = new KioDialog(context, DLG_THEME);
		dialog.setContentView(R.layout.dlg_send_offer_for_player);
		TextView tvHint = (TextView)dialog.findViewById(R.id.hint);
		tvHint.setText(Html.fromHtml(GUITools.addFontTagRed(context.getString(R.string.auction_obligatory))+" - "+context.getString(R.string.auction_hint)));
		SeekBar bar = (SeekBar)dialog.findViewById(R.id.seekBar);
		// The bar adds 0 to 100 to a base of 50 percent, so asks range from 50 to 150 percent of
		// the transfer fee.
		bar.setMax(100);
		// Reset because the field is shared with the offer dialog. The text below starts at 50
		// percent to match.
		seekBarValue = 0;
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Each change stores the raw progress and refreshes the text with 50 plus the
				// progress, so bar 30 shows 80 percent of the fee.
				seekBarValue = progress;
				// asking price in percent of the transfer fee, starting at 50
				long actualAsk = 50+progress;
				long tf = p.getTransferFee() * actualAsk/100;
				View hint = dialog.findViewById(R.id.hint);
				hint.setVisibility(actualAsk>500 ? View.VISIBLE : View.INVISIBLE);
		
				updateTransferlistDialogText(dialog, p, actualAsk * 0.01f, R.string.reallyTransferlist);
			}
		});
		// Touching outside does not close this dialog.
		dialog.setCanceledOnTouchOutside(false);
		updateTransferlistDialogText(dialog, p, 0.5, R.string.reallyTransferlist);
		GUITools.playRoleInAnim(context, dialog.findViewById(R.id.layout_bg));
		GUITools.playFadeInAnim(context, dialog.findViewById(R.id.layout_root));

		Button button = (Button) dialog.findViewById(R.id.ButtonN);
		GUITools.setTypeface(button, context.getAssets());
		button.setOnClickListener(new AnimatedButtonListener(context, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GUITools.playButtonAnim(context, view);
				dialog.dismiss();
			}
		}));

		button = (Button) dialog.findViewById(R.id.ButtonY);
		GUITools.setTypeface(button, context.getAssets());
		button.setOnClickListener(new AnimatedButtonListener(context, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Yes reports 50 + seekBarValue, so a bar at 30 reports 80, the ask in percent of
				// the transfer fee.
				onYes.onChangeLong(50+seekBarValue);
			}
		}));

		dialog.show();
	}

	/**
	 * Lists league definitions, one row each, with a random flag and division buttons. The dialog
	 * is returned so the caller can close it from listenerDiv1, which reads the league name,
	 * division and group from the button tags.
	 */
	public static KioDialog showLeagueDefinitionsDlg(final BaseKickitoutActivity activity, final View.OnClickListener listenerDiv1) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_leaguedefinitions);
		dialog.setCanceledOnTouchOutside(true);
		final View view = dialog.findViewById(R.id.layout_root);
		
		final ViewGroup container = (ViewGroup)dialog.findViewById(R.id.container);
		container.removeAllViews();
		
		// Definitions are fetched off the UI thread, and every row is built in one UI-thread pass
		// afterwards.
		activity.executeInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					final List<LeagueDefinition> leagueDefinitions = TournamentCsvWebservice.getInstance().getLeagueDefinitions();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Every row starts with its group buttons hidden. They appear only
							// when a lower division is tapped.
							for(final LeagueDefinition ld : leagueDefinitions) {
								View row = activity.getLayoutInflater().inflate(R.layout.leaguedefinition_listrow, null);
								GUITools.setTypefaceByTag(row);
								
								final ViewGroup groups = (ViewGroup)row.findViewById(R.id.groups);
								groups.setVisibility(View.GONE);
								
								TextView leagueName = (TextView)row.findViewById(R.id.leaguename);
								leagueName.setText(ld.get("name"));
								ImageView flag = (ImageView)row.findViewById(R.id.flag);
								final List<String> countries = ld.getCountries();
								if(countries.size()==0)
									flag.setImageResource(R.drawable.worldflag);
								else {
									// A definition without countries shows the world flag.
									// Otherwise each fill picks one country's flag at random.
									String ci = countries.get(rnd.nextInt(countries.size()));
									flag.setImageDrawable(activity.getDrawable(ci));
								}
								ViewGroup divisions = (ViewGroup)row.findViewById(R.id.divisions);
								for(int i=0;i<divisions.getChildCount();i++) {
									View child = divisions.getChildAt(i);
									if(child instanceof Button) {
										// Division buttons carry their number as their label,
										// which must parse as an int. Buttons above the league's
										// lowest division are hidden.
										final int division = Integer.parseInt((String)((Button)child).getText());
										child.setVisibility(division<=ld.getLowestDivision() ? View.VISIBLE : View.GONE);
										// Division 1 has a single group, so its button is tagged
										// with group 1 and calls listenerDiv1 directly.
										if(division==1) {
											child.setTag(R.id.TAGKEY_LD, ld.get("name"));
											child.setTag(R.id.TAGKEY_DIVISION, division);
											child.setTag(R.id.TAGKEY_GROUP, 1);
											child.setOnClickListener(listenerDiv1);
										} else {
											// lower divisions first reveal their group buttons
											child.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													for(int x=0;x<groups.getChildCount();x++) {
														View c = groups.getChildAt(x);
														if(c instanceof Button) {
															int group = Integer.parseInt((String)((Button)c).getText());
															// A lower division reveals 2^(division-1) group
															// buttons, so division 3 shows groups 1 to 4, each
															// tagged for listenerDiv1.
															c.setVisibility(group<=Math.pow(2.0, division-1) ? View.VISIBLE : View.GONE);
															c.setTag(R.id.TAGKEY_LD, ld.get("name"));
															c.setTag(R.id.TAGKEY_DIVISION, division);
															c.setTag(R.id.TAGKEY_GROUP, group);
															c.setOnClickListener(listenerDiv1);
														}
													}
													groups.setVisibility(View.VISIBLE);
												} 
											});
										}
									}
								}
								container.addView(row);
							}
						}
					});
				} catch (ConnectivityException e1) {
					// On a connection failure the list stays empty and the activity's connectivity
					// warning is shown.
					activity.showConnectivityWarningUsingHandler();
				}
			}
			
		});
		
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dialog.dismiss();
				} catch (Exception ee) {
				}
			}
		});
		
		GUITools.setTypefaceByTag(view);

		try {
			dialog.show();
		} catch (Exception ee) {
		}
		// Returned after show(), so the caller holds the same instance the click listeners will be
		// tested against.
		return dialog;
	}

	/**
	 * Lists formation setup slots, each with save, load and remove buttons. All of them share
	 * onClickListener and carry the slot id in TAGKEY_ID.
	 */
	public static KioDialog showSelectionDlg(final BaseKickitoutActivity activity, final ISelectionStorage selectionStorage, View.OnClickListener onClickListener) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_selection);
		dialog.setCanceledOnTouchOutside(true);
		final View view = dialog.findViewById(R.id.layout_root);
		
		ViewGroup container = (ViewGroup)dialog.findViewById(R.id.container);

		// Owning a Tactics Almanac raises the slot count from 5 to 16, shows the almanac icon and
		// colours the slot names.
		boolean almanac = CachedInventory.getInstance().findInventoryEntityByType("Tactics Almanac")!=null;
		
		int maxSlots = almanac ? 16 : 5;

		if(almanac)
    		((ImageView)view.findViewById(R.id.almanac)).setVisibility(View.VISIBLE);
    	else {
    		((ImageView)view.findViewById(R.id.almanac)).setVisibility(View.GONE);
    		maxSlots = 5;
    	}
		
		for(int slotId = 0; slotId<maxSlots; slotId++) {
			View slot = activity.getLayoutInflater().inflate(R.layout.include_selection_slot, null);
			GUITools.setTypefaceByTag(slot);
			
			
			View saveButton = slot.findViewById(R.id.ButtonSaveSelection);
			saveButton.setTag(R.id.TAGKEY_ID, slotId);
			saveButton.setOnClickListener(onClickListener);
			final View loadButton = slot.findViewById(R.id.ButtonLoadSelection);
			loadButton.setOnClickListener(onClickListener);
			loadButton.setTag(R.id.TAGKEY_ID, slotId);
			final View removeButton = slot.findViewById(R.id.ButtonRemoveSelection);
			removeButton.setOnClickListener(onClickListener);
			removeButton.setTag(R.id.TAGKEY_ID, slotId);
			
			// Load and remove are invisible for a slot with no stored selection.
			final Collection<SelectionInfo> selections = selectionStorage.loadSelectionInfo(slotId);
			loadButton.setVisibility(selections.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			removeButton.setVisibility(selections.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			final TextView variantNameTV = (TextView)slot.findViewById(R.id.selectionVariant);
			// default slot names are A, B, C, ...
			final String slotName = activity.getStringSetting("SETUP_SLOT_" + slotId,
					""+new Character((char)(65+slotId)));
			variantNameTV.setText(" "+slotName+" ");
			// Names are coloured in blocks of slot / (16 / number of colours). With four colours,
			// slots 0 to 3 get the first colour.
			if(almanac)
				variantNameTV.setTextColor(GUITools.SELECTION_SLOT_COLORS[slotId/(maxSlots/GUITools.SELECTION_SLOT_COLORS.length)]);
			
			final int setupSlot = slotId;
			variantNameTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping a name opens the rename dialog with the current name. A non-empty
					// result, cut to 10 characters, is saved under "SETUP_SLOT_" plus the slot id
					// and shown at once.
					DialogTools.showRenameSetupSlotDialog(activity, slotName.trim(), new OnStringChangeListener() {
						@Override
						public void onChangeString(String text) {
							if(text!=null && text.length()>0) {
								String newName = text.substring(0, Math.min(text.length(), 10));
								activity.setStringSetting("SETUP_SLOT_" + setupSlot, newName);
								variantNameTV.setText(" "+newName+" ");
							}
						}
					});
				} 
			});

			container.addView(slot);
		}
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dialog.dismiss();
				} catch (Exception ee) {
				}
			}
		});
		
		

		GUITools.setTypefaceByTag(view);

		view.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));



		try {
			dialog.show();
		} catch (Exception ee) {
		}
		return dialog;

	}
	
	public static void showCoachComment(final BaseKickitoutActivity activity, final InventoryEntity coach, final Match match, Team team) {
		// A coach interview is offered only after a league match with a surprise or sensation, and
		// at most once per match id.
		boolean special = match.hasSurpriseOrSensation();
		boolean league = match.isLeague();
		if ((special) && league) {

			// show the interview only once per match
			if(shownCoachCommentForMatches.contains(match.getId()))
				return;
			// The id is recorded before the dialog is built, so a failed show still counts as
			// shown.
			shownCoachCommentForMatches.add(match.getId());
			
			final Dialog dialog = new KioDialog(activity, DLG_THEME);
			dialog.setContentView(R.layout.dlg_coach_interview);
			dialog.setCanceledOnTouchOutside(true);
			
			TextView info = (TextView)dialog.findViewById(R.id.subject);
			GUITools.setTypefaceRegular(info, activity.getAssets());
			ImageView imageView = (ImageView) dialog.findViewById(R.id.coach);
			imageView.setVisibility(View.VISIBLE);
			
			dialog.findViewById(R.id.coach_interview_add_prestige).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.executeInBackground(new Runnable() {
						@Override
						public void run() {
							// Each of the three choices activates the coach item in the background
							// with amount 0, no flag and its own action name, then closes the
							// dialog without waiting.
							activity.activateInventoryEntity(coach, 0l, false, "interview_add_prestige");
						}
						
					});
					
					dialog.dismiss();
				} 
			});

			dialog.findViewById(R.id.coach_interview_add_morale).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.executeInBackground(new Runnable() {
						@Override
						public void run() {
							activity.activateInventoryEntity(coach, 0l, false, "interview_add_morale");
						}
						
					});
					dialog.dismiss();
				} 
			});

			dialog.findViewById(R.id.coach_interview_add_cap).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.executeInBackground(new Runnable() {
						@Override
						public void run() {
							activity.activateInventoryEntity(coach, 0l, false, "interview_add_cap");
						}
						
					});
					dialog.dismiss();
				} 
			});


			try {
				dialog.show();
			} catch (Exception ee) {}
		}
	}

	/**
	 * Click handler for one popup menu icon. It ignores repeated clicks for one second. After 100
	 * ms it rechecks availability, then opens webUrl when set, or starts clazz and closes the
	 * popup.
	 */
	public static class PopupIconClickListener implements View.OnClickListener {

		/**
		 * Empty by default. Only setWebUrl makes a click open a URL instead of an activity.
		 */
		private String webUrl = "";
		/**
		 * Set by a click and cleared by a runnable one second later, so double taps start the
		 * target only once.
		 */
		private boolean blocked = false;
		private Class<?> clazz;
		private Dialog dlg;
		private Handler h;
		private BaseKickitoutActivity a;
		private Context context;
		
		public PopupIconClickListener(Dialog dlg, Handler h, BaseKickitoutActivity a, Class<?> clazz) {
			this.clazz = clazz;
			this.dlg = dlg;
			this.h = h;
			this.a = a;
			// Without a dialog, the activity itself is used as the context.
			this.context = dlg==null ? a : dlg.getContext();
		}
		
		@Override
		public void onClick(final View view) {
			// ignore further clicks until the delayed action has run
			if(blocked)
				return;
			blocked = true;
			GUITools.playButtonAnim(context, view);
			// The action runs 100 ms after the click, once the button animation has started.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A feature missing by now shows the explanation dialog and leaves the popup
					// open. Null as extra means the eurocup check never applies here.
					if(!isMenuItemAvailable(a, clazz, null)) {
						showNotAvailableDueToMissingItemDialog(a, clazz);
						return;
					}
					// A web target closes the popup first and opens the address with an
					// ACTION_VIEW intent.
					if(!TextUtils.isEmpty(webUrl)) {
						if(dlg!=null)
							dlg.dismiss();
		    			Uri uri = Uri.parse(webUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    			context.startActivity(intent);
					} else {
						Intent i = new Intent(context, clazz);
					    context.startActivity(i);
						
						if(dlg!=null) {
							dlg.dismiss();
						}
						
						// The main menu and the pre-match screen stay open. Any other activity is
						// finished after starting the target.
						if(!(a instanceof MainMenuActivity) && !(a instanceof BeforeMatchActivity))
							a.finish();
					}
				}
			}, 100);
			
			// The unblock runs one second after the click, whatever the delayed action did.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					blocked = false;
				}}
				, 1000);
		}

		/**
		 * Setting a non-empty address switches this listener from starting clazz to opening that
		 * address.
		 */
		public void setWebUrl(String webUrl) {
			this.webUrl = webUrl;
		}
		
		
	}
}
