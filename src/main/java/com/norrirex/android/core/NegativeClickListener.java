package com.norrirex.android.core;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Click callback that calls RatingPrompt.postpone with the context captured at construction,
 * ignoring which button was pressed.
 */
final class NegativeClickListener implements DialogInterface.OnClickListener
{
	final Context context;
	
	NegativeClickListener(Context context)
	{
		this.context = context;
	}
	
	public void onClick(DialogInterface dialog, int which) 
	{
		RatingPrompt.postpone( context );
	}
}
