/*
 * Plain data holder for one row of the videos list, tagged by its row kind.
 */
package com.garberel.etv;

public class ETVVideoCell {
	public enum VideoCellType { LOADING, RELOAD, VIDEO, INFO };
	
	public VideoCellType type;
	public String date;
	public String text;
	public String presenter;
	public String url;
	public String thumbnail;
	
	public ETVVideoCell() {
	}
}
