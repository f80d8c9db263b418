/*
 * Hosts five tabbed screens under a splash screen and runs the ad cycle around them. onCreate
 * shows an interstitial at once and builds the tabs. The splash hides only after two things have
 * both happened: the 5-second delay after the first focus change, and the interstitial closing or
 * failing. Whichever of splashShown and interstitialShown clears second calls hideSplash, which
 * starts the banner loop: newAd waits 15 s, showAd loads a banner, xAdLoaded slides it in and arms
 * a 20 s timer, and clearAd slides it out and calls newAd again. The selected tab is saved through
 * the application object on pause and stop, and restored on create and resume.
 */
package com.garberel.etv;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;

import com.appnexus.oas.mobilesdk.IAdClickListener;
import com.appnexus.oas.mobilesdk.IBannerAd;
import com.appnexus.oas.mobilesdk.IInterstitialAd;
import com.appnexus.oas.mobilesdk.IReceiveAd;
import com.appnexus.oas.mobilesdk.XAdView;
import com.appnexus.oas.mobilesdk.XInterstitialAdDialog;
import com.appnexus.oas.mobilesdk.errorhandler.XAdException;
import com.flurry.android.FlurryAgent;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The same object listens to both the interstitial and the banner, so each ad callback uses
 * interstitialShown to tell which ad it is handling.
 */
public class ETVMainActivity extends TabActivity implements IReceiveAd, IInterstitialAd, IAdClickListener, IBannerAd {
    public static final String VIDEO_URL = "com.garberel.etv.VIDEO_URL";
	public Date tabDate;
	public XInterstitialAdDialog startAdView;
	public XAdView adView;
    private ETVApplication theApp;
    /**
     * Each Timer is used for a single schedule and cancelled afterwards. A cancelled
     * java.util.Timer cannot take new tasks, so newAd and xAdLoaded always create fresh ones.
     */
    private Timer startTimer, cancelTimer;
    private TimerTask startTask, cancelTask;
    /**
     * True from onPause until onStart or onResume; showAd reads it to postpone a banner while the
     * activity is not in front.
     */
    private boolean adsPaused;
    /**
     * True until the first 5-second delay after a focus change has run.
     */
    private boolean splashShown;
    /**
     * True until the interstitial closes or fails to load; while true, load, failure and click
     * callbacks are treated as interstitial events.
     */
    private boolean interstitialShown;
    /**
     * Set when a banner finishes loading and cleared by newAd, so a pending hide task does nothing
     * once the cycle has already restarted.
     */
    private boolean adShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theApp = ((ETVApplication) getApplication());
        
        setContentView(R.layout.main_layout);
        
        // Descarga de imagenes externas
        ImageView sponsor = (ImageView) findViewById(R.id.sponsor);
        // Loads the sponsor strip image, and then the splash sponsor image, from the network into
        // their views.
        UrlImageViewHelper.setUrlDrawable(sponsor, "http://forecast-app.example/assets/images/sponsor/sponsor_android.png");
        ImageView sponsorSplash = (ImageView) findViewById(R.id.sponsor_splash);
        UrlImageViewHelper.setUrlDrawable(sponsorSplash, "http://forecast-app.example/assets/images/sponsor/splash_android.png");

