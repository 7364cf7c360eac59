/*
 * Checks the main screen's settings drawer and the screens it opens: ID3 tagging, premium,
 * feedback, outside links, the battery guide and PermissionDialog. Each test builds the activity
 * it needs through start(), which records the controller so tearDown() can destroy it, newest
 * first. A bound RecorderService is kept so createOutputFile() shows how saved preferences name
 * the next recording. Preferences are read back through Prefs under the keys PrefFiles names, and
 * clicks reach views directly by resource id. The helpers drain or advance the main looper.
 */
package com.a4u.recorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;

import com.a4u.feedback.FeedbackActivity;
import com.a4u.recorder.activity.*;
import com.a4u.recorder.service.RecorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.*;

import prefs.Prefs;
import prefs.Prefs.PrefDefaults;
import prefs.Prefs.PrefFiles;

/** The settings drawer, ID3 tags, premium, feedback and the guides. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Newest first, because start() adds at index 0.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private RecorderService service;

    @Before
    public void setUp() {
        service = StartTest.bindRecorderService();
        // Exempt by default so the battery guide stays closed; the battery test turns the
        // exemption off.
        exempt(true);
    }

    private void exempt(boolean exempt) {
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
    }

    /** Activities end with their test, so a later night-mode change recreates none of them. */
    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            // Each activity is paused, stopped and destroyed in turn.
            c.pause().stop().destroy();
        }
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(0, c);
        return c;
    }

    private VoiceRecorder open() {
        VoiceRecorder a = start(VoiceRecorder.class, null).get();
        idle();
        return a;
    }

    /** Clicks a list preference and picks its entry {@code which}. */
    private static void choose(Activity a, int prefId, int which) {
        a.findViewById(prefId).performClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds the entry's view so performItemClick has one; the position and id are
        // both which.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void wavFormatNamesNextRecordingWavAndHidesIncreaseVolume() {
        VoiceRecorder a = open();
        // With no recording in progress, the restart button opens the drawer.
        a.restartButton.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.drawerLayout.computeScroll(); // as a frame would: the slide has ended
        idle();
        assertTrue(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals(View.VISIBLE, a.increaseVolumePreference.getVisibility());
        // The file name follows the format preference, which is MP3 before any change.
        assertTrue(service.createOutputFile().getName().endsWith(".mp3"));
        // Entry 1 of the format list selects WAV, which also hides the increase-volume control.
        choose(a, R.id.pref_format, 1);
        assertEquals(View.GONE, a.increaseVolumePreference.getVisibility());
        assertTrue(service.createOutputFile().getName().endsWith(".wav"));
    }

    @Test
    public void drawerStoresEachSettingUnderTheKeyTheCodeReads() {
        VoiceRecorder a = open();
        int[] ids = {R.id.pref_sample_rate, R.id.pref_channel, R.id.pref_bit_rate,
                R.id.pref_audio_source, R.id.pref_floating_widget_theme};
        String[] keys = {PrefFiles.SAMPLE_RATE, PrefFiles.CHANNEL, PrefFiles.BIT_RATE,
                PrefFiles.AUDIO_SOURCE, PrefFiles.THEME};
        String[] values = {"8000", "stereo", "320", "camcorder", "custom"};
        // Entry indexes for each list, stored as the values above; for example, bit-rate entry 6
        // stores "320".
        int[] which = {0, 1, 6, 1, 2};
        for (int i = 0; i < ids.length; i++) {
            choose(a, ids[i], which[i]);
            assertEquals(values[i], Prefs.getString(keys[i], null));
        }
        for (int id : new int[] {R.id.pref_noise_suppressor, R.id.pref_automatic_gain_control,
                R.id.pref_mute_during_record}) {
            // One click flips each switch: noise suppression goes from on to off, and the other
            // two go from off to on.
            a.findViewById(id).performClick();
        }
        assertFalse(Prefs.getBoolean(PrefFiles.NOISE_SUPPRESSOR, true));
        assertTrue(Prefs.getBoolean(PrefFiles.AUTO_GAIN, false));
        assertTrue(Prefs.getBoolean(PrefFiles.MUTE_DURING_RECORD, false));
        find(a.increaseVolumePreference, SeekBar.class).setProgress(10);
        // Slider progress 10 must store a gain of 2.0.
        assertEquals(2.0f, Prefs.getFloat(PrefFiles.GAIN, 0f), 0.001f);
    }

    @Test
    public void darkNightModeAppliesAtOnce() {
        VoiceRecorder a = open();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Entry 1 switches to night mode at once, with no restart.
        choose(a, R.id.pref_night_mode, 1);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void keepScreenOnTogglesWindowFlag() {
        VoiceRecorder a = open();
        // Keeping the screen on is the default.
        assertTrue(keepsScreenOn(a));
        a.findViewById(R.id.pref_keep_screen_on).performClick();
        assertFalse(keepsScreenOn(a));
    }

    private static boolean keepsScreenOn(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void floatingSwitchRefusedTurnsOffAndStartsGuide() {
        VoiceRecorder a = open();
        a.floatingPreference.performClick();
        // The overlay permission is requested for a result.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // Refusing turns the preference and its switch off, and the guide opens a second later.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(Prefs.getBoolean(PrefFiles.FLOATING_WIDGET, true));
        assertFalse(find(a.floatingPreference, SwitchCompat.class).isChecked());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent guide = next(a);
        assertEquals(PermissionDialog.class.getName(), guide.getComponent().getClassName());
        assertEquals(R.string.system_alert_window_guide, guide.getIntExtra("extra_guide", 0));
    }

    @Test
    public void id3TaggerRoundTripsAndClearedFieldFallsBack() {
        VoiceRecorder a = open();
        a.findViewById(R.id.pref_id3_tag).performClick();
        idle();
        Intent intent = next(a);
        assertEquals(Id3Tagger.class.getName(), intent.getComponent().getClassName());
        ActivityController<Id3Tagger> c = Robolectric.buildActivity(Id3Tagger.class, intent).setup();
        Id3Tagger t = c.get();
        // The year field defaults to the current year and the artist field to
        // PrefDefaults.ID3_ARTIST.
        assertEquals("" + Calendar.getInstance().get(Calendar.YEAR), t.etYear.getText().toString());
        assertEquals(PrefDefaults.ID3_ARTIST, t.etArtist.getText().toString());
        t.etTitle.setText("Talk");
        t.etAlbum.setText("Notes");
        t.etArtist.setText("");
        // Destroying the tagger saves its fields; the emptied artist removes its key rather than
        // storing "".
        c.pause().stop().destroy();
        assertFalse(Prefs.preferences.contains("id3_artist"));
        // Reopened through start() so tearDown() destroys it.
        t = start(Id3Tagger.class, intent).get();
        assertEquals("Talk", t.etTitle.getText().toString());
        assertEquals("Notes", t.etAlbum.getText().toString());
        assertEquals(PrefDefaults.ID3_ARTIST, t.etArtist.getText().toString());
        // The saved title becomes the next recording's file name.
        assertEquals("Talk.mp3", service.createOutputFile().getName());
    }

    @Test
    public void premiumStaysUnpaid() {
        VoiceRecorder a = open();
        assertEquals(View.VISIBLE, a.premiumPreference.getVisibility());
        a.premiumPreference.performClick();
        idle();
        assertEquals(View.VISIBLE, a.premiumPreference.getVisibility());
    }

    @Test
    public void feedbackSendsMailtoOrShowsError() {
        VoiceRecorder a = open();
        a.findViewById(R.id.pref_send_feedback).performClick();
        Intent intent = next(a);
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity f = start(FeedbackActivity.class, intent).get();
        EditText text = f.findViewById(android.R.id.edit);
        f.findViewById(android.R.id.button1).performClick();
        assertNotNull(text.getError());
        assertNull(next(f));
        text.setText("Nice app");
        f.findViewById(android.R.id.button1).performClick();
        Intent mail = next(f);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Nice app", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksShareRateMoreAppsPrivacy() {
        String store = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        // Only this browser entry resolves, and only for the web intent.
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        // Only a browser: the store app is missing, so rating falls back to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        VoiceRecorder a = open();
        a.findViewById(R.id.pref_share_app).performClick();
        Intent share = next(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(store));
        // With checking on, starting an intent nothing resolves throws, so rating falls back to
        // the web page and the rate prompt is turned off.
        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.pref_rate_app).performClick();
        assertEquals(store, next(a).getDataString());
        assertFalse(Prefs.getBoolean("show_rate", true));
        // Checking off again lets the more-apps intent be recorded though nothing resolves it.
        shadowOf(app).checkActivities(false);
        a.findViewById(R.id.pref_more_apps).performClick();
        assertEquals("com.android.vending", next(a).getPackage());
        a.findViewById(R.id.pref_privacy_policy).performClick();
        assertEquals("https", next(a).getData().getScheme());
    }

    @Test
    public void batteryGuideShowsUntilExemptAndAsksOnClose() {
        open();
        // While exempt, no battery guide opens.
        assertNull(ShadowDialog.getLatestDialog());
        exempt(false);
        VoiceRecorder a = open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button asks the system to exempt this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent ask = next(a);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
    }

    @Test
    public void permissionDialogShowsGuideAndClosesAfterFiveSecondsOrOnOk() {
        PermissionDialog d = start(PermissionDialog.class, null).get();
        assertEquals(app.getString(R.string.system_alert_window_guide), guide(d));
        // The guide is still open at 4900 ms and finishing at 5000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(d.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(d.isFinishing());
        d = start(PermissionDialog.class, new Intent(app, PermissionDialog.class)
                .putExtra("extra_guide", R.string.write_settings_guide)).get();
        assertEquals(app.getString(R.string.write_settings_guide), guide(d));
        d.findViewById(R.id.btn_ok).performClick();
        assertTrue(d.isFinishing());
    }

    private static String guide(Activity d) {
        return ((TextView) d.findViewById(R.id.tv_guide)).getText().toString();
    }

    /**
     * Depth-first search that checks v itself before its children and returns the first match, or
     * null if there is none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
