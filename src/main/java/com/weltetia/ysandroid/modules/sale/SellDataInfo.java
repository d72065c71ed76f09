/*
 * Immutable id and name pair; neither value changes after the constructor sets it.
 */
package com.weltetia.ysandroid.modules.sale;

/**
 * One entry of the group navigation stack: a group id and its name.
 */
public class SellDataInfo {
	private final int id;
	private final String name;

	public SellDataInfo(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
