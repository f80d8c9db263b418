/*
 * A sports forecast for skiing that adds only a tMin string to the fields it inherits.
 */
package com.garberel.etv;

// --------------------------------------------------------------------------------------------------
// international ski cell
// --------------------------------------------------------------------------------------------------
public class ETVSkiForecast extends ETVSportsForecast {
	
	public String tMin;
}
