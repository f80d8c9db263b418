// Stand-in for the AppNexus OAS mobile ad SDK: ad click listener.
package com.appnexus.oas.mobilesdk;

public interface IAdClickListener {
	void onBrowserClose(XAdView adView);

	void onBrowserOpen(XAdView adView);

	void onLeaveApplication(XAdView adView);
}
