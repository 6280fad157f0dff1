package de.elvevio.android.tools;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.PlayerDetailActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.CountryImageViewAdapter;
import de.elvevio.android.kickitout.adapter.DressBottomViewAdapter;
import de.elvevio.android.kickitout.adapter.DressTopViewAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.adapter.SpecialistsAdapter;
import de.elvevio.android.kickitout.adapter.TransferListAdapter;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.view.ParticleView;
import de.elvevio.android.kickitout.view.QCircleView;
import de.elvevio.android.kickitout.view.SmallFBSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * GUI helper subroutines that consume whole dialog controls.
 *
 */

@SuppressWarnings("unchecked")
public class DialogTools {



	private static MediaPlayer mediaPlayer;
	private static Random rnd = new Random();
	/**
	 * This theme is used for every dialog built here, so it must be set before any of them is
	 * shown. Until then it is 0.
	 */
	public static int DLG_THEME;

	public static void showLevelDialog(final BaseKickitoutActivity activity) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_level_up);
		dialog.findViewById(R.id.layout_root).startAnimation(
				AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
		final TextView tv = (TextView) dialog
				.findViewById(androidx.room.R.id.text);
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
		// ProgressBar clamps progress to the max in effect when it is set. This works only because
		// the default max is already 100. If the max ever changes, set it before the progress.
		pb.setProgress(activity.getTeam().calcNextLevelProgress());
		pb.setMax(100);

		final Button loginButton = (Button) dialog
				.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(loginButton,activity.getAssets());
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				GUITools.playButtonAnim(activity, arg0);
				// A failing dismiss is logged and swallowed so that the click handler never
				// throws.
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

		TextView tv = (TextView) layoutRoot.findViewById(androidx.room.R.id.text);
		tv.setText(Html.fromHtml(message));

		ParticleView pf = (ParticleView) layoutRoot.findViewById(R.id.particles);
		// The OR with 0xff000000 forces full opacity onto the team color, whose int carries no
		// alpha.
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
		// The static field holds only the most recently created player. Each success dialog with
		// sound creates a new one.
		if (activity.withSound()) {
			mediaPlayer = MediaPlayer.create(activity,
					R.raw.success);
			mediaPlayer.start();
		}
		dialog.show();
		// Auto-close is set up after show so that it acts on a visible dialog.
		DialogTools.autoCloseDialog(activity, dialog, layoutRoot);
	}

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
			// The order of these checks matters because each branch only tests a lower bound.
			// Health 100 is ok, 95–99 is high, 81–94 is medium, 30–80 is critical, and anything
			// below 30 shows the injury icon.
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
		// Effective strength is (q + formbonus) scaled by health percent, rounded. For example
		// q=80, formbonus=5, health=90 gives 85*90*0.01 = 76.5, which rounds to 77. The form bonus
		// is added here whether or not the player is superstitious.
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

	public static void showPlayerSpecialistInfo(final BaseKickitoutActivity activity,
			Player player, Team team, ImageView portrait) {
		final KioDialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_player_specialist);
		final View layoutRoot = dialog.findViewById(R.id.layout_root);
		layoutRoot.startAnimation(AnimationUtils.loadAnimation(activity,
				android.R.anim.fade_in));
		((ImageView)layoutRoot.findViewById(R.id.face)).setImageDrawable(portrait.getDrawable());

		// The no-argument Handler binds to the calling thread's Looper, so this method must run on
		// a thread that has one, such as the UI thread.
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



	public static void showSurveyInvitation(final BaseKickitoutActivity activity){
		showYesNoDialog(activity, "Bitte nimm an einer kleinen Umfrage teil und bewerte das Spiel, um uns bei der Weiterentwicklung zu helfen! Vielen Dank im Voraus!", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.showUrl("https://kwiksurveys.com/s/dKAUPSnn");
			}
		},null);
	}

	public static void showChooseSpecialistDialog(final BaseKickitoutActivity activity,long playerId, final OnStringChangeListener listener){
		Player player = activity.getPlayer(playerId);
		final List<String> specialists = new ArrayList<>();
		// Entries are matched to the player's position by prefix. The part after the first '/'
		// becomes the specialist name. An entry without '/' is kept whole because indexOf gives
		// -1. If no entry matches, the list stays empty.
		for (String pos:Settings.SPECIALIST_POSITIONS) {
			if (pos.startsWith(player.getPlayerPosition())) {
				specialists.add(pos.substring(pos.indexOf('/')+1));
			}
		}

		final KioDialog dlg = new KioDialog(activity, DLG_THEME);
		dlg.setContentView(R.layout.dlg_choose_specialist);
		ListView lv = ((ListView)dlg.findViewById(R.id.list));
		lv.setAdapter(new SpecialistsAdapter(activity,R.layout.specialist_row,specialists));
		lv.setOnItemClickListener((adapterView, view1, i, l) -> {
			// The chosen name is reported before the dialog is dismissed, and it is reported even
			// if the dismiss fails.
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

	public static boolean showLastDayOfSeasonNextDayDialog(final BaseKickitoutActivity activity, Runnable runnable){
		// When the current day is not the last day of the season, nothing is shown.
		if (!KngCalendar.getInstance().isLastDayOfSeason(activity.getTeam().getDay())) return false;
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_next_day);
		dialog.findViewById(R.id.ButtonOkay).setOnClickListener(v -> {
			if(dialog != null){
				dialog.dismiss();
			}
			// The runnable runs only when OK is pressed, after the dialog has been dismissed.
			runnable.run();
		});
		dialog.show();
		return false;
	}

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
		// After a purchase, the scout list dialog closes.
		adapter.setAfterBuyListener(v -> dlg.dismiss());
		adapter.setDetailClickListener(v -> {
			if (dlg != null) dlg.dismiss();
			// The adapter's detail view carries the Player under TAGKEY_PLAYER. The auction factor
			// is passed along with the id.
			Player pl = (Player)v.getTag(R.id.TAGKEY_PLAYER);
			Intent intent = new Intent(activity, PlayerDetailActivity.class);
			intent.setAction(PlayerDetailActivity.PlayerDetailMode.PLM_FOREIGN_PLAYER.name());
			intent.putExtra("playerId", pl.getId());
			intent.putExtra("playerAuctionFactor", pl.getAuctionFactor());
			activity.startActivity(intent);
		});
		lvPlayers.setAdapter(adapter);

		// Scout offers are loaded off the UI thread, so the list starts empty and fills in later.
		// The adapter is only touched on the UI thread.
		activity.executeInBackground(() -> {
			List<Player> list = activity.getScoutOffers(ie.getId());
			activity.runOnUiThread(() -> adapter.setMasterTransferlistPart(list));
		});

		dlg.show();
	}

	public static void showStartScenarioDialog(final BaseKickitoutActivity activity, final Scenario scenario, boolean scenarioEnabled, boolean twisted){
		final KioDialog dlgStart = new KioDialog(activity, DLG_THEME);
		dlgStart.setContentView(R.layout.dlg_start_scenario);
		dlgStart.findViewById(R.id.close).setOnClickListener(v -> {
			if (dlgStart != null) {
				dlgStart.dismiss();
			}
		});

		Window dlgWindow = dlgStart.getWindow();
		// The keyboard stays hidden when the dialog opens, even though it contains a text field.
		dlgWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// In twisted mode the start form is removed from the layout entirely.
		if (twisted)
			dlgStart.findViewById(R.id.startForm).setVisibility(View.GONE);
		((ImageView)dlgStart.findViewById(R.id.scenarioImage)).setImageResource(scenario.getBgResId());
		((TextView)dlgStart.findViewById(androidx.room.R.id.title)).setText(scenario.getStrResId());
		((TextView)dlgStart.findViewById(R.id.scenarioDescr)).setText(activity.getString("scenario_"+scenario.getId()+"_descr") + " \u00b7 Highscore: "+activity.getScenarioScore(scenario.getId()));

		if (!scenario.allowsColorsChoice()){
			// INVISIBLE hides the color choice but still reserves its space, so the layout does
			// not shift.
			dlgStart.findViewById(R.id.ChooseColors).setVisibility(View.INVISIBLE);
		} else {
			SmallFBSpinner spinnerColorTop = (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerColorTop);
			spinnerColorTop
			        .setAdapter(new DressTopViewAdapter(activity, android.R.layout.simple_spinner_item));
			// The initial dress colors are chosen at random from [0, count). nextInt throws if the
			// adapter is empty.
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
		// The country is preselected from the device locale, lowercased to match the adapter's
		// entries. If the country is not in the list, the spinner keeps its default selection.
		final String lan = activity.getResources().getConfiguration().locale.getCountry().toLowerCase();
		final int idx = Arrays.asList(civaCountry.getCountries()).indexOf(lan);
		if (idx>=0) spinnerCountry.setSelection(idx);

		// The country spinner is still filled and preselected even when it is hidden.
		if (!scenario.allowsCountryChoice()){
			dlgStart.findViewById(R.id.TextViewCountry).setVisibility(View.INVISIBLE);
			dlgStart.findViewById(R.id.spinnerCountry).setVisibility(View.INVISIBLE);
		}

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
		if (!scenarioEnabled){
			String[] levels = activity.getResources().getStringArray(R.array.scenario_levels);
			// A disabled start button on the last level shows that level's label. A disabled
			// button on any lower level shows the hint to finish an easier scenario first.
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
			// The name must have at least 8 characters after disallowed characters are removed and
			// surrounding spaces are trimmed. Otherwise a warning is shown and the dialog stays
			// open.
			if (teamName.length() < 8) {
				showWarning(activity,activity.getResources().getString(
				        R.string.warn_minletters));
				return;
			}
			SmallFBSpinner sc = (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerColorTop);
			// The spinner selection is used directly as an index into Settings.COLORS, so the
			// dress adapters must list colors in the same order as that array.
			final String sColor1 = Settings.COLORS[sc.getSelection()];
			sc = (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerColorBottom);
			final String sColor2 = Settings.COLORS[sc.getSelection()];

			sc= (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerCountry);
			final String sCountry = Settings.COUNTRIES[sc.getSelection()];

			sc= (SmallFBSpinner) dlgStart.findViewById(R.id.spinnerDifficulty);
			// The difficulty index follows the order of the string ids set above: 0 is easy, 1 is
			// intermediate and 2 is hard.
			final int difficulty = sc.getSelection();

			// The button is disabled before registering so that a second tap cannot send a second
			// registration. The button and the name field are handed to tryToRegister.
			btnStart.setEnabled(false);

			activity.tryToRegister(btnStart, et, teamName, sColor1,sColor2, sCountry, difficulty, "", scenario.getId(),KickItOutApplication.getInstance().getAndroidId(),LoginTokenProvider.get());
			dlgStart.dismiss();
		});

		dlgStart.show();
	}

	public static void showScenarioSuccessDialog(final BaseKickitoutActivity activity, int scenarioListPos){
		final Dialog d = new KioDialog(activity, DLG_THEME);
		d.setContentView(R.layout.dlg_scenario_success);
		// Tapping outside closes this dialog without calling startOver.
		d.setCanceledOnTouchOutside(true);

		ParticleView pf = (ParticleView) d.findViewById(R.id.particles);
		pf.setColor1(0xff000000 | new RGB(activity.getTeam().get("color1")).toInt());
		pf.setColor2(0xff000000 | new RGB(activity.getTeam().get("color2")).toInt());
		pf.confetti();

		TextView tvTitle = (TextView)d.findViewById(androidx.room.R.id.text);
		GUITools.setTypefaceRegular(tvTitle, activity.getAssets());
		tvTitle.setText(activity.getString(R.string.scenario_success).replace("$n", Integer.toString(scenarioListPos)));

		d.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

		final Button loginButton = (Button) d.findViewById(R.id.ButtonOkay);
		loginButton.setOnClickListener(activity.createAnimatedClickListener(() -> {
			try {
				// startOver runs before dismiss. If it throws, the dialog stays open and the
				// exception is only logged.
				activity.startOver();
				d.dismiss();
			} catch (Exception e) {
				Log.w("DialogTools",
					"Exception during progress searchDialog: "
						+ e.getLocalizedMessage());
			}
		}));

		// Any failure to show the dialog is silently ignored.
		try {
			d.show();
		} catch (Exception e){

		}
	}


}
