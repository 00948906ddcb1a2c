package com.norrirex.android.core;

/**
 * Empty public class with no fields, methods or behavior of its own.
 */
public class Placeholder
{
}
