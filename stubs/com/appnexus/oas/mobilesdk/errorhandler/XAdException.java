// Stand-in for the AppNexus OAS mobile ad SDK's ad error.
package com.appnexus.oas.mobilesdk.errorhandler;

public class XAdException extends Exception {
	public XAdException(String message) {
		super(message);
	}
}
