/*
 * Stand-in for Google Play services' places (not served by any registry reachable here): only the
 * members the app calls.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;

/**
 * There is no place picker here: the intent names the picker's action, which no activity
 * answers, so no place ever comes back.
 */
public class PlacePicker {

    public static Place getPlace(Intent intent, Context context) {
        return null;
    }

    public static class IntentBuilder {
        public Intent build(Activity activity) {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }
}
