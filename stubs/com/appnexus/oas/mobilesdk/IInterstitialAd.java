// Stand-in for the AppNexus OAS mobile ad SDK: interstitial listener.
package com.appnexus.oas.mobilesdk;

public interface IInterstitialAd {
	void onInterstitialAdClose();
}
