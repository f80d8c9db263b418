package com.garberel.etv;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.ads.interactivemedia.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.denivip.android.video.MediaController;
import ru.denivip.android.video.VideoView;

import se.videoplaza.kit.adrequestor.AdRequestor;
import se.videoplaza.kit.adrequestor.ContentMetadata;
import se.videoplaza.kit.adrequestor.RequestSettings;
import se.videoplaza.kit.model.Ad;
import se.videoplaza.kit.model.LinearCreative;
import se.videoplaza.kit.model.MediaFile;
import se.videoplaza.kit.tracker.Tracker;

/**
 * Plays one content video with a single ad slot picked at random: a preroll before the content or
 * a postroll after it. isPreroll decides where the flow goes when ads run out.
 */
public class ETVVideoActivity extends Activity implements View.OnClickListener {
	private String uri;
	private VideoView videoView;
	private AdRequestor adRequestor;
	private ContentMetadata contentMetadata;
    private RequestSettings requestSettings;
    private List<Ad> adsList = new ArrayList<Ad>();
    private LinearCreative linearCreative;
    private Tracker tracker;
    private Boolean isPreroll;
    private View clickView = null;
    private boolean adClicked;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.video_layout);
        
    	uri = getIntent().getStringExtra("com.garberel.etv.VIDEO_URL");
    	
        videoView = (VideoView) findViewById(R.id.videoView);
        // The same VideoView plays both the ad and the content, so this hides the spinner for
        // whichever one becomes ready.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				ProgressBar preparing = (ProgressBar)findViewById(R.id.preparing_video);
				preparing.setVisibility(View.INVISIBLE);
			}
		});
        
        FlurryAgent.logEvent("video");
        adClicked = false;
        
        FlurryAgent.logEvent("videoad_solicitado");
		tracker = new Tracker();

		adRequestor = new AdRequestor("es-mediaset.videoplaza.tv");
        contentMetadata = new ContentMetadata();
        contentMetadata.setCategory("appElTiempoTV");
        // nextInt(2) returns 0 or 1. About half the sessions request a preroll; the rest start the
        // content at once and request a postroll when it ends.
        int rand = new Random().nextInt(2); //50% de la primera
        if (rand == 0) {
        	isPreroll = true;
            requestSettings = new RequestSettings();
            requestSettings.addInsertionPointType("p"); // Since we're at the start of the stream, the insertion point type will be preroll
            adRequestor.requestAds(contentMetadata, requestSettings, new AdRequestor.AdRequestListener() {
                @Override
                public void onComplete(List<Ad> result) { // Called when AdRequestor has finished the request
                    adsList = result;
                    checkNumOfAvailableAds();
                }
            });
        }
        else {
        	isPreroll = false;
        	startVideo();
        }
    }
	
	@Override
    public void onPause() {
		super.onPause();
		videoView.suspend();
    }

	@Override
    public void onResume() {
		super.onResume();
		if (adClicked)
			endAd();
		else
			videoView.resume();
    }
	
    /**
     * Runs when the content finishes. A preroll session already had its ad, so the activity ends.
     * Otherwise a postroll is requested, and endAd closes the activity once no ads are left.
     */
    private void closeVideo() {
    	if (isPreroll)
    		finish();
    	else {
            requestSettings = new RequestSettings();
            requestSettings.addInsertionPointType("po"); // Since we're at the end of the stream, the insertion point type will be postroll
            adRequestor.requestAds(contentMetadata, requestSettings, new AdRequestor.AdRequestListener() {
                @Override
                public void onComplete(List<Ad> result) { // Called when AdRequestor has finished the request
                    adsList = result;
                    checkNumOfAvailableAds();
                }
            });
    	}
    }
    
    /**
     * Switches the VideoView from ad mode to content mode. It drops the click overlay, restores
     * the media controller and hides the skip button. adClicked is cleared so a later onResume
     * resumes instead of restarting.
     */
    private void startVideo() {
    	adClicked = false;
        ProgressBar preparing = (ProgressBar)findViewById(R.id.preparing_video);
        preparing.setVisibility(View.VISIBLE);
    	if (clickView != null) {
    		FrameLayout videoContainer = (FrameLayout) findViewById(R.id.videoContainer);
    		videoContainer.removeView(clickView);
    	}
        // Without clearing these, the ad's error handler and callbacks would keep firing during
        // the content and report tracking events against the ad creative.
        videoView.setOnErrorListener(null);
        videoView.removeAllCallbacks();
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				closeVideo();
			}
		});
		findViewById(R.id.skip_button).setVisibility(View.INVISIBLE);
		videoView.setVideoURI(Uri.parse(uri));
		videoView.start();
    }
    
    /**
     * Called after every ad response and after each discarded ad. It loops until a playable ad
     * starts or the list is empty.
     */
    private void checkNumOfAvailableAds() {
        if (adsList.isEmpty()) { // Empty list, there wasn't any ads sent back
            endAd();
        } else { // Some ads were sent back from the server
            filterAds();
        }
    }
    
    /**
     * Only the head of the list is examined. An inventory entry still counts as an impression even
     * though nothing plays.
     */
    private void filterAds() { // In this method we filter out any ad that we currently doesn't support
        Ad adToBePlayed = adsList.get(0); // Let's get the first ad
        if (adToBePlayed.getType().equals("spot_standard")) { // We have a standard linear ad to be played
        	playAd(adToBePlayed);
        } else { // The current ad isn't an ad that we currently supports
            // Let's report to the tracker
        	if (adToBePlayed.getType().equals("inventory"))
                tracker.track(adToBePlayed, "impression"); //Inventory impression must be reported
            else
                tracker.track(adToBePlayed, "adTypeNotSupported"); //Report that the ad type isn't supported
            // Removing before recursing shrinks the list by one each call, so the recursion always
            // ends.
            adsList.remove(0); // Let's remove the ad from the list
            checkNumOfAvailableAds(); // Check size again
        }
    }
    
    /**
     * In a preroll, running out of ads starts the content. In a postroll, the content has already
     * played, so the activity closes.
     */
    private void endAd() { // A wrapper method used whenever ads are finished or missing
    	if (isPreroll)
    		startVideo();
    	else
    		finish();
    }
    
    /**
     * Assumes the first creative exists, is a LinearCreative and has at least one media file.
     * Otherwise get(0) or the cast throws.
     */
    private void playAd(final Ad ad) { // The actual playing of the video ad
        linearCreative = (LinearCreative) ad.getCreatives().get(0);
        String uri = ((MediaFile) linearCreative.getMediaFiles().get(0)).getUri();
        // A null result only means Uri.parse threw. A malformed string that still parses is
        // accepted.
        Uri validUri = validURI(uri);
        if (validUri != null) {
            ProgressBar preparing = (ProgressBar)findViewById(R.id.preparing_video);
            preparing.setVisibility(View.VISIBLE);
            // A transparent full-size overlay sends any tap on the ad to videoView as its click
            // listener.
            clickView = new View(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            clickView.setLayoutParams(layoutParams);
            FrameLayout videoContainer = (FrameLayout) findViewById(R.id.videoContainer);
            videoContainer.addView(clickView);
            clickView.setOnClickListener(videoView);
            View skipButton = findViewById(R.id.skip_button);
            skipButton.setOnClickListener(this);
            // Without this the overlay, added later, would cover the skip button and take its
            // taps.
            skipButton.bringToFront();
            // With no controller, the viewer cannot seek or pause the ad.
            videoView.setMediaController(null);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
		            tracker.track(linearCreative, "complete");
					endAd();
				}
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
			        // SERVER_DIED is reported as invalidAssetUri and every other code as
			        // invalidAsset. After that the flow goes on as when the ad ends.
			        switch (what) {
		            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
		            	tracker.reportError(linearCreative, "invalidAsset");
		                break;
		            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
		            	tracker.reportError(linearCreative, "invalidAssetUri");
		                break;
		            default:
		            	tracker.reportError(linearCreative, "invalidAsset");
		                break;
		        }
					endAd();
					return true;
				}
            });
            videoView.addCallback(new VideoAdPlayer.VideoAdPlayerCallback() {
                @Override
                public void onError() {
                }

                @Override
                public void onPlay() {
                    // Impression and start are reported only when playback actually begins, not
                    // when the ad is picked.
                    FlurryAgent.logEvent("videoad_mostrado");
                    tracker.track(ad, "impression");
                    tracker.track(linearCreative, "start");
                }

                @Override
                public void onResume() {
                }

                @Override
                public void onPause() {
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onVolumeChanged(int i) {
                }

                @Override
                public void onClick() {
                	// adClicked makes onResume go on as when the ad ends once the click-through
                	// activity returns: the content starts fresh, or a postroll closes the screen.
                	videoView.stopAd();
                	adClicked = true;
                    FlurryAgent.logEvent("videoad_pulsado");
                    String url = linearCreative.getClickThroughUri();
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                    videoView.getContext().startActivity(intent);
                    tracker.track(linearCreative, "clickThrough");
                }

                @Override
                public void onProgress(long p, long total) {
                    // total/4 uses integer division, so a total of 30000 gives a threshold of
                    // 7500. Every later tick sets the button visible again.
                    if (p > total/4) { // Show the skip button once the first quarter has played
                    	findViewById(R.id.skip_button).setVisibility(View.VISIBLE);
                    }
                }
            });
            videoView.setVideoURI(validUri);
            videoView.start();
        } else { // The url wasn't valid, let's continue
            tracker.track(ad, "invalidAssetUri"); // The media file's url was invalid
            endAd();
        }
    }
    
    /**
     * Returns null only when parsing throws.
     */
    public Uri validURI(String uriString) {
        Uri validURI;
        try {
            validURI = Uri.parse(uriString);
        } catch (Exception e) {
            validURI = null;
        }
        return validURI;
    }

	@Override
	public void onClick(View v) {
    	videoView.stopAd();
	}
}
