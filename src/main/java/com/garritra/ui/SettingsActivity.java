package com.garritra.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garritra.R;

/**
 * Settings: the gesture login switch "lockpatternswitcher" in the default preferences, which
 * MainActivity reads before asking for a login.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_settings);
    }
}
