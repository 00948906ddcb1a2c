package com.norrirex.android.soundseeder.speaker.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;

import com.norrirex.android.core.StoreSource;
import com.norrirex.android.device.DeviceInfo;
import com.norrirex.android.soundseeder.speaker.R;
import com.norrirex.android.soundseeder.speaker.SpeakerControl;
import com.norrirex.android.soundseeder.speaker.SpeakerService;

public class SettingsActivity extends PreferenceActivity {
	
	PackageInfo packageInfo = null;
	/**
	 * Single listener instance shared by all four preferences passed to bindPreference.
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new SettingsChangeListener(this); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
        setupActionBar();
		super.onCreate(savedInstanceState);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupActionBar() {
        // The action bar exists only from Honeycomb on; the transparent icon, applied from Ice
        // Cream Sandwich on, leaves the bar showing just the title.
        if (DeviceInfo.isHoneycombOrLater()) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.app_name);
                if (DeviceInfo.isIceCreamSandwichOrLater()) {
                    actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                }
            }
        }
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Must run before the findPreference calls below, which return null until the resource has
		// been added.
		addPreferences();
		
		try {
			// If the lookup fails, packageInfo stays null and the version entry shows its title
			// without a summary.
			packageInfo =  getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ignore) {		
		}	
		
		findPreference("version").setTitle(getString(R.string.pref_version_prefix));
		if (packageInfo != null) {
			findPreference("version").setSummary(packageInfo.versionName);			
		}
		setupClickListeners();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean v = false;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // The home button acts like Back and the event is reported as handled.
	            onBackPressed();
	            v = true;
	            break;
	        default:      
	            v = super.onOptionsItemSelected(item);
	            break;
	    }
	    return v;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Null means offline here, but SpeakerControl also returns null while the service is
		// unbound, so that case shows as offline too.
		String ipAddr = SpeakerControl.getIpAddress();
		if (ipAddr == null) {
			findPreference("ipaddress").setSummary(getString(R.string.pref_ip_offline));			
		} else {		
			findPreference("ipaddress").setSummary(ipAddr);
		}
	}

	@SuppressWarnings("deprecation")
	private void addPreferences() {
		addPreferencesFromResource(R.xml.pref_general);	
		bindPreference(findPreference("DevName"));
		bindPreference(findPreference("speaker_mode_list"));
		bindPreference(findPreference("buffer_size"));
		bindPreference(findPreference("speaker_offset"));
		// keepalive bypasses bindPreference, so its listener gets no initial call with the stored
		// value.
		findPreference("keepalive").setOnPreferenceChangeListener(new SettingsPreferenceListener(this));
	}

	@Override
	public boolean onIsMultiPane() {
		// Forces the single-pane layout even on large screens.
		return false;
	}
	
	private void bindPreference(Preference preference) {
		preference.setOnPreferenceChangeListener(preferenceChangeListener);
		Object v;
		// speaker_offset is stored as an int and the other keys as strings; reading a key with the
		// wrong getter makes SharedPreferences throw ClassCastException.
		if ("speaker_offset".equals(preference.getKey())) {
			v = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), 0);
		} else {
			v = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""); //$NON-NLS-1$
		}
		// Called directly, the listener's boolean result is discarded, so this call does not
		// trigger the framework's own save of the value.
		preferenceChangeListener.onPreferenceChange(preference, v);
	}

	@SuppressWarnings("deprecation")
	private void setupClickListeners() {
		findPreference("licenses").setOnPreferenceClickListener(new ShowFirstDialogClickListener(this));
		findPreference("version").setOnPreferenceClickListener(new ShowSecondDialogClickListener(this));
		findPreference("copyright").setOnPreferenceClickListener(new ShowThirdDialogClickListener(this));
	}

	public final AlertDialog  createLicensesDialog()  {
		WebView myWebView = new WebView(this);
		myWebView.loadUrl("file:///android_asset/licenses_spk.html"); //$NON-NLS-1$

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_licenses);

		builder.setView(myWebView);
		builder.setPositiveButton(android.R.string.ok, new DismissDialogListener(this));
		return builder.create();
	}

	public final AlertDialog createReleaseNotesDialog()  {
		WebView myWebView = new WebView(this);
		myWebView.loadUrl("file:///android_asset/release_notes.html"); //$NON-NLS-1$

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.release_notes);
		builder.setView(myWebView);
		builder.setPositiveButton(android.R.string.ok, new DismissOtherDialogListener(this));			
		// The rate button is offered only when storeSource is Google or Amazon.
		if (SpeakerService.storeSource == StoreSource.Google ||
				SpeakerService.storeSource == StoreSource.Amazon) {
			builder.setNegativeButton("Rate App", new RateAppSettingsListener(this)); //$NON-NLS-1$
		}
		return builder.create();
	}
}
