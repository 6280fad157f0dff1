/*
 * Builds a promotion row from a PromotionCampaign: an icon chosen by the campaign id, the
 * description text and a start button. The button carries the campaign URL as its action tag, and
 * the supplied listener handles the click.
 */
package de.elvevio.android.kickitout.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.tools.GUITools;

public class PromotionViewProvider extends ViewProvider  {

	private android.view.View.OnClickListener listener;
	private PromotionCampaign campaign;
	
	public PromotionViewProvider(android.view.View.OnClickListener listener,PromotionCampaign campaign) {
		super();
		this.listener = listener;
		this.campaign = campaign;
	}
	
	public View createView(LayoutInflater inflater)
	{
		View v = inflater.inflate(R.layout.promotionrow,null);
		
		// Here scaling runs before filling.
		GUITools.scaleViewAndChildren(v);

		fillView(v);

		return v;
	}

	public void fillView(View v)
	{
		GUITools.setTypefaceByTag(v);
		
		ImageView iv = (ImageView) v.findViewById(R.id.icon);
		// The icon name is "promo_" plus the id up to "4kio", e.g. id "spring4kio1" gives
		// "promo_spring"; the id must contain "4kio".
		iv.setImageDrawable(getDrawable("promo_"+campaign.getId().substring(0, campaign.getId().indexOf("4kio"))));
		((TextView) v.findViewById(R.id.text)).setText(campaign.getDescription());
		
		Button start = (Button)v.findViewById(R.id.start);
		start.setTag(R.id.TAGKEY_ACTION, campaign.getUrl());
		start.setOnClickListener(listener);

	}
	

}
