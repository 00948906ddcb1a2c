package com.norrirex.android.soundseeder.resource;

/**
 * Holds a single layout id as a fixed integer.
 */
public final class LayoutIds 
{
	public static final int preference_seek_bar_dialog = 2130903074;
}
