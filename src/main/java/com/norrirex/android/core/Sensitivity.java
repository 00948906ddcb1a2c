/*
 * Sensitivity levels that each carry a fixed double returned by getValue. Apart from Off at 0.0,
 * the number shrinks as the level rises, from 30.0 at Low down to 2.0 at Extreme.
 */
package com.norrirex.android.core;

public enum Sensitivity
{
	Off(0.0),
	Low(30.0),
	Medium(15.0),
	High(6.0),
	Extreme(2.0);
	
	//=========================================================
	// Class Data
	//=========================================================
	
	private double value;
	
	//=========================================================
	// Constructor
	//=========================================================
	
	private Sensitivity(double value)
	{
		this.value = value;
	}
	
	//=========================================================
	// Properties
	//=========================================================
	
	public double getValue()
	{
		return value;
	}
}
