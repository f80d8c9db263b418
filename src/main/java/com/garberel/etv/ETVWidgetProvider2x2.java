/*
 * Works the same way as the standard provider but targets ETVWidgetService2x2. onUpdate passes
 * every id it receives, and updateAppWidget sends a single id as a one-element array. The 2x2
 * configuration activity calls updateAppWidget after saving a location.
 */
package com.garberel.etv;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class ETVWidgetProvider2x2 extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

    	// Lets launch the service to update widgets, and then finish
    	Intent serviceIntent = new Intent(context.getApplicationContext(),ETVWidgetService2x2.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(serviceIntent);
    }

	/**
	 * The appWidgetManager argument is not used; only the id reaches the service.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		Intent serviceIntent = new Intent(context.getApplicationContext(),ETVWidgetService2x2.class);
		int[] appWidgetIds = { appWidgetId };
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(serviceIntent);

	}
}
