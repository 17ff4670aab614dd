package com.elvenia.mobileapp.application.preferences;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Base of the app's settings screens: header lists with Home as Up.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}
}
