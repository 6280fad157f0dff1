/*
 * Fills an already inflated stadium panel from the cached inventory. createView always throws, so
 * the caller inflates the layout itself and must call setListener before fillView. fillView sets
 * up the seat and standing ticket-price spinners, the stadium name and images, the upgrade button,
 * and the two capacity lines, with any unusable counts shown in red. One click listener is shared
 * by both spinners and the upgrade button.
 */
package de.elvevio.android.kickitout.ui;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.adapter.TicketPriceAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Stadium;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.TinyFBSpinner;
import de.elvevio.android.tools.GUITools;

import java.util.Locale;

public class StadiumViewProvider extends ViewProvider {

	private final Team team;
	/**
	 * Stays null until setListener is called. fillView reads it at the moment it runs and attaches
	 * it to the spinners and the upgrade button.
	 */
	private View.OnClickListener listener;

	public StadiumViewProvider(final Team team) {
		this.team = team;
	}

	@Override
	public View createView(LayoutInflater layoutInflater) {
		throw new IllegalStateException("this class cannot create a view");
	}

	@Override
	public void fillView(View view) {
		TinyFBSpinner seatSpinner = ((TinyFBSpinner) view.findViewById(R.id.spinnerPriceSeat));
		TinyFBSpinner standingSpinner = ((TinyFBSpinner) view.findViewById(R.id.spinnerPriceStand));

		seatSpinner.setOnSpinListener(listener);
		seatSpinner.setAdapter(new TicketPriceAdapter(view.getContext(), android.R.layout.simple_spinner_item, 61));

		standingSpinner.setOnSpinListener(listener);
		standingSpinner.setAdapter(new TicketPriceAdapter(view.getContext(), android.R.layout.simple_spinner_item, 21));

		// The cached ticket prices are passed straight to setSelection on the adapters built
		// above, which receive 61 and 21. Nothing here clamps the values to those sizes.
		seatSpinner.setSelection(CachedInventory.getInstance().getTicketPriceSeat());
		standingSpinner.setSelection(CachedInventory.getInstance().getTicketPriceStand());

		Stadium stadium = CachedInventory.getInstance().findStadium();
		InventoryEntity stadiumBuildingSite = CachedInventory.getInstance().findStadiumBuildingSite();

		// Underscores are removed before the test, so "stadium_1" becomes "stadium1" (eight
		// characters) and is replaced by the localized string for the identifier. "stadium_10"
		// becomes nine characters and is handled as a custom name.
		String stadiumName = stadium.getName().replace("_", "");
		if (stadiumName.toLowerCase(Locale.ENGLISH).startsWith("stadium") && stadiumName.length() == 8) {
			// default stadium name e.g. stadium_1
			stadiumName = getString(stadium.getIdentifier());
		} else { 
			//custom stadium name
			String stadiumNameLocalized = getString(stadium.getIdentifier());
			// A custom name gets its localized identifier string appended in parentheses only when
			// the two differ, for example "Arena (X)".
			if (!stadiumNameLocalized.equals(stadiumName)) {
				// localized name differs: append it
				stadiumName = stadiumName + " (" + stadiumNameLocalized + ")";
			}
		}

		((TextView) view.findViewById(R.id.TextViewStadiumName)).setText(stadiumName);
		ImageView vStadium = ((ImageView) view.findViewById(R.id.stadium));
		// The flat and 3D stadium images exist only in some layouts, so each is null-checked. The
		// 3D drawable name is the identifier with a "bg_" prefix.
		if (vStadium != null) {
			vStadium.setImageDrawable(getDrawable(stadium.getIdentifier()));
		}
		ImageView vStadium3d = ((ImageView) view.findViewById(R.id.stadium3d));
		if (vStadium3d != null) {
			vStadium3d.setImageDrawable(getDrawable("bg_"+stadium.getIdentifier()));
		}
		TextView attr = ((TextView) view.findViewById(R.id.TextViewStadiumAttr));
		
		// The raw subtype value follows the localized label. The text is rendered as HTML further
		// down.
		String stadiumAttr = KickItOutApplication.getInstance().getResources().getString(R.string.stadiumAttr)+": "+stadium.get("subtype");
		// The upgrade button is shown only when the subtype does not start with "6" and no
		// building site exists. Otherwise it is hidden, so a reused view does not keep an earlier
		// VISIBLE state.
		ImageButton upgradeButton = ((ImageButton) view.findViewById(R.id.ButtonUpgradeStadium));
		if (upgradeButton != null) {
			upgradeButton.setVisibility(View.GONE);
		}
		if (!stadium.getSubtype().startsWith("6")) {
			if (stadiumBuildingSite == null) {
				ImageButton upgrade = ((ImageButton) view.findViewById(R.id.ButtonUpgradeStadium));
				if (upgrade != null) {
					upgrade.setVisibility(View.VISIBLE);
					upgrade.setOnClickListener(listener);
				}
			}
		}
		// Both counts are shown in red as unusable amounts. workers goes under the stances line
		// (opt2) and buildingtime under the seats line (opt1), each only when above zero.
		int buildingtime = stadium.getInt("buildingtime");
		int workers = stadium.getInt("workers");

		attr.setText(Html.fromHtml(stadiumAttr));
		
		TextView s1 = ((TextView) view.findViewById(R.id.TextViewStadiumS1));
		
		// opt2 and opt1 go through Integer.parseInt, so a missing or non-numeric value throws
		// NumberFormatException and stops the fill.
		String stances = KickItOutApplication.getInstance().getResources().getString(R.string.stances)+": "+GUITools.formatPrice(Integer.parseInt(stadium.get("opt2")))+"<br>";
		if (workers > 0) {
			stances += GUITools.addFontTagRed(getString(R.string.unusable)+": "+workers);
		}
		s1.setText(Html.fromHtml(stances));

		TextView s2 = ((TextView) view.findViewById(R.id.TextViewStadiumS2));
		
		String seats = KickItOutApplication.getInstance().getResources().getString(R.string.seats)+": "+GUITools.formatPrice(Integer.parseInt(stadium.get("opt1")))+"<br>";
		if (buildingtime > 0) {
			seats += GUITools.addFontTagRed(getString(R.string.unusable)+": "+buildingtime);
		}
		s2.setText(Html.fromHtml(seats));
		
	}

	/**
	 * Must be called before fillView, because fillView attaches whatever listener is set at that
	 * time.
	 */
	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
