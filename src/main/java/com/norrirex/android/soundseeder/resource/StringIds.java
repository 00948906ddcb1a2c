package com.norrirex.android.soundseeder.resource;

/**
 * String id constants. The five rta_dialog ids are app_name plus 43 to 47, so changing app_name
 * shifts all of them.
 */
public final class StringIds
{
	public static final int app_name = 2131099700;

	public static final int rta_dialog_cancel = app_name + 43;
	public static final int rta_dialog_message = app_name + 44;
	public static final int rta_dialog_no = app_name + 45;
	public static final int rta_dialog_ok = app_name + 46;
	public static final int rta_dialog_title = app_name + 47;
}
