/*
 * Shows one type of forecast map as a sequence of images in 3-hour steps, with a slider, a play
 * button and a legend. reloadImage fetches the image for currentHour through UrlImageViewHelper,
 * and mapLoadedCallback handles the result. During play, myTimerTask and that callback share
 * mapLoaded and timerPassed, so a step advances once its image has loaded and a timer tick has
 * come, whichever is later. startLoadingMaps runs a separate prefetch chain over the steps through
 * loadingCallback. initView needs the hosting ETVMapsActivity as its context, and each image URL
 * uses that activity's current zone.
 */
package com.garberel.etv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class ETVMapView extends FrameLayout {

    protected ETVMapsActivity myActivity;
    protected ETVApplication theApp;
    /**
     * Index of the step shown, from 0 to getNumMaps()-1; step n is the forecast (n+1)*3 hours
     * after today's midnight.
     */
    protected int currentHour;
    /**
     * First step offered, set from the clock by setInitialHour; the slider range, the playback
     * wrap and the prefetch chain all start here.
     */
    protected int initialHour;
    // Empty for a view built in code, which has no title attribute.
    private String title = "";
    /**
     * Index into mapPrefix, picked from the title; it also chooses the legend and the zone
     * buttons.
     */
    private int mapType;
    /**
     * Count of failed loads for the shown step; at 3, retrying stops and the error text shows.
     */
    protected int retries;
    /**
     * Playback handshake: timerPassed is set when a tick found the image still loading, and
     * mapLoaded when the image loaded before the tick. reloadImage clears both while playing.
     */
    private boolean timerPassed;
    private boolean mapLoaded;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Prefetch chain state: whether it runs, and the step it fetches next. Clearing loadingMaps
     * ends the chain at its next callback.
     */
    private boolean loadingMaps;
    private int loadingMap;
    private boolean playing;
    /**
     * File-name part for each map type, indexed by mapType, so its order must match the title
     * mapping in the constructor.
     */
    private ArrayList<String> mapPrefix = new ArrayList<String>(
        Arrays.asList("radar", "satelite", "estado", "prec", "viento", "temp", "nubes"));

    // The callback interface
    private UrlImageViewCallback loadingCallback = new UrlImageViewCallback() {
        public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
                String url, boolean loadedFromCache) {
            // reloadImage's request for the step shown joins a download this chain started, and
            // the helper then calls only this callback, so hand the load on while the view waits.
            if (url.equals(getMapUrl(currentHour)) && retries < 3
                    && findViewById(R.id.map_loading).getVisibility() == VISIBLE)
                mapLoadedCallback.onLoaded(imageView, loadedBitmap, url, loadedFromCache);
            // Each callback, whatever its bitmap, moves the chain one step until the last step has
            // been requested.
            if (loadingMaps) {
                loadingMap++;
                if (loadingMap >= getNumMaps())
                    loadingMaps = false;
                else
                    loadNextMap();
            }
        }
    };

    private UrlImageViewCallback mapLoadedCallback = new UrlImageViewCallback() {
        public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
                String url, boolean loadedFromCache) {
            // A null bitmap means the load failed; the else branch retries with a higher count.
            if (loadedBitmap != null) {
                // Remove loading image
				ProgressBar loading = (ProgressBar) findViewById(
                        R.id.map_loading);
                loading.setVisibility(INVISIBLE);

                // Image has been loaded => set timer running.
                if (!playing)
                    return;

                // A tick already came while this image loaded, so advance now instead of waiting
                // another period; otherwise the next tick advances.
                if (timerPassed) {
                    nextStep();
                }
                else {
                    mapLoaded = true;
                }
            }
            else {
                // The pre-increment passes 1, 2, then 3; reloadImage stops at 3 and shows the
                // error text.
                reloadImage(++retries);
            }
        }
    };

    /**
     * Number of steps: 28 steps of 3 hours cover 3h to 84h, which matches the clamp in getMapUrl.
     */
    protected int getNumMaps() {
        return 28;
    }

    public String getTitle() {
        return this.title;
    }

    private void nextStep() {
        // Wraps from the last step back to initialHour, not 0, so playback loops over the offered
        // range; the slider then mirrors the new step.
        currentHour++;
        if (currentHour == getNumMaps())
            currentHour = initialHour;
        // The task does nothing in the background; its onPostExecute calls reloadImage(0) on the
        // UI thread on a later turn, with retries reset.
        new ReloadImageTask().execute();
        SeekBar mapSlider = (SeekBar)findViewById(R.id.map_slider);
        mapSlider.setProgress(currentHour - initialHour);
    }

    protected void setInitialHour() {
        Date today = new Date();
        SimpleDateFormat printFormatter = new SimpleDateFormat("HH");
        String hour = printFormatter.format(today);
        // Rounds the clock hour to the nearest 3-hour step. At 14h, (14+1.5)/3-1 = 4.17, truncated
        // to 4, which is 15h; at 13h it gives 3.83, so 3 (12h); at 0h, -0.5 truncates to 0.
        initialHour = (int)((Float.parseFloat(hour)+1.5)/3.0 - 1);

        if (this.initialHour < 0)
            this.initialHour = 0;
        currentHour = initialHour;
    }

    public ETVMapView(Context context) {
        super(context);
		initView(context);
    }

    public ETVMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the first attribute of the ETVMapView styleable as the title; the TypedArray is
        // recycled even if reading throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
            R.styleable.ETVMapView, 0, 0);

        try {
            title = a.getString(0);
        } finally {
            a.recycle();
        }

        // A title matching none of these leaves mapType at 0, the radar prefix.
        if (title.equals("radar"))
            mapType = 0;
        else if (title.equals("satélite"))
            mapType = 1;
        else if (title.equals("pronóstico"))
            mapType = 2;
        else if (title.equals("precipitación"))
            mapType = 3;
        else if (title.equals("viento"))
            mapType = 4;
        else if (title.equals("temperatura"))
            mapType = 5;
        else if (title.equals("nubosidad"))
            mapType = 6;

		initView(context);
    }

    protected void initView(Context context) {
        // The context must be the ETVMapsActivity hosting this view, or the cast fails.
        this.myActivity = (ETVMapsActivity)context;
        this.theApp = (ETVApplication)this.myActivity.getApplication();
		this.theApp.addMapUpdatesListener(this);
		// Inflating must come before any findViewById below.
		inflate(context, R.layout.map_view, this);
        // Sets initialHour, because the slider range below is derived from it.
        setInitialHour();

        TextView mapText = (TextView) findViewById(R.id.map_text);
        mapText.setText(this.title.toUpperCase());
        // The title label fades from 0.6 alpha to invisible over 2 s, and fillAfter keeps it
        // hidden.
        AlphaAnimation fade = new AlphaAnimation(0.6f, 0.0f);
        fade.setDuration(2000);
        fade.setFillAfter(true);
        mapText.startAnimation(fade);

        Display display = this.myActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;

        // We substract the play button width
        int slider_width = (int) (outMetrics.widthPixels - 100*scale);

        SeekBar mapSlider = (SeekBar)findViewById(R.id.map_slider);
        // Slider positions 0..max map to steps initialHour..getNumMaps()-1; at initialHour 4, max
        // is 23.
        mapSlider.setMax(getNumMaps() - 1 - initialHour);
        mapSlider.setProgress(currentHour-initialHour);
        mapSlider.getLayoutParams().width = slider_width;

        mapSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act here; without this check, the setProgress call in nextStep
                // would trigger a second reload.
                if (fromUser) {
                    currentHour = initialHour + progress;

                    // Dragging pauses playback so the timer does not move away from the chosen
                    // step.
                    if (playing) {
                        playButtonPressed();
                    }

                    reloadImage(0);
                }
            }
        });

        playing = false;

        ImageButton playButton = (ImageButton)findViewById(R.id.play_button);
        playButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    playButtonPressed();
                }
            }
        );

        this.loadingMaps = false;

        this.initLegend();
        // Loads the image for the starting step once, on creation.
        this.reloadImage(0);
    }

    protected void initLegend() {
        ImageView legend = (ImageView)findViewById(R.id.map_legend);

        Display display = this.myActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        // Legend height scales with screen width at 16/320, so a 480 px wide screen gives 24 px.
        int legendHeight = (width*16)/320;
        legend.getLayoutParams().height = legendHeight;

		// Types 2 and 6 have no legend; the other types pick a drawable by type and by unit
		// settings.
		if (this.mapType == 2 || this.mapType == 6) {
            // Don't show Legend in this case
            legend.getLayoutParams().height = 0;
            legend.setVisibility(View.INVISIBLE);
        } else {
            // Stays 0 for types 0 and 1, which leaves the legend image unchanged.
            int legend_id = 0;

			// Settings are read on each call, so viewShown picks up changed units.
			ETVSettings settings = theApp.getSettings();

            switch (mapType) {
            case 3:
                legend_id = R.drawable.leyenda_precipitacion;
                break;
            case 4:
                // Viento
                switch (settings.windSpeed) {
                case MS:
                    legend_id = R.drawable.leyenda_viento_ms;
                    break;
                case KMH:
                    legend_id = R.drawable.leyenda_viento_kmh;
                    break;
                case KNOTS:
                    legend_id = R.drawable.leyenda_viento_nudos;
                    break;
                case BEAUFORT:
                    legend_id = R.drawable.leyenda_viento_bf;
                    break;
                }
                break;
            case 5:
                // Temperatura
                switch (settings.temperature) {
                case CELSIUS:
                    legend_id = R.drawable.leyenda_temperatura_c;
                    break;
                case FAHRENHEIT:
                    legend_id = R.drawable.leyenda_temperatura_f;
                    break;
                }
                break;
            }

            if (legend_id != 0) {
                legend.setImageDrawable(
					myActivity.getResources().getDrawable(legend_id));
            }
        }
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * The activity records this view as current and reloads its image; then the legend is
     * refreshed and prefetching restarts.
     */
    public void viewShown()
    {
        this.myActivity.viewShown(this);
        this.initLegend();
        this.startLoadingMaps();
    }

    public void startLoadingMaps() {
        this.loadingMap = initialHour;
        this.loadingMaps = true;
        this.loadNextMap();
    }

    /**
     * Pauses playback if it is running, and lets the prefetch chain end at its next callback.
     */
    public void viewHidden() {
        if (this.playing)
            playButtonPressed();
        loadingMaps = false;
    }

    protected void loadNextMap() {
        // A fresh Timer fires once after 100 ms, and LoadMapTask posts the request to the UI
        // thread.
        Timer mapTimer = new Timer();
        TimerTask mapTimerTask = new LoadMapTask();
        mapTimer.schedule(mapTimerTask, 100);
    }

    private void playButtonPressed() {
        Drawable playImage;

        if (playing) {
            // We wanna pause
            playing = false;
            playImage = getResources().getDrawable(R.drawable.play);

            // Both are cancelled, and a later play creates new ones, because a cancelled Timer
            // cannot be scheduled again.
            timerTask.cancel();
            timer.cancel();
        }
        else {
            playing = true;
            playImage = getResources().getDrawable(R.drawable.pause);

            // Marks the shown image as loaded, so the first tick at delay 0 advances at once.
            mapLoaded = true;

            timer = new Timer();
            timerTask = new myTimerTask();
            // The period is mapSpeed seconds in ms plus 1, which keeps it positive, since
            // Timer.schedule rejects a period of 0; mapSpeed 0.5 gives 501 ms.
            timer.schedule(timerTask, 0, (int)(theApp.getSettings().mapSpeed*1000 + 1));
        }

        ImageButton playButton = (ImageButton)findViewById(R.id.play_button);
        playButton.setBackgroundDrawable(playImage);
    }

    protected String getMapUrl(int currentHour) {
        // Step n is hour (n+1)*3, clamped to 3..84 and zero-padded: step 0 gives 03, step 4 gives
        // 15.
        int i = (currentHour+1)*3;

        // Keep the forecast hour between 3h and 84h
        if (i < 3)
            i = 3;

        if (i > 84)
            i = 84;

        String theHour = String.format("%02d", i);
        String map = this.mapPrefix.get(mapType);
        // The URL joins this zone, the hour and the prefix for mapType.
        String zone = this.myActivity.getMapZone();

        // We can finally set the full URL
        String theUrl = "http://images.example/public/images/".
            concat(zone).
            concat("_").concat(theHour).concat("h_").concat(map).concat(".jpg");

        return theUrl;
    }

    public Date getMapDate() {
        // Get date
        GregorianCalendar gc = new GregorianCalendar();
        // Set Hour Midnight
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);
        // Midnight today plus (currentHour+1)*3 hours: step 4 is 15:00 today, and step 27 is 12:00
        // three days later.
        gc.add(Calendar.HOUR, (currentHour+1)*3);

        return gc.getTime();
    }

    public void reloadMap() {
        // Resets retries to 0, so this also tries again after the error text has appeared.
        this.reloadImage(0);
    }

    public void reloadImage(int retry)
    {
        View error_text = findViewById(R.id.error_loading_map);
        // Callers pass 0 to start afresh; mapLoadedCallback passes the failure count, and 3 shows
        // the error instead of loading.
        retries = retry;

        if (retries == 3) {
            // Error loading image => error message
            error_text.setVisibility(VISIBLE);
        } else {
            // No error => hide error message
            error_text.setVisibility(INVISIBLE);

            // Start loading image
            ImageView mapView = (ImageView)findViewById(R.id.map_image);
            String mapUrl = getMapUrl(currentHour);

            if (playing) {
                // While playing, this step must load and a tick must come again before nextStep
                // runs.
                mapLoaded = false;
                timerPassed = false;
            }

            // Show a loading animation; mapLoadedCallback hides it (at once for a cached image),
            // also when loadingCallback hands it a download the prefetch chain started.
            ProgressBar loading = (ProgressBar)findViewById(R.id.map_loading);
            loading.setVisibility(VISIBLE);
            UrlImageViewHelper.setUrlDrawable(mapView, mapUrl, mapLoadedCallback);

            // The day and hour labels follow the step's time; for example, step 4 shows today's
            // day and 15:00.
            Date aux = getMapDate();

            TextView mapDay = (TextView)findViewById(R.id.map_day);
            SimpleDateFormat printFormatter = new SimpleDateFormat("EEE dd");
            String dateS = printFormatter.format(aux).toUpperCase();
            mapDay.setText(dateS);

            TextView mapHour = (TextView)findViewById(R.id.map_hour);
            printFormatter = new SimpleDateFormat("HH:mm");
            String hourS = printFormatter.format(aux);
            mapHour.setText(hourS);
        }
    }

    public void satelliteLoaded(boolean success) {
    }

    public void radarLoaded(boolean success) {
    }

    public void symbolsLoaded(boolean success) {
    }

    /**
     * Runs reloadImage(0) from onPostExecute, which AsyncTask calls on the UI thread.
     */
    private class ReloadImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... nothing) {
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            reloadImage(0);
        }

    }

    private class LoadMapTask extends TimerTask {

        @Override
        public void run() {
            // Timer threads may not touch views, so the request is posted to the UI thread; it
            // reads loadingMap at the moment it runs.
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String mapUrl = getMapUrl(loadingMap);
                    UrlImageViewHelper.loadUrlDrawable(
                        myActivity, mapUrl, loadingCallback);
                }
            });
        }
    }

    /**
     * Playback tick, repeated every period until a pause cancels it.
     */
    private class myTimerTask extends TimerTask {

        @Override
        public void run() {
            // Posted to the UI thread, where mapLoadedCallback runs too, so the two never
            // interleave on mapLoaded and timerPassed.
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Image has been loaded => go to next image
                    if (mapLoaded) {
                        nextStep();
                    }
                    else {
                        // We don't want to wait for image, set flag to true.
                        timerPassed = true;
                    }
                }
            });
        }
    }
}
