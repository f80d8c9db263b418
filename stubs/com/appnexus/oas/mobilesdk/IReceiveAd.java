// Stand-in for the AppNexus OAS mobile ad SDK: listener for an ad's arrival or failure.
package com.appnexus.oas.mobilesdk;

import android.view.View;
import android.webkit.WebView;

import com.appnexus.oas.mobilesdk.errorhandler.XAdException;

public interface IReceiveAd {
	void xAdFailed(View adView, XAdException exception);

	void xAdLoaded(View adView);

	boolean xAdShouldDisplay(View adView, WebView webView, String adWebViewClient);
}
