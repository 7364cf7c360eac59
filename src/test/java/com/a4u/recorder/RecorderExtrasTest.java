/*
 * Exercises the voice recorder screen against a RecorderService bound through
 * StartTest.bindRecorderService. The AudioRecord shadow reports every read as a full buffer and
 * counts reads, so a test can tell when the recording thread is running. Since recording happens
 * on its own thread, waitFor alternates short real sleeps with draining the main looper until a
 * condition holds. Tests act through the screen's buttons and preference rows, dialogs, the
 * floating widget found in the window manager shadow, notification actions and result intents.
 * waitSaved takes a finished save to mean the badge counter is at one, the service is stopped and
 * the output file is not empty.
 */
package com.a4u.recorder;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.a4u.recorder.activity.VoiceRecorder;
import com.a4u.recorder.service.RecorderService;
import com.a4u.recorder.widget.WheelView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import prefs.Prefs;
import util.AppUtils;

/** Jobs 4, 7, 8: auto-stop, file name, floating widget, notification, recording for another app. */
@RunWith(RobolectricTestRunner.class)
public class RecorderExtrasTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RecorderService service;
    private ActivityController<VoiceRecorder> controller;
    private VoiceRecorder activity;
    /**
     * Volatile because the recording thread increments it while the test thread reads it.
     */
    private volatile int reads;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Counting each read shows the thread is live; returning size claims the whole
                // buffer was filled.
                reads++;
                return size;
            }
        });
        service = StartTest.bindRecorderService();
    }

    @After
    public void tearDown() {
        // Clears the service's idle flag after every test.
        service.setIdle(false);
    }

    /** Runs the main looper until the recording thread brings the condition about (bounded). */
    private static void waitFor(BooleanSupplier condition) {
        // At most 3000 rounds of a 5 ms real wait plus a looper drain, about 15 s; the assert
        // after the loop fails the test on timeout, and the last idle runs tasks posted by the
        // change itself.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            LockSupport.parkNanos(5_000_000);
            idle();
        }
        assertTrue(condition.getAsBoolean());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(String action) {
        // Reset so that started() counts only reads from the recording of this screen.
        reads = 0;
        controller = Robolectric.buildActivity(VoiceRecorder.class, new Intent(action)).setup();
        activity = controller.get();
    }

    /** The recording thread has started and reads the microphone. */
    private void started() {
        // A first read means the recording thread has started and is reading the microphone.
        waitFor(() -> reads > 0);
    }

    private void record() {
        // Cleared before the click so that reads from an earlier recording cannot satisfy
        // started().
        reads = 0;
        activity.recordPauseButton.performClick();
        started();
    }

    private void waitSaved() {
        // One saved recording per test is expected, since the check is for the counter to equal
        // exactly one.
        waitFor(() -> Prefs.getInt("badge_count", 0) == 1);
        assertTrue(service.isStopped() && service.getOutputFile().length() > 0);
    }

    private static String texts(View view) {
        // Flattens view text depth-first, with "|" after each text view: a row with labels A and B
        // gives "A|B|"; other leaf views add nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time is 0 and event time is the given time, so the gaps between calls act as hold
        // durations; each event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void autoStopAfterTwoMinutesKeepsTheFile() {
        open(null);
        assertTrue(texts(activity.autoStopPreference).contains("Unlimited"));
        activity.autoStopPreference.performClick();
        WheelView wheel = dialog().findViewById(R.id.wheel_picker);
        // Dragged up by two items (44dp each), held, let go.
        float y = 300 - ViewConfiguration.get(activity).getScaledTouchSlop() - 88 * app.getResources().getDisplayMetrics().density;
        // The drag ends at 300 minus the touch slop minus 88 dp, so the travel after the slop is
        // exactly two items; for example with density 1 and slop 8, y is 204.
        touch(wheel, MotionEvent.ACTION_DOWN, 0, 50, 300);
        touch(wheel, MotionEvent.ACTION_MOVE, 100, 50, y);
        // Holding still for 900 ms before releasing 10 ms later leaves the release no speed, so
        // the wheel stays on the dragged item.
        touch(wheel, MotionEvent.ACTION_MOVE, 1000, 50, y);
        touch(wheel, MotionEvent.ACTION_UP, 1010, 50, y);
        assertEquals("2 minutes", wheel.getContentDescription());
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(texts(activity.autoStopPreference).contains("2 minutes"));

        record();
        // The auto-stop timer runs on the looper clock: at 119 s the service is still recording,
        // and one more second reaches the two-minute limit and saves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(service.isRecording());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitSaved();
    }

    @Test
    public void fileNameDialogRefusesBadPostfixAndNamesNextRecording() throws Exception {
        open(null);
        activity.fileNamePreference.performClick();
        AlertDialog dialog = dialog();
        TextView postfix = dialog.findViewById(R.id.et_postfix);
        TextInputLayout postfixLayout = dialog.findViewById(R.id.til_postfix);
        ((TextView) dialog.findViewById(R.id.et_prefix)).setText("Memo");
        // "yyyyx" is refused: the dialog stays open, the error begins with the postfix hint and
        // the row still shows the earlier name.
        postfix.setText("yyyyx");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(String.valueOf(postfixLayout.getError()).startsWith(activity.getString(R.string.ex_recording_postfix)));
        assertTrue(texts(activity.fileNamePreference).contains("Recording HHmmss-MMddyy"));

        // "yyyy " is accepted; the row text ends right after "yyyy", so the trailing space is not
        // shown.
        postfix.setText("yyyy ");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(postfixLayout.getError());
        assertTrue(texts(activity.fileNamePreference).contains("Memo yyyy|"));
        // The name is taken, so the recording is numbered.
        File dir = app.getExternalFilesDir("recordings");
        // A file with today's formatted name already exists, so the next recording is saved with
        // "1" after that name.
        String name = "Memo " + AppUtils.formatCurrentDate("yyyy");
        assertTrue(new File(dir, name + ".mp3").createNewFile());
        record();
        activity.listStopButton.performClick();
        waitSaved();
        assertEquals(new File(dir, name + "1.mp3"), service.getOutputFile());
    }

    private View widget() {
        // The widget is whichever window manager view contains the floating handle; null when none
        // is shown.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Application.WINDOW_SERVICE));
        return windowManager.getViews().stream().filter(v -> v.findViewById(R.id.btn_floating_view) != null).findFirst().orElse(null);
    }

    @Test
    public void floatingWidgetShowsOnLeavingAndItsButtonsWork() {
        Prefs.putBoolean(Prefs.PrefFiles.FLOATING_WIDGET, true);
        ShadowSettings.setCanDrawOverlays(true);
        open(null);
        record();
        // Leaving the screen while recording shows the widget, because the setting is on and
        // overlays are allowed.
        controller.pause().stop();
        View widget = widget();
        widget.findViewById(R.id.btn_pause).performClick();
        waitFor(service::isPaused);
        widget.findViewById(R.id.btn_record).performClick();
        waitFor(service::isRecording);
        // Dragged, it keeps its place.
        View handle = widget.findViewById(R.id.btn_floating_view);
        // A drag of 30 by 60 px moves the widget; returning to the screen removes it and stores
        // its last position.
        touch(handle, MotionEvent.ACTION_DOWN, 0, 10, 10);
        touch(handle, MotionEvent.ACTION_MOVE, 100, 40, 70);
        controller.restart();
        assertNull(widget());
        assertEquals(80, Prefs.getInt("floating_widget_last_position_x", 0));
        assertEquals(360, Prefs.getInt("floating_widget_last_position_y", 0));
        controller.stop();
        // Leaving again shows the same view instance.
        assertEquals(widget, widget());
        // A drag up-left only moves it; a tap toggles the action buttons.
        View buttons = widget.findViewById(R.id.ll_action_button);
        // A drag of 100 px up and left moves the widget from x 80 to 80 - 100 = -20 without
        // toggling the buttons.
        int shown = buttons.getVisibility();
        touch(handle, MotionEvent.ACTION_DOWN, 0, 110, 110);
        touch(handle, MotionEvent.ACTION_MOVE, 50, 10, 10);
        touch(handle, MotionEvent.ACTION_UP, 100, 10, 10);
        assertEquals(shown, buttons.getVisibility());
        assertEquals(-20, ((WindowManager.LayoutParams) widget.getLayoutParams()).x);
        // A release 2 px and 1 px from the down counts as a tap, which toggles the action buttons.
        touch(handle, MotionEvent.ACTION_DOWN, 0, 10, 10);
        touch(handle, MotionEvent.ACTION_UP, 50, 12, 11);
        assertNotEquals(shown, buttons.getVisibility());

        widget.findViewById(R.id.btn_open_app).performClick();
        assertEquals(VoiceRecorder.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.btn_stop).performClick();
        // Stop starts the screen with an intent, which the test hands to the activity as the
        // system would.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        waitSaved();
    }

    @Test
    public void widgetHiddenWithoutRecordingSettingOrPermission() {
        Prefs.putBoolean(Prefs.PrefFiles.FLOATING_WIDGET, true);
        open(null);
        record();
        controller.pause().stop();
        // Overlays are not allowed yet, so no widget is shown.
        assertNull(widget());
        ShadowSettings.setCanDrawOverlays(true);
        controller.restart();
        Prefs.putBoolean(Prefs.PrefFiles.FLOATING_WIDGET, false);
        controller.stop();
        // With overlays allowed but the setting off, no widget is shown.
        assertNull(widget());
        Prefs.putBoolean(Prefs.PrefFiles.FLOATING_WIDGET, true);
        controller.restart();
        activity.listStopButton.performClick();
        waitSaved();
        controller.stop();
        // Once the recording is stopped, leaving the screen shows no widget.
        assertNull(widget());
    }

    private Notification notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The first active notification, or null when none is active.
        return manager.getActiveNotifications().length == 0 ? null : manager.getActiveNotifications()[0].getNotification();
    }

    /** The service gets the intent that the action's PendingIntent starts. */
    private void send(int action) throws Exception {
        // Clearing first means the next started service is the one this action's PendingIntent
        // sent; the test then passes it to onStartCommand by hand.
        shadowOf(app).clearStartedServices();
        notification().actions[action].actionIntent.send();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    @Test
    public void notificationActionsPauseRecordAndStop() throws Exception {
        open(null);
        record();
        // Recording puts the service in the foreground with its notification.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        assertEquals("Pause", notification().actions[0].title.toString());
        send(0);
        waitFor(service::isPaused);
        LockSupport.parkNanos(1_000_000_000L); // a real second's pause: the recording thread waits it out
        assertEquals("Record", notification().actions[0].title.toString());
        send(0);
        waitFor(service::isRecording);
        // Action 0 switches between Pause and Record; action 1 is Stop.
        assertEquals("Stop", notification().actions[1].title.toString());
        send(1);
        // The started screen gets the stop intent, as the system would hand it on.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        // After the save, the notification is gone and the service has left the foreground.
        waitSaved();
        assertNull(notification());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void recordingForAnotherAppHandsTheFileBack() {
        // With this action recording starts without a button; stop finishes the screen with
        // RESULT_OK and the file's provider uri.
        open(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        started();
        activity.listStopButton.performClick();
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.parse("content://com.a4u.recorder.provider/recordings/")
                .buildUpon().appendPath(service.getOutputFile().getName()).build(), result.getData());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0); // the caller may read it

        // This action hands back the file path in the "audio_path" extra instead of a uri.
        open("com.a4u.intent.action.RECORD_NEW_FILE");
        started();
        activity.listStopButton.performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(service.getOutputFile().getPath(), shadowOf(activity).getResultIntent().getStringExtra("audio_path"));
    }

    @Test
    public void anotherAppGetsNothingOnDiscardAndTheFileOnBack() {
        open("com.a4u.intent.action.RECORD_NEW_FILE");
        started();
        // Confirming the restart deletes the current file, keeps the screen open and leaves the
        // result canceled.
        activity.restartButton.performClick();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        File discarded = service.getOutputFile();
        waitFor(() -> !discarded.exists());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        record();
        // Back after a new recording still finishes with that recording's path.
        activity.onBackPressed();
        waitFor(activity::isFinishing);
        assertEquals(service.getOutputFile().getPath(), shadowOf(activity).getResultIntent().getStringExtra("audio_path"));

        // with the microphone refused nothing records, and back leaves
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the microphone refused no recording starts, and back finishes the screen with the
        // service still stopped.
        open("com.a4u.intent.action.RECORD_NEW_FILE");
        activity.onBackPressed();
        assertTrue(service.isStopped() && activity.isFinishing());
    }
}
