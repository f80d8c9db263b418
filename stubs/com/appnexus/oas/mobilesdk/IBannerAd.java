// Stand-in for the AppNexus OAS mobile ad SDK: banner events listener.
package com.appnexus.oas.mobilesdk;

public interface IBannerAd {
	void onBannerAdExpand(XAdView adView);

	void onBannerClosed();

	void onBannerResize(int width, int height);
}
