/*
 * Shows one player's details and the actions available for them. onCreate reads the display mode,
 * player id and auction factor from the intent. update() resolves the player from a "player" extra
 * or by id, closes the screen if none is found and then defers to the base update. updateUI()
 * fills the view through PlayerViewProvider and sets each button's visibility and handler from
 * ownership, mode, inventory items and player state. Server actions run in the background or under
 * a progress dialog and either refresh through update() or finish the screen on success. Player
 * refresh and prolongation notifications trigger an asynchronous update.
 */
package de.elvevio.android.kickitout;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.NegotiationOffer;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;
import de.elvevio.android.tools.NegotiationDialog;
import de.elvevio.android.tools.OnLongChangeListener;
import de.elvevio.android.tools.OnStringChangeListener;
import de.elvevio.android.transport.ConnectivityException;

public class PlayerDetailActivity extends BaseKickitoutActivity {
	
	/**
	 * PLM_VIEW offers management actions such as transfer, training, firing and boosts;
	 * PLM_FOREIGN_PLAYER hides those and may offer buying instead.
	 */
	public enum PlayerDetailMode {PLM_VIEW, PLM_FOREIGN_PLAYER}
	
	private long playerId = 0;
	private Handler handler = new Handler();
	private PlayerDetailMode mode = PlayerDetailMode.PLM_VIEW;
	/**
	 * Player being shown, assigned in update(); updateUI() does nothing while it is null.
	 */
	private Player p;
	private ISelectionStorage selectionStorage;
	private int icu;
	private double modFactor = 1;
	/**
	 * Read from the intent with a default of 0; canBuy() refuses when it is positive.
	 */
	private int playerAuctionFactor = 0;
	private static final int MIN_Q_FOR_300PERCENT_TRANSFERLIST_OFFERS = 999;

