package com.norrirex.android.core;

/**
 * Three-valued choice, with no data or behavior attached.
 */
public enum DuckingMode
{
	Full,
	Duck,
	Mute
}
