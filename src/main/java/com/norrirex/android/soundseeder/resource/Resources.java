package com.norrirex.android.soundseeder.resource;

/**
 * Empty final class with no fields, methods or behavior.
 */
public final class Resources
{
}
