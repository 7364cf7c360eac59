/*
 * Wraps the app's default SharedPreferences in static calls. init stores one instance, and every
 * getter, setter and listener call goes through it. Writes use apply, so the new value is readable
 * at once and reaches disk in the background. The nested classes hold only string constants, keys
 * in one and stored values or defaults in the other.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences. PrefFiles holds the keys and
 * PrefDefaults the stored values and defaults.
 */
public final class Prefs {

    /**
     * Null until init runs, so any call before that throws NullPointerException.
     */
    public static SharedPreferences preferences;

    private Prefs() {
    }

    public static void init(Context context) {
        // Takes the application context, so the static field does not hold an activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getString(String key, String defValue) {
        // Gives defValue when the key is absent, and throws ClassCastException when it holds
        // another type.
        return preferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply writes in the background and reports no failure.
        preferences.edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        // Like getString, the key must hold an int or this throws ClassCastException.
        return preferences.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public static void remove(String key) {
        // After removal, every getter returns its defValue for this key again.
        preferences.edit().remove(key).apply();
    }

    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps change listeners weakly, so the caller must hold its own
        // reference or the listener may stop firing.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Pair each register with this call, as the instance lives as long as the app.
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Preference keys.
     */
    public static final class PrefFiles {
        public static final String NIGHT_MODE = "night_mode";
        public static final String KEEP_SCREEN_ON = "keep_screen_on";
        public static final String FORMAT = "format";
        public static final String SAMPLE_RATE = "sample_rate";
        public static final String CHANNEL = "channel";
        public static final String BIT_RATE = "bit_rate";
        public static final String AUDIO_SOURCE = "audio_source";
        public static final String GAIN = "gain";
        public static final String NOISE_SUPPRESSOR = "noise_suppressor";
        public static final String AUTO_GAIN = "auto_gain";
        public static final String FLOATING_WIDGET = "floating_widget";
        public static final String THEME = "floating_widget_theme";
        public static final String MUTE_DURING_RECORD = "mute_during_record";
        public static final String KEY_SORT_BY = "sort_by";
        public static final String KEY_DATE_ORDER = "date_order";
        public static final String KEY_NAME_ORDER = "name_order";
        public static final String KEY_DURATION_ORDER = "duration_order";
        public static final String KEY_TYPE_ORDER = "type_order";
    }

    /**
     * Stored values and defaults.
     */
    public static final class PrefDefaults {
        public static final String NIGHT_MODE_LIGHT = "light";
        public static final String NIGHT_MODE_DARK = "dark";
        public static final String FORMAT = "mp3";
        public static final String FORMAT_WAV = "wav";
        /**
         * Sample rate and bit rate are stored as strings such as "44100", not ints.
         */
        public static final String SAMPLE_RATE = "44100";
        public static final String CHANNEL = "mono";
        public static final String CHANNEL_STEREO = "stereo";
        public static final String BIT_RATE = "128";
        public static final String AUDIO_SOURCE = "mic";
        public static final String AUDIO_SOURCE_CAMCORDER = "camcorder";
        public static final String THEME_LIGHT = "light";
        public static final String THEME_DARK = "dark";
        public static final String THEME_CUSTOM = "custom";
        public static final String ID3_ARTIST = "Voice Recorder";
        public static final String ID3_ALBUM = "Recordings";
    }
}
