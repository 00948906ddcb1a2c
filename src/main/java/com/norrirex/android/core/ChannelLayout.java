package com.norrirex.android.core;

/**
 * Four channel layout constants, with no data or behavior attached.
 */
public enum ChannelLayout
{
	Mono,
	Stereo,
	Left,
	Right
}
