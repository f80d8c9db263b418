// Stand-in for the DENIVIP video library's VideoView: the framework's VideoView plays the media;
// this adds the ad-player callbacks (play, progress, completion, click) and stopAd.
package ru.denivip.android.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;

import com.google.ads.interactivemedia.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

public class VideoView extends android.widget.VideoView implements View.OnClickListener {
	private List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>();
	private MediaPlayer.OnCompletionListener completionListener;

	private final Runnable progress = new Runnable() {
		public void run() {
			if (isPlaying()) {
				for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
					callback.onProgress(getCurrentPosition(), getDuration());
			}
			postDelayed(this, 250);
		}
	};

	private final MediaPlayer.OnCompletionListener completion = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			removeCallbacks(progress);
			for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
				callback.onComplete();
			if (completionListener != null)
				completionListener.onCompletion(mp);
		}
	};

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
		callbacks.add(callback);
	}

	// A new list, not clear(): a callback may remove them all while the list is being walked.
	public void removeAllCallbacks() {
		callbacks = new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>();
		removeCallbacks(progress);
	}

	// Ends the ad in play as if it had finished.
	public void stopAd() {
		stopPlayback();
		completion.onCompletion(null);
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
		super.setOnCompletionListener(completion);
	}

	@Override
	public void start() {
		super.start();
		if (!callbacks.isEmpty()) {
			for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
				callback.onPlay();
			removeCallbacks(progress);
			post(progress);
		}
	}

	@Override
	public void onClick(View v) {
		for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
			callback.onClick();
	}
}
