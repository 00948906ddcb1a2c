/*
 * Dialog cancel callback that calls RatingPrompt.postpone with the context captured at
 * construction.
 */
package com.norrirex.android.core;

import android.content.Context;
import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener
{
	final Context context;
	
	CancelListener(Context context)
	{
		this.context = context;
	}
	
	public void onCancel(DialogInterface dialog)
	{
		RatingPrompt.postpone( context );
	}
}
