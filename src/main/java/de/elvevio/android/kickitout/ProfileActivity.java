/*
 * Shows and edits the account and device settings of the current team. onCreate wires the
 * password, chat username and birthday buttons, each of which calls the server off the UI thread
 * and posts its result back through handler. onResume sets every checkbox from its stored setting
 * before attaching this activity as the listener, and onCheckedChanged writes each change back to
 * its setting. update fetches the chat username, email, the count of teams on this device and the
 * owned extensions. updateUI then fills the views from those fields and decides which account
 * controls are visible.
 */
package de.elvevio.android.kickitout;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FontManager;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.TutorialManager;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Calendar;
import java.util.List;

public class ProfileActivity extends BaseKickitoutActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Filled by update from server team settings and copied into the edit fields by updateUI; they
     * stay null if the first fetch fails.
     */
    private String email, kikUsername;
    private List<Extension> yourExtensions;
    private EditText edEmail, edKikUsername;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity; background results reach the views through it.
     */
    private Handler handler = new Handler();
    /**
     * Stays 0 until update succeeds, so a failed fetch shows a count of zero and passes the
     * start-over threshold check in updateUI.
     */
    private int teamsOnDevice = 0;

    // ////////////
    // lifecycle
    // ////////////

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        // The email block starts hidden, and updateUI shows it again depending on the team type.
        vanishView(R.id.profile_email);

        final Button buttonLogin = (Button) findViewById(R.id.ButtonLogin);
        GUITools.setTypeface(buttonLogin, getAssets());
        buttonLogin.setOnClickListener(v -> {
            GUITools.playButtonAnim(getBaseContext(), v);
            // The button stays disabled until the delayed post re-enables it, so the request
            // cannot be sent twice at the same time.
            buttonLogin.setEnabled(false);
            DialogTools.doWithProgressDialog(ProfileActivity.this,
                    getResources().getString(R.string.waitforserver), () -> {
                        // doSendPassword returns false for an empty email field or a connectivity
                        // failure, and both cases show the "not sent" text.
                        boolean success = doSendPassword();
                        // Applies the result 200 ms later on the handler's thread, re-enabling the
                        // button and showing the success or failure text.
                        handler.postDelayed(() -> {
                            buttonLogin.setEnabled(true);
                            ((TextView) findViewById(R.id.TextViewAccountResult))
                                    .setText(success ? R.string.passwordSent : R.string.passwordNotSent);
                        }, 200);
                    });
        });

        edEmail = (EditText) findViewById(R.id.EditTextEmail);
        edKikUsername = (EditText) findViewById(R.id.EditTextKik);

        final Button buttonSaveKik = (Button) findViewById(R.id.ButtonSaveKik);
        buttonSaveKik.setOnClickListener(createAnimatedClickListener(() -> {
            buttonSaveKik.setEnabled(false);
            DialogTools.doWithProgressDialog(ProfileActivity.this,
                    getResources().getString(R.string.waitforserver), () -> {
                        // Sends the edited chat username as a team setting; success closes the
                        // whole screen, and failure leaves it open with the problem text.
                        final boolean success = saveTeamSetting("kikUsername", edKikUsername.getText()
                                .toString());
                        handler.post(() -> {
                            buttonSaveKik.setEnabled(true);
                            if (success) {
                                finish();
                            } else {
                                ((TextView) findViewById(R.id.TextViewAccountResult))
                                        .setText(getResources().getText(R.string.problem));
                            }
                        });
                    });
        }));

        final Button enterBirthday = (Button) findViewById(R.id.ButtonEnterBirthday);
        // Once a birthday has been saved successfully, the button is disabled on later visits.
        if (getBooleanSetting("ENTERED_BIRTHDAY")) {
            enterBirthday.setEnabled(false);
        }
        enterBirthday.setOnClickListener(v -> {
            // The picker opens at 1970, month 0, day 1; DatePickerDialog and Calendar both count
            // months from 0, so this is January 1st.
            final DatePickerDialog pickerDialog = new DatePickerDialog(ProfileActivity.this,
                    R.style.KiODlgTheme, (view, year, monthOfYear, dayOfMonth) -> {
                        executeInBackground(() -> {
                            Calendar c = Calendar.getInstance();
                            // Calendar.set changes only the date fields, so the saved timestamp
                            // keeps the current time of day in the device's time zone.
                            c.set(year, monthOfYear, dayOfMonth);
                            try {
                                // The birthday is sent as epoch milliseconds in decimal text.
                                String success = TeamCsvWebservice.getInstance().saveTeamSetting(
                                        LoginTokenProvider.get(), "birthday",
                                        Long.toString(c.getTime().getTime()));

                                // Only an "ok" reply, ignoring case, stores ENTERED_BIRTHDAY,
                                // shows a toast and refreshes; any other reply is dropped without
                                // feedback.
                                if("ok".equalsIgnoreCase(success)) {
                                    handler.post(() -> {
                                        setBooleanSetting("ENTERED_BIRTHDAY", true);
                                        Toast.makeText(ProfileActivity.this, R.string.okay, Toast.LENGTH_SHORT).show();
                                        updateAsync();
                                    });
                                }
                            } catch (ConnectivityException ce) {
                                showConnectivityWarningUsingHandler();
                            }
                        });
                    }, 1970, 0, 1);
            pickerDialog.setTitle(R.string.enter_birthday);
            pickerDialog.show();
        });

        // The start-over button starts hidden, and updateUI decides whether to show it after the
        // device team count is known.
        vanishView(R.id.ButtonStartOver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each checkbox gets its stored value before the listener is attached, so the first
        // onResume does not send the loaded value back through onCheckedChanged.
        final CheckBox checkboxSound = (CheckBox) findViewById(R.id.CheckBoxSound);
        checkboxSound.setChecked(withSound());
        checkboxSound.setOnCheckedChangeListener(this);

        final CheckBox checkboxFinish = (CheckBox) findViewById(R.id.CheckBoxFinish);
        checkboxFinish.setChecked(getBooleanSetting("CONTINUE_SERVICE_ON_FINISH"));
        checkboxFinish.setOnCheckedChangeListener(this);

        final CheckBox checkboxVibrate = (CheckBox) findViewById(R.id.CheckBoxVibrate);
        // Vibration defaults to on when the setting has never been stored; the other settings here
        // default to off.
        checkboxVibrate.setChecked(getBooleanSetting("VIBRATE_BEFORE_MATCH", true));
        checkboxVibrate.setOnCheckedChangeListener(this);

        final CheckBox checkboxCrashreports = (CheckBox) findViewById(R.id.CheckBoxCrashreports);
        checkboxCrashreports.setChecked(getBooleanSetting("SEND_CRASH_REPORTS"));
        checkboxCrashreports.setOnCheckedChangeListener(this);

        final CheckBox checkboxRestartTutorial = (CheckBox) findViewById(R.id.CheckBoxRestartTutorial);
        // The restart-tutorial row exists only in debug builds, and its box is never preset, so
        // checking it always means a fresh reset request.
        if (KickItOutApplication.getInstance().isDebugVersion()) {
            checkboxRestartTutorial.setOnCheckedChangeListener(this);
        } else {
            vanishView(R.id.LinearLayoutRestartTutorial);
        }
        vanishView(R.id.ButtonSendLog);

        // These four settings are read from the "KickItOutPrefs" shared preferences file directly,
        // while onCheckedChanged stores them with setBooleanSetting.
        final SharedPreferences prefs = getSharedPreferences("KickItOutPrefs", MODE_PRIVATE);
        final CheckBox checkboxTutorial = (CheckBox) findViewById(R.id.CheckBoxShowTutorial);
        checkboxTutorial.setChecked(prefs.getBoolean("SHOW_TUTORIAL", true));
        checkboxTutorial.setOnCheckedChangeListener(this);

        final CheckBox checkboxDesign = (CheckBox) findViewById(R.id.CheckBoxOldDesign);
        checkboxDesign.setChecked(prefs.getBoolean("DESIGN_KIO5", false));
        checkboxDesign.setOnCheckedChangeListener(this);

        final CheckBox checkboxHideAnalyses = (CheckBox) findViewById(R.id.CheckBoxHideAnalyses);
        checkboxHideAnalyses.setChecked(prefs.getBoolean("HIDE_ANALYSES", false));
        checkboxHideAnalyses.setOnCheckedChangeListener(this);

        final CheckBox checkboxModernMenu = (CheckBox) findViewById(R.id.CheckBoxModernMenu);
        checkboxModernMenu.setChecked(prefs.getBoolean("TOP_CORNER_NAVIGATION", false));
        checkboxModernMenu.setOnCheckedChangeListener(this);

    }

    @Override
    protected void update() {

        try {
            // The three server reads share one try block, so a ConnectivityException skips the
            // remaining ones and those fields keep their previous values.
            kikUsername = TeamCsvWebservice.getInstance().getTeamSetting(
                    LoginTokenProvider.get(), "kikUsername");
            email = TeamCsvWebservice.getInstance().getTeamSetting(LoginTokenProvider.get(), "email");

            teamsOnDevice = TeamCsvWebservice.getInstance().countTeamsRegisteredOnDevice();
        } catch (ConnectivityException ce) {
            showConnectivityWarningUsingHandler();
        }

        // Extensions are loaded outside the try block, so they are refreshed even when the team
        // settings could not be fetched.
        yourExtensions = getYourExtensions();
        super.update();
    }

    @Override
    protected void updateUI() {

        // The "$n" placeholder in the resource text is replaced with the count from update, for
        // example "3" when three teams are registered.
        fillTextView(R.id.TextViewTeamsOnDevice,
                getString(R.string.teams_on_device).replace("$n", Integer.toString(teamsOnDevice)));

        // Debug builds always show start over; other builds show it while teamsOnDevice is below
        // 9999, for example with 3 teams. A failed fetch leaves the count at 0, which also shows
        // it.
        if (KickItOutApplication.getInstance().isDebugVersion() || teamsOnDevice < 9999) {
            showView(R.id.ButtonStartOver);
            bindAnimatedButton(R.id.ButtonStartOver, () -> {
                DialogTools.showYesNoDialog(this, getString(R.string.start_over_warning),
                        new View.OnClickListener() {

                            public void onClick(final View v) {
                                ProfileActivity.this.startOver();
                            }
                        }, null);
            });
        } else {
            vanishView(R.id.ButtonStartOver);
        }

        // For isKng teams start over and the device count are always hidden, even after the check
        // above showed them, and the email block appears only for the "career" scenario. Other
        // teams always get the email block.
        if (isKng()) {
            vanishView(R.id.ButtonStartOver);
            vanishView(R.id.TextViewTeamsOnDevice);
            if("career".equals(getTeam().getScenario())) {
                showView(R.id.profile_email);
            }
        } else {
            showView(R.id.profile_email);
        }

        // AGB ////////////////////////////////////////////////////////////////////////////////////

        ((TextView) findViewById(R.id.TextViewAgbAcceptedDate)).setText(GUITools
                .formatDateTime(team.getAcceptedAgbDate(), getResources().getConfiguration().locale));

        // owned packs //////////////////////////////////////////////////////////////////////////////
        final ViewGroup packList = (ViewGroup) findViewById(R.id.packlist);
        // The pack list is cleared first, so calling updateUI again does not add duplicate tiles.
        packList.removeAllViews();
        BitmapDrawable unknownIcon = getBitmapDrawable("pack_unknown");
        for (Extension e : yourExtensions) {
            // Only extensions with ids below 900 get a tile; the others are skipped.
            if (e.getId() < 900) {
                View packTile = getLayoutInflater().inflate(R.layout.pack_tile_small, null);
                GUITools.setTypefaceByTag(packTile);
                ((TextView) packTile.findViewById(R.id.title)).setText(e.getName());
                // The icon is looked up by the name "pack_" plus the id, and a missing drawable
                // falls back to the unknown-pack icon; the amount shows as for example "3x".
                Drawable d = getDrawable("pack_" + e.getId());
                if (d == null) {
                    d = unknownIcon;
                }
                ((ImageView) packTile.findViewById(R.id.icon)).setImageDrawable(d);
                ((TextView) packTile.findViewById(R.id.amount)).setText(Integer.toString(e.getCount())
                        + "x");
                packList.addView(packTile);
            }
        }

        // references to team //////////////////////////////////////////////////////////////////////

        edKikUsername.setText(kikUsername);
        // Each updateUI overwrites both edit fields with the last fetched values, including any
        // unsaved text the user typed.
        edEmail.setText(email);
        ((TextView) findViewById(R.id.TextViewBonusCode)).setText(team.get("bonusCode"));

        // QR Code Support /////////////////////////////////////////////////////////////////////////

        if (Build.VERSION.SDK_INT >= 9) {
            // Encodes a buddy URI built from the team id as a code image, and leaves the image
            // view unchanged when generation returns null.
            final Bitmap barCode = generateBarCode("kio://buddy/" + getTeam().getId());
            if (barCode != null) {
                ((ImageView) findViewById(R.id.qrcode)).setImageBitmap(barCode);
            }
        }

        super.updateUI();
    }

    private boolean doSendPassword() {
        // Reads the email field again at send time rather than the email fetched in update, so the
        // typed address is what gets registered.
        final String emailAcct = ((EditText) findViewById(R.id.EditTextEmail)).getText().toString();
        if (!TextUtils.isEmpty(emailAcct)) {
            try {
                return registerEmailAddress(emailAcct);
            } catch (ConnectivityException ce) {
                showConnectivityWarningUsingHandler();
            }
        }
        // An empty field or a connectivity failure both end here as false, and the login button
        // handler shows "not sent" for either.
        return false;
    }


    /**
     * Each checkbox id is tested separately and maps to exactly one stored setting or action.
     */
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {

        if (button.getId() == R.id.CheckBoxSound) {
            setWithSound(isChecked);
        }

        if (button.getId() == R.id.CheckBoxVibrate) {
            setBooleanSetting("VIBRATE_BEFORE_MATCH", isChecked);
        }

        if (button.getId() == R.id.CheckBoxFinish) {
            setBooleanSetting("CONTINUE_SERVICE_ON_FINISH", isChecked);
        }

        if (button.getId() == R.id.CheckBoxCrashreports) {
            setBooleanSetting("SEND_CRASH_REPORTS", isChecked);
        }

        if (button.getId() == R.id.CheckBoxRestartTutorial) {
            // Only checking the box resets tutorial progress; unchecking it does nothing.
            if (isChecked) {
                TutorialManager.getInstance(this).resetProgress();
            }
        }

        if (button.getId() == R.id.CheckBoxShowTutorial) {
            setBooleanSetting("SHOW_TUTORIAL", isChecked);
        }

        // Switching the design stores the flag and then rebuilds the fonts for the chosen design.
        if (button.getId() == R.id.CheckBoxOldDesign) {
            setBooleanSetting("DESIGN_KIO5", isChecked);
            GUITools.resetFonts();
            FontManager.init(isChecked, getAssets());
            // The three static text colour values in GUITools are set to 0 together with the font
            // reset.
            GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT = 0;
            GUITools.KIO_TEXTCOLOR_INT = 0;
            GUITools.KIO_TEXTCOLOR_BUTTON_INT = 0;
        }

        if (button.getId() == R.id.CheckBoxHideAnalyses) {
            setBooleanSetting("HIDE_ANALYSES", isChecked);
        }

        if (button.getId() == R.id.CheckBoxModernMenu) {
            setBooleanSetting("TOP_CORNER_NAVIGATION", isChecked);
        }
    }

    /**
     * Only delegates to the base class; no request codes are handled here.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
