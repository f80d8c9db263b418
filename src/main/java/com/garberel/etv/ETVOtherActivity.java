/*
 * Shows an expandable list of sports sections (ski, motor racing, football) built from data the
 * application object loads asynchronously. onStart starts a load when the application has nothing
 * yet, and initSections rebuilds the top rows as a loading row, an error row or the three sport
 * headers; otherLoaded runs it again when loading ends. Row taps go through the adapter to
 * openOrClose, which inserts or removes child sections directly after their parent and builds the
 * leaf cell views. A tapped leaf cell reaches cellSelected, which hands its location and date to
 * the host activity and switches to the first tab.
 */
package com.garberel.etv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garberel.etv.ETVSection.ETVSectionType;
import com.flurry.android.FlurryAgent;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

public class ETVOtherActivity extends ETVActivity {
    /**
     * Holds the flat list of sections that openOrClose reads and edits by index, so a section's
     * child rows must always sit directly after it.
     */
    private SeparatedListAdapter otherAdapter;
    private ETVApplication theApp;
    /**
     * Loading state read by initSections: true while the application is loading; once loading
     * ends, otherLoadedOk picks between the error row and the sport headers.
     */
    private boolean loadingOther;
    private boolean otherLoadedOk;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theApp = (ETVApplication) this.getApplication();
        // Registers this activity with the application as a listener for this data; otherLoaded
        // below is the handler that rebuilds the list.
        theApp.addOtherUpdatesListener(this);
        
        setContentView(R.layout.other_layout);
        
		ListView otherListView = (ListView) findViewById(R.id.other_table);
        otherAdapter = new SeparatedListAdapter(this, otherListView);
        otherAdapter.setActivity(this);
        otherListView.setAdapter(otherAdapter);
        
