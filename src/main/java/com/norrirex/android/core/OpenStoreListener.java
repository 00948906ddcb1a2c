/*
 * Dialog click handler that opens this app's listing in an app store chosen by install source,
 * then sets the rating prompt's opt-out flag.
 */
package com.norrirex.android.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.norrirex.android.device.DeviceInfo;

final class OpenStoreListener implements DialogInterface.OnClickListener
{
	final Context context;
	
	OpenStoreListener(Context context)
	{
		this.context = context;
	}
	
	public void onClick(DialogInterface dialog, int which) 
	{
		String packageName = context.getPackageName();
		StoreSource source = DeviceInfo.getInstallSource( context );
			
		// Any source other than Google, null included, gets the Amazon URI scheme.
		Intent i = new Intent( Intent.ACTION_VIEW, 
				               Uri.parse( ( source == StoreSource.Google ? "market://details?id=" : "amzn://apps/android?p=" ) + packageName ) );
		
		context.startActivity( i );
		
		// Runs after startActivity, so if that throws, the opt-out stays unset.
		RatingPrompt.setOptOut( context, true );
	}
}
