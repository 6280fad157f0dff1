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

/**
 * This class holds static helpers that build and show the game's dialogs. Each one must be called
 * on the UI thread, because it creates views and a Handler on the current looper.
 */
public class DialogTools {
    private static final int MAX_MAINMENU_ROWS = 5;
    private static final int MAX_MAINMENU_COLUMNS = 4;
    private static final int MAINMENU_FIRST_ROW_OFFSET = 0;
    private static final int COACH_COMMENT_PROPABILITY = 100;

    private static MediaPlayer mediaPlayer;
    private static Dialog dlgBuddyInvitation;
    private static int seekBarValue = 0;

    private static Random rnd = new Random();
    private static Collection<Integer> shownCoachCommentForMatches = new HashSet<Integer>();

    /**
     * Every dialog built here uses this theme, so it must be set before the first dialog is shown.
     */
    public static int DLG_THEME;

    public static void showMessage(final BaseKickitoutActivity activity, TeamMessage msg) {
        // A subject that equals TOURNAMENT_WINNER, in any case, or contains $en:CHAMPIONSHIP, in
        // exact case, opens the trophy dialog. A missing subject throws here.
        if ("TOURNAMENT_WINNER".equalsIgnoreCase(msg.get("subject").trim())
            || msg.get("subject").trim().contains("$en:CHAMPIONSHIP")) {
            String subject = null;
            String imagekey = null;
            String amount = null;
            SimpleStringSplitter splitter = new SimpleStringSplitter(',');
            // The message is comma separated: subject, two ignored fields, amount, and an optional
            // image key. "a,b,c,500" shows the trophy for "a" with amount 500. A non-numeric
            // amount makes Long.parseLong throw.
            splitter.setString(msg.get("message"));
            subject = splitter.next();
            splitter.next();
            splitter.next();
            amount = splitter.next();
            if (splitter.hasNext()) {
                imagekey = splitter.next();
            } else {
                // Without a fifth field, the subject doubles as the trophy image key.
                imagekey = subject;
            }
            GUITools.getLocalizedMessageSubject(activity, msg.get("subject"));
            String messagetext = GUITools.getLocalizedMessageBody(activity, msg.get("subject"),
                msg.get("message"));
            showTrophyDialog(activity, 0, messagetext,
                activity.getTrophyDrawable(imagekey), Long.parseLong(amount));
        } else {
            if ("PACK_PURCHASED".equals(msg.get("subject"))) {
                // For a purchased pack, the message is "packId,packName". A non-numeric first
                // field makes Integer.valueOf throw before anything is shown or enqueued.
                SimpleStringSplitter splitter = new SimpleStringSplitter(',');
                splitter.setString(msg.get("message"));
                showPackOpenedDialog(activity, Integer.valueOf(splitter.next()), splitter.next());
                // The event is queued only after the pack dialog has been shown.
                EventMessageQueue.getInstance().enqueue(EventType.PACK_PURCHASED);
            } else {
                // Any other subject falls back to the generic message view with a single Okay
                // button.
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
     * This shows the opened pack, looking up its drawable by the name "pack_" plus the id.
     */
    private static void showPackOpenedDialog(final BaseKickitoutActivity activity, int packId,
        String packName) {
        final KioDialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_pack_opened);
        dialog.setCanceledOnTouchOutside(true);
        TextView subject = (TextView)dialog.findViewById(R.id.subject);
        GUITools.setTypefaceRegular(subject, activity.getAssets());
        subject.setText(activity.getString(R.string.pack_opened));

        TextView text = (TextView)dialog.findViewById(androidx.room.R.id.text);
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

    public static void showYesNoDialog(final Activity activity, String text,
        final OnClickListener onClickListenerYes, final OnClickListener onClickListenerNo) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_yes_no);
        dialog.setCanceledOnTouchOutside(true);

        TextView txtview = (TextView)dialog.findViewById(androidx.room.R.id.text);
        GUITools.setTypefaceRegular(txtview, activity.getAssets());
        // The text is parsed as HTML, so literal characters such as < and & must be escaped by the
        // caller.
        txtview.setText(Html.fromHtml(text));

        Button yes = (Button)dialog.findViewById(R.id.ButtonY);
        GUITools.setTypeface(yes, activity.getAssets());
        yes.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                GUITools.playButtonAnim(activity, arg0);
                // The Yes listener is called without a null check and must not be null. The No
                // listener below is optional.
                onClickListenerYes.onClick(arg0);
                // Dismiss runs after the callback. A failure here is only logged, so the
                // callback's work still stands.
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
        View layoutbg = dialog.findViewById(R.id.layout_root);
        layoutbg.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

        dialog.show();
    }

    public static void showExitDialog(final Activity activity, String text,
        final OnClickListener onClickListenerMainMenu, final OnClickListener onClickListenerDismiss) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_exit);
        dialog.setCanceledOnTouchOutside(true);
        GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
        Button btnMainMenu = (Button)dialog.findViewById(R.id.ButtonMainMenu);
        GUITools.setTypeface(btnMainMenu, activity.getAssets());
        btnMainMenu.setOnClickListener(v -> {
            GUITools.playButtonAnim(activity, v);
            // Both listeners of the exit dialog are required. Neither is null-checked.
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

        // The close icon only dismisses and calls neither listener.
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

    public static void showNewsInDialog(Activity activity, String headline, String text,
        int playerId, final OnClickListener extraaction) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_message);
        dialog.setCanceledOnTouchOutside(true);
        TextView subjectView = (TextView)dialog.findViewById(R.id.subject);
        GUITools.setTypefaceRegular(subjectView, activity.getAssets());
        subjectView.setText(headline);

        TextView txtview = (TextView)dialog.findViewById(androidx.room.R.id.text);
        GUITools.setTypefaceRegular(txtview, activity.getAssets());
        txtview.setText(text);

        // The face is shown only for a positive id whose player is already cached. Otherwise the
        // face view keeps its layout visibility.
        if (playerId > 0) {
            Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
            if (player != null) {
                ImageView faceview = (ImageView)dialog.findViewById(R.id.face);
                Handler handler = new Handler();
                faceview.setTag(R.id.TAGKEY_PLAYER, player.getId());
                // Goalkeepers get their two colours swapped when the face is drawn.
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
        // INVISIBLE rather than GONE keeps the button's space, so the Okay button does not shift.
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

        // A failure to show is swallowed, so the dialog may simply not appear.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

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
                // The selected position indexes Settings.COUNTRIES, so the CountryImageViewAdapter
                // must list countries in the same order.
                String country = Settings.COUNTRIES[cmbCountry.getSelection()];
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

        // The emblem type packs shape and emblem as shape * 100 + emblem index. For example, 305
        // gives shape 3 and emblem 5. Each spinner must therefore stay below 100 entries.
        int emblemShape = currentEmblemType / 100;

        final EmblemViewAdapter adEmblem = new EmblemViewAdapter(activity,
            android.R.layout.simple_spinner_item, color1, color2, Type.PICS, emblemShape);

        final SmallFBSpinner cmbEmblem = (SmallFBSpinner)dialog.findViewById(R.id.spinnerEmblem);
        cmbEmblem.setAdapter(adEmblem);
        // The lower two digits select the emblem within the current shape.
        cmbEmblem.setSelection(currentEmblemType % 100);

        final EmblemViewAdapter adEmblemShapes = new EmblemViewAdapter(activity,
            android.R.layout.simple_spinner_item, "white", "gray", Type.SHAPES, 0);
        final SmallFBSpinner cmbEmblemForm = (SmallFBSpinner)dialog
            .findViewById(R.id.spinnerEmblemForm);
        cmbEmblemForm.setAdapter(adEmblemShapes);
        cmbEmblemForm.setSelection(emblemShape);
        // Changing the shape switches the emblem adapter to that shape's pictures.
        cmbEmblemForm.setOnSpinListener(new OnClickListener() {
            public void onClick(View v) {
                adEmblem.setShapeType(cmbEmblemForm.getSelection());
                // Shape 0 forces the emblem back to index 0 before the adapter is told to redraw.
                if (cmbEmblemForm.getSelection() == 0)
                    cmbEmblem.setSelection(0);
                adEmblem.notifyDataSetChanged();
                // force refresh by setting selection
                cmbEmblem.setSelection(cmbEmblem.getSelection());
            }
        });

        final SmallFBSpinner cmbColorTop = (SmallFBSpinner)dialog.findViewById(R.id.spinnerColorTop);
        cmbColorTop.setOnSpinListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner position is used directly as an index into Settings.COLORS. The
                // DressTopViewAdapter order must match that array, just as getPosition relies on
                // it when preselecting.
                adEmblem.setColor1(Settings.COLORS[cmbColorTop.getSelection()]);
                // force refresh by setting selection
                cmbEmblem.setSelection(cmbEmblem.getSelection());
                cmbEmblemForm.setSelection(cmbEmblemForm.getSelection());
            }

        });
        DressTopViewAdapter adDressTop = new DressTopViewAdapter(activity,
            android.R.layout.simple_spinner_item);
        cmbColorTop.setAdapter(adDressTop);
        cmbColorTop.setSelection(adDressTop.getPosition(activity.getTeam().get("color1")));

