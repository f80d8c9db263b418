package com.garberel.etv;

import android.app.Activity;

/*--------------------------------------------------------------------------------------------
base of the tab activities that ETVApplication notifies when its loads end
--------------------------------------------------------------------------------------------*/
public abstract class ETVActivity extends Activity {

	public abstract void forecastLoaded(boolean success);

	public abstract void videosLoaded(boolean success);

	public abstract void locationUpdated(boolean success);

	public abstract void otherLoaded(boolean success);
}
