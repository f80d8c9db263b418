package com.garberel.etv;

import java.io.Serializable;

/*--------------------------------------------------------------------------------------------
location for a symbol in a map 
--------------------------------------------------------------------------------------------*/
public class ETVSymbolLocation implements Serializable {

	/**
	 * The class version.
	 */
	private static final long serialVersionUID = 70347106L;

	public String id;
	/**
	 * Position on the base map before level scaling and density scaling; id is the key shared with
	 * the symbols map.
	 */
	public int x, y;
}
