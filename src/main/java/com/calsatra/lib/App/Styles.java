/*
 * Pairs a style's display title with the drawable used as its background.
 */
package com.calsatra.lib.App;

import android.graphics.drawable.Drawable;

public class Styles {
	public String title;
	public Drawable color;
	
	public Styles(){}
	
	public Styles(String title, Drawable col){
		super();
		this.title = title;
		this.color = col;
	}
}
