/*
 * Builds a negotiation dialog for one player and fetches that player's offers in a background
 * task. It fills the list on the UI thread once they arrive. The dialog is shown right away with
 * an empty list, and an empty result is replaced by a single NO_OFFERS entry. Accepting an offer
 * dismisses the dialog and then passes the offer to the caller's listener.
 */
package de.elvevio.android.tools;

import android.app.Dialog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.adapter.NegotiationsAdapter;
import de.elvevio.android.kickitout.model.NegotiationOffer;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

/**
 * Dialog for showing the negotiation offers for a player
 */
public class NegotiationDialog {

	
	public interface OnNegotiationAccepted {
		void onAccepted(NegotiationOffer negotiationOffer);
	}
	/**
	 * shows the negotiations dialog for the transfer of a player
	 * 
	 * @param activity
	 * @param onAcceptedListener
	 * @param player
	 */
	public static void show(final BaseKickitoutActivity activity,
			final OnNegotiationAccepted onAcceptedListener,
			final Player player) {
		final Dialog dialog = new KioDialog(activity, DialogTools.DLG_THEME);
		dialog.setContentView(R.layout.dlg_negotiation);
		dialog.setCanceledOnTouchOutside(true);
		
		View layoutRoot = dialog.findViewById(R.id.layout_root);
		GUITools.setTypefaceByTag(layoutRoot);
		layoutRoot.startAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.fadein));

		final ListView listView = (ListView) dialog.findViewById(R.id.list);

		// The fetch runs off the UI thread, so dialog.show below usually happens before any offers
		// exist.
		activity.executeInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					final List<NegotiationOffer> offers = PlayerCsvWebservice
							.getInstance().getNegotiationOffers(
									LoginTokenProvider.get(), player.getId());

					if (offers.isEmpty()) {
						offers.add(NegotiationOffer.NO_OFFERS);
					}

					// The adapter and ListView may only be touched on the UI thread; offers is
					// final so this runnable can capture it.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							NegotiationsAdapter adapter = new NegotiationsAdapter(
									activity, R.layout.negotiationrow);
							adapter.setOffers(offers);
							adapter.setOnNegotiationAcceptedClickListener(new OnNegotiationAccepted() {
								@Override
								public void onAccepted(NegotiationOffer offer) {
									try {
										dialog.dismiss();
									} catch (Exception e) {
										// ignore
									}
									// The caller's listener still runs if dismiss threw, because
									// that exception is caught above.
									onAcceptedListener.onAccepted(offer);
								}
							});
							listView.setAdapter(adapter);
						}
					});
				} catch (ConnectivityException e) {
					// On a connectivity failure no adapter is set, so the dialog stays open with
					// an empty list until the user closes it.
					activity.showConnectivityWarningUsingHandler();
				}
			}
		});

		dialog.findViewById(R.id.close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							// ignore
						}
					}
				});

		try {
			// Show failures are ignored; the background fetch has already started and still runs.
			dialog.show();
		} catch (Exception e) {
			// ignore
		}

	}

}
