/*
 * Data for a ski spot: an id, several string fields that start as empty strings rather than null,
 * and a list of ski forecasts in f.
 */
package com.garberel.etv;

import java.util.ArrayList;

// --------------------------------------------------------------------------------------------------
public class ETVSkiSpot {
	public String id;
	public String nr = "";
	public String np = "";
	public String nk = "";
	
	public String r = "";
	public String p = "";
	public String k = "";
	public String ex = "";
	public String en = "";
	public String tn = "";
	
	public ArrayList<ETVSkiForecast> f;
}
