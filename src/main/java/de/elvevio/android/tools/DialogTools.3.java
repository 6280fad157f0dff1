package de.elvevio.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.BeforeMatchActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.ParticleView;
import de.elvevio.android.transport.ConnectivityException;

public class DialogTools {

	/**
	 * Holds the player for the last success sound started here.
	 */
	private static MediaPlayer mediaPlayer;
	/**
	 * Theme resource passed to most dialogs built in this class.
	 */
	public static int DLG_THEME;
	/**
	 * Set only while the inviting side's waiting dialog is showing, so
	 * closeBuddyFriendlyInvitationDialog can close it from elsewhere.
	 */
	private static Dialog dlgBuddyInvitation;

	// ########################## ICON TEXT DIALOGS ######################
	public static void showDialog(final Activity context, String text, int icon, final View.OnClickListener continueRunnable) {
		final Dialog searchDialog = new KioDialog(context, DLG_THEME);
		searchDialog.setContentView(R.layout.dlg_text_and_icon);
		// Touching outside closes the dialog without calling continueRunnable; only the OK button
		// runs it.
		searchDialog.setCanceledOnTouchOutside(true);

		TextView dialogText = (TextView) searchDialog.findViewById(R.id.text);
		dialogText.setText(Html.fromHtml(text));
		GUITools.setTypefaceRegular(dialogText, context.getAssets());

		ImageView dialogIcon = (ImageView) searchDialog.findViewById(R.id.dialogIcon);
		// An icon id of 0 means no icon: the image view is removed from the layout rather than
		// left empty.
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
				// The dialog is dismissed before continueRunnable runs, and a null
				// continueRunnable just closes the dialog. The listener receives the OK button as
				// its view.
				if (continueRunnable != null) {
					continueRunnable.onClick(v);
				}
			}
		});
		// A failure to show is swallowed, so the caller gets no signal that the dialog never
		// appeared.
		try {
			searchDialog.show();
		} catch (Exception e) {

		}
	}

	public static void showDialogWithWildcard(final Activity context, int text, int icon, int wildcardInt, String wildcardString) {
		final Dialog searchDialog = new KioDialog(context, DLG_THEME);
		searchDialog.setContentView(R.layout.dlg_text_and_icon);
		searchDialog.setCanceledOnTouchOutside(true);
		TextView dialogText = (TextView) searchDialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(dialogText, context.getAssets());

		// "$1" becomes wildcardInt and "$2" becomes wildcardString; e.g. "Won $1 matches as $2"
		// with 3 and "FC" gives "Won 3 matches as FC". String.replace throws on a null
		// wildcardString.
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
		final Dialog searchDialog = new KioDialog(context, DLG_THEME);
		searchDialog.setContentView(R.layout.dlg_tutorial);
		searchDialog.setCanceledOnTouchOutside(true);

		TextView dialogText = (TextView) searchDialog.findViewById(R.id.text);

		// A positive text is taken as a string resource id; otherwise textString is shown as
		// given.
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
		final Dialog dlgCredits = new KioDialog(context, DLG_THEME);
		dlgCredits.setContentView(R.layout.dlg_credits);
		dlgCredits.setCanceledOnTouchOutside(true);

		ParticleView pv = (ParticleView) dlgCredits.findViewById(R.id.particles);
		int color1 = new RGB(context.getTeam().get("color1")).toInt();
		// Forces the top byte (alpha) to 0xFF so the particle colour is fully opaque whatever
		// toInt leaves there, e.g. 0x00FF8800 becomes 0xFFFF8800.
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
		// "$l" in the level_up string is replaced by the level number.
		dialogText.setText(context.getText(R.string.level_up).toString().replace("$l", Integer.toString(level)));
		ProgressBar bar = (ProgressBar) dlg.findViewById(R.id.LevelupProgress);
		// Progress and max are both 100, so the bar is always shown full.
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

		// The sound starts after the dialog is shown; the static field keeps only the most
		// recently created player.
		if (context.withSound()) {
			mediaPlayer = MediaPlayer.create(context, R.raw.success);
			mediaPlayer.start();
		}

	}

	// ########################## PROGRESS DIALOG ######################
	public static void doWithProgressDialog(final BaseKickitoutActivity context, final String textString, final Runnable r) {
		final Handler handler = new Handler();
		Dialog d = createProgressDialog(context, textString);
		executeInBackgroundWithDialog(context,d, r);
	}

	public static void executeInBackgroundWithDialog(final BaseKickitoutActivity context,final Dialog d, final Runnable r) {
		// The Handler binds to the calling thread's Looper, so this method must be called from a
		// thread that has one (normally the UI thread); the dismiss below then runs on that
		// thread.
		final Handler handler = new Handler();

		try {
			d.show();
		} catch (Exception e) {
		}
		// r runs off the UI thread; the dismiss is posted back through the handler only once r has
		// returned.
		context.executeInBackground(() -> {
            r.run();
            handler.post(() -> {
                // Dismisses only while the dialog still has a window and window manager attached.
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
	 * Returns the dialog without showing it; the caller decides when to show it.
	 */
	public static Dialog createProgressDialog(final Activity context, final String text) {
		final Dialog searchDialog = new KioDialog(context, DLG_THEME);
		searchDialog.setContentView(R.layout.dlg_progressbar);
		searchDialog.setCanceledOnTouchOutside(true);
		TextView dialogText = (TextView) searchDialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(dialogText, context.getAssets());
		dialogText.setText(text);
		Animation fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		searchDialog.findViewById(R.id.layout_root).startAnimation(fadein);
		return searchDialog;
	}
	
	/**
	 * Returns the dialog without showing it; icon must be a drawable resource id.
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
	 * The field is not cleared here, so a repeated call dismisses the same dialog again.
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

	public static void showBuddyInvitation(final BaseKickitoutActivity context, final Team buddy, boolean toInviting) {
		final Dialog searchDialog = new Dialog(context, DLG_THEME);
		searchDialog.setContentView(R.layout.dlg_invite_buddy_to_friendly);

		TextView dialogText = (TextView) searchDialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(dialogText, context.getAssets());
		String messageTemplate = null;

		// The inviting side keeps a reference for closeBuddyFriendlyInvitationDialog; the invited
		// side clears any previous one.
		if (toInviting) {
			messageTemplate = context.getResources().getString(R.string.messageBuddyWaitingToAcceptInvitation);
			dlgBuddyInvitation = searchDialog;
		} else {
			messageTemplate = context.getResources().getString(R.string.messageBuddyFriendlyInvitation);
			dlgBuddyInvitation = null;
		}
		// "$n" in the chosen template is replaced by the buddy's team name.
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
				// The check uses the value read before this tick's increment, so the dialog is
				// dismissed on the tick that finds 30 already set: the 31st tick, about 31 seconds
				// after the first post.
				if (progress >= 30) {
					try {
						searchDialog.dismiss();
					} catch (Exception e) {
						Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
					}
				}
				// This reposts on every tick, whether or not the dialog has been dismissed above.
				handler.postDelayed(this, 1000l);
			}
		}, 1000l);

		Button buttonOk = ((Button) searchDialog.findViewById(R.id.ButtonOkay));
		// On the inviting side both buttons are hidden, so the dialog closes only through the
		// countdown or closeBuddyFriendlyInvitationDialog.
		buttonOk.setVisibility(toInviting ? View.GONE : View.VISIBLE);
		GUITools.setTypeface(buttonOk, context.getAssets());

		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(context, v);
				// Accepting requires exactly 11 players in the current setup; any other count only
				// shows a warning.
				if (MyPlayersHolder.getInstance().countSetupPlayers() != 11) {
					showWarning(context, context.getString(R.string.notElevenPlayer));
				} else {
					doWithProgressDialog(context, context.getString(R.string.waitforserver), new Runnable() {
						@Override
						public void run() {
							// Runs in the background under a progress dialog: registration
							// finishes before the invitation dialog is closed and
							// BeforeMatchActivity is started.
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
				// The denial is sent before dismissing; if sending throws, the dialog stays open
				// and the error is only logged.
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

				// The team name is lower-cased before login, the password is passed exactly as
				// typed.
				context.doLogin(teamnameView.getText().toString().toLowerCase(), pwView.getText().toString());
				searchDialog.dismiss();
			}
		}));
		Button buttonSend = ((Button) searchDialog.findViewById(R.id.ButtonSend));
		buttonSend.setOnClickListener(new AnimatedButtonListener(context, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText teamnameView = ((EditText) searchDialog.findViewById(R.id.EditTextTeamName2));
				// The team name is read before the dialog is dismissed, and the background task
				// uses only this copy.
				final String teamname = teamnameView.getText().toString();
				searchDialog.dismiss();
				context.executeInBackground(new Runnable() {

					@Override
					public void run() {
						try {
							// A ConnectivityException skips the toast entirely; the result toast
							// is posted to the UI thread.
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

		// Suggestions arrive as a single comma-separated string.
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
			// t counts views already added, so the loop stops after the 7th suggestion: at most 7
			// are listed.
			if (t > 6) {
				break;
			}
		}

		try {
			dlg.show();
		} catch (Exception e) {

		}
	}

	public static void showChallengeSuccessDialog(BaseKickitoutActivity context, String text) {
		// The highlighted text is wrapped in a font tag, which showSuccessDialog renders through
		// Html.fromHtml.
		showSuccessDialog(context, context.getString(R.string.challengeCompleted) + " " + GUITools.addFontTagHighlight(text), R.drawable.challenge);
	}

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
		// text is treated as HTML, so markup in it is rendered and literal angle brackets are not
		// shown as typed.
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
		if (context.withSound()) {
			mediaPlayer = MediaPlayer.create(context, R.raw.success);
			mediaPlayer.start();
		}
		dlg.show();
	}

	/**
	 * After 3500 ms the root fades out and the dialog is dismissed when the animation ends;
	 * failures to animate or dismiss are ignored.
	 */
	private static void autoCloseDialog(final BaseKickitoutActivity context, final KioDialog dlg, final View root) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadeout);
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


}
