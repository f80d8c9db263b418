// Stand-in for the AppNexus OAS mobile ad SDK's banner view: every request answers "no ad".
package com.appnexus.oas.mobilesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.appnexus.oas.mobilesdk.errorhandler.XAdException;

public class XAdView extends View {
	private final AdSlotConfiguration configuration = new AdSlotConfiguration();
	private IReceiveAd adListener;

	public XAdView(Context context, IReceiveAd listener) {
		super(context);
		adListener = listener;
	}

	public AdSlotConfiguration getAdSlotConfiguration() {
		return configuration;
	}

	public void setAdListener(IReceiveAd listener) {
		adListener = listener;
	}

	// No ad is shown, so there are no clicks or banner events to report.
	public void setAdClickListener(IAdClickListener listener) {
	}

	public void setBannerAdEventsListener(IBannerAd listener) {
	}

	// The failure comes later on the main thread, as a server reply would.
	public void loadAd(String server, String sitePage, String position, String query, String keyword) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				adListener.xAdFailed(XAdView.this, new XAdException("no ad"));
			}
		});
	}

	public void clearAdView() {
	}
}
