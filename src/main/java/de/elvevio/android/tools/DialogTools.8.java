package de.elvevio.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.PlayerDetailActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.adapter.ProspectsAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.ui.BuddyViewProvider;
import de.elvevio.android.kickitout.ui.OrganizeTournamentController;
import de.elvevio.android.kickitout.view.ArrowDrawable;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.view.ParticleView;
import java.util.Arrays;
import java.util.List;

public class DialogTools {
	/**
	 * Theme for every dialog built here. It is read at construction, so a change only affects
	 * later dialogs.
	 */
	public static int DLG_THEME;


	public static void showAchievementDialog(final BaseKickitoutActivity activity, String header, Drawable icon, String type, String desc, long value) {
		String playerIconUrlStr = Settings.IMG_WS_URL+ activity.getTeam().getId();
		
		// dialog
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);

		dialog.setContentView(R.layout.popup_achievement);

		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
		
		// Tapping outside closes the dialog without running any action.
		dialog.setCanceledOnTouchOutside(true);
		
		TextView tv;

		tv = (TextView) dialog.findViewById(R.id.text);
		tv.setText(header);
		
		ImageView iv = (ImageView) dialog.findViewById(R.id.image);
		iv.setImageDrawable(icon);
		
		ParticleView co = (ParticleView) dialog.findViewById(R.id.particles);
		int c1 = new RGB(activity.getTeam().get("color1")).toInt();
		// Forces the alpha byte to 0xff so the particle colours are fully opaque whatever toInt
		// puts there.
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
				// Cancel, unlike OK, never calls the listener.
				dialog.cancel();
			}
		});
		

		b = (Button) dialog.findViewById(R.id.ButtonOkay);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read after dismiss. The listener receives it unchanged and may get
				// an empty string.
				GUITools.playButtonAnim(activity,v);
				dialog.dismiss();
				EditText et = (EditText) dialog.findViewById(R.id.textentry);
				String value = et.getText().toString();
				listener.onChangeString(value);					
			}
		});
		
		dialog.show();
	}


	
	public static void showFoundBuddyDialog(final Activity activity, final Team newFriend, final OnLongChangeListener listener) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);

		dialog.setContentView(R.layout.dlg_yes_no);
		
		dialog.setCanceledOnTouchOutside(true);
		
		TextView tv;
		

		tv = (TextView) dialog.findViewById(R.id.text);
		// "$n" in the text is replaced by the other team's name.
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
				// The listener receives the team id only after Yes, never on No or an outside tap.
				listener.onChangeLong(newFriend.getId());
			}
		});

		dialog.show();
	}

	/**
	 * Edits params in place. The caller sees the new values when params.onSearch runs.
	 */
	public static void showSearchDialog(final BaseKickitoutActivity activity, final PlayerSearchParams params) {
		final KioDialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_transferlist_params);
		// Keeps the keyboard closed when the dialog opens. The hide calls below do the same for
		// the number fields.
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
		
		// Without allowAnyPosition, the last PLAYER_POSITIONS entry is left out of the spinner.
		spinnerPos.setAdapter(new PlayerPositionViewAdapter(activity,android.R.layout.simple_spinner_item , params.allowAnyPosition ? Settings.PLAYER_POSITIONS.length : (Settings.PLAYER_POSITIONS.length-1)));
		spinnerPos.setSelection(Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(params.position));
		spinnerSpecialist.setAdapter(new ResourceStringsAdapter(activity, 0).setStringIds(Settings.SPECIALIST_STRING_RESIDS));
		
		// hiding prospects
		if(activity.isKng()) {
			dialog.findViewById(R.id.ProspectsGroup).setVisibility(View.GONE);
			dialog.findViewById(R.id.paramsScout).setVisibility(View.GONE); 
			// These groups are hidden here, so their search values are reset rather than kept from
			// an earlier search.
			params.specialist = "";
			params.plussigns = 0;
		}else {		
			int pos = Settings.SPECIALIST_SEARCHPARAM.indexOf(params.specialist);
			// Only select when the stored specialist is in the list. Otherwise the spinner keeps
			// its default entry.
			if(pos>=0) spinnerSpecialist.setSelection(pos); 
			spinnerProspects.setAdapter(new ProspectsAdapter(activity,android.R.layout.simple_spinner_item));
		}
		
		
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {// close button
			@Override
			public void onClick(View arg0) {
				// Any exception from dismiss is ignored, so the close button never raises one.
				try {dialog.dismiss();} catch (Exception e) {}
			}
		});
		
		final ImageButton ib = (ImageButton) dialog.findViewById(R.id.buttonFeet);
		ib.setVisibility(View.VISIBLE);
		ib.setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each tap cycles null, LEFT, RIGHT, BOTH, then back to null. Any other stored
				// value also resets to null.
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
		
		final Runnable searchRunnable = new Runnable() {
			@Override
			public void run() {
				// The dialog is dismissed first. Its views remain readable, so params are filled
				// afterwards.
				dialog.dismiss(); 
				
				params.minQ = Integer.valueOf(etQMin.getText().toString());
				params.maxQ = Integer.valueOf(etQMax.getText().toString());
				params.minAge = Integer.valueOf(etAgeMin.getText().toString());
				params.maxAge = Integer.valueOf(etAgeMax.getText().toString());
				params.minFee = GUITools.parseIntSafe(etFeeMin.getText().toString());
				params.maxFee = GUITools.parseIntSafe(etFeeMax.getText().toString());
				// A max fee of 0 is stored as -1. The initialisation below shows any non-positive
				// max fee as an empty field, so the two directions match.
				if (params.maxFee == 0) params.maxFee = -1;
				
				// The spinner position is used directly as an index into PLAYER_POSITIONS, so the
				// adapter must list positions in the same order.
				params.position = Settings.PLAYER_POSITIONS[spinnerPos.getSelection()];
				
				// The spinner position indexes this list, but the adapter was built from
				// SPECIALIST_STRING_RESIDS. Both lists must keep the same order and length.
				params.specialist = Settings.SPECIALIST_SEARCHPARAM.get(spinnerSpecialist.getSelection());
				ProspectsAdapter adapter = (ProspectsAdapter) spinnerProspects.getAdapter();
				int plusSigns = adapter.getPlusSigns(spinnerProspects.getSelection());
				params.plussigns = plusSigns;
				
				// Runs only after every field of params has been written.
				params.onSearch.run();
			}
		};
		
		View go = dialog.findViewById(R.id.buttonGo);
		go.setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,searchRunnable));
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		
		
		// Fields are filled from params before they are made numeric-only. The search step reads
		// them back the same way.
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
			v=(ImageView) dialog.findViewById(R.id.qminminus);v.setImageDrawable(new ArrowDrawable('W'));
			v=(ImageView) dialog.findViewById(R.id.qmaxminus);v.setImageDrawable(new ArrowDrawable('W'));
			v=(ImageView) dialog.findViewById(R.id.agemaxminus);v.setImageDrawable(new ArrowDrawable('W'));
			v=(ImageView) dialog.findViewById(R.id.ageminminus);v.setImageDrawable(new ArrowDrawable('W'));
			v=(ImageView) dialog.findViewById(R.id.qminplus);v.setImageDrawable(new ArrowDrawable('E'));
			v=(ImageView) dialog.findViewById(R.id.qmaxplus);v.setImageDrawable(new ArrowDrawable('E'));
			v=(ImageView) dialog.findViewById(R.id.agemaxplus);v.setImageDrawable(new ArrowDrawable('E'));
			v=(ImageView) dialog.findViewById(R.id.ageminplus);v.setImageDrawable(new ArrowDrawable('E'));
		}
		
		// Each arrow steps its field by one in the given direction.
		dialog.findViewById(R.id.qminminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(-1, etQMin)));
		dialog.findViewById(R.id.qminplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(1, etQMin)));
		dialog.findViewById(R.id.qmaxminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(-1, etQMax)));
		dialog.findViewById(R.id.qmaxplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(1, etQMax)));
		dialog.findViewById(R.id.ageminminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(-1, etAgeMin)));
		dialog.findViewById(R.id.ageminplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(1, etAgeMin)));
		dialog.findViewById(R.id.agemaxminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(-1, etAgeMax)));
		dialog.findViewById(R.id.agemaxplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress,new PlusMinusButtonListener(1, etAgeMax)));
		
		TextWatcher tw = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence value, int arg1, int arg2, int arg3) {
				try {
					int i_value = Integer.parseInt(value.toString());
					i_value = i_value > 199 ? 199: i_value;
					i_value = i_value < 1 ? 1 : i_value;
					value = Integer.toString(i_value);
				} catch (NumberFormatException nfe) {
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void afterTextChanged(Editable s) {}
		};
		
		etQMin.addTextChangedListener(tw);
		etQMax.addTextChangedListener(tw);
		etAgeMin.addTextChangedListener(tw);
		etAgeMax.addTextChangedListener(tw);

		
		dialog.show();
	}


	/**
	 * Holds the raw slider progress (percent minus 50). It is static, so it is shared by every
	 * offer dialog and overwritten each time one opens or its slider moves.
	 */
	private static int seekBarValue = 0;
	
	/**
	 * The offer is placed on the server behind a progress dialog, using the fraction stored in the
	 * Yes button's tag.
	 */
	public static void showOfferForPlayerDialog(final BaseKickitoutActivity activity, final Player player) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);

		dialog.setContentView(R.layout.dlg_send_offer_for_player);

		final Button buttonYes = (Button) dialog.findViewById(R.id.ButtonY);

		SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekBar);
		// Progress 0..250 plus the 50 offset used below gives offers from 50% to 300% of the
		// transfer fee.
		bar.setMax(250);
		
		// Progress is the current fee as a percentage of the transfer fee, minus 50, clamped at 0.
		// For example, a current fee of 120 against a transfer fee of 100 gives 120 - 50 = 70,
		// which the slider shows as 120%.
		seekBarValue = Math.round((player.getCurrentTransferFee() * 100)/player.getTransferFee()) - 50;
		if(seekBarValue < 0) seekBarValue = 0;
		// The Yes button's tag carries the offer as a fraction (progress 70 gives 1.2). Setting it
		// here means an untouched slider still has a value when Yes is pressed.
		buttonYes.setTag(R.id.TAGKEY_ITEM, (seekBarValue + 50) * 0.01d);
		bar.setProgress(seekBarValue);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}
			@Override
			public void onProgressChanged(SeekBar seekbar, int percent,	boolean arg2) {
				seekBarValue = percent;
				percent += 50;
				long value = (percent * player.getTransferFee()) / 100;
				updateTransferlistDialogText(dialog, player, percent * 0.01f, R.string.reallyOffer);
				// Keep the tag in step with the text so the confirmed offer matches the shown
				// price.
				buttonYes.setTag(R.id.TAGKEY_ITEM, percent * 0.01d);
				
			}
		});
		
		// Initial text is built from the stored progress before any slider event fires.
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
						// Read when the runnable runs, not when the dialog was built, so the last
						// slider position wins.
						double percent = (Double) buttonYes.getTag(R.id.TAGKEY_ITEM);
						activity.placeOfferForPlayer(player, percent);	
					}
				});
			}
		});


		dialog.show();
	}

	/**
	 * Writes the same rounded price into both the sentence and the value field, so the two always
	 * agree.
	 */
	public static void updateTransferlistDialogText(final Dialog dialog, final Player player, double percent, int stringResid) {
		TextView tv = (TextView) dialog.findViewById(R.id.text);
		String dlgText = dialog.getContext().getResources().getString(stringResid).replace("$n", player.getName());
		// "$n" is replaced by the player name and "$c" by the rounded price. For example, a
		// transfer fee of 100000 at 1.2 shows 120000.
		dlgText = dlgText.replace("$c", GUITools.formatPrice(Math.round(player.getTransferFee() * percent)));
		GUITools.setTypefaceRegular(tv, dialog.getContext().getAssets());
		tv.setText(dlgText);
		
		TextView tv1 = (TextView) dialog.findViewById(R.id.value);
		GUITools.setTypefaceRegular(tv1, dialog.getContext().getAssets());		
		tv1.setText(GUITools.formatPrice(Math.round(player.getTransferFee() * percent)));
	}
	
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
				// The runnable casts activity to PlayerDetailActivity, so this dialog must be
				// opened from one.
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

	public static void showOrganizeTournamentDialog(
			final BaseKickitoutActivity activity,
			final Runnable onStart, final List<TeamBuddy> buddies) 
	{
		final Dialog dialog = new KioDialog(activity, DLG_THEME);

		dialog.setContentView(R.layout.dlg_organize_tournament);
		
		final OrganizeTournamentController controller = new OrganizeTournamentController(activity,dialog.findViewById(R.id.layout_root));
		controller.init();
		controller.updateAsync();
		// The dialog is dismissed before onStart runs, so onStart never sees it still open.
		controller.setOnFinish(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				onStart.run();
			}
		});
		controller.setOnAddBuddies(new Runnable() {
			
			@Override
			public void run() {
				// Opens on top of this dialog. When buddies are chosen, the controller refreshes
				// its invited list.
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

	public static void showChooseBuddiesDialog(BaseKickitoutActivity activity, final Runnable onChosen, List<TeamBuddy> buddies) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);

		dialog.setContentView(R.layout.dlg_choose_buddies);
		
		ViewGroup container = (ViewGroup) dialog.findViewById(R.id.container);
		
		for(TeamBuddy buddy : buddies) {
			// Only buddies not yet checked in BuddiesCache get a tile. The id is narrowed to int
			// for the lookup.
			if(!BuddiesCache.getInstance().isBuddyChecked((int) buddy.getBuddyId())) {
				View v = activity.getLayoutInflater().inflate(R.layout.buddy_tile, null);
				new BuddyViewProvider(activity.getTeam(),buddy,true,false,null).fillView(v);
				container.addView(v);
			}
		}
		
		dialog.findViewById(R.id.ButtonOkay).setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// onChosen runs before this dialog closes.
				onChosen.run();
				dialog.dismiss();
			}
		}));
		
		dialog.show();
	}
}