        adsPaused = false;
        // Both flags start true, so neither the focus delay nor the interstitial callback can hide
        // the splash alone.
        splashShown = true;
        interstitialShown = true;
    	// The interstitial is requested and shown during creation, behind which the splash remains
    	// until both conditions are met.
    	startAdView = new XInterstitialAdDialog(this,"ads.broadcaster.example", "YOUR_AD_SITE_PAGE", "x02","","");
    	startAdView.getAdSlotConfiguration().setOpenInExternalBrowser(true);
    	startAdView.setAdListener(this);
    	startAdView.setInterstitialAdListener(this);
    	startAdView.setAdClickListener(this);
    	startAdView.show();
    	FlurryAgent.logEvent("interstitial_solicitado");
    	// The banner view is built once and reused. Every later banner is loaded into it by showAd
    	// and emptied by clearAd.
    	adView = new XAdView(this,this);
    	adView.getAdSlotConfiguration().setOpenInExternalBrowser(true);
       	adView.setAdListener(this);
    	adView.setAdClickListener(this);
    	adView.setBannerAdEventsListener(this);
    	FrameLayout mainWindow = (FrameLayout) findViewById(R.id.banner);
       	mainWindow.addView(adView);
       	ViewGroup.LayoutParams layoutparams = adView.getLayoutParams();
       	// Banner slot of 320×50 dp; on a density-2.0 screen this becomes 640×100 pixels.
       	layoutparams.width = getSizeInPixels(320);
       	layoutparams.height = getSizeInPixels(50);
       	adView.setLayoutParams(layoutparams);
        
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();
        Intent intent = new Intent().setClass(this, ETVForecastsActivity.class);
        
