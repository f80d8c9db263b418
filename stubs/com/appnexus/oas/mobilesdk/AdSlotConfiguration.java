// Stand-in for the AppNexus OAS mobile ad SDK's ad slot settings: no ad is shown, so none apply.
package com.appnexus.oas.mobilesdk;

public class AdSlotConfiguration {
	public void setOpenInExternalBrowser(boolean external) {
	}
}
