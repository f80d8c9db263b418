/*
 * One slot of the hourly list, its values as strings, with its start, its length and whether it
 * opens a day.
 */
package com.garberel.etv;

import java.util.Date;

/*--------------------------------------------------------------------------------------------
forecast for one slot of 1, 3 or 6 hours
--------------------------------------------------------------------------------------------*/
public class ETVHourForecast {

	public Date hour;
	public String symbol;
	public String t;
	public String tApp;
	public String rainAmount;
	public String windDir;
	public String windSpeed;
	public String pressure;
	public String humidity;
	/**
	 * Length in hours, 1, 3 or 6, after the set the slot came from.
	 */
	public int hours;
	/**
	 * Set on each day's first slot.
	 */
	public boolean dayStart;
}
