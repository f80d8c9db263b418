/*
 * Serializable user preferences for location use, wind speed and temperature units, the default
 * map and map speed; the constructor sets every default.
 */
package com.garberel.etv;

import java.io.Serializable;

/*--------------------------------------------------------------------------------------------
Settings class
--------------------------------------------------------------------------------------------*/
public class ETVSettings implements Serializable {

    public enum ETVWindSpeed { MS, KMH, KNOTS, BEAUFORT };

    public enum ETVTemeprature { CELSIUS, FAHRENHEIT };

    public enum ETVDefaultMap { PENINSULA, CANARIAS, EUROPA }

    /**
     * The class version.
     */
    private static final long serialVersionUID = 70347140L;

    public boolean useLocation;
    public ETVWindSpeed windSpeed;
    public ETVTemeprature temperature;
    public ETVDefaultMap map;
    /**
     * A float; the constructor starts it at 0.5.
     */
    public float mapSpeed;

    /**
     * A new instance is fully set up: location use on, km/h, Celsius, the EUROPA map and speed
     * 0.5.
     */
    public ETVSettings() {
        useLocation = true;
        windSpeed = ETVWindSpeed.KMH;
        temperature = ETVTemeprature.CELSIUS;
        map = ETVDefaultMap.EUROPA;
        mapSpeed = 0.5f;
    }
}
