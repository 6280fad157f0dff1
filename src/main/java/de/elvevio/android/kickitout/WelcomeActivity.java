package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.elvevio.android.kickitout.game.GenericTeamNameGenerator;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.Arrays;

public class WelcomeActivity extends BaseKickitoutActivity {

    /**
     * Created together with the activity on the main thread, so anything posted here runs on the
     * main thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);

        // Only a tablet where isKng() is false gets landscape; phones and tablets where isKng()
        // holds are locked to portrait.
        if (isTablet() && !isKng())
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Both the login and the send-password buttons open LoginActivity.
        this.bindAnimatedButton(R.id.ButtonLogin, LoginActivity.class);
        this.bindAnimatedButton(R.id.ButtonSendPasswort, LoginActivity.class);
        this.bindAnimatedButton(R.id.ButtonRegister, RegisterActivity.class);

        // These two buttons run code in this activity instead of opening another screen.
        this.bindAnimatedButton(R.id.ButtonAutoRegister, ()->doAutoRegistration());
        this.bindAnimatedButton(R.id.ButtonCredits, ()->showCredits());

        TextView tv = (TextView) findViewById(R.id.TextViewCopyright);
        tv.setText(Html.fromHtml(getString(R.string.copyright)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        fillTextView(R.id.TextViewVersionInfo, KickItOutApplication.getInstance().getClientVersionName());

        // Written on every creation of this screen, so the setting is true once the welcome screen
        // has been shown.
        setBooleanSetting("TOP_CORNER_NAVIGATION", true);

        // The horizontal starters list is looked up and filled only when isKng() holds.
        if (isKng()) {
            RecyclerView r = (RecyclerView)findViewById(R.id.starters);
            r.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            r.setAdapter(new StartersAdapter(this));
        }
    }

    private void showCredits() {
        DialogTools.showCreditsDialog(this);
    }

    private void doAutoRegistration() {
        // Each UI step inside the runnable goes through handler.post or runOnUiThread, so the body
        // does not depend on running on the main thread.
        DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), new Runnable() {

            public void run() {
                try {
                    // The country comes from the device locale, lowercased; a code not in
                    // Settings.COUNTRIES falls back to "de", so a locale country of "xx" registers
                    // as "de".
                    String countryCode = getResources().getConfiguration().locale.getCountry().toLowerCase();
                    if (Arrays.asList(Settings.COUNTRIES).indexOf(countryCode) < 0)
                        countryCode = "de";

                    String languageCode = getResources().getConfiguration().locale.getLanguage().toLowerCase();

                    String colorFirst = GUITools.randomColor();
                    String colorSecond = GUITools.randomColor();
                    String androidId = KickItOutApplication.getInstance().getAndroidId();

                    // The German name generator is used only when the resolved country is "de",
                    // which includes the fallback case above.
                    String name = "de".equalsIgnoreCase(countryCode) ? (new GermanTeamNameGenerator()).generate() : new GenericTeamNameGenerator().generate();

                    // Only the name, the colours, the country, the language and the device id
                    // vary; the remaining arguments are passed as fixed values.
                    String response = TeamCsvWebservice.getInstance().registerTeam(name, colorFirst,colorSecond, countryCode,languageCode, androidId,"", 4,"","");
                    // Any reply that is null, blank, starts with "error" or, other than
                    // "TOOMANYTEAMS", is not exactly 24 characters after trimming sends the user
                    // to manual registration.
                    if (response == null || response.trim().length() == 0 || response.toLowerCase().startsWith("error") || (response.trim().length() != KickItOutApplication.LOGIN_TOKEN_LENGTH && !"TOOMANYTEAMS".equals(response.trim()))) {
                        TextUtils.SimpleStringSplitter x = new TextUtils.SimpleStringSplitter(':');
                        if (response != null) {
                            x.setString(response);
                            if (x.hasNext())
                                x.next();
                            if (x.hasNext())
                                x.next().toLowerCase();
                        }

                        // gotoDetailRegistration posts its own work to the handler, so it can be
                        // called straight from this thread.
                        gotoDetailRegistration();
                        return;
                    } else if ("TOOMANYTEAMS".equals(response.trim())) {
                        WelcomeActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                DialogTools.showWarning(WelcomeActivity.this, getString(R.string.registration_error_too_many_teams));
                                gotoDetailRegistration();
                            }
                        });
                        return;
                    } else {
                        // The token is stored before navigation is posted, so it is already saved
                        // when the game screen starts.
                        LoginTokenProvider.saveLoginToken(response);
                        final String teamName = name;
                        handler.post(() -> {
                            trackRegistration(teamName);

                            Intent intent = new Intent(WelcomeActivity.this, KickitoutActivity.class);
                            intent.putExtra("FIRST_START", true);
                            startActivity(intent);
                            // Finishing removes the welcome screen, so Back from the game does not
                            // return here.
                            finish();
                        });

                    }

                } catch (Exception e) {
                    // Any exception, network failures included, is logged, a connectivity warning
                    // is shown and the user falls back to manual registration.
                    Log.e("register", "Register exception", e);
                    showConnectivityWarningUsingHandler();
                    gotoDetailRegistration();
                }
            }
        });
    }

    /**
     * Runs through the handler so background callers can use it; finish() takes the welcome screen
     * off the back stack.
     */
    private void gotoDetailRegistration() {
        handler.post(() -> {

                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);

                finish();
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed so no options menu opens; all other keys keep their default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // disable option menu
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
