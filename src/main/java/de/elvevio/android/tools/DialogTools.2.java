package de.elvevio.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.adapter.SpecialistAndPositionViewAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.view.FBSpinner;

// Dialog helpers that build and show inventory, contract, shop, news and warning dialogs.
public class DialogTools {
    /**
     * Theme passed to every KioDialog built here; it stays 0 until assigned, so set it before any
     * dialog is shown.
     */
    public static int DLG_THEME;
	
	/**
	 * Shows a detail dialog for an {@link InventoryEntity}
	 */
	public static Runnable showInventoryDetailDialog(final BaseKickitoutActivity activity, final InventoryEntity inventoryEntity, final InventoryEntityUseListener useListener) {
		// Returns the refresh runnable so the caller can re-sync this open dialog after the cached
		// inventory changes.
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		// Building sites get their own layout, which also holds the two accelerator buttons used
		// below.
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

		// The recycle button exists only in some layouts, so it may be missing.
		if (recycleButton != null)
		{
			// A price of zero or less hides the button, and no click listener is attached.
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
		
		// Any exception from dismiss is swallowed so a close tap never crashes the activity.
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
					
					// Plain use passes 0 and nulls; the building-site accelerators reuse the same
					// listener with extra arguments.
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
		
		// Only the id is captured, so every run of the runnable reads the current entity from the
		// cache instead of the parameter.
		final int entityId = inventoryEntity.getId();
		
		// fill with the entity from the cache, as not the parameter inventoryEntity is to be edited by the user but the one in the cache
		final Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				try {
				InventoryEntity entity = CachedInventory.getInstance().getInventoryEntityById(entityId);
				// Once the entity has left the cache, the next refresh closes the dialog.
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
					// Cost comes from the cached entity's remaining building hours, so the label
					// follows the cache on each refresh.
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
		// Run once right away so the dialog is filled before it is shown.
		updateRunnable.run();
		
		if(inventoryEntity.getPhysicalEntityType().equals("Building Site")) {
			// Click listeners are attached only here, when the dialog opens; a later refresh
			// changes the enabled state but never adds a listener.
			if(activity.getTeam().getCash() >= 1000000L) {
				dialog.findViewById(R.id.ButtonAccelerateWithCash).setOnClickListener(new AnimatedButtonListener(dialog.getContext(), new AccelerateBuildingSiteListener(useListener, inventoryEntity, null, null)));
			}

			int cost = Settings.calcIcuAccelerationCost(inventoryEntity.getBuildingTimeHours());
			((Button) dialog.findViewById(R.id.ButtonAccelerateWithIcu)).setText(Integer.toString(cost));
			if(CachedInventory.getInstance().countInventoryEntityByType("ICU") >= cost) {
				// The ICU listener gets the cost as text; the cash listener gets null in that
				// slot.
				dialog.findViewById(R.id.ButtonAccelerateWithIcu).setOnClickListener(new AnimatedButtonListener(dialog.getContext(), new AccelerateBuildingSiteListener(useListener, inventoryEntity, Integer.toString(cost), null)));
			}
		}
		// animate and show
		GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
		dialog.show();
		// Callers can keep this runnable and run it again to refresh the dialog.
		return updateRunnable;
	}
	
	/**
	 * Shows a detail dialog for a rookie contract {@link InventoryEntity}
	 */
	public static void showRookieContractDialog(final BaseKickitoutActivity activity, final InventoryEntity inventoryEntity, final int cash, final Runnable runAfterwards, final int prestige) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_rookiecontract);
		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
		
		final TextView subjectView = (TextView) dialog.findViewById(R.id.subject);
		final ImageView imageView = (ImageView) dialog.findViewById(R.id.ImageViewInventory);
		final TextView descriptionView = (TextView) dialog.findViewById(R.id.text);
		final FBSpinner spinner = (FBSpinner) dialog.findViewById(R.id.spinnerPosition);
		
		InventoryItemVisualizer visualizer = new InventoryItemVisualizer(activity, inventoryEntity);
		visualizer.fillWithInventoryEntity(subjectView, imageView, descriptionView, null, spinner, false);
		
		spinner.setVisibility(View.VISIBLE);
		
		// Every finishing path goes through here, so runAfterwards runs exactly once per path and
		// must not be null.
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
		// Only the first horizontal descriptor whose source matches the subtype is shown; the
		// frame stays hidden when there is none.
		outer:
		for(Settings.RookieContractUpgradeDescriptor desc : Settings.ROOKIE_CONTRACT_UPGRADE_DESCRIPTORS) {
			if(desc.getFrom().equals(inventoryEntity.getSubtype()) && desc.isHorizontal()) {
				dialog.findViewById(R.id.FrameLayoutUpgrade1).setVisibility(View.VISIBLE);
				// The "$c" placeholder takes the target contract name and "$n" takes the cost.
				String t1 = activity.getString(R.string.upgrade_to).replace("$c", activity.getString("rookie_contract_"+desc.getTo()));
				final int cost = desc.getCost();
				t1 = t1.replace("$n", Integer.toString(cost));
				// Descriptors with a minimum of 0 add no prestige note; the note is appended in
				// red only when the team's prestige is below the minimum.
				if(desc.getMinPrestige() > 0) {
					String prestigeText = " "+activity.getString(R.string.requires)+" "+Integer.toString(desc.getMinPrestige())+" "+activity.getString(R.string.prestige);
					if(prestige < desc.getMinPrestige()) {
						// tint red
						t1 += GUITools.addFontTagRed(prestigeText); 
					}
				}
				((TextView) dialog.findViewById(R.id.TextViewUpgrade1)).setText(Html.fromHtml(t1));
				((TextView) dialog.findViewById(R.id.amount1)).setText(Integer.toString(cost)+(cost < 10 ? " " : ""));
				// Both cash and prestige must reach the descriptor's values; otherwise the button
				// is disabled and has no listener.
				if(cash >= cost && prestige >= desc.getMinPrestige()) {
					// Slot 1 marks the horizontal upgrade; the vertical one below uses slot 2.
					dialog.findViewById(R.id.ButtonUpgrade1).setOnClickListener(activity.createAnimatedActivationListener(inventoryEntity, 1, "upgrade", false, onFinishRunnable));
				} else {
					dialog.findViewById(R.id.ButtonUpgrade1).setEnabled(false);
				}
				break outer;
			}
		}
		
		// vertical upgrades
		dialog.findViewById(R.id.FrameLayoutUpgrade2).setVisibility(View.GONE);
		// Same as above for vertical descriptors, feeding the second frame and slot 2.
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
		
		// Random exchange needs room for another player and is never offered for
		// platinum_specialist_top.
		if(MyPlayersHolder.getInstance().canHaveAnotherPlayer() && !inventoryEntity.getSubtype().equalsIgnoreCase("platinum_specialist_top")) {
			dialog.findViewById(R.id.ButtonExchangeRandom).setOnClickListener(activity.createAnimatedActivationListener(inventoryEntity, -1, "", true, onFinishRunnable));
		} else if(inventoryEntity.getSubtype().endsWith("_specialist_top")) {
			dialog.findViewById(R.id.FrameLayoutExchange1).setVisibility(View.GONE);
		}else {
			dialog.findViewById(R.id.ButtonExchangeRandom).setEnabled(false);
		}
		
		// exchange specific
		((ImageView) dialog.findViewById(R.id.ButtonExchangeSelected)).setImageDrawable(activity.getDrawable("player_"+prefix));
		
		// Fixed price for choosing the exchanged player, compared against cash below.
		final int exchangeCost = 7;
		
		((TextView) dialog.findViewById(R.id.amount3)).setText(Integer.toString(exchangeCost)+" ");
		String t = activity.getString(R.string.exchange_select).replace("$n",Integer.toString(exchangeCost));
		((TextView) dialog.findViewById(R.id.TextViewUpgrade4)).setText(t);
		
		// Created on the thread building the dialog, so onFinishRunnable is posted back to that
		// thread from the progress task.
		final Handler handler = new Handler();
		
		if(cash >= exchangeCost && MyPlayersHolder.getInstance().canHaveAnotherPlayer()) {
			if(inventoryEntity.getSubtype().endsWith("_specialist_top")) {
				// Specialist tops pick from specialist entries, and the chosen item's text is sent
				// with an id of -1. All others send the selected position index.
				spinner.setAdapter(new SpecialistAndPositionViewAdapter(activity, android.R.layout.simple_spinner_item, 0));
			} else {
				// Kept in the shared GUITools field as well as set on the spinner.
				GUITools.currentPosAdapter = new PlayerPositionViewAdapter(activity, android.R.layout.simple_spinner_item, Settings.PLAYER_POSITIONS.length-1);
				spinner.setAdapter(GUITools.currentPosAdapter);
			}
			dialog.findViewById(R.id.ButtonExchangeSelected).setOnClickListener(activity.createAnimatedClickListener(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed before the server call. onFinishRunnable
                            // dismisses it again later.
                            dialog.dismiss();
                            doWithProgressDialog(activity, activity.getString(R.string.waitforserver),new Runnable() {
                                @Override
                                public void run() {
                                    if(inventoryEntity.getSubtype().endsWith("_specialist_top")) {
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
		// A cash price takes precedence over an ICU price. When both are 0, neither icon is
		// toggled and the price text is not set.
		if(shopItem.getPrice() > 0) {
			dialog.findViewById(R.id.icu).setVisibility(View.GONE);
			dialog.findViewById(R.id.kdollar).setVisibility(View.VISIBLE);
			TextViewShopItemPrice.setText(GUITools.formatPrice(shopItem.getPrice()));
		} else if(shopItem.getPriceICU() > 0) {
			dialog.findViewById(R.id.icu).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.kdollar).setVisibility(View.GONE);
			TextViewShopItemPrice.setText(GUITools.formatPrice(shopItem.getPriceICU()));
		}
		
		button.setEnabled(shopItem.isAvailable());

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Only the ICU price is passed along with the id and name.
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
		
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_kionews);
		dialog.setCanceledOnTouchOutside(true);
		TextView titleView = (TextView)dialog.findViewById(R.id.title);
		titleView.setText(kioNews.getTitle());
		WebView contentView = (WebView)dialog.findViewById(R.id.content);
		// The news date is appended in small type after the content. Base and history URLs are
		// empty.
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
		// The news is marked read as soon as it is shown, under a per-id key such as
		// "read_news_5".
		activity.setBooleanSetting("read_news_"+kioNews.getId(), true);
	}

	/**
	 * Shows a warning dialog with given text and Okay button
	 */
	public static void showWarning(final Context context, String text) {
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
		// Failures from show are swallowed, so a warning that cannot be shown is silently dropped.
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
                        try {
                            // The dialog is dismissed only after the activity starts. If starting
                            // fails, the dialog stays open and only a warning is logged.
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
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_text_and_icon);
		dialog.setCanceledOnTouchOutside(true);
		final TextView textView = (TextView) dialog.findViewById(R.id.text);
		textView.setText(activity.getString(textId));
		GUITools.setTypefaceRegular(textView, activity.getAssets());
		
		final ImageView iconView = (ImageView) dialog.findViewById(R.id.dialogIcon);
		// An icon id of 0 means no icon, and the view is hidden.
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
				// The dialog is dismissed before the optional listener runs, so the listener
				// always sees it closed.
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
}
