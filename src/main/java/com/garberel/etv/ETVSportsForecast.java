/*
 * Data for one sports forecast entry: two timestamps, datetime and localDatetime, plus string
 * fields t, wind speed and direction, rain amount, location, symbol and venue.
 */
package com.garberel.etv;

import java.util.Date;

/*--------------------------------------------------------------------------------------------
forecast for a sports activity
--------------------------------------------------------------------------------------------*/
public class ETVSportsForecast {
	
	public Date datetime;
	public Date localDatetime;
	public String t;
	public String windSpeed;
	public String windDir;
	public String rainAmount;
	public String location;
	public String symbol;
	public String venue;
}
