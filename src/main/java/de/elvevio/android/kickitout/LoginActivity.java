/*
 * Login screen with two actions: logging in with team name and password, and asking for a password
 * to be resent for a team name. The orientation is locked to landscape on tablets and portrait
 * elsewhere. Both actions run their server call under a progress dialog and post the result back
 * to the UI thread; a valid login stores the token and replaces this screen with the main
 * activity.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.elvevio.android.kickitout.game.GameManager;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

public class LoginActivity extends BaseKickitoutActivity implements View.OnClickListener {
	/**
	 * Created on the UI thread, so the login result posted to it is handled there.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}
		hideView(R.id.menu);
		GUITools.setTypeface((TextView) findViewById(R.id.TextViewLoginHeader), getAssets());
		((Button) findViewById(R.id.ButtonLogin)).setOnClickListener(new AnimatedButtonListener(this,this));
		((Button) findViewById(R.id.ButtonSend)).setOnClickListener(new AnimatedButtonListener(this,this));

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ButtonLogin) {
			doLogin();
		}
		if (v.getId() == R.id.ButtonSend) {
			doResend();
		}

	}

	private void doLogin() {
		final EditText teamName = (EditText) findViewById(R.id.EditTextTeamName);
		final EditText password = (EditText) findViewById(R.id.EditTextPassword);
		DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), new Runnable() {

			@Override
			public void run() {
				// The team name is trimmed but the password is sent exactly as typed.
				final String loginResult = GameManager.login(LoginActivity.this, teamName.getText().toString().trim(), password.getText().toString());
				handler.post(new Runnable() {

					@Override
					public void run() {
						// A reply counts as a token only if it is non-null, not "" or "null", does
						// not start with "error", and its trimmed length equals
						// LOGIN_TOKEN_LENGTH; any other reply shows the problem text.
						if (loginResult != null && !loginResult.equals("") && !loginResult.equals("null") && !loginResult.startsWith("error") && loginResult.trim().length() == KickItOutApplication.LOGIN_TOKEN_LENGTH) {
							// Old team data is cleared before the new token is stored, both
							// globally and for the career scenario; finish removes this screen so
							// going back does not return to it.
							clearInternalTeamData();
							LoginTokenProvider.saveLoginToken(loginResult);
							saveTokenForScenario("career", loginResult);
							setBooleanSetting("SHOW_TUTORIAL", false);
							startActivity(new Intent(LoginActivity.this, KickitoutActivity.class));
							finish();
						} else {
							fillTextView(R.id.TextViewLoginResult, getString(R.string.problem));
						}
					}
				});
			}
		});

	}

	private void doResend() {
		final String teamName = ((EditText) findViewById(R.id.EditTextTeamName2)).getText().toString();
		DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), new Runnable() {

			@Override
			public void run() {
				try {
					// A ConnectivityException skips the result text and shows the connectivity
					// warning instead.
					final boolean res = resendPassword(teamName);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (res) {
								fillTextView(R.id.TextViewLoginResult, getString(R.string.passwordSent));
							} else {
								fillTextView(R.id.TextViewLoginResult, getString(R.string.passwordNotSent));
							}
						}
					});
				} catch (ConnectivityException e) {
					showConnectivityWarningUsingHandler();
				}
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// the menu key is consumed here
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
