// Stand-in for the comScore analytics SDK: nothing is measured or sent.
package com.comscore.analytics;

import android.content.Context;

public class comScore {
	public static void setAppContext(Context context) {
	}

	public static void Start() {
	}
}
