/*
 * A place that a forecast belongs to, with its id, names and update time; it serializes, sorts and
 * prints by city.
 */
package com.garberel.etv;

import java.io.Serializable;
import java.util.Date;

/*--------------------------------------------------------------------------------------------
a place with a forecast
--------------------------------------------------------------------------------------------*/
public class ETVLocation implements Serializable, Comparable<ETVLocation> {

	/**
	 * The class version.
	 */
	private static final long serialVersionUID = 70347101L;

	public String id;
	public String city;
	public String province;
	public String country;
	public Date updated;

	/**
	 * Locations sort by city name.
	 */
	public int compareTo(ETVLocation another) {
		// String.compareTo is case-sensitive, so lower-case names sort after upper-case ones; a
		// null city throws NullPointerException.
		return city.compareTo(another.city);
	}

	@Override
	public String toString() {
		return city;
	}
}
