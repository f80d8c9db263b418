/*
 * A match's forecast: the sports forecast's fields plus both teams and a string for each team's
 * image.
 */
package com.garberel.etv;

/*--------------------------------------------------------------------------------------------
forecast for a football match
--------------------------------------------------------------------------------------------*/
public class ETVFootballForecast extends ETVSportsForecast {

	public String team1;
	public String team2;
	public String team1Img;
	public String team2Img;
}
