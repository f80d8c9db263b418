/*
 * Lets the user pick a saved location for a newly placed 2x2 widget. onCreate merges the
 * application's two location maps into a sorted list for a spinner and reads the widget id from
 * the launching intent. The spinner callbacks keep selectedLocation current. The OK button runs
 * endConfiguration, which stores the choice in preferences, asks ETVWidgetProvider2x2 to refresh
 * that widget and returns RESULT_OK with its id. Any other exit leaves the RESULT_CANCELED set at
 * the start of onCreate.
 */
package com.garberel.etv;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ETVWidgetConfigure2x2 extends Activity
  implements AdapterView.OnItemSelectedListener
{

    /**
     * Preferences file that saveLocationPref writes; entries inside it are keyed per widget.
     */
    private static final String PREFS_NAME = "com.garberel.etv.ETVWidgetProvider2x2";
    /**
     * Id of the widget being configured. It stays INVALID_APPWIDGET_ID when the launching intent
     * carries no extras.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private ETVApplication theApp;
    /**
     * Location the OK button will store; null means nothing is selected, and then endConfiguration
     * stores nothing.
     */
    private ETVLocation selectedLocation;
    
    public ETVWidgetConfigure2x2() {
    	selectedLocation = null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // Set first so that finishing early, pressing back or ending without a usable choice reports
      // a cancelled configuration.
      setResult(RESULT_CANCELED);

      theApp = (ETVApplication) getApplication();
      theApp.loadSettings();
      
      setContentView(R.layout.widget_config_layout);
      
      HashMap<String, ETVLocation> locationsMap = new HashMap<String, ETVLocation>();
      locationsMap.putAll(theApp.getLocations());
      // Marked locations are added second, so on a shared key they replace the entry from
      // getLocations.
      locationsMap.putAll(theApp.getMarkedLocations());
      // With no locations at all, a placeholder with id "0" keeps the spinner from being empty,
      // and endConfiguration stores nothing for it.
      if(locationsMap.size() == 0){
    	  ETVLocation emptyLocation = new ETVLocation();
    	  emptyLocation.city = "No hay localidades";
    	  emptyLocation.id = "0";
    	  locationsMap.put("0", emptyLocation);
    	  
    	  // Change OK button title
    	  Button btnOK = (Button) findViewById(R.id.widget_ok);
    	  btnOK.setText("Cancel");
      }
      
      ArrayList<ETVLocation> locations = new ArrayList<ETVLocation>(locationsMap.values());
      // Sorting uses ETVLocation's own ordering; the first entry after sorting is the spinner's
      // initial choice, which is why it is preselected below.
      Collections.sort(locations);

      selectedLocation = locations.get(0);
      
      Spinner spinner = (Spinner) findViewById(R.id.widget_locations);

      ArrayAdapter<ETVLocation> adapter = new ArrayAdapter<ETVLocation>(this, android.R.layout.simple_spinner_item, locations);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);
      spinner.setOnItemSelectedListener(this);
      
      // Find the widget id from the intent. 
      Intent intent = getIntent();
      Bundle extras = intent.getExtras();
      if (extras != null) {
          mAppWidgetId = extras.getInt(
                  AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      }

      // Without a widget id there is nothing to configure, so the activity closes with the
      // cancelled result.
      if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
          finish();
          return;
      }

    }
	
    /**
     * Only a real selection is saved and answered with RESULT_OK; otherwise the activity just
     * finishes with the cancelled result from onCreate.
     */
    private void endConfiguration(){
        if(selectedLocation != null && selectedLocation.id != "0"){
            Context context = getApplicationContext();
            
            saveLocationPref(context, mAppWidgetId, "location", selectedLocation);
                       
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		// Starts an update for this single widget through ETVWidgetProvider2x2.
    		ETVWidgetProvider2x2.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            Intent resultValue = new Intent();
            // The widget id is returned in the result extras together with RESULT_OK.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
        }
    	
        finish();
    }
    
    /**
     * Serializes the location with Java serialization, Base64-encodes the bytes and stores the
     * text under "ETV" + key + widget id; for example, key "location" and widget 17 give
     * "ETVlocation17". Any exception is swallowed, and then nothing is stored.
     */
    static void saveLocationPref(Context context, int appWidgetId, String key, ETVLocation location) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out;
        
        try {
        	out = new ObjectOutputStream(bos);
        	out.writeObject(location);
            byte[] yourBytes = bos.toByteArray();
            out.close();
            bos.close();
        	
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    Base64OutputStream output = new Base64OutputStream(baos, Base64.DEFAULT);
		    output.write(yourBytes);
		    output.close();
		    baos.close();
		    
		    preferences.putString("ETV" + key + appWidgetId, new String(baos.toByteArray()));
		    // commit writes synchronously, so the entry exists once this method returns without an
		    // exception.
		    preferences.commit();
        }
        catch (Exception e) {
        	// Some error occurred storing the data
        }
    }
    
    /**
     * The View argument is not used; any click simply ends configuration.
     */
    public void okButtonClicked(View v){
    	this.endConfiguration();
    }

    @Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The adapter holds ETVLocation objects, so the selected item can be cast directly.
		selectedLocation = (ETVLocation) parent.getItemAtPosition(pos);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		selectedLocation = null;
	}
	
}
