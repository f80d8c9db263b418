// Stand-in for the Google IMA SDK's video ad player API: only the callback the app implements.
package com.google.ads.interactivemedia.api.player;

public interface VideoAdPlayer {
	interface VideoAdPlayerCallback {
		void onPlay();

		void onPause();

		void onResume();

		void onComplete();

		void onError();

		void onVolumeChanged(int volume);

		void onClick();

		void onProgress(long position, long duration);
	}
}
