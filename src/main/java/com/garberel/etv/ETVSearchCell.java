/*
 * Plain data for one search list row: the type picks the kind of row, and text, subtext, an image
 * resource id and a location carry its content.
 */
package com.garberel.etv;

/*--------------------------------------------------------------------------------------------
Search view cell
--------------------------------------------------------------------------------------------*/
public class ETVSearchCell {

	public enum SearchCellType { HEADER, RELOAD, SAVED, INFO_WITH_ICON, INFO, LOADING, RESULT }
	
	public SearchCellType type;
	
	public String text;
	public String subtext;
	public int image;
	
	public ETVLocation location;
}
