package com.norrirex.android.core;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Click callback that calls RatingPrompt.setOptOut(context, true) whichever button was pressed,
 * using the context captured at construction.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener
{
	final Context context;
		
	ConfirmClickListener(Context context)
	{
		this.context = context;
	}
	
	public void onClick(DialogInterface dialog, int which) 
	{
		RatingPrompt.setOptOut( context, true );
	}
}
