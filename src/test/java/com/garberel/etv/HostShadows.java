package com.garberel.etv;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host set-up that makes Robolectric behave as a device for the tab activities: the framework's
 * own TabHost, TabSpec, TabActivity and ActivityGroup run, and a tab child's getParent() is the
 * activity that holds it. The geocoder answers with the place the device says it is in.
 */
public class HostShadows {
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		@RealObject
		private Activity realActivity;

		@Implementation
		public Activity getParent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ActivityShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityShadow {
	}

	@Implements(com.android.sdksandbox.flags.Flags.class)
	public static class SandboxFlagsShadow {
		@Implementation
		public static boolean sandboxActivitySdkBasedContext() {
			return false;
		}
	}

	@Implements(Geocoder.class)
	public static class GeocoderShadow {
		/** The locality of every fix, "" for an address that names none, or null for no answer. */
		public static String locality;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> addresses = new ArrayList<Address>();
			if (locality != null) {
				Address address = new Address(Locale.getDefault());
				address.setLocality(locality.isEmpty() ? null : locality);
				addresses.add(address);
			}
			return addresses;
		}

		@Resetter
		public static void reset() {
			locality = null;
		}
	}
}
