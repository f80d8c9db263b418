/*
 * Adds one public string field, round, to the sports forecast type.
 */
package com.garberel.etv;

public class ETVMotorForecast extends ETVSportsForecast {
    public String round;
}