        otherListView.setOnItemClickListener(new ListView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		otherAdapter.setSelected(position, view);
        	}
        });        
    }


    @Override
    public void onStart() {
    	//Load other
    	super.onStart();
    	
    	// Reuses data the application already holds; otherwise it starts a load and shows the
    	// loading row until otherLoaded arrives.
    	if (theApp.otherLoadedOK()) {
    		loadingOther = false;
    		otherLoadedOk = true;
    	} else {
        	loadingOther = true;
        	otherLoadedOk = false;
        	theApp.loadOther();
    	}
		initSections();
		
    }

    
    private void initSections() {
    	otherAdapter.init();
    	if (loadingOther) {
    		// The loading and error rows use type OTHER, which openOrClose treats as a request to
    		// reload rather than something to expand.
    		ETVSection loading = new ETVSection();
    		loading.name = "Cargando...";
    		loading.type = ETVSectionType.OTHER;
    		loading.level = 0;
    		loading.open = false;
    		otherAdapter.addSection(loading,0);
    	} else if (otherLoadedOk == false){
    		ETVSection error = new ETVSection();
    		error.name = "Error. Recargar";
    		error.type = ETVSectionType.OTHER;
    		error.level = 0;
    		error.open = false;
    		otherAdapter.addSection(error,0);
    	} else {
    		// Each header is inserted at index 0, so later inserts go on top: football ends up
    		// first, then motor, then ski.
    		ETVSection ski = new ETVSection();
    		ski.name = "Esquí y Montaña";
    		ski.type = ETVSectionType.SKI;
    		ski.level = 0;
    		ski.open = false;
    		otherAdapter.addSection(ski, 0);
    		ETVSection motor = new ETVSection();
    		motor.name = "Motor";
    		motor.type = ETVSectionType.MOTOR;
    		motor.level = 0;
    		motor.open = false;
    		otherAdapter.addSection(motor, 0);
    		ETVSection football = new ETVSection();
    		football.name = "Fútbol";
    		football.type = ETVSectionType.FOOTBALL;
    		football.level = 0;
    		football.open = false;
    		otherAdapter.addSection(football, 0);
    	}
    	// Every rebuild ends here so the list picks up the new top rows.
    	otherAdapter.notifyDataSetChanged();
    }


	@Override
    public void onResume() {
		super.onResume();
		
		// Clearing the drawing cache and hiding then showing the list makes it redraw when this
		// screen comes back.
		ListView listView = (ListView) this.findViewById(R.id.other_table);
		listView.destroyDrawingCache();
		listView.setVisibility(View.INVISIBLE);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Toggles the section at the given adapter index. Sections form one flat list with levels 0
	 * (sport), 1 (league, competition or ski range) and 2 (ski spot). Opening inserts children
	 * after the parent in the map's sorted key order, or fills elements with cell views for leaf
	 * sections; closing removes them. After an open, every other open section at the same or a
	 * deeper level is closed. The unchecked casts rely on ski ranges mapping to TreeMaps of spots
	 * and on competitions mapping event names to forecast lists.
	 */
	@SuppressWarnings("unchecked")
	public void openOrClose(int sectionNum) {

		//get ETVSection
		ETVSection section = otherAdapter.sections.get(sectionNum);
		//If other, reload
		if (section.type == ETVSectionType.OTHER) {
	    	// A tapped loading or error row starts a new load and resets the list; OTHER matches
	    	// no case below, so competitions stays null and nothing else runs.
	    	theApp.loadOther();
	    	loadingOther = true;
	    	otherLoadedOk = false;
	    	initSections();
		}
		//Get fills 
		ListView otherListView = (ListView) this.findViewById(R.id.other_table);
		// The sport's map; its keys become the names of the level-1 child sections.
		TreeMap<String, ?> competitions = null;
		switch (section.type) {
		case FOOTBALL:
			competitions = theApp.getFootballLeagues();
			break;
		case MOTOR:
			competitions = theApp.getMotorCompetitions();
			break;
		case SKI:
			competitions = theApp.getSkiRanges();
			break;
		}

		if (competitions != null) {
			
			if (section.open) {
				//Lo pasamos a cerrado
				otherAdapter.openOrClose(section, false);
				// Removal runs from the highest index down so that indices still to be removed
				// don't shift.
				if (section.level == 0) {
					//Borrar secciones siguientes.
					int num = competitions.size();
					//Si es esquí, miramos si hay secciones abiertas y borramos sus items
					if (section.type == ETVSectionType.SKI) {		
						// Open ski ranges also have spot rows after them, so those go first.
						// Example: [ski 0, range A 1, spot 2, spot 3, range B 4] with two ranges:
						// at i=1 A is open with 2 spots, so indices 3 and 2 are removed and B
						// moves to 2; the loop below then removes 2 and 1.
						for (int i=sectionNum+1; i<= sectionNum+num; i++) {
							ETVSection thisSection = otherAdapter.sections.get(i);
							if (thisSection.open) {
								TreeMap<String, ETVSkiSpot> spots = (TreeMap <String, ETVSkiSpot>) competitions.get(thisSection.name);
								int numSpots = spots.size();
								for (int j=i+numSpots; j>=i+1; j--) {
									this.otherAdapter.removeSection(j);
								}
							}
						}
					}
					for (int i=sectionNum + num; i>=sectionNum+1; i--) {
						this.otherAdapter.removeSection(i);
					}				
					//Borrar su elements
					section.elements = null;
				} else if ((section.level == 1) 
						&& (section.type == ETVSectionType.SKI)) {
					// An open level-1 ski range has its spots.size() spot rows right after it.
					int num;
					TreeMap<String, ETVSkiSpot> spots = (TreeMap <String, ETVSkiSpot>) competitions.get(section.name);
					num = spots.size();
					for (int i=sectionNum + num; i>=sectionNum+1; i--) {
						this.otherAdapter.removeSection(i);
					}				
				} else {
					// Level-1 football or motor sections and level-2 spots have no child rows,
					// only cell views.
					section.elements = null;
				}

			} else {
				//Lo pasamos a abierto
				otherAdapter.openOrClose(section, true);	
				//Se crean las subsecciones
				if (section.level == 0) {
					//Crear secciones correspondientes
					if (competitions.size() == 0) {
						//Creamos una seccion
						section.elements = new ArrayList<>();
						// A sport with no entries gets one subheader cell with a message instead
						// of child sections.
						ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.subheadercell, otherListView, false);
						TextView nameView = (TextView) view.findViewById(R.id.subheader_name);
						nameView.setText("No hay competiciones activas");
						section.elements.add(view);
					} else {
						Iterator<String> iterator = competitions.keySet().iterator();
						while (iterator.hasNext()) {
							ETVSection newSection = new ETVSection();
							String name = iterator.next();
							newSection.name = name;
							newSection.type = section.type;
							newSection.level = 1;
							newSection.open = false;
							// The pre-increment puts each new row right after the previous one, so
							// children keep the TreeMap's key order under the parent.
							otherAdapter.addSection(newSection,++sectionNum);
						}
						if (section.type == ETVSectionType.SKI) {	
							// Logs an analytics event when the ski section is opened.
							FlurryAgent.logEvent("ski");
						}
					}
				}  else if ((section.level == 1) && (section.type == ETVSectionType.SKI)) {
					//Creamos las secciones de estación
					TreeMap<String, ETVSkiSpot> spots = (TreeMap <String, ETVSkiSpot>) competitions.get(section.name);
					// A level-1 ski range opens into one level-2 row per spot name.
					Iterator<String> iterator = spots.keySet().iterator();
					while (iterator.hasNext()) {
						ETVSection newSection = new ETVSection();
						String name = iterator.next();
						newSection.name = name;
						newSection.type = section.type;
						newSection.level = 2;
						newSection.open = false;
						otherAdapter.addSection(newSection,++sectionNum);
					}
				} else {
					//Hacemos la lista de las competiciones de los equipos
					boolean isSkiSpot = false;
					if (section.type == ETVSectionType.SKI) {
						//Encontramos su section padre
						for (int i=sectionNum-1;;i--) {
							ETVSection parentSection = otherAdapter.sections.get(i);
							if (parentSection.level == 1) {
								// From here competitions holds that range's spots, keyed by spot
								// name.
								competitions = (TreeMap <String, ETVSkiSpot>) competitions.get(parentSection.name);
								section.elements = new ArrayList<>();
								isSkiSpot = true;
								break;
							}
						}		
					}
					if (isSkiSpot) {
						//Averiguar que dias son. Hoy y en tres dias más
						ETVSkiSpot spot = (ETVSkiSpot) competitions.get(section.name);
						ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.skicell, otherListView, false);

						TextView liftsView = (TextView) view.findViewById(R.id.ski_lifts);
						liftsView.setText(spot.r.concat(" de ").concat(spot.nr));
						TextView slopesView = (TextView) view.findViewById(R.id.ski_slopes);
						slopesView.setText(spot.p.concat(" de ").concat(spot.np));	
						TextView snowView = (TextView) view.findViewById(R.id.ski_snowheight);
						snowView.setText(spot.en.concat(" - ").concat(spot.ex).concat(" cm"));
						TextView snowKindView = (TextView) view.findViewById(R.id.ski_snowkind);
						String snowkind = spot.tn;
						// A snow kind of "{}" is shown as empty text.
						if (snowkind.equals("{}")) {
							snowkind = "";
						}
						snowKindView.setText(snowkind);

						//Asegurarse de que son 4 días
						ArrayList<ETVSkiForecast> forecasts = spot.f;
						// Exactly four forecasts are read, so the list must hold at least four.
						// View ids such as ski_day0 to ski_day3 are found by name through
						// getIdentifier.
						for (int i=0; i<4; i++) {
							ETVSkiForecast forecast = forecasts.get(i);

							//Poner fecha
							String day;
							int dayId;
							dayId = getResources().getIdentifier(String.format(Locale.US, "ski_day%d",i) , "id", getPackageName());
							TextView dayView = (TextView) view.findViewById(dayId);
							String dayText;
							
							// The first two columns get fixed labels; later ones get the weekday's
							// first letter in the default locale, uppercased, plus the two-digit
							// day, e.g. a Friday the 7th in English gives "F07".
							if (i == 0) {
								dayText = "HOY";
							} else if (i == 1) {
								dayText = "MAÑ";
							} else {
							    SimpleDateFormat dateFormatter = new SimpleDateFormat("E");
							    day = dateFormatter.format(forecast.datetime);
							    dateFormatter = new SimpleDateFormat("dd");
							    String dayNum = dateFormatter.format(forecast.datetime);
							    dayText = day.substring(0,1).toUpperCase().concat(dayNum);
							}
							
							dayView.setText(dayText);
	
							dayId = getResources().getIdentifier(String.format(Locale.US, "ski_state%d",i) , "id", getPackageName());
							ImageView stateView = (ImageView) view.findViewById(dayId);
							// The forecast's symbol is the name of a drawable resource.
							int stateId = getResources().getIdentifier(forecast.symbol , "drawable", getPackageName());
							stateView.setImageResource(stateId);
							
							dayId = getResources().getIdentifier(String.format(Locale.US, "ski_tMax%d",i) , "id", getPackageName());
							TextView tempView = (TextView) view.findViewById(dayId);
							tempView.setText(theApp.temperature(forecast.t));
	
							dayId = getResources().getIdentifier(String.format(Locale.US, "ski_tMin%d",i) , "id", getPackageName());
							TextView tminView = (TextView) view.findViewById(dayId);
							tminView.setText(theApp.temperature(forecast.tMin));
						
						}
						// The tag is what cellSelected reads when this cell is tapped.
						view.setTag(spot);
						section.elements.add(view);
					} else {

						// Logs an analytics event carrying the competition name, filed under the
						// sport.
						HashMap<String, String> flurryData = new HashMap<String, String>();
						flurryData.put("Competicion", section.name);

						if (section.type == ETVSectionType.FOOTBALL) {
							FlurryAgent.logEvent("Futbol", flurryData);
						} else {
							FlurryAgent.logEvent("Motor", flurryData);

						}

						// Averiguar que dias son, dias de pruebas
						section.elements = new ArrayList<>();
						// Each event gets a subheader cell followed by one cell per forecast in
						// its list.
						TreeMap<String, ?> competition = (TreeMap<String, ?>) competitions.get(section.name);
						Iterator<String> eventIterator = competition.keySet().iterator();
						while (eventIterator.hasNext()) {
							String eventName = eventIterator.next();
				
							ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.subheadercell, otherListView, false);
							TextView nameView = (TextView) view.findViewById(R.id.subheader_name);
							nameView.setText(eventName);
							section.elements.add(view);
				
							ArrayList<?> event = (ArrayList<?>) competition.get(eventName);
				
							for (int i = 0; i < event.size(); i++) {
				
								ViewGroup eventView;
				
								if (section.type == ETVSectionType.FOOTBALL) {
									ETVFootballForecast forecast = (ETVFootballForecast) event.get(i);
				
									eventView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.footballcell, otherListView, false);
									SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM HH:mm");
									String currentDate = dateFormatter.format(forecast.datetime);
									TextView dateView = (TextView) eventView.findViewById(R.id.football_date);
									dateView.setText(currentDate);
				
									TextView matchView = (TextView) eventView.findViewById(R.id.football_match);
									matchView.setText(forecast.team1.concat(" - ").concat(forecast.team2));
				
				
									ImageView team1View = (ImageView) eventView.findViewById(R.id.football_team1);
									// UrlImageViewHelper loads each team image asynchronously from
									// a fixed remote path plus the image name.
									UrlImageViewHelper.setUrlDrawable(team1View, "http://weather-app.example/assets/images/sports/".concat(forecast.team1Img));
				
									ImageView team2View = (ImageView) eventView.findViewById(R.id.football_team2);
									UrlImageViewHelper.setUrlDrawable(team2View, "http://weather-app.example/assets/images/sports/".concat(forecast.team2Img));
				
									// Without a symbol the forecast carries no weather data, and
									// only the drops icon is hidden.
									if (forecast.symbol != null) {
										ImageView stateView = (ImageView) eventView.findViewById(R.id.football_state);
										int stateId = getResources().getIdentifier(forecast.symbol, "drawable", getPackageName());
										stateView.setImageResource(stateId);
									
										ImageView winddirView = (ImageView) eventView.findViewById(R.id.football_winddir);
										// The wind direction is lowercased to match drawable
										// resource names.
										int windId = getResources().getIdentifier(forecast.windDir.toLowerCase(), "drawable", getPackageName());
										winddirView.setImageResource(windId);
				
										TextView windView = (TextView) eventView.findViewById(R.id.football_wind);
										String windText = theApp.windSpeed(forecast.windSpeed);
										windView.setText(windText);
				
										TextView temperatureView = (TextView) eventView.findViewById(R.id.football_temperature);
										temperatureView.setText(theApp.temperature(forecast.t));
				
										TextView rainView = (TextView) eventView.findViewById(R.id.football_rain);
										// Locale.US keeps the decimal point, so the comparison
										// below holds in any locale; e.g. 0.04 formats to "0.0mm"
										// and is greyed like zero.
										String amount = String.format(Locale.US, "%.1fmm", Float.valueOf(forecast.rainAmount));
										rainView.setText(amount);
										if (amount.equals("0.0mm")) {
											rainView.setTextColor(getResources().getColor(R.color.light_gray));
										}
									} else {
										ImageView dropsView = (ImageView) eventView.findViewById(R.id.football_drops);
										dropsView.setVisibility(View.INVISIBLE);
									}
				
									// cellSelected reads this tag as an ETVSportsForecast.
									eventView.setTag(forecast);
				
								} else { //MOTOR
									ETVMotorForecast forecast = (ETVMotorForecast) event.get(i);
				
									eventView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.motorcell, otherListView, false);
									SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM HH:mm");
									String currentDate = dateFormatter.format(forecast.datetime);
									TextView dateView = (TextView) eventView.findViewById(R.id.motor_date);
									dateView.setText(currentDate);
				
									TextView roundView = (TextView) eventView.findViewById(R.id.motor_round);
									roundView.setText(forecast.round);
				
									TextView circuitView = (TextView) eventView.findViewById(R.id.motor_venue);

									circuitView.setText(forecast.venue);
				
									// Same handling as the football cell: a missing symbol hides
									// only the drops icon.
									if (forecast.symbol != null) {
										ImageView stateView = (ImageView) eventView.findViewById(R.id.motor_state);
										int stateId = getResources().getIdentifier(forecast.symbol, "drawable", getPackageName());
										stateView.setImageResource(stateId);
				
										ImageView winddirView = (ImageView) eventView.findViewById(R.id.motor_winddir);
										int windId = getResources().getIdentifier(forecast.windDir.toLowerCase(), "drawable", getPackageName());
										winddirView.setImageResource(windId);
				
										TextView windView = (TextView) eventView.findViewById(R.id.motor_wind);
										String windText = theApp.windSpeed(forecast.windSpeed);
										windView.setText(windText);
				
										TextView temperatureView = (TextView) eventView.findViewById(R.id.motor_temperature);
										temperatureView.setText(theApp.temperature(forecast.t));
									
										TextView rainView = (TextView) eventView.findViewById(R.id.motor_rain);
										String amount = String.format(Locale.US, "%.1fmm", Float.valueOf(forecast.rainAmount));
										rainView.setText(amount);
										if (amount.equals("0.0mm")) {
											rainView.setTextColor(getResources().getColor(R.color.light_gray));
										}	
									} else {
										ImageView dropsView = (ImageView) eventView.findViewById(R.id.motor_drops);
										dropsView.setVisibility(View.INVISIBLE);
									}
				
									eventView.setTag(forecast);
								}
				
								section.elements.add(eventView);

							}
						}
					}
				}
				
				//Una vez abierto, cerramos los demás de nivel superior o igual
				int sectionTotal = otherAdapter.sections.size();
				for (int i=0; i<sectionTotal; i++) {
					ETVSection otherSection = otherAdapter.sections.get(i);
					if ((otherSection != section) && otherSection.open) {
						if (otherSection.level >= section.level) {
							otherAdapter.openOrClose(otherSection, false);
							if (otherSection.level == 0) {
								// Reloads the map for the other section's sport, since
								// competitions may by now hold another sport's or a nested map.
								switch (otherSection.type) {
								case FOOTBALL:
									competitions = theApp.getFootballLeagues();
									break;
								case MOTOR:
									competitions = theApp.getMotorCompetitions();
									break;
								case SKI:
									competitions = theApp.getSkiRanges();
									break;
								}
								//Borrar secciones siguientes.
								int num = competitions.size();
								//Si es esquí, miramos si hay secciones abiertas y borramos sus items
								if (otherSection.type == ETVSectionType.SKI) {		
									for (int j=i+1; j<= i+num; j++) {
										ETVSection thisSection = otherAdapter.sections.get(j);
										if (thisSection.open) {
											TreeMap<String, ETVSkiSpot> spots = (TreeMap <String, ETVSkiSpot>) competitions.get(thisSection.name);
											int numSpots = spots.size();
											for (int k=j+numSpots; k>=j+1; k--) {
												otherAdapter.removeSection(k);
											}
											// Spot rows removed here also shorten the list the
											// outer loop walks.
											sectionTotal -= numSpots;
										}
									}
								}
								for (int j=i + num; j>=i+1; j--) {
									otherAdapter.removeSection(j);
								}				
								sectionTotal -= num;
								
							} else if ((section.level == 1) 
									&& (section.type == ETVSectionType.SKI)) {
								// Runs when the opened section is a level-1 ski range: the other
								// section's spot rows, counted from competitions, are removed.
								int num;
								TreeMap<String, ETVSkiSpot> spots = (TreeMap <String, ETVSkiSpot>) competitions.get(otherSection.name);
								num = spots.size();
								for (int j=i + num; j>=i+1; j--) {
									otherAdapter.removeSection(j);
								}		
								sectionTotal -= num;
							} 
							
							// The closed section's cell views are dropped either way.
							otherSection.elements = null;
						}
					}
				}
			}
			
			otherAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void forecastLoaded(boolean success) {
		//No se hace nada
	}
	
	@Override
	public void videosLoaded(boolean success) {
		//No se hace nada
	}
	
	@Override
	public void locationUpdated(boolean success) {
		//No se hace nada
	}


	/**
	 * Only cells with a tag act: ski spot cells and football or motor forecast cells, while
	 * subheader cells carry none. A ski spot's date is its first forecast's. The parent is cast to
	 * ETVMainActivity, so this activity must run inside that tab host; tab 0 then shows the chosen
	 * location.
	 */
	public void cellSelected(View cell) {
		Object tag = cell.getTag();
		if (tag != null) { 
			//cambiar localidad en ETVApplication
			ETVMainActivity parent = (ETVMainActivity) getParent();
			ETVLocation location = new ETVLocation();
			if (tag instanceof ETVSkiSpot) {
				ETVSkiSpot spot = (ETVSkiSpot) tag;
				location.id = spot.id;
				parent.tabDate = spot.f.get(0).datetime;
			} else {
				ETVSportsForecast sportsForecast = (ETVSportsForecast) tag;
				location.id = sportsForecast.location;
				parent.tabDate = sportsForecast.datetime;
			}
			theApp.updateCurrentLocationLookup(location);
			TabHost tabHost = parent.getTabHost();
			tabHost.setCurrentTab(0);
		}
	}

	@Override
	public void otherLoaded(boolean success) {
		// Called when a load ends; the list is rebuilt from the new state.
		loadingOther = false;
		otherLoadedOk = success;
		initSections();
	}
	
}
