/*
 * Holds one forecast section on a widget: its sport type, container view, child element views,
 * nesting level, name and open flag.
 */
package com.garberel.etv;

import android.view.ViewGroup;

import java.util.ArrayList;

/*--------------------------------------------------------------------------------------------
forecast section on a widget
--------------------------------------------------------------------------------------------*/
public class ETVSection {
	public enum ETVSectionType { FOOTBALL, MOTOR, SKI, OTHER };
	
	public ETVSectionType type;
	
	public ViewGroup view;
	public ArrayList<ViewGroup> elements;
	public int level;
	
	public String name;
	public boolean open;
}
