// Stand-in for the Videoplaza video ad SDK's ad requestor: every request answers with no ads.
package se.videoplaza.kit.adrequestor;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import se.videoplaza.kit.model.Ad;

public class AdRequestor {
	public interface AdRequestListener {
		void onComplete(List<Ad> result);
	}

	public AdRequestor(String host) {
	}

	// The empty answer comes later on the main thread, as a server reply would.
	public void requestAds(ContentMetadata metadata, RequestSettings settings, final AdRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(new ArrayList<Ad>());
			}
		});
	}
}