        // Initialize a TabSpec for each tab and add it to the TabHost
        ImageView imageViewForecast = new ImageView(this);
        imageViewForecast.setImageDrawable(res.getDrawable(R.drawable.forecasts_tab));
        TabHost.TabSpec spec = tabHost.newTabSpec("forecasts").setIndicator(imageViewForecast).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, ETVMapsActivity.class);
        ImageView imageViewMaps = new ImageView(this);
        imageViewMaps.setImageDrawable(res.getDrawable(R.drawable.tabmaps_tab));
        spec = tabHost.newTabSpec("maps").setIndicator(imageViewMaps).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, ETVVideosActivity.class);
        ImageView imageViewVideos = new ImageView(this);
        imageViewVideos.setImageDrawable(res.getDrawable(R.drawable.videos_tab));
        spec = tabHost.newTabSpec("videos").setIndicator(imageViewVideos).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, ETVOtherActivity.class);
        ImageView imageViewOther = new ImageView(this);
        imageViewOther.setImageDrawable(res.getDrawable(R.drawable.other_tab));
        spec = tabHost.newTabSpec("other").setIndicator(imageViewOther).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, ETVConfigActivity.class);
        ImageView imageViewConfig = new ImageView(this);
        imageViewConfig.setImageDrawable(res.getDrawable(R.drawable.config_tab));
        spec = tabHost.newTabSpec("config").setIndicator(imageViewConfig).setContent(intent);
        tabHost.addTab(spec);
        
        // Inicializamos la fecha de la tabulacion
		tabDate = null;
		
		// Establecemos la tabulacion actual
		tabHost.setCurrentTab(theApp.getSelectedTab());
        
        // Tracking de pestanyas vistas
        logPageView(tabHost.getCurrentTabTag());
        // Logs each later tab switch; the initial tab was logged just above.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				logPageView(tabId);
			}});
    }
    
	/**
	 * Converts dp to pixels and truncates toward zero. For example, 320 dp at density 1.33 gives
	 * 425.6, which becomes 425.
	 */
	private int getSizeInPixels(int dpSize){
		int sizeInPixels;
		final float scale = this.getResources().getDisplayMetrics().density;
		sizeInPixels = (int) (dpSize * scale);
		return sizeInPixels;
	}


    /**
     * Turns the tab tags used in onCreate into the event names sent to analytics. A tag that
     * matches no branch is logged with an empty name.
     */
    private void logPageView(String tabId) {
    	String name = "";
    	if (tabId == "forecasts") {
    		name = "Pronosticos";
    	} else if (tabId == "maps") {
    		name = "Mapas";
    	} else if (tabId == "videos") {
    		name = "Videos";
    	} else if (tabId == "other") {
    		name = "Deportes";
    	} else if (tabId == "config") {
    		name = "Configuracion";
    	}
		FlurryAgent.logEvent(name);
	}

	@Override
    public void onPause() {
    	super.onPause();
    	// From here, a banner timer that fires reschedules itself instead of loading an ad.
    	adsPaused = true;
    	// Guardamos la pestanya en la que estabamos
		TabHost tabHost = getTabHost();
		// Stores the current tab so onResume and the next onCreate can restore it.
		Integer selectedTab = tabHost.getCurrentTab();
		theApp.setSelectedTab(selectedTab);
		theApp.saveSettings();
    }

    @Override
    public void onStop() {
      super.onStop();
      // Closes the analytics session opened in onStart.
      FlurryAgent.onEndSession(this);
      // Guardamos la pestanya en la que estabamos
		TabHost tabHost = getTabHost();
		Integer selectedTab = tabHost.getCurrentTab();
		theApp.setSelectedTab(selectedTab);
		theApp.saveSettings();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The banner cycle ends with the activity, so no timer keeps it alive.
		if (startTimer != null) {
			startTimer.cancel();
		}
		if (cancelTimer != null) {
			cancelTimer.cancel();
		}
    }
    
    @Override
    public void onStart() {
      super.onStart();
      adsPaused = false;
      // Opens the analytics session that onStop closes.
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
      // Ajustamos la posicion del icono de carga segun la resolucion
      View progressView = findViewById(R.id.splash_progress);
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressView.getLayoutParams();
      Display display = getWindowManager().getDefaultDisplay();
  	  // These are the raw pixel dimensions of the default display in its current orientation.
  	  int height = display.getHeight();  // alto de la pantalla del teléfono
  	  int width = display.getWidth(); //  ancho de la pantalla del teléfono
  	  float ratio = (float)height/(float)width;
  	  float pos;
      // Screens no taller than 1.5 times their width scale a 480-pixel reference. The expression
      // is evaluated left to right in integer arithmetic, so a 480×320 screen gives 480·62=29760,
      // /480=62, ·454=28148, /480=58.
      if (ratio <= 1.5) {
    	  // Reescalado de la referencia de 480
    	  pos = height * 62 / 480 * 454 / 480;
      } else {
    	  // Resto => Utilizamos medidas en dp que no escalan
    	  float density = getApplicationContext().getResources().getDisplayMetrics().density;
    	  // On taller screens the offset is kept in dp, plus half the space left below a 480 dp
    	  // reference and a 26 dp item. For 800×480 pixels at density 1.5, this gives
    	  // 62·1.5·454/480 ≈ 87.96 plus (800−720−39)/2 = 20.5, which is about 108.46, so topMargin
    	  // becomes 108.
    	  pos = 62*density*(float)454/(float)480+(height-480*density-(float)26*density)/2;
      }
      params.topMargin = (int)pos;
    }
    
    /**
     * Every focus change, gained or lost, posts another delayed runnable. The handler is created
     * here on the UI thread, so the runnable runs there too.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Cuando terminen los segundos de pausa => Ocultamos el splash
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() { 
    		public void run() { 
    			// Only the first delay after start hides the splash; later focus changes do nothing.
    			if (splashShown) {
    				splashShown = false;
    				if (!interstitialShown) {
    					hideSplash();
    				}
    			}
    		}
    	}, 5000);  // 5 segundos
    }
    
    /**
     * Can be reached from the focus delay, the interstitial callbacks and a location intent. Each
     * call restarts the banner timer through newAd.
     */
    private void hideSplash() {
        FrameLayout mainWindow = (FrameLayout) findViewById(R.id.splash);
		mainWindow.setVisibility(View.INVISIBLE);
    	newAd();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	// Replaces the stored intent so that onResume reads the extras of the newest intent rather
    	// than the launch intent.
    	this.setIntent(intent);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	adsPaused = false;
	    TabHost tabHost = getTabHost();
	    // The saved tab is restored first; a location extra below then overrides it with the first
	    // tab.
	    tabHost.setCurrentTab(theApp.getSelectedTab());
    	Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		// A location passed in the intent stops system positioning, sets that place, skips the
    		// splash and shows its forecast on the first tab.
    		if (extras.containsKey("com.garberel.etv.location")) {
    			// Taken once, so a later resume keeps the place and tab the user has moved on to.
    			getIntent().removeExtra("com.garberel.etv.location");
    			theApp.stopSystemLocation();
    	        // Sacamos la ubicacion de los extras
    	        ETVLocation location = (ETVLocation) extras.getSerializable("com.garberel.etv.location");
    	        // Establecemos la ubicación
    	        theApp.updateCurrentLocation(location);
    	    	// Ocultamos la pantalla inicial
    	        hideSplash();
    	    	// Cambiamos a la primera pestanya
    	    	tabHost.setCurrentTab(0);
    	        // The first tab is the one built with ETVForecastsActivity, so its embedded
    	        // activity is fetched by tag and told about the new place.
    	        ETVForecastsActivity fc = (ETVForecastsActivity) getLocalActivityManager().getActivity(tabHost.getCurrentTabTag());
    	        fc.newLocation();
    		}
    	}
    	
    	// Actualizamos el widget si hubiera alguno en el escritorio
    	AppWidgetManager manager = AppWidgetManager.getInstance(this.getApplicationContext());
        ComponentName provider = new ComponentName(this.getApplicationContext(), ETVWidgetProvider.class);
        // The widget service is only started when at least one widget of this provider is on the
        // home screen.
        int[] ids = manager.getAppWidgetIds(provider);
        if (ids.length != 0) {
        	// Solicitamos la actualización del widget
            Intent updateWidgetIntent = new Intent(this.getApplicationContext(), ETVWidgetService.class);
            updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            startService(updateWidgetIntent);
        }
    }

    /****************************************/
    /***** Funciones de control de ADs ******/
    /****************************************/
    private class myStartTask extends TimerTask {
		@Override
		public void run() {
			startTask.cancel();
			startTimer.cancel();
   			runOnUiThread(new Runnable() { 
   				@Override
   				public void run() { 
    	            showAd();
   				}
   			});
		}
    }
    
    /**
     * Fires 20 s after a banner loads and hides that banner on the UI thread.
     */
    private class myCancelTask extends TimerTask {
		@Override
		public void run() {
			// newAd may clear the fields at the same time on the UI thread.
			cancel();
			// The field is read once into a local, so a null set by newAd between the check and
			// the call cannot reach timer.cancel().
			Timer timer = cancelTimer;
			if (timer != null) {
				timer.cancel();
			}
   			runOnUiThread(new Runnable() { 
   				@Override
   				public void run() {
    	        	// Si el banner aun se sigue mostrando se oculta
   					if (adShown) {
   						clearAd();
   					}
   		        }
   			});
		}
    }
    
    /**
     * Resets the cycle. It cancels any pending hide and show, clears adShown, hides the banner
     * frame, and schedules showAd 15 s from now. The hide fields are set to null so a hide task
     * that is already running sees no timer.
     */
    private void newAd() {
    	// Cancelamos todas las tasks y timers
		if (cancelTask != null) {
			cancelTask.cancel();
		}
		if (cancelTimer != null) {
			cancelTimer.cancel();
		}
		cancelTask = null;
		cancelTimer = null;
		adShown = false;
		if (startTask != null) {
			startTask.cancel();
		}
		if (startTimer != null) {
			startTimer.cancel();
		}
		// Ocultamos el banner
        findViewById(R.id.banner).setVisibility(View.INVISIBLE);
		// Programamos la visualizacion del siguiente banner
        startTimer = new Timer();
		startTask = new myStartTask();
		startTimer.schedule(startTask, 15000);  // 15 segundos
    }
    
    private void showAd() {
    	// While paused, no ad is requested; the call just waits another 15 s.
    	if (adsPaused) {
    		// Se comprueba si se mostraba dialogo u otro activity; se posterga el mostrado
    		newAd();
    	} else {
			// Solicitamos el anuncio al ADServer. Cuando se recibe => Visualizamos
			adView.loadAd("ads.broadcaster.example", "YOUR_AD_SITE_PAGE", "Bottom","","");
	    	FlurryAgent.logEvent("banner_solicitado");
    	}
    }
    
    /**
     * Slides the banner up out of view and slides the sponsor and mario images back in. It then
     * calls newAd so the next banner is scheduled whether or not the animations have finished.
     */
    private void clearAd() {
        FrameLayout mainWindow = (FrameLayout) findViewById(R.id.banner);
	    // Establecemos el desplazamiento inicial hacia arriba
		TranslateAnimation slide3 = new TranslateAnimation(0, 0, 0, -100);
		slide3.setDuration(500);
		slide3.setFillAfter(true);
		slide3.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				adView.clearAdView();
				FrameLayout mainWindow = (FrameLayout) findViewById(R.id.banner);
				mainWindow.clearAnimation();
				mainWindow.setVisibility(View.INVISIBLE);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainWindow.getLayoutParams();
				// Parks the hidden banner 100 pixels up, the same start position that xAdLoaded
				// uses for the slide-in.
				lp.setMargins(0, -100, 0, 100);
				mainWindow.setLayoutParams(lp);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
		// Ejecucion de la animacion
		mainWindow.startAnimation(slide3);
		ImageView sponsor = (ImageView) findViewById(R.id.sponsor);
		sponsor.setVisibility(View.VISIBLE);
		// Reverses the rightward slide from xAdLoaded by moving left by the image's current width.
		// The end listener puts the margins back to zero.
		int width = sponsor.getWidth();
		TranslateAnimation slide1 = new TranslateAnimation(0, -width, 0, 0);
		slide1.setDuration(500);
		slide1.setFillAfter(true);
		slide1.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				ImageView sponsor = (ImageView) findViewById(R.id.sponsor);
				sponsor.clearAnimation();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sponsor.getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
				sponsor.setLayoutParams(lp);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
		// Ejecucion de la animacion
		sponsor.startAnimation(slide1);
		ImageView mario = (ImageView) findViewById(R.id.mario);
		mario.setVisibility(View.VISIBLE);
		width = mario.getWidth();
		TranslateAnimation slide2 = new TranslateAnimation(0, -width, 0, 0);
		slide2.setDuration(500);
		slide2.setFillAfter(true);
		slide2.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				ImageView mario = (ImageView) findViewById(R.id.mario);
				mario.clearAnimation();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mario.getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
				mario.setLayoutParams(lp);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
		// Ejecucion de la animacion
		mario.startAnimation(slide2);
		// Lanzar el siguiente anuncio
		newAd();
    }
    
	/********************************************/
	/***** Funciones de modulo de publicidad ****/
	/********************************************/
	@Override
	public void xAdFailed(View adView, XAdException exception) { 
		// While the interstitial is pending, its failure counts as closing it. Otherwise the
		// banner failed, and the cycle is simply retried after 15 s.
		if (interstitialShown) {
			// Oculta la pantalla inicial
			interstitialShown = false;
			if (! splashShown) {
				hideSplash();	
			}
		} else {
			// Lanzamos el nuevo anuncio
			newAd();
		}
	}

	@Override
	public void xAdLoaded(View view) {
		// For the interstitial only the display is logged; the banner branch runs the slide-in and
		// arms the hide timer.
		if (interstitialShown) {
			FlurryAgent.logEvent("interstitial_mostrado");
		} else {
			FlurryAgent.logEvent("banner_mostrado");
			// Se indica que el banner ya esta mostrado
			adShown = true;
			// Programamos la ocultacion del banner
			cancelTimer = new Timer();
			cancelTask = new myCancelTask();
	        // The hide timer starts when loading finishes, so the banner stays up for 20 s plus
	        // its 1 s slide-in unless it is closed sooner.
	        cancelTimer.schedule(cancelTask,20000);  // Cancelacion en 20 segundos
	        // Mostramos el banner y el logo
	        FrameLayout mainWindow = (FrameLayout) findViewById(R.id.banner);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainWindow.getLayoutParams();
			// Start the banner 100 pixels above its resting place. The 100-pixel downward slide
			// then ends exactly at the resting position, and the end listener resets the margins
			// to zero and clears the animation.
			lp.setMargins(0, -100, 0, 100);
			mainWindow.setLayoutParams(lp);
			mainWindow.setVisibility(View.VISIBLE);
			// Establecemos el desplazamiento inicial hacia abajo
			TranslateAnimation slide5 = new TranslateAnimation(0, 0, 0, 100);
			slide5.setDuration(1000);
			slide5.setFillAfter(true);
			slide5.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					FrameLayout mainWindow = (FrameLayout) findViewById(R.id.banner);
					mainWindow.clearAnimation();
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainWindow.getLayoutParams();
					lp.setMargins(0, 0, 0, 0);
					mainWindow.setLayoutParams(lp);
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
			});
			// Ejecucion de la animacion
			mainWindow.startAnimation(slide5);
			ImageView sponsor = (ImageView) findViewById(R.id.sponsor);
			int width = sponsor.getWidth();
			// The sponsor slides right by its own width over 500 ms. On end it becomes invisible
			// and keeps a negative right margin of that width until clearAd brings it back.
			TranslateAnimation slide4 = new TranslateAnimation(0, width, 0, 0);
			slide4.setDuration(500);
			slide4.setFillAfter(true);
			slide4.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					ImageView sponsor = (ImageView) findViewById(R.id.sponsor);
					sponsor.setVisibility(View.INVISIBLE);
					int newWidth = sponsor.getWidth();
					sponsor.clearAnimation();
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sponsor.getLayoutParams();
					lp.setMargins(0, 0, -newWidth, 0);
					sponsor.setLayoutParams(lp);
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
			});
			// Ejecucion de la animacion
			sponsor.startAnimation(slide4);
			ImageView mario = (ImageView) findViewById(R.id.mario);
			width = mario.getWidth();
			// The mario image leaves the same way as the sponsor and is restored by clearAd.
			TranslateAnimation slide3 = new TranslateAnimation(0, width, 0, 0);
			slide3.setDuration(500);
			slide3.setFillAfter(true);
			slide3.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					ImageView mario = (ImageView) findViewById(R.id.mario);
					mario.setVisibility(View.INVISIBLE);
					int newWidth = mario.getWidth();
					mario.clearAnimation();
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mario.getLayoutParams();
					lp.setMargins(0, 0, -newWidth, 0);
					mario.setLayoutParams(lp);
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
			});
			// Ejecucion de la animacion
			mario.startAnimation(slide3);
		}
	}

	@Override
	public boolean xAdShouldDisplay(View adView, WebView webView, String adWebViewClient) {
		// Every ad offered by the SDK is allowed to display.
		return true;
	}

	/**
	 * Closing the interstitial clears its flag; the splash hides now only if the 5-second delay
	 * has already passed.
	 */
	@Override
	public void onInterstitialAdClose() {
		// Oculta la pantalla inicial
		interstitialShown = false;
		if (! splashShown) {
			hideSplash();	
		}
	}
	
	@Override
	public void onBrowserClose(XAdView adView) {
		// Closing the browser opened from a banner click removes the banner and restarts the
		// cycle. Clicks on the interstitial leave the splash logic alone.
		if (!interstitialShown) {
			clearAd();
		}
	}

	@Override
	public void onBrowserOpen(XAdView adView) {
		if (interstitialShown) {
			FlurryAgent.logEvent("interstitial_pulsado");
		} else {
			FlurryAgent.logEvent("banner_pulsado");
		}
	}

	@Override
	public void onLeaveApplication(XAdView adView) {
	}
	
	@Override
	public void onBannerAdExpand(XAdView view) {
	}

	@Override
	public void onBannerClosed() {
		// When the SDK reports the banner closed, the cycle restarts at once, with no slide-out
		// and no 20 s wait.
		newAd();
	}

	@Override
	public void onBannerResize(int x, int y) {
	}
}
