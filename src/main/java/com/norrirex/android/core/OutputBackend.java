package com.norrirex.android.core;

/**
 * Five backend constants, with no data or behavior attached.
 */
public enum OutputBackend
{
	Standalone,
	LocalPlayer,
	PlayerSpeakerMode,
	JavaSE,
	Wave,
}
