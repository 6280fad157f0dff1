package de.elvevio.android.kickitout.game;

import android.os.Handler;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

/**
 * provides a set of possible actions on players like moving 
 * them from/to transferlist etc.
 */
public class PlayerActionExecutor extends BaseActionExecutor {

	private Player player;

	public PlayerActionExecutor(BaseKickitoutActivity activity, Player player) {
		super(activity);
		this.player = player;

	}
	
	/**
	 * puts a player on transferlist
	 * @param successHandler the handler to be notified of the player listing
	 * @param errorHandler the handler in case the listing could not be established.
	 * @param fee the initial offered fee
	 * @param auctionFactor the auction factor
	 */
	public void putPlayerOnTransferlistAsync(final Handler successHandler, final Handler errorHandler, final long fee, final int auctionFactor) {
		// The web call runs off the UI thread. The outcome is reported only through the handlers
		// as an empty message with what 0.
		activity.executeInBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					int teamMoveId = TransferCsvWebservice.getInstance().offerPlayer(LoginTokenProvider.get(),
							player.getId(),
							fee, auctionFactor);
					
					// A non-negative move id, including 0, counts as success. The player cache is
					// refreshed before successHandler fires, so the handler sees updated players.
					if (teamMoveId>=0) {
						MyPlayersHolder.getInstance().update();
						if (successHandler!=null) {
							successHandler.sendEmptyMessage(0);
						}
					} else {
						if (errorHandler!=null) {
							errorHandler.sendEmptyMessage(0);
						} else {
							// With no errorHandler, a rejected request shows the same warning as a
							// connection failure.
							activity.showConnectivityWarningUsingHandler();
						}
					}
				} catch (ConnectivityException e) {
					activity.showConnectivityWarningUsingHandler();
				}
			}
		});
	}

	/**
	 * sets a player to free agent
	 * @param successHandler the handler to be notified of the player removal
	 * @param errorHandler the handler in case the removal could not be established.
	 */
	public void removePlayerAsync(final Handler successHandler, final Handler errorHandler) {
		activity.executeInBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					int teamMoveId = PlayerCsvWebservice.getInstance().setFreePlayer(LoginTokenProvider.get(), player
							.getId());
					
					if (teamMoveId>=0) {
						MyPlayersHolder.getInstance().update();
						if (successHandler!=null) {
							successHandler.sendEmptyMessage(0);
						}
					} else {
						if (errorHandler!=null) {
							errorHandler.sendEmptyMessage(0);
						} else {
							activity.showConnectivityWarningUsingHandler();
						}
					}
				} catch (ConnectivityException e) {
					activity.showConnectivityWarningUsingHandler();
				}
			}
		});
	}
	

	/**
	 * set a player's listing status on transferlist to sold/not sold
	 * 
	 * @param successHandler the handler to be notified of the player status change
	 * @param errorHandler the handler in case the status change could not be established.
	 */
	public void setPlayerSellableStatusAsync(final Handler successHandler, final Handler errorHandler, final boolean notforsale) {
		activity.executeInBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Unlike the two methods above, success here is a boolean from the web
					// service.
					boolean result = PlayerCsvWebservice.getInstance().playerNotForSale(LoginTokenProvider.get(), player
							.getId(), notforsale);
					
					if (result) {
						MyPlayersHolder.getInstance().update();
						if (successHandler!=null) {
							successHandler.sendEmptyMessage(0);
						}
					} else {
						if (errorHandler!=null) {
							errorHandler.sendEmptyMessage(0);
						} else {
							activity.showConnectivityWarningUsingHandler();
						}
					}
				} catch (ConnectivityException e) {
					activity.showConnectivityWarningUsingHandler();
				}
			}
		});
	}
	
	public void training(final int successProp, final boolean useSocks,
			final int drunkBeer, final Handler successHandler, final Handler errorHandler) {
		activity.executeInBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					int result = TeamCsvWebservice.getInstance().training(LoginTokenProvider.get(), player, successProp, useSocks, drunkBeer);
					
					// Players are refreshed and the team cache is expired whether or not the
					// training succeeded.
					MyPlayersHolder.getInstance().update();
					MyTeamHolder.getInstance().expire();
					// Only a result above 0 counts as success. A result of 0 goes to errorHandler,
					// and without an errorHandler there is no warning.
					if (result>0) {
						if (successHandler!=null) {
							successHandler.sendEmptyMessage(0);
						}
					} else {
						
						if (errorHandler!=null) {
							errorHandler.sendEmptyMessage(0);
						}
						
					}
				} catch (ConnectivityException e) {
					activity.showConnectivityWarningUsingHandler();
				}
			}
		});
	}


}
