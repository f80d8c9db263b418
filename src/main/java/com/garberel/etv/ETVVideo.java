/*
 * Data for one video: id, video and thumbnail URLs, keywords, description, presenter and day.
 */
package com.garberel.etv;

import java.util.ArrayList;
import java.util.Date;

public class ETVVideo {
	
	public String id;
	public String videoUrl;
	public String thumbnailUrl;
	public ArrayList<String> keywords;
	public String description;
	public String presenter;
	public Date   day;
}
