/*
 * Offers feedback paths: a wiki page, payment, bug and suggestion forms, a help text and an email
 * chooser. All seven buttons share this activity as their click listener, and onClick switches
 * views by button id. Picking a form topic shows the form, hides the other topic buttons and sets
 * topic. Send posts the trimmed text with that topic from a background task inside a progress
 * dialog, then shows a confirmation that closes the activity. The blocked flag keeps a second send
 * from starting while one is in flight.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.MyBrowser;
import de.elvevio.android.transport.ConnectivityException;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseKickitoutActivity implements
        View.OnClickListener {

    private EditText et;
    /**
     * Set when a send starts and cleared in the finally block, whether the send succeeds or fails.
     */
    private boolean blocked = false;
    /**
     * Set only by the payment, bug and suggestion buttons; if none was chosen, the empty string is
     * sent.
     */
    private String topic = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        et = (EditText) findViewById(R.id.EditTextFeedback);

        // Help and form stay hidden until a button reveals them.
        vanishView(R.id.help);
        vanishView(R.id.form);

        prepareAndBindButton(R.id.ButtonPayment, this);
        prepareAndBindButton(R.id.ButtonBugreport, this);
        prepareAndBindButton(R.id.ButtonSuggestion, this);
        prepareAndBindButton(R.id.ButtonQuestion, this);
        prepareAndBindButton(R.id.ButtonWiki, this);
        prepareAndBindButton(R.id.ButtonEMail, this);
        prepareAndBindButton(R.id.ButtonSend, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showView(R.id.ButtonPayment);
        // Outside isKng mode the wiki is shown on every resume, which also hides the form again.
        if (!isKng()){
        	showWiki();
        } else {
        	// kick n goal shows no wiki, so hide it and its button
        	vanishView(R.id.wiki);
        	vanishView(R.id.ButtonWiki);
        }
    }

    @Override
    public void onClick(View view) {
        // The id checks are separate ifs, not else-ifs, but since the ids differ at most one
        // branch runs per click.
        GUITools.playButtonAnim(this, view);
        if (view.getId() == R.id.ButtonPayment) {
            vanishView(R.id.wiki);
            showView(R.id.form);
            vanishView(R.id.ButtonBugreport);
            vanishView(R.id.ButtonSuggestion);
            vanishView(R.id.ButtonQuestion);
            topic = "payment";
            // Only the payment topic pre-fills the text field, from an HTML string resource.
            et.setText(Html.fromHtml(getString(R.string.paymentfeedbacktemplate)));
        }

        if (view.getId() == R.id.ButtonBugreport) {
            vanishView(R.id.wiki);
            showView(R.id.form);
            vanishView(R.id.ButtonPayment);
            vanishView(R.id.ButtonSuggestion);
            vanishView(R.id.ButtonQuestion);
            topic = "bug";
            // Bug and suggestion show a warning dialog instead of a template and leave the text
            // field as it is.
            showWarningWarning();
        }
        if (view.getId() == R.id.ButtonSuggestion) {
            vanishView(R.id.wiki);
            showView(R.id.form);
            vanishView(R.id.ButtonPayment);
            vanishView(R.id.ButtonBugreport);
            vanishView(R.id.ButtonQuestion);
            topic = "suggestion";
            showWarningWarning();
        }
        if (view.getId() == R.id.ButtonWiki) {
            showWiki();
        }
        
        if (view.getId() == R.id.ButtonQuestion) {
            showHelp(getHelpText());
        }
        if (view.getId() == R.id.ButtonEMail) {
            startWritingEmail();
        }

        if (view.getId() == R.id.ButtonSend) {

            // Whitespace-only input trims to length 0 and returns without sending; for example "
            // " becomes "".
            final String what = et.getText().toString().trim();
            if (what.length() == 0)
                return;
            if (blocked)
                return;
            // Set on the click thread before any work is queued, so a quick second tap returns at
            // the check above.
            blocked = true;

            DialogTools.doWithProgressDialog(this, "sending...", new Runnable() {
                public void run() {

                    executeInBackground(new Runnable() {
                        public void run() {
                            try {

                                // Sends the login token, the text, the platform name "Android",
                                // the chosen topic and the app's client version code.
                                TeamCsvWebservice.getInstance().sendFeedback(
                                        LoginTokenProvider.get(), what,
                                        "Android", topic,
                                        KickItOutApplication.getInstance()
                                                .getClientVersionCode());

                                // This code runs in a background task, so the view changes are
                                // handed to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        et.setText("");
                                        DialogTools
                                                .showDialog(
                                                        FeedbackActivity.this,
                                                        R.string.feedback_sent,
                                                        R.drawable.menuicon_feedback,
                                                        new View.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    View v) {
                                                                // Dismissing the confirmation closes the feedback
                                                                // screen.
                                                                FeedbackActivity.this
                                                                        .finish();
                                                            }
                                                        });
                                    }
                                });

                            } catch (ConnectivityException e) {
                                // On connectivity failure the text is not cleared, so the user can
                                // press Send again.
                                showConnectivityWarningUsingHandler();
                                Log.e("KiO", "could not send feedback");
                            } finally {
                                blocked = false;
                            }
                        }
                    });
                }
            });

        }
    }

    private void startWritingEmail() {
        // Sends an email through a chooser. For a team named Lions with id 42 outside isKng mode,
        // the subject reads "Kick it out Feedback - Lions (42)".
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@studio.example", null));

        emailIntent
                .putExtra(
                        Intent.EXTRA_SUBJECT,
                        (isKng() ? "Kick n goal" : "Kick it out") + " Feedback - "
                                + getTeam().getName() + " ("
                                + getTeam().getId() + ")");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(emailIntent, null));
    }

    /**
     * Shows the wiki and hides the form. The WebView gets a MyBrowser client and JavaScript before
     * the page is loaded.
     */
    public void showWiki() {
    	
        showView(R.id.wiki);
       
        vanishView(R.id.form);
        WebView webView = (WebView) findViewById(R.id.wiki);
        webView.setWebViewClient(new MyBrowser());
        webView.getSettings().setJavaScriptEnabled(true);
        
        String wikiLanguage ="";
        if ("de".equals(KickItOutApplication.getInstance().getLanguage())){
        	wikiLanguage = "";
        }
        String url ="http://wiki.example/";
        webView.loadUrl(Uri.parse(url).toString());
    }

    private void showWarningWarning() {
        DialogTools.showDialog(this, R.string.warn_warn,
                R.drawable.smiley_thinking);
    }
    
    /**
     * Builds a Team from a parameter map holding only the two colours.
     */
    private Team createDummyTeam(String color1,String color2){
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("color1", color1);
    	params.put("color2", color2);
    	return new Team(params);
    }
    
    /**
     * Builds a Player from a parameter map with fixed country code, age and quality and the given
     * look value.
     */
    private Player createDummyPlayer(int look){
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("countryCode", "de");
    	params.put("look", Integer.toString(look));
    	params.put("age", "29");
    	params.put("quality", "99");
    	return new Player(params);
    }
}
