/*
 * Decides when to show the rating dialog from three private preference values: the first start
 * time, a launch count and an opt-out flag. init stamps the first start once and counts every
 * call. showIfNeeded shows the dialog only when nothing has opted out and both the launch and day
 * thresholds are met. postpone restarts both the clock and the count, and setOptOut silences the
 * prompt for good.
 */
package com.norrirex.android.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.norrirex.android.soundseeder.resource.StringIds;

public class RatingPrompt
{
	static final int DAYS_UNTIL_PROMPT = 3;
	static final int LAUNCHES_UNTIL_PROMPT = 7;
	
	static final String PREFS = "rating_prompt";
	static final String KEY_START = "start_time";
	static final String KEY_LAUNCHES = "launch_count";
	static final String KEY_OPT_OUT = "opt_out";
	
	private static SharedPreferences prefs( Context context )
	{
		return context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
	}
	
	// Records the first start and counts this one.
	public static void init( Context context )
	{
		SharedPreferences p = prefs( context );
		SharedPreferences.Editor e = p.edit();
		
		// Written only when absent, so the wait is measured from the first start and not from the
		// latest one.
		if ( p.contains( KEY_START ) == false )
		{
			e.putLong( KEY_START, System.currentTimeMillis() );
		}
		
		e.putInt( KEY_LAUNCHES, p.getInt( KEY_LAUNCHES, 0 ) + 1 );
		e.apply();
	}
	
	public static void showIfNeeded( Context context )
	{
		SharedPreferences p = prefs( context );
		
		if ( p.getBoolean( KEY_OPT_OUT, false ) )
		{
			return;
		}
		
		// With no stored start the fallback is now, so waited is 0 and the dialog stays hidden.
		long waited = System.currentTimeMillis() - p.getLong( KEY_START, System.currentTimeMillis() );
		
		// Both must hold: at least 7 launches and at least 3 days, which is 259200000 ms.
		if ( p.getInt( KEY_LAUNCHES, 0 ) >= LAUNCHES_UNTIL_PROMPT && waited >= DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000 )
		{
			new AlertDialog.Builder( context )
				.setTitle( StringIds.rta_dialog_title )
				.setMessage( StringIds.rta_dialog_message )
				.setPositiveButton( StringIds.rta_dialog_ok, new OpenStoreListener( context ) )
				.setNeutralButton( StringIds.rta_dialog_cancel, new NegativeClickListener( context ) )
				.setNegativeButton( StringIds.rta_dialog_no, new ConfirmClickListener( context ) )
				.setOnCancelListener( new CancelListener( context ) )
				.show();
		}
	}
	
	// Starts the wait again from now.
	static void postpone( Context context )
	{
		// The count is reset as well, so a postponed prompt again needs both the days and the
		// launches.
		prefs( context ).edit()
			.putLong( KEY_START, System.currentTimeMillis() )
			.putInt( KEY_LAUNCHES, 0 )
			.apply();
	}
	
	static void setOptOut( Context context, boolean value )
	{
		prefs( context ).edit().putBoolean( KEY_OPT_OUT, value ).apply();
	}
}
