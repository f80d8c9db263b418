package com.garberel.etv;

import java.util.Date;

/*--------------------------------------------------------------------------------------------
forecast for one day
--------------------------------------------------------------------------------------------*/
public class ETVForecast {

	public Date day;
	public String symbol;
	public String tMax;
	public String tMin;
	public String rainProb;
	public String windDir;
	public String windSpeed;
	public String rise;
	public String set;
	/**
	 * Index of the day's first slot in the hour forecasts, -1 while it has none.
	 */
	public int hourStart;
}
