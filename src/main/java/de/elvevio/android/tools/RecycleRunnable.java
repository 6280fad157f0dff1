/*
 * Asks the user to confirm recycling one inventory entity for the cash amount Settings gives for
 * its type and subtype. On yes, it sends the recycle request in the background and then dismisses
 * the dialog passed in. The cash shown in the question is the same value sent with the request.
 */
package de.elvevio.android.tools;

import android.app.Dialog;
import android.view.View;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

/**
 * runs the recycling action
 */
public class RecycleRunnable implements Runnable {

	/**
	 * @param activity
	 * @param i
	 * @param dialog
	 */
	public RecycleRunnable(BaseKickitoutActivity activity, InventoryEntity i,
			Dialog dialog) {
		// dialog may be null, and then nothing is dismissed after recycling.
		this.ie = i;
		this.dialog = dialog;
		this.activity = activity;
	}

	private InventoryEntity ie;
	private Dialog dialog;
	private BaseKickitoutActivity activity;

	@Override
	public void run() {
		final int cash = Settings.findRecyclingCashForPet(ie.getPhysicalEntityType(), ie.getSubtype());
		// The placeholders in the string resource are filled as follows: $n gets the count 1, $t
		// the display name of the entity's type, and $c the formatted price.
		final String question = activity.getString(R.string.really_recycle).replace("$n", "1").replace("$t", InventoryItemVisualizer.getName(activity, ie.getPhysicalEntityType())).replace("$c", GUITools.formatPrice(cash));
		DialogTools.showYesNoDialog(activity, question, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.executeInBackground(new Runnable() {
					
					@Override
					public void run() {
						try {
							TeamCsvWebservice.getInstance().
							recycle(LoginTokenProvider.get(), 
									ie.getId(), cash);
						} catch (ConnectivityException e) {
							activity.showConnectivityWarningUsingHandler();
						}
						// Dismissal runs after the request even when it failed with a connectivity
						// error, and it runs on the background task; exceptions from dismiss are
						// ignored.
						if (dialog != null) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
								// ignore
							}
						}
					}
				});
				
			}
		}, null);
	}

}
