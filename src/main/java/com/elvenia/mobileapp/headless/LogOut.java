package com.elvenia.mobileapp.headless;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Ends the user's session: the next screen that needs the account checks it again.
 */
public class LogOut {

	public static void logout(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("check_credential_pref", false)
				.remove("account_type_pref")
				.remove("account_rights_pref")
				.remove("mobile_device_pref")
				.commit();
	}
}
