/*
 * Builds a preference screen from R.xml.settings inside a PreferenceActivity, and keeps every
 * choice under MistedScreenHD.PREFERENCES rather than the activity's default preferences file.
 */
package com.brivetro.mistedscreenpro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen. It writes the preferences that MistedScreenHD reads and listens to.
 */
public class MistedScreenSettings extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The name must be set before the preferences are added, so they are stored where the engine reads.
		getPreferenceManager().setSharedPreferencesName(MistedScreenHD.PREFERENCES);
		addPreferencesFromResource(R.xml.settings);
	}
}
