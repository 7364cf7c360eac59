/*
 * Sets up app-wide state when the process starts: preferences are initialized first, then the
 * saved night-mode choice is applied, then ads are initialized. Prefs.init must run before
 * applyNightMode because that method reads a preference.
 */
package com.a4u.recorder;

import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES;
import static androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode;

import android.os.Build;

import androidx.multidex.MultiDexApplication;

import ads.AdsInitializer;

import prefs.Prefs;
import prefs.Prefs.PrefDefaults;
import prefs.Prefs.PrefFiles;

@SuppressWarnings("unused")
public class MainApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        applyNightMode();
        AdsInitializer.init(this);
    }

    public static void applyNightMode() {
        // A missing value counts as light. Any stored value other than the light or dark
        // constants, including unknown ones, falls through to the automatic branch.
        final String nightMode = Prefs.getString(PrefFiles.NIGHT_MODE, PrefDefaults.NIGHT_MODE_LIGHT);
        if (PrefDefaults.NIGHT_MODE_LIGHT.equals(nightMode)) {
            setDefaultNightMode(MODE_NIGHT_NO);
        } else if (PrefDefaults.NIGHT_MODE_DARK.equals(nightMode)) {
            setDefaultNightMode(MODE_NIGHT_YES);
        } else {
            // Automatic mode follows the system setting on Android 10 (Q) and newer, and uses
            // battery-saver-driven night mode on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setDefaultNightMode(MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                setDefaultNightMode(MODE_NIGHT_AUTO_BATTERY);
            }
        }
    }
}
