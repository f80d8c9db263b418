// Stand-in for the AppNexus OAS mobile ad SDK's interstitial: show() answers "no ad".
package com.appnexus.oas.mobilesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appnexus.oas.mobilesdk.errorhandler.XAdException;

public class XInterstitialAdDialog {
	private final AdSlotConfiguration configuration = new AdSlotConfiguration();
	private IReceiveAd adListener;

	public XInterstitialAdDialog(Context context, String server, String sitePage, String position, String query, String keyword) {
	}

	public AdSlotConfiguration getAdSlotConfiguration() {
		return configuration;
	}

	public void setAdListener(IReceiveAd listener) {
		adListener = listener;
	}

	// No ad is shown, so it is never closed or clicked.
	public void setInterstitialAdListener(IInterstitialAd listener) {
	}

	public void setAdClickListener(IAdClickListener listener) {
	}

	// The failure comes later on the main thread, as a server reply would.
	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				adListener.xAdFailed(null, new XAdException("no ad"));
			}
		});
	}
}