        final SmallFBSpinner cmbColorBottom = (SmallFBSpinner)dialog
            .findViewById(R.id.spinnerColorBottom);
        cmbColorBottom.setOnSpinListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner position indexes Settings.COLORS, so the DressBottomViewAdapter
                // order must match that array.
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
                listener.onChangeKit(Settings.COLORS[cmbColorTop.getSelection()],
                    Settings.COLORS[cmbColorBottom.getSelection()],
                    cmbEmblemForm.getSelection() * 100 + cmbEmblem.getSelection());
                try {
                    GUITools.playButtonAnim(activity, v);
                    dialog.dismiss();
                    // This runs only if dismiss did not throw. The listener has already been told
                    // of the new kit before this point.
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

    public static void showMascotMoraleDialog(final BaseKickitoutActivity activity,
        final InventoryEntity mascot) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_mascot_morale);
        GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
        ImageView image = (ImageView)dialog.findViewById(R.id.image);
        InventoryItemVisualizer visu = new InventoryItemVisualizer(activity, mascot);
        // Only the image view is filled. The other targets are passed as null.
        visu.fillWithInventoryEntity(null, image, null, null, null, false);
        dialog.findViewById(R.id.ButtonUse)
            .setOnClickListener(activity.createAnimatedClickListener(new Runnable() {
                @Override
                public void run() {
                    // Activation runs off the UI thread, and the dialog closes at once without
                    // waiting for its result.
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
        // The countdown reads the old progress before adding one and keeps rescheduling while that
        // old value is below 10. The dialog therefore closes on the eleventh tick, about 11 s
        // after showing. On that tick setProgress(11) is capped at the max of 10.
        pb.setMax(10);
        pb.setProgress(0);
        final Handler h = new Handler();
        // This runnable keeps posting itself even after the Use button has dismissed the dialog.
        // Its own dismiss call is wrapped so that the second dismiss only logs.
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
}
