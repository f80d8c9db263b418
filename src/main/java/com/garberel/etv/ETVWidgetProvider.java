/*
 * Handles update broadcasts for the standard widget by passing the widget ids to ETVWidgetService,
 * which does the drawing. onUpdate forwards every id it is given, and updateAppWidget wraps one id
 * in a one-element array, so the service gets the same extra either way.
 */
package com.garberel.etv;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class ETVWidgetProvider extends AppWidgetProvider{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	
    	// Lets launch the service to update widgets, and then finish
    	Intent serviceIntent = new Intent(context.getApplicationContext(),ETVWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(serviceIntent);
    }
    
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		Intent serviceIntent = new Intent(context.getApplicationContext(),ETVWidgetService.class);
		int[] appWidgetIds = { appWidgetId };
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(serviceIntent);
	}
}
