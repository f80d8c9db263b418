/*
 * Hosts the forecast map tabs and the zone choice shared by their map views. onCreate takes the
 * starting zone from settings and adds seven tabs, each showing a content area of the layout, and
 * opens on the fourth. ETVMapView.viewShown reports each view here; the activity keeps it as
 * current, sets the zone buttons for its type, logs an analytics event and reloads it. The zone
 * and reload buttons then act on that current view, and getMapZone supplies the zone each view
 * puts into its image URLs.
 */
package com.garberel.etv;

import android.app.TabActivity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;

public class ETVMapsActivity extends TabActivity {
    /**
     * Map view last reported through viewShown; it is null until then, so onResume skips
     * re-showing.
     */
    private ETVMapView mapView;
    /**
     * Zone code used in image URLs; it comes from settings and is changed by the zone buttons.
     */
    private String mapZone;

    public ETVApplication theApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        theApp = (ETVApplication)getApplication();

		ETVSettings settings = theApp.getSettings();
        // Each of the three settings values maps to its own zone code.
        switch (settings.map) {
            case PENINSULA:
                mapZone = "es";
                break;
            case CANARIAS:
                mapZone = "can";
                break;
            case EUROPA:
                mapZone = "eu";
                break;
        }

        setContentView(R.layout.maps_layout);
        TabHost tabHost = getTabHost();
        Resources res = getResources();
        TabHost.TabSpec tabSpec;

        ImageView imageViewRadar = new ImageView(this);
        imageViewRadar.setImageDrawable(res.getDrawable(R.drawable.radar_tab));
        tabSpec = tabHost.newTabSpec("radar").
            setIndicator(imageViewRadar).setContent(R.id.radar_content);
        tabHost.addTab(tabSpec);

        ImageView imageViewSatellite = new ImageView(this);
        imageViewSatellite.setImageDrawable(res.getDrawable(R.drawable.satellite_tab));
        tabSpec = tabHost.newTabSpec("satellite").
            setIndicator(imageViewSatellite).setContent(R.id.satellite_content);
        tabHost.addTab(tabSpec);

        ImageView imageViewState = new ImageView(this);
        imageViewState.setImageDrawable(res.getDrawable(R.drawable.state_tab));
        tabSpec = tabHost.newTabSpec("state").
            setIndicator(imageViewState).setContent(R.id.state_content);
        tabHost.addTab(tabSpec);

        ImageView imageViewRain = new ImageView(this);
        imageViewRain.setImageDrawable(res.getDrawable(R.drawable.rain_tab));
        tabSpec = tabHost.newTabSpec("rain").
            setIndicator(imageViewRain).setContent(R.id.rain_content);
        tabHost.addTab(tabSpec);

        ImageView imageViewWind = new ImageView(this);
        imageViewWind.setImageDrawable(res.getDrawable(R.drawable.wind_tab));
        tabSpec = tabHost.newTabSpec("wind").
            setIndicator(imageViewWind).setContent(R.id.wind_content);
        tabHost.addTab(tabSpec);

        ImageView imageViewTemperature = new ImageView(this);
        imageViewTemperature.setImageDrawable(res.getDrawable(R.drawable.temperature_tab));
        tabSpec = tabHost.newTabSpec("temperature").
            setIndicator(imageViewTemperature).setContent(R.id.temperature_content);
        tabHost.addTab(tabSpec);

        ImageView imageViewClouds = new ImageView(this);
        imageViewClouds.setImageDrawable(res.getDrawable(R.drawable.clouds_tab));
        tabSpec = tabHost.newTabSpec("clouds").
            setIndicator(imageViewClouds).setContent(R.id.clouds_content);
        tabHost.addTab(tabSpec);

        // Index 3 is the rain tab, the fourth one added.
        tabHost.setCurrentTab(3);

        // Add Transition Animation between tabs
        tabHost.setOnTabChangedListener(new AnimatedTabHostListener(tabHost));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-shows the last view on resume, which refreshes its legend and restarts its prefetch.
        if (this.mapView != null) {
            this.mapView.viewShown();
        }
    }

    /* Shows the zone buttons that fit the type of the map shown. */
    public void viewShown(ETVMapView aView) {
        this.mapView = aView;

        // Show correct zone buttons depending on the view shown
        int type = this.mapView.getMapType();

        ImageButton btnEuropa = (ImageButton)findViewById(R.id.europa);
        ImageButton btnPeninsula = (ImageButton)findViewById(R.id.peninsula);
        ImageButton btnCanarias = (ImageButton)findViewById(R.id.canarias);

        ImageButton btnPeninsulaBaleares = (ImageButton)this.
            findViewById(R.id.peninsula_baleares);

        // The analytics event name is Mapa_ followed by the view's title, for example Mapa_radar.
        String mapaTitle = "Mapa_".concat(this.mapView.getTitle());
        FlurryAgent.logEvent(mapaTitle);

        // Radar (0) and type 2 offer only the single combined button, whose image depends on the
        // type; other types show the three zone buttons with the current zone highlighted.
        switch (type) {
        case 0:
        case 2:
            // Radar y Pronostico
            btnEuropa.setVisibility(View.INVISIBLE);
            btnPeninsula.setVisibility(View.INVISIBLE);
            btnCanarias.setVisibility(View.INVISIBLE);
            btnPeninsulaBaleares.setVisibility(View.VISIBLE);

            if (type == 0) {
                btnPeninsulaBaleares.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.peninsula_baleares));
            }
            else {
                btnPeninsulaBaleares.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.espana));
            }

            break;
        default:
            btnEuropa.setVisibility(View.VISIBLE);
            btnPeninsula.setVisibility(View.VISIBLE);
            btnCanarias.setVisibility(View.VISIBLE);
            btnPeninsulaBaleares.setVisibility(View.INVISIBLE);

            setZoneButton();
            break;
        }

        // Reloads with retries reset, using the zone now in force.
        mapView.reloadImage(0);
    }

    private void setZoneButton() {
        // Set toggle button for each map zone
        ImageButton btnEuropa = (ImageButton)findViewById(R.id.europa);
        ImageButton btnPeninsula = (ImageButton)findViewById(R.id.peninsula);
        ImageButton btnCanarias = (ImageButton)findViewById(R.id.canarias);

        // Each button shows its on image only when its code equals mapZone, so for the three known
        // codes exactly one button is highlighted.
        if (mapZone.equals("eu")) {
            btnEuropa.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.europa_on));
        } else {
            btnEuropa.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.europa));
        }

        if (mapZone.equals("es")) {
            btnPeninsula.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.peninsula_on));
        } else {
            btnPeninsula.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.peninsula));
        }

        if (mapZone.equals("can")) {
            btnCanarias.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.canariasmap_on));
        } else {
            btnCanarias.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.canariasmap));
        }
    }

    public void zoneButtonPressed(View view) {
        int id = view.getId();

        // An id matching none of these leaves the zone unchanged.
        if (id == R.id.europa)
            mapZone = "eu";
        else if (id == R.id.peninsula)
            mapZone = "es";
        else if (id == R.id.canarias)
            mapZone = "can";

        setZoneButton();
        // Reloads the shown step, then restarts prefetch so images for the new zone are requested.
        this.mapView.reloadImage(0);
        this.mapView.startLoadingMaps();
    }

    public String getMapZone() {
        return this.mapZone;
    }

    public void reloadMap(View view) {
        // Leads to reloadImage(0), so a view showing the error after three failures tries again.
        this.mapView.reloadMap();
    }
}
