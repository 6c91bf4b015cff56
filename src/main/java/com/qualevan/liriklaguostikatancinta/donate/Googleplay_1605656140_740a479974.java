package com.qualevan.liriklaguostikatancinta.donate;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1605656140_740a479974
{
	/**
	 * Open Google Play store for a specific product (eg, book, app, etc.)
	 * @param context valid context
	 */
	public void runIntent(final Context context)
	{
		final String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1605656140_740a479974_sublink);
		if (StoreHelper.isAmazonStore())
		{
			final String appId = StoreHelper.getAmazonAppId(sublink);
			// An empty id means no app id could be taken from the link, so a toast is shown
			// instead.
			if (appId.length() > 0)
				StoreHelper.openMarketLink(context, "amzn://apps/"+appId, "http://www.amazon.com/gp/mas/dl/"+appId);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (StoreHelper.isAlternateStore())
		{
			final String correctedUrl = StoreHelper.getAlternateStoreUrl(context, sublink);
			// A null or empty URL means nothing is opened and no message is shown.
			if ((correctedUrl != null) && ( ! correctedUrl.equals("")))
				StoreHelper.openMarketLink(context, correctedUrl, correctedUrl);
		}
		else
		{
			String siteUrl;
			// details? and developer? links go under store/apps over http, dev? links under
			// store/apps over https, and anything else directly under store/.
			if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
				siteUrl = "http://play.google.com/store/apps/"+sublink;
			else if (sublink.startsWith("dev?"))
				siteUrl = "https://play.google.com/store/apps/"+sublink;
			else
				siteUrl = "http://play.google.com/store/"+sublink;
			StoreHelper.openMarketLink(context, "market://"+sublink, siteUrl);
		}
	}

}