	private static int seekBarValue;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.playerdetail);
		
		// The intent action must be one of the enum constant names, or valueOf throws
		// IllegalArgumentException; without an action the mode stays PLM_VIEW.
		if(getIntent().getAction()!=null)
			mode = PlayerDetailMode.valueOf(getIntent().getAction());
		// Read as an int extra and widened to long; a missing key yields 0.
		playerId = getIntent().getExtras().getInt("playerId");
		playerAuctionFactor = getIntent().getExtras().getInt("playerAuctionFactor", 0);
		selectionStorage = getSelectionStorage();
	}
	
	
	@Override
	protected void update() {
		// A player passed in the extras takes precedence over a lookup by playerId.
		if(getIntent().getExtras().containsKey("player")) {
			// player passed in via intent extras
			p = (Player) getIntent().getExtras().get("player");
		} else {
			p = getPlayer(playerId);
		}
		if(p==null) {
			// Returning here keeps super.update() from running without a player.
			finish();
			return;
		}
		icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
		super.update();
	}
	
	@Override
	protected void updateUI() {
		if(p==null || team==null)
			return;
		
		PlayerViewProvider playerViewprovider = new PlayerViewProvider(this, getTeam(), p, handler, true);
		playerViewprovider.fillView(root);
		
		findViewById(R.id.ButtonPlayerDetailTransfer).setOnClickListener(createAnimatedClickListener(()->{
			// A positive current fee means the player is already listed, so the button offers
			// removal instead of listing.
			if(p.getCurrentTransferFee()>0) {
				DialogTools.showRemovePlayerFromTransferListDialog(PlayerDetailActivity.this, p);
			} else {
				putPlayerOnTransferlist();
			}
		}));
		
		if(isKng())
			findViewById(R.id.ButtonPlayerDetailTraining).setVisibility(View.GONE);
		else
			findViewById(R.id.ButtonPlayerDetailTraining).setOnClickListener(createAnimatedClickListener(()-> trainPlayer() ));
		findViewById(R.id.ButtonPlayerDetailRemove).setOnClickListener(createAnimatedClickListener(()-> firePlayer() ));
		
		ImageButton buyButton = (ImageButton)findViewById(R.id.ButtonPlayerDetailOffer);
		// This visibility is provisional; both mode branches below override the offer button
		// again.
		buyButton.setVisibility(canBuy()?View.VISIBLE:View.GONE);
		buyButton.setOnClickListener(createAnimatedClickListener(()-> DialogTools.showOfferForPlayerDialog(this, p)));
		
		ImageButton notForSaleButton = (ImageButton)findViewById(R.id.ButtonPlayerDetailNotForSale);
		// Shown only for the team's own player, with no active auction factor and when isKng() is
		// false.
		notForSaleButton.setVisibility(p.getTeamId()==team.getId() && p.getAuctionFactor()==0 && !isKng() ? View.VISIBLE : View.GONE);
		notForSaleButton.setOnClickListener(createAnimatedClickListener(()-> playerNotForSale() ));
		
		ImageButton crystalBallButton = (ImageButton)findViewById(R.id.ButtonPlayerDetailCrystalBall);
		crystalBallButton.setVisibility(
				CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball")!=null && p.canImprove()?View.VISIBLE:View.GONE);
		crystalBallButton.setOnClickListener(createAnimatedClickListener(()-> askIfReallyActivateCrystalBall()));
		
		ImageButton prolongationButton = (ImageButton)findViewById(R.id.ButtonPlayerDetailProlongation);
		if(!isKng()) {
			// Outside isKng(), prolongation needs a Prolongation item, an age of 36 or less and a
			// player who resigns next birthday; with isKng() the button opens negotiations and
			// shows only when the player does not resign.
			prolongationButton.setVisibility(
					CachedInventory.getInstance().findInventoryEntityByType("Prolongation")!=null 
					&& p.getAge()<=36 
					&& p.resignsNextBirthday()
					?View.VISIBLE:View.GONE);
			prolongationButton.setOnClickListener(createAnimatedClickListener(()-> askIfReallyActivateProlongation()));
		} else {
			prolongationButton.setVisibility(!p.resignsNextBirthday()?View.VISIBLE:View.GONE);
			prolongationButton.setOnClickListener(createAnimatedClickListener(()-> showNegotiations()));
		}	
		
		ImageButton modButton = (ImageButton)findViewById(R.id.ButtonPlayerDetailRename);
		modButton.setVisibility(
				p.getTeamId()==team.getId()
				&& CachedInventory.getInstance().findInventoryEntityByType("Rename Player")!=null
				?View.VISIBLE:View.GONE);
		modButton.setOnClickListener(createAnimatedClickListener(new Runnable() {
			@Override
			public void run() {
				DialogTools.showRenamePlayerDialog(PlayerDetailActivity.this, p.getId(), new OnStringChangeListener() {
					@Override
					public void onChangeString(final String name) {
						// Names shorter than five characters are ignored silently; a
						// four-character name never reaches the server.
						if(name!=null && name.length()>=5) {
							executeInBackground(new Runnable() {
								@Override
								public void run() {
									// Consumes the Rename Player item with the new name, then
									// reloads the team and the screen off the UI thread.
									activateInventoryEntity(CachedInventory.getInstance().findInventoryEntityByType("Rename Player"), p.getId(), true, name);
									loadTeam();
									update();
								}
							});
						}
					}
				});
			}
		}));
		
		
		
		// All four boost buttons start hidden; only PLM_VIEW passes them to addBoostOption, so
		// foreign mode keeps them hidden.
		vanishView(R.id.ButtonPlayerDetailBoostEnlightenment);
		vanishView(R.id.ButtonPlayerDetailBoostGirlfriend);
		vanishView(R.id.ButtonPlayerDetailBoostSilver);
		vanishView(R.id.ButtonPlayerDetailBoostSimple);
		
		
		if(mode==PlayerDetailMode.PLM_VIEW) {
			// Listing requires a player who does not resign next birthday, is not marked
			// not-for-sale, has no auction factor, and is not in the setup unless isKng() is true.
			findViewById(R.id.ButtonPlayerDetailTransfer).setVisibility(!p.resignsNextBirthday() && !p.isNotForSale() && (!p.isSetup() || isKng()) && p.getAuctionFactor()<=0 ?View.VISIBLE:View.GONE);
			View trainView = findViewById(R.id.ButtonPlayerDetailTraining);
			// Training is enabled only when the player can train, requirements are met and zero
			// matches remain before the next training.
			if(p.trainingPossible() && CachedInventory.getInstance().hasTrainingRequirements() && gameState.getNextTrainingPossibleInMatches(getTeam())==0)
				trainView.setEnabled(true); 
			else
				trainView.setEnabled(false);
			// Players in the setup or with an active auction factor cannot be released.
			findViewById(R.id.ButtonPlayerDetailRemove).setVisibility(!p.isSetup() && p.getAuctionFactor()<=0 ?View.VISIBLE:View.GONE);
			findViewById(R.id.ButtonPlayerDetailOffer).setVisibility(View.GONE);
			findViewById(R.id.ButtonPlayerDetailCrystalBall).setVisibility(
					CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball")!=null && p.canImprove()?View.VISIBLE:View.GONE);
			
			addBoostOption(p, "simple", findViewById(R.id.ButtonPlayerDetailBoostSimple));
			addBoostOption(p, "silver", findViewById(R.id.ButtonPlayerDetailBoostSilver));
			addBoostOption(p, "girlfriend", findViewById(R.id.ButtonPlayerDetailBoostGirlfriend));
			addBoostOption(p, "enlightenment", findViewById(R.id.ButtonPlayerDetailBoostEnlightenment));
		}
		else if(mode==PlayerDetailMode.PLM_FOREIGN_PLAYER) {
			findViewById(R.id.ButtonPlayerDetailTransfer).setVisibility(View.GONE);
			findViewById(R.id.ButtonPlayerDetailTraining).setVisibility(View.GONE);
			findViewById(R.id.ButtonPlayerDetailRemove).setVisibility(View.GONE);
			// A foreign offer needs a player on a team (id not 0), fewer than 40 own players and
			// canBuy(); with 40 players the button is hidden.
			findViewById(R.id.ButtonPlayerDetailOffer).setVisibility(p.getTeamId()!=0 && MyPlayersHolder.getInstance().countPlayers()<40 && canBuy()?View.VISIBLE:View.GONE);
			findViewById(R.id.ButtonPlayerDetailCrystalBall).setVisibility(
					CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball")!=null && p.canImprove()?View.VISIBLE:View.GONE);
			vanishView(R.id.ButtonPlayerDetailProlongation);
		}
		
		// The transfer badge needs both a positive fee and a positive team id.
		findViewById(R.id.ImageViewTransferlist).setVisibility(p.getCurrentTransferFee()>0 && p.getTeamId()>0?View.VISIBLE:View.GONE);
		// Marks the team's own players with fewer than three days, so 2 shows the badge and 3 does
		// not.
		findViewById(R.id.ImageViewNewPlayer).setVisibility(p.getInDays()<3 && p.getTeamId()==getTeam().getId() ? View.VISIBLE : View.GONE);		
		
		// Both setup badges are reset first; the current-setup badge wins over the saved-setup
		// badge.
		vanishView(R.id.ImageViewCurrentlySetup);
		vanishView(R.id.ImageViewInSavedSetup);
		if(p.getTeamId()==team.getId() && p.isSetup())
			showView(R.id.ImageViewCurrentlySetup);
		else if(selectionStorage.isPlayerInAnySavedSetup(p.getId()))
			showView(R.id.ImageViewInSavedSetup);		
		super.updateUI();		
		
	}


	
	/**
	 * Accepting an offer calls the webservice in the background; only a positive returned id
	 * triggers update(), and a ConnectivityException shows a warning instead.
	 */
	private void showNegotiations() {
		de.elvevio.android.tools.NegotiationDialog.show(this, new NegotiationDialog.OnNegotiationAccepted() {
			@Override
			public void onAccepted(final NegotiationOffer offer) {
				executeInBackground(new Runnable() {
					@Override
					public void run() {
						try {
							int id = PlayerCsvWebservice.getInstance().acceptNegotiationOffer(LoginTokenProvider.get(), offer.getPlayerId(), offer.getId());
							Log.d("KiO", "accept negotiation offer result "+id+" for "+offer.getPlayerId()+", offer Id was "+offer.getId());
							if(id>0)
								update();
						} catch (ConnectivityException ce) {
							showConnectivityWarningUsingHandler();
						}
					}
				});
			}
		}, p);
	}


	/**
	 * Yes activates the crystal ball for the shown player; No only closes the dialog.
	 */
	protected void askIfReallyActivateCrystalBall() {
		DialogTools.showYesNoDialog(
				this, 
				getString(R.string.crystal_ball_query), 
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						activateCrystalBallForPlayer(p);
					}
				}, 
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// nothing
					}
				}); 
	}


	/**
	 * On Yes, the Prolongation item is activated in the background and the screen refreshes only
	 * for a positive result.
	 */
	private void askIfReallyActivateProlongation() {
		DialogTools.showYesNoDialog(
				this, 
				getString(R.string.really_prolongate), 
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						executeInBackground(new Runnable() {
							@Override
							public void run() {
								InventoryEntity ie = CachedInventory.getInstance().findInventoryEntityByType("Prolongation");
								int result = activateInventoryEntity(ie, p.getId(), true, "");
								if(result>0)
									update();
							}
						});
					}
				}, 
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// nothing
					}
				}); 
	}

	/**
	 * Always false when isKng() is true; otherwise the player must belong to another team, the
	 * squad must allow another player and the intent's auction factor must not be positive.
	 */
	public boolean canBuy() {
		if(isKng())
			return false;
		return p.getTeamId()!=team.getId() && MyPlayersHolder.getInstance().canHaveAnotherPlayer() && playerAuctionFactor<=0; 
	}
	
	protected void playerNotForSale() {
		DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), new Runnable() {
			@Override
			public void run() {
				// Sends the opposite of the current not-for-sale flag, so each press toggles it,
				// then refreshes under the progress dialog.
				playerNotForSale(p.getId(), !p.isNotForSale() );
				PlayerDetailActivity.this.update();
			}
		});
	}
	

	
	/**
	 * Checks run in order: whether the player can train, the training requirements, then the match
	 * interval; TrainingActivity starts only when all three pass.
	 */
	protected void trainPlayer() {
		if(!p.trainingPossible()) {
			DialogTools.showDialog(PlayerDetailActivity.this, R.string.warn_cannot_train_player, R.drawable.health_ok, null);
			return;
		}
		if(!CachedInventory.getInstance().hasTrainingRequirements()) {
			DialogTools.showDialog(this,R.string.info_get_training_field, R.drawable.training_field_1 , null);					
		} else {
			if(gameState.getNextTrainingPossibleInMatches(getTeam())>0) {
				DialogTools.showWarning(PlayerDetailActivity.this, 
						getResources().getString(R.string.trainingInterval).replace("$m", Integer.toString(gameState.getTrainingIntervalMatches())).replace("$n", Integer.toString(gameState.getNextTrainingPossibleInMatches(getTeam()))));
			} else {
				final Intent intent =new Intent(PlayerDetailActivity.this, TrainingActivity.class);
				intent.putExtra("player", p.getId());
				startActivity(intent);
			}
		}	
	}
	
	
	/**
	 * Builds a custom yes/no dialog whose text has $n replaced by the player's name; No just
	 * dismisses it.
	 */
	protected void firePlayer() {
		final Dialog dialog= new KioDialog(this, DialogTools.DLG_THEME);
		final Dialog d = dialog;		
		dialog.setContentView(R.layout.dlg_yes_no);		
		dialog.setCanceledOnTouchOutside(true);	
		
		TextView tv = (TextView)dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(tv, getAssets());
		tv.setText(getResources().getString(R.string.reallyFire).replace("$n", p.getName()));
		
		// show animations
		GUITools.playRoleInAnim(this, dialog.findViewById(R.id.layout_bg));
		GUITools.playFadeInAnim(this, dialog.findViewById(R.id.layout_root));
		
		Button bu = (Button)dialog.findViewById(R.id.ButtonN);
		GUITools.setTypeface(bu, getAssets());
		bu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(getBaseContext(), v);
				
				d.dismiss();
				
			}
		});
		
		bu = (Button)dialog.findViewById(R.id.ButtonY);
		GUITools.setTypeface(bu, getAssets());
		bu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(getBaseContext(), v);
				
				d.dismiss();
				
				// The dialog is dismissed first, then the server call runs under a progress
				// dialog.
				DialogTools.doWithProgressDialog(PlayerDetailActivity.this, getResources().getString(R.string.waitforserver), new Runnable() {
					public void run() {
						firePlayerInternal();
					}
				});
			}
		});				
		
		dialog.show();				
		
	}	
	
	/**
	 * Runs under the progress dialog. The screen closes only when the server returns a positive
	 * result. On ConnectivityException it stays open, the error is logged and a connectivity warning is shown.
	 */
	private void firePlayerInternal() {
		try {
			// A result of 0 or less leaves the screen open without any message.
			if(PlayerCsvWebservice.getInstance().setFreePlayer(LoginTokenProvider.get(), p.getId())>0) {
				MyPlayersHolder.getInstance().update();
				finish();
			}
		} catch(ConnectivityException e) {
			showConnectivityWarningUsingHandler();
			Log.e("player", "fire", e);
		}
	}	
	
	
	protected void putPlayerOnTransferlist() {
		DialogTools.showPutPlayerOnTransferlistDialog(this, p, new OnLongChangeListener() {
			@Override
			public void onChangeLong(final long value) {
				executeInBackground(new Runnable() {
					@Override
					public void run() { putPlayerOnTransferlist(value*0.01);	
					}
				});	
			}
		});
	}
	
	private void putPlayerOnTransferlist(double v) {
		// The fee is scaled by the factor and the percentage restored: with a fee of 10000, 150
		// gives an offer of 15000 and auction factor 0, while 600 gives 60000 with factor 600,
		// since percentages of 501 and above are passed on as the auction factor.
		final long offer =  Math.round(p.getTransferFee()*v);
		double d = v*100;
		if(d>=501) {
			putPlayerOnTransferlist(offer, (int)Math.round(d));
		} else {
			putPlayerOnTransferlist(offer, 0);
		}
	}


	
	public void putPlayerOnTransferlist(final long offer, final int auctionFactor) {
		try {
			// Runs off the UI thread, from executeInBackground.
			int result = TransferCsvWebservice.getInstance().offerPlayer(LoginTokenProvider.get(), p.getId(), offer, auctionFactor);
			
			// A non-negative result counts as success and becomes the player's new transfer fee
			// before the screen closes.
			if(result>=0) {
				p.setTransferFee(result);
		        p.setAuctionFactor(auctionFactor);				
				finish();
			} else {
				// The warning is posted through the handler created on the main thread, because
				// this method runs in the background.
				handler.post(new Runnable() {
					public void run() {
						DialogTools.showWarning(PlayerDetailActivity.this, getResources().getString(R.string.warn_transferlistfailed));
					}
				});				
			}
		} catch(ConnectivityException e){
			showConnectivityWarningUsingHandler();
		}
	}	

	@Override
	protected void onNotificationMessage(Message m) {
		super.onNotificationMessage(m);
		// Only player refresh and prolongation events reload this screen; other messages are left
		// to the base class.
		if(m.what==EventType.REFRESH_PLAYERS || m.what==EventType.PLAYER_PROLONGATION)
			updateAsync();
	}
	
}
