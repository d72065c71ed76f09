/*
 * Holds one row for a list adapter: a title, a description and an optional image reference, plus
 * an active flag that starts true and is the only field that can change.
 */
package com.weltetia.ysandroid.data_types.adapters;

public class RowWithDescription 
{	
	private final String title;
	private final String description;
	private final Integer image;
	private boolean active;
	
	public RowWithDescription(String title, String description, Integer image) {		
		this.title = title;
		this.description = description;
		this.image = image;
		
		active = true;
	}
	
	public String getTitle() 
	{
		// A null title is returned as an empty string, but a null description or image is returned
		// as null.
		return title == null ? "" : title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Integer getImage() {
		return image;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
}
