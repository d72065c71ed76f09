/*
 * Holds a batch name and quantity with an optional numeric id; the id can only be set through the
 * three-argument constructor.
 */
package com.weltetia.ysandroid.data_types.global;

import java.io.Serializable;

public class BatchInfo implements Serializable
{
	private final String batchName;
	private final double quantity;
	private Integer id;

	public BatchInfo(String batchName, double quantity)
	{
		this.batchName = batchName;
		this.quantity = quantity;
	}
	
	public BatchInfo(String batchName, double quantity, Integer id)
	{
		this.batchName = batchName;
		this.quantity = quantity;
		this.id = id;
	}

	public String getBatchName()
	{
		return batchName;
	}

	public double getQuantity()
	{
		return quantity;
	}

	/**
	 * The field is an Integer, so it stays null after the two-argument constructor, and unboxing
	 * it here to int would throw.
	 */
	public int getId()
	{
		return id;
	}
}
