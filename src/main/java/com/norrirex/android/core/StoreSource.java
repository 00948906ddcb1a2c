package com.norrirex.android.core;

/**
 * Result of DeviceInfo.getInstallSource: None when no installer name is reported.
 */
public enum StoreSource
{
	None,
	Unknown,
	Google,
	Amazon
}
