package de.elvevio.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.BeforeMatchActivity;
import de.elvevio.android.kickitout.MainMenuActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.LeagueDefinition;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.SelectionInfo;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.transport.ConnectivityException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class DialogTools {

	public static int DLG_THEME;

	private static Random rnd = new Random();

	private static int seekBarValue = 0;

	public static void showPutPlayerOnTransferlistDialog(final Context context,
			final Player p, final OnLongChangeListener onYes) {
		// Players who resign at their next birthday, or whose q is below 10 without a "+" in their
		// quality, cannot be listed. They get a warning and no dialog.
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
		bar.setMax(100);
		// seekBarValue is static and shared by every open transfer dialog. Resetting it here makes
		// a new dialog start at 50 percent, which matches the initial text set below.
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
				seekBarValue = progress;
				// asking price in percent of the transfer fee, starting at 50
				long actualAsk = 50+progress;
				// The progress range 0..100 gives an asking price of 50..150 percent of the
				// transfer fee. For example, progress 30 on a fee of 10000 gives 80 percent, which
				// is 8000.
				long tf = p.getTransferFee() * actualAsk/100;
				View hint = dialog.findViewById(R.id.hint);
				hint.setVisibility(actualAsk>500 ? View.VISIBLE : View.INVISIBLE);
		
				updateTransferlistDialogText(dialog, p, actualAsk * 0.01f, R.string.reallyTransferlist);
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		// This must agree with progress 0 at the reset above: 0.5 is 50 percent.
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
				// The callback receives the asking percentage, 50..150, not the raw seek bar
				// progress.
				onYes.onChangeLong(50+seekBarValue);
			}
		}));

		dialog.show();
	}

	public static KioDialog showLeagueDefinitionsDlg(final BaseKickitoutActivity activity, final View.OnClickListener listenerDiv1) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_leaguedefinitions);
		dialog.setCanceledOnTouchOutside(true);
		final View view = dialog.findViewById(R.id.layout_root);
		
		final ViewGroup container = (ViewGroup)dialog.findViewById(R.id.container);
		// Rows arrive asynchronously, so the container is emptied first and then holds only the
		// fetched leagues.
		container.removeAllViews();
		
		activity.executeInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					final List<LeagueDefinition> leagueDefinitions = TournamentCsvWebservice.getInstance().getLeagueDefinitions();
					// Rows are inflated and added on the UI thread because they touch views.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for(final LeagueDefinition ld : leagueDefinitions) {
								View row = activity.getLayoutInflater().inflate(R.layout.leaguedefinition_listrow, null);
								GUITools.setTypefaceByTag(row);
								
								final ViewGroup groups = (ViewGroup)row.findViewById(R.id.groups);
								// The group buttons stay hidden until a lower division is clicked.
								groups.setVisibility(View.GONE);
								
								TextView leagueName = (TextView)row.findViewById(R.id.leaguename);
								leagueName.setText(ld.get("name"));
								ImageView flag = (ImageView)row.findViewById(R.id.flag);
								final List<String> countries = ld.getCountries();
								if(countries.size()==0)
									flag.setImageResource(R.drawable.worldflag);
								else {
									// A random country flag is picked each time the list is built.
									// Leagues without countries show the world flag.
									String ci = countries.get(rnd.nextInt(countries.size()));
									flag.setImageDrawable(activity.getDrawable(ci));
								}
								ViewGroup divisions = (ViewGroup)row.findViewById(R.id.divisions);
								for(int i=0;i<divisions.getChildCount();i++) {
									View child = divisions.getChildAt(i);
									if(child instanceof Button) {
										// Division button texts must be plain integers, or
										// parseInt throws. A division is shown only down to the
										// league's lowest division.
										final int division = Integer.parseInt((String)((Button)child).getText());
										child.setVisibility(division<=ld.getLowestDivision() ? View.VISIBLE : View.GONE);
										// Division 1 has a single group, so its button goes
										// straight to the listener with group 1 tagged.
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
															// Division d offers groups 1..2^(d-1). For example,
															// division 3 shows groups 1 to 4.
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
					// On a connectivity failure the dialog stays open with an empty list.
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

		// A failure to show the dialog is ignored, and the dialog is still returned.
		try {
			dialog.show();
		} catch (Exception ee) {
		}
		return dialog;
	}

	public static KioDialog showSelectionDlg(final BaseKickitoutActivity activity, final ISelectionStorage selectionStorage, View.OnClickListener onClickListener) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_selection);
		dialog.setCanceledOnTouchOutside(true);
		final View view = dialog.findViewById(R.id.layout_root);
		
		ViewGroup container = (ViewGroup)dialog.findViewById(R.id.container);

		// Owning the "Tactics Almanac" raises the slot count from 5 to 16.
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
			// The slot index travels in the tag so one shared listener can tell save, load and
			// remove per slot.
			saveButton.setTag(R.id.TAGKEY_ID, slotId);
			saveButton.setOnClickListener(onClickListener);
			final View loadButton = slot.findViewById(R.id.ButtonLoadSelection);
			loadButton.setOnClickListener(onClickListener);
			loadButton.setTag(R.id.TAGKEY_ID, slotId);
			final View removeButton = slot.findViewById(R.id.ButtonRemoveSelection);
			removeButton.setOnClickListener(onClickListener);
			removeButton.setTag(R.id.TAGKEY_ID, slotId);
			
			final Collection<SelectionInfo> selections = selectionStorage.loadSelectionInfo(slotId);
			// Load and remove are hidden for empty slots but keep their layout space.
			loadButton.setVisibility(selections.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			removeButton.setVisibility(selections.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			final TextView variantNameTV = (TextView)slot.findViewById(R.id.selectionVariant);
			// default slot names are A, B, C, ...
			final String slotName = activity.getStringSetting("SETUP_SLOT_" + slotId,
					""+new Character((char)(65+slotId)));
			variantNameTV.setText(" "+slotName+" ");
			if(almanac)
				variantNameTV.setTextColor(GUITools.SELECTION_SLOT_COLORS[slotId/(maxSlots/GUITools.SELECTION_SLOT_COLORS.length)]);
			
			final int setupSlot = slotId;
			variantNameTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogTools.showRenameSetupSlotDialog(activity, slotName.trim(), new OnStringChangeListener() {
						@Override
						public void onChangeString(String text) {
							// Null or empty input keeps the old name. Longer names are cut to 10
							// characters.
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


	/**
	 * This static set lives as long as the process, so each match id gets at most one interview
	 * per run.
	 */
	private static Collection<Integer> shownCoachCommentForMatches = new HashSet<Integer>();
	
	public static void showCoachComment(final BaseKickitoutActivity activity, final InventoryEntity coach, final Match match, Team team) {
		boolean special = match.hasSurpriseOrSensation();
		boolean league = match.isLeague();
		// Only league matches with a surprise or sensation trigger the interview.
		if ((special) && league) {

			// show the interview only once per match
			if(shownCoachCommentForMatches.contains(match.getId()))
				return;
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
					// Activation runs off the UI thread, and the dialog closes without waiting for
					// it.
					activity.executeInBackground(new Runnable() {
						@Override
						public void run() {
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

	public static class PopupIconClickListener implements View.OnClickListener {

		private String webUrl = "";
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
			// Without a dialog, the activity itself serves as the context.
			this.context = dlg==null ? a : dlg.getContext();
		}
		
		@Override
		public void onClick(final View view) {
			// ignore further clicks until the delayed action has run
			if(blocked)
				return;
			// Clicks are blocked for 1000 ms. The action itself runs after 100 ms, which lets the
			// button animation start first.
			blocked = true;
			GUITools.playButtonAnim(context, view);
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					// When the item is missing, only an explanation is shown. The block is still
					// lifted by the second runnable.
					if(!isMenuItemAvailable(a, clazz, null)) {
						showNotAvailableDueToMissingItemDialog(a, clazz);
						return;
					}
					// A non-empty web URL takes precedence over the activity class.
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
						
						// The calling activity is finished unless it is the main menu or the
						// before-match screen, which stay on the back stack.
						if(!(a instanceof MainMenuActivity) && !(a instanceof BeforeMatchActivity))
							a.finish();
					}
				}
			}, 100);
			
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					blocked = false;
				}}
				, 1000);
		}

		public void setWebUrl(String webUrl) {
			this.webUrl = webUrl;
		}
		
		
	}


}
