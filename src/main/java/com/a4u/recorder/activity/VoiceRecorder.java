/*
 * Runs the recorder's main screen. It binds to RecorderService, registers itself as the service's
 * callback, and mirrors the service's recording, paused and stopped states in three floating
 * buttons, a status line, a timer and an amplitude visualizer. A side drawer holds settings that
 * are stored through Prefs, and the shared-preference listener refreshes their summaries and the
 * list button's badge whenever a stored value changes. A finished recording either opens a bottom
 * sheet of file actions or, for the two record-intent launches, is handed back as the activity
 * result before the activity finishes. The launchingExternal flag lets onStop tell this screen's
 * own launches apart from the user leaving the app, so the floating widget appears only in the
 * second case.
 */
package com.a4u.recorder.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import permission.PermissionHelper;
import permission.PermissionListener;

import com.a4u.feedback.FeedbackActivity;
import com.a4u.mp.MaterialSeekBarPreference;
import com.a4u.mp.MaterialStandardPreference;
import com.a4u.mp.MaterialSwitchPreference;
import com.a4u.recorder.MainApplication;
import com.a4u.recorder.R;
import com.a4u.recorder.provider.WtfFileProvider;
import com.a4u.recorder.service.RecorderService;
import com.a4u.recorder.widget.AudioRecordVisualizer;
import com.a4u.recorder.widget.WheelView;
import com.a4u.recorder.widget.RenameDialog;
import com.a4u.timelyview.TimelyTimeView;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import ads.AdsInitializer;

import billing.CallStateMonitor;

import loading.LoadingHelper;

import java.io.File;
import java.util.ArrayList;

import callback.RecorderCallback;

import prefs.Prefs;

import util.AppUtils;

/**
 * A simple audio recorder.
 */
public class VoiceRecorder extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ServiceConnection, RecorderCallback {

    /**
     * Set to true just before this activity starts another screen of its own; onStop reads it to
     * skip showing the floating widget for that one stop, and onStart and onResume clear it again.
     */
    public boolean launchingExternal;
    /**
     * Both action flags are set in onServiceConnected from the launching intent's action. They
     * make a saved recording become the activity result, and they change what the back button does
     * while a recording is active.
     */
    public boolean isRecordSoundAction;
    public boolean isRecordNewFileAction;

    /**
     * The three buttons change role with the service state: restart resets or toggles the settings
     * drawer, record/pause toggles recording, and list/stop stops the recording or opens the
     * recordings list.
     */
    public FloatingActionButton restartButton;
    public FloatingActionButton recordPauseButton;
    public FloatingActionButton listStopButton;

    public TextView statusText;
    public DrawerLayout drawerLayout;
    public TimelyTimeView timeView;

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected or onDestroy,
     * so every use below checks it first.
     */
    public RecorderService recorderService;
    public AudioRecordVisualizer visualizer;
    /**
     * Created in onCreate and shows the stored badge_count on the list/stop button.
     */
    public BadgeDrawable badgeDrawable;
    public MaterialStandardPreference fileNamePreference;
    public MaterialStandardPreference autoStopPreference;
    public MaterialStandardPreference premiumPreference;
    public MaterialSeekBarPreference increaseVolumePreference;
    public MaterialSwitchPreference floatingPreference;
    /**
     * Non-null only after createLoadingHelper ran with ads not removed; isLoadingShowing and
     * onDestroy treat null as no overlay.
     */
    public LoadingHelper loadingHelper;
    /**
     * Created in onCreate, where its callback toggles ads and the premium item, and released in
     * onDestroy.
     */
    public CallStateMonitor eventMonitor;

    /**
     * Called from onCreate, from the preference listener whenever badge_count changes, and after
     * an unsaved recording. A count of zero clears and detaches the badge; any other value is
     * shown. Attach and detach are posted to the button's queue, so they run on a later pass of
     * the UI thread rather than inside this call.
     */
    public final void updateBadge() {
        int count = Prefs.getInt("badge_count", 0);
        if (count != 0) {
            badgeDrawable.setNumber(count);
            listStopButton.post(this::attachBadge);
        } else {
            badgeDrawable.clearNumber();
            listStopButton.post(this::detachBadge);
        }
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    private void attachBadge() {
        BadgeUtils.attachBadgeDrawable(badgeDrawable, listStopButton, null);
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    private void detachBadge() {
        BadgeUtils.detachBadgeDrawable(badgeDrawable, listStopButton);
    }

    /**
     * auto_stop is stored in milliseconds, and the summary shows whole minutes by integer
     * division. For example, 900000 gives 900000 / 1000 / 60 = 15, and 90000 truncates to 1. Zero
     * means no limit.
     */
    public final void updateAutoStopSummary() {
        int autoStop = Prefs.getInt("auto_stop", 0);
        if (autoStop == 0) {
            autoStopPreference.setSummary(R.string.unlimited);
        } else {
            autoStopPreference.setSummary(getString(R.string.minutes, autoStop / 1000 / 60));
        }
    }

    /**
     * Maps the service's state to the controls. Recording and paused share stop and reset icons
     * and differ only in the record/pause icon and the status text; any other state turns the
     * buttons into list and settings, zeroes the timer and unlocks the drawer. The method does
     * nothing until the service is connected.
     */
    public final void updateControls() {
        if (recorderService == null) {
            return;
        }
        if (recorderService.isRecording()) {
            recordPauseButton.setImageResource(R.drawable.ic_menu_pause);
            recordPauseButton.setContentDescription(getString(R.string.pause));

            listStopButton.setImageResource(R.drawable.ic_menu_stop);
            listStopButton.setContentDescription(getString(R.string.stop));

            restartButton.setImageResource(R.drawable.ic_menu_restart);
            restartButton.setContentDescription(getString(R.string.reset));

            statusText.setText(R.string.recording);

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        } else if (recorderService.isPaused()) {
            recordPauseButton.setImageResource(R.drawable.ic_menu_record);
            recordPauseButton.setContentDescription(getString(R.string.record));

            listStopButton.setImageResource(R.drawable.ic_menu_stop);
            listStopButton.setContentDescription(getString(R.string.stop));

            restartButton.setImageResource(R.drawable.ic_menu_restart);
            restartButton.setContentDescription(getString(R.string.reset));

            statusText.setText(R.string.paused);

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        } else {
            recordPauseButton.setImageResource(R.drawable.ic_menu_record);
            recordPauseButton.setContentDescription(getString(R.string.record));

            listStopButton.setImageResource(R.drawable.ic_menu_list);
            listStopButton.setContentDescription(getString(R.string.recordings_list));

            restartButton.setImageResource(R.drawable.ic_menu_settings);
            restartButton.setContentDescription(getString(R.string.settings));

            timeView.setTime(0);
            statusText.setText(R.string.app_name);

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Builds the summary from the two stored name parts. With the defaults it reads "Recording
     * HHmmss-MMddyy"; with only one part set, that part is shown alone; with both empty, the
     * number string resource is shown.
     */
    public final void updateFileNameSummary() {
        String fileNamePrefix = Prefs.getString("file_name_prefix", "Recording");
        String fileNamePostfix = Prefs.getString("file_name_postfix", "HHmmss-MMddyy");
        if (TextUtils.isEmpty(fileNamePrefix)) {
            if (TextUtils.isEmpty(fileNamePostfix)) {
                fileNamePreference.setSummary(R.string.number);
            } else {
                fileNamePreference.setSummary(fileNamePostfix);
            }
        } else {
            if (TextUtils.isEmpty(fileNamePostfix)) {
                fileNamePreference.setSummary(fileNamePrefix);
            } else {
                fileNamePreference.setSummary(fileNamePrefix + " " + fileNamePostfix);
            }
        }
    }

    /**
     * The increase-volume setting is hidden only when the stored format equals the WAV constant
     * and shown for any other format. The preference listener calls this again when the format
     * changes.
     */
    public final void updateIncreaseVolumeVisibility() {
        String selectedQuality = Prefs.getString(Prefs.PrefFiles.FORMAT, Prefs.PrefDefaults.FORMAT);
        increaseVolumePreference.setVisibility(Prefs.PrefDefaults.FORMAT_WAV.equals(selectedQuality) ? View.GONE : View.VISIBLE);
    }

    /**
     * Accepts only the characters y, d, H, h, m, s, M, '-' and '_'. The first other character,
     * such as a space or a digit, sets the error text and returns false. An empty string passes
     * and clears the error. This runs on every edit of the postfix field and again when OK is
     * pressed.
     */
    public final boolean validateFileNameInput(TextInputLayout textInputLayout, String input) {
        for (char ch : input.toCharArray()) {
            switch (ch) {
                case 'y':
                case 'd':
                case 'H':
                case 'h':
                case 'm':
                case 's':
                case 'M':
                case '-':
                case '_':
                    break;
                default:
                    textInputLayout.setError(getString(R.string.ex_recording_postfix) + " ('H','h', 'm', 's', 'd', 'M', 'y', '_', '-')");
                    return false;
            }
        }
        textInputLayout.setError(null);
        return true;
    }

    /**
     * The service is started before binding, so under Android's rules it keeps running after this
     * activity unbinds until stopService is called. BIND_AUTO_CREATE creates it if needed, and the
     * reference arrives later in onServiceConnected.
     */
    public final void bindRecorderService() {
        Intent intent = new Intent(this, RecorderService.class);
        if (!isRecorderServiceRunning()) {
            startService(intent);
        }
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    /**
     * Scans the ActivityManager's list of running services for one whose class name equals
     * RecorderService's full name.
     */
    public final boolean isRecorderServiceRunning() {
        String serviceName = RecorderService.class.getName();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public final void createLoadingHelper(boolean adsRemoved) {
        // The loading overlay is created at most once, and only while ads are not removed. It
        // cannot be cancelled.
        if (!adsRemoved && loadingHelper == null) {
            loadingHelper = new LoadingHelper(this);
            loadingHelper.setCancelable(false);
            loadingHelper.setColor(R.color.colorPrimary);
        }
    }

    /**
     * Returns false when no overlay was ever created.
     */
    public final boolean isLoadingShowing() {
        return loadingHelper != null && loadingHelper.isShowing();
    }

    /**
     * While the service is not stopped, this button acts as stop and calls setIdle(true); the
     * reset path passes false instead. When stopped, it opens the recordings list and writes
     * badge_count 0, which clears the badge through the preference listener.
     */
    public final void startOrOpenList() {
        if (recorderService == null) {
            return;
        }
        if (!recorderService.isStopped()) {
            recorderService.setIdle(true);
        } else {
            startActivity(new Intent(this, RecordingsList.class));

            Prefs.putInt("badge_count", 0);
            launchingExternal = true;
        }
    }

    /**
     * Pausing needs no permission check. Any other state first asks for RECORD_AUDIO and toggles
     * only from onGranted; a denial leaves the recorder untouched.
     */
    public final void toggleRecording() {
        if (recorderService == null) {
            return;
        }
        if (recorderService.isRecording()) {
            recorderService.pauseRecording();
        } else {
            PermissionHelper.with(this)
                    .setListener(new PermissionListener() {
                        @Override
                        public void onGranted() {
                            // The grant can arrive after a permission prompt, by which time the
                            // service may have disconnected, so the reference is checked again.
                            if (recorderService != null) {
                                recorderService.toggleRecording();
                            }
                        }
                    })
                    .setPermissions(Manifest.permission.RECORD_AUDIO)
                    .check();
        }
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        // The local binder hands over the service object directly. Registering the callback routes
        // all state events to this activity, and the floating widget is hidden because the screen
        // is now visible.
        recorderService = ((RecorderService.LocalBinder) service).getService();
        recorderService.setCallback(this);
        recorderService.showFloatingWidget(false);
        Intent intent = getIntent();
        if (intent != null) {
            // The custom new-file action and MediaStore's record-sound action both start recording
            // at once unless the service is already recording. A stop intent with a recording
            // active goes to startOrOpenList, which stops it.
            isRecordNewFileAction = "com.a4u.intent.action.RECORD_NEW_FILE".equals(intent.getAction());
            isRecordSoundAction = MediaStore.Audio.Media.RECORD_SOUND_ACTION.equals(intent.getAction());
            if (isRecordNewFileAction || isRecordSoundAction) {
                if (!recorderService.isRecording()) {
                    toggleRecording();
                }
            } else if (RecorderService.isStopIntent(intent) && !recorderService.isStopped()) {
                startOrOpenList();
            }
        }
        // Needed here because every earlier updateControls call returned early while the service
        // was null.
        updateControls();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        recorderService = null;
    }

    private void onRecordClick(View view) {
        toggleRecording();
    }

    private void onListOrStopClick(View view) {
        startOrOpenList();
    }

    /*  Navigation menu actions */

    private void onRestartClick(View view) {
        // While a recording or pause is active, this button asks before resetting. Otherwise it is
        // the settings button and toggles the drawer from the start edge.
        if (recorderService != null && !recorderService.isStopped()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.msg_confirm_reset_recorder)
                    .setPositiveButton(R.string.yes, this::resetRecorder)
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }

    /**
     * Runs only from the dialog's yes button. It passes false to setIdle, whereas the stop button
     * passes true.
     */
    private void resetRecorder(DialogInterface dialogInterface, int id) {
        recorderService.setIdle(false);
    }

    private void onId3TagClick(View view) {
        // openId3Tagger opens the tagger for either value of the premium flag it receives.
        addPurchaseListener(this::openId3Tagger);
    }

    private void openId3Tagger(boolean isPremiumUser) {
        startActivity(new Intent(this, Id3Tagger.class));
        launchingExternal = true;
    }

    /**
     * Edits the file name prefix and postfix, prefilled from Prefs with the same defaults as the
     * summary. Only the postfix is checked, and that check runs live on each edit.
     */
    private void showDefaultFileNameDialog(View view) {
        @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.dialog_default_file_name, null, false);
        EditText editText = dialogView.findViewById(R.id.et_prefix);
        EditText editTextPostfix = dialogView.findViewById(R.id.et_postfix);
        TextInputLayout textInputLayout = dialogView.findViewById(R.id.til_postfix);
        editText.setText(Prefs.getString("file_name_prefix", "Recording"));
        editTextPostfix.setText(Prefs.getString("file_name_postfix", "HHmmss-MMddyy"));
        editTextPostfix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateFileNameInput(textInputLayout, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.default_file_name)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, null)
                .show();
        // The positive button's listener is replaced after show(), so pressing OK no longer
        // dismisses the dialog by itself and an invalid postfix keeps it open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> validateFileName(editTextPostfix, textInputLayout, editText, dialog));
    }

    /**
     * Trims the postfix, writes the trimmed text back and moves the cursor to its end. Both parts
     * are saved only if the check passes; the prefix is trimmed but not checked. The two writes
     * refresh the summary through the preference listener.
     */
    private void validateFileName(EditText editTextPostfix, TextInputLayout textInputLayout, EditText editText, AlertDialog dialog) {
        String postfix = editTextPostfix.getText().toString().trim();
        editTextPostfix.setText(postfix);
        editTextPostfix.setSelection(postfix.length());

        if (validateFileNameInput(textInputLayout, postfix)) {
            Prefs.putString("file_name_prefix", editText.getText().toString().trim());
            Prefs.putString("file_name_postfix", postfix);
            dialog.dismiss();
        }
    }

    /**
     * The wheel lists the minutes 0 to 120, with each value at the index equal to itself. The
     * stored milliseconds are converted back to minutes to preselect it; for example, 600000 ms
     * gives 10, which is index 10.
     */
    private void showSleepTimerDialog(View view) {
        @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.dialog_sleep_timer, null, false);
        final WheelView wheelPicker = dialogView.findViewById(R.id.wheel_picker);
        ArrayList<String> minutes = new ArrayList<>();
        for (int i = 0; i <= 120; i++) {
            minutes.add(String.valueOf(i));
        }
        wheelPicker.setItems(minutes);
        int autoStop = Prefs.getInt("auto_stop", 0);
        int min = autoStop / 1000 / 60;
        wheelPicker.selectIndex(minutes.indexOf(String.valueOf(min)));
        wheelPicker.setContentDescription(getString(R.string.minutes, min));
        wheelPicker.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onWheelItemSelected(WheelView view, int position) {
                // Keeps the spoken description in step with the minute under the wheel's
                // selection.
                wheelPicker.setContentDescription(getString(R.string.minutes, Integer.parseInt(wheelPicker.getItems().get(position))));
            }

            @Override
            public void onWheelItemChanged(WheelView view, int position) {

            }
        });

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.auto_stop)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> saveAutoStopMinutes(wheelPicker, dialog, which))
                .show();
    }

    /**
     * Converts the selected minute string to milliseconds, so 15 gives 15 * 60 * 1000 = 900000.
     * The largest value, 120, gives 7200000, which fits in an int. The write triggers
     * updateAutoStopSummary through the preference listener.
     */
    public static void saveAutoStopMinutes(WheelView wheelPicker, DialogInterface dialog, int which) {
        int minutes = Integer.parseInt(wheelPicker.getItems().get(wheelPicker.getSelectedPosition())) * 60 * 1000;
        Prefs.putInt("auto_stop", minutes);
    }

    /**
     * Shares a plain-text link to this package's store page. Any failure to start a chooser target
     * is caught and printed.
     */
    private void shareApp(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    .putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=" + getPackageName())
                    .setType("text/plain");
            startActivity(intent);
            launchingExternal = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First tries the market URI restricted to the store app's package. If startActivity throws,
     * the web page is tried instead. show_rate is cleared and launchingExternal set only after a
     * launch did not throw, because startActivity throws before those lines run.
     */
    private void rateApp(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))
                    .setPackage("com.android.vending");
            startActivity(intent);
            Prefs.putBoolean("show_rate", false);
            launchingExternal = true;
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                Prefs.putBoolean("show_rate", false);
                launchingExternal = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void openPrivacyPolicy(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/privacy-policy/"));
            // launchingExternal is set only when the browser launch does not throw.
            startActivity(intent);
            launchingExternal = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openFeedback(View view) {
        // Marked as this app's own launch, so leaving for feedback does not show the floating
        // widget.
        startActivity(new Intent(this, FeedbackActivity.class));
        launchingExternal = true;
    }

    private void openPremium(View view) {
        // The purchase result comes back through the CallStateMonitor callback set in onCreate.
        eventMonitor.purchasePremium();
    }

    private void openDeveloperApps(View view) {
        try {
            // Fall back to the web store page when the Play Store app is missing
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=DEVELOPER_ID"))
                    .setPackage("com.android.vending");
            // As with rateApp, the flag is set only after a launch that did not throw.
            startActivity(intent);
            launchingExternal = true;
        } catch (Exception e1) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                launchingExternal = true;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Runs when the battery guide dialog is dismissed in any way, including its OK button. It
     * opens the system request to exempt this package from battery optimization.
     */
    private void requestIgnoreBatteryOptimizations(DialogInterface dialogInterface) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            launchingExternal = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Recording actions */

    public final void showRecordingActions() {
        // Builds a bottom sheet of actions for the service's current output file. Trim is offered
        // only for files longer than 3000 ms, so a 2500 ms file hides it. The duration is read
        // once, when the sheet is built, and is passed into the trim action.
        if (recorderService == null) {
            return;
        }
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        @SuppressLint("InflateParams") View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_action, null, false);
        TextView name = bottomSheetView.findViewById(R.id.recording_name);
        name.setText(recorderService.getFileName());
        bottomSheetView.findViewById(R.id.action_play).setOnClickListener(this::playRecording);
        bottomSheetView.findViewById(R.id.action_rename).setOnClickListener(v -> showRenameDialog(name, v));
        bottomSheetView.findViewById(R.id.action_share).setOnClickListener(this::shareRecording);
        bottomSheetView.findViewById(R.id.action_set_as_ringtone).setOnClickListener(this::setAsRingtone);
        int duration = AppUtils.getDuration(this, recorderService.getOutputFile().getPath());
        if (duration > 3000) {
            bottomSheetView.findViewById(R.id.action_trim).setOnClickListener(v -> trimRecording(duration, bottomSheetDialog, v));
        } else {
            bottomSheetView.findViewById(R.id.action_trim).setVisibility(View.GONE);
        }
        bottomSheetView.findViewById(R.id.action_delete).setOnClickListener(v -> deleteRecording(bottomSheetDialog, v));
        bottomSheetDialog.setContentView(bottomSheetView);
        bottomSheetDialog.show();
    }

    private void trimRecording(int duration, BottomSheetDialog bottomSheetDialog, View v) {
        if (recorderService != null) {
            // The trim dialog gets the file path and the duration measured above, and reports the
            // trimmed file's path to onTrimmed.
            showTrimDialog(recorderService.getOutputFile().getPath(), duration, trimmed -> onTrimmed(bottomSheetDialog, trimmed));
        }
    }

    /**
     * Dismisses the old sheet before reopening one, so only one sheet is shown. If the original
     * file still exists, the trimmed file is an extra recording and badge_count goes up by one.
     * The service then points at the trimmed file, and the new sheet shows its name and duration.
     */
    private void onTrimmed(BottomSheetDialog bottomSheetDialog, String trimmed) {
        bottomSheetDialog.dismiss();
        if (recorderService != null) {
            if (recorderService.getOutputFile().exists()) {
                Prefs.putInt("badge_count", Prefs.getInt("badge_count", 0) + 1);
            }
            recorderService.setOutputFile(new File(trimmed));

            showRecordingActions();
        }
    }

    private void playRecording(View view) {
        if (recorderService == null) {
            return;
        }
        // The player gets the path both as the current item and as a one-item list.
        String path = recorderService.getOutputFile().getPath();
        Intent intent = new Intent(this, RecordingsPlayer.class);
        intent.putExtra("extra_recording_path", path);
        intent.putExtra("extra_recordings", new String[]{path});
        startActivity(intent);
        launchingExternal = true;
    }

    /**
     * Splits the name at its last dot, so "Rec 1.m4a" gives "Rec 1" and ".m4a". The dialog renames
     * within the same folder and keeps the extension.
     */
    private void showRenameDialog(TextView name, View v) {
        if (recorderService == null) {
            return;
        }
        File file = recorderService.getOutputFile();
        String fileName = file.getName();
        int index = fileName.lastIndexOf(".");
        String extension = fileName.substring(index);
        fileName = fileName.substring(0, index);
        new RenameDialog(this, file.getParentFile(), extension)
                .setDefaultName(fileName)
                .allowOriginal()
                .setOnRenameListener(path -> renameRecording(file, name, path))
                .show();
    }

    /**
     * Acts only when renameTo succeeds. The service is pointed at the new file so later actions
     * use the new path, and a media scan lets the media library see it.
     */
    private void renameRecording(File file, TextView name, String path) {
        File dest = new File(path);
        if (file.renameTo(dest)) {
            if (recorderService != null) {
                recorderService.setOutputFile(dest);
                name.setText(recorderService.getFileName());
            }
            MediaScannerConnection.scanFile(this, new String[]{dest.getPath()}, null, null);
            showMessage(R.string.msg_recording_renamed);
        }
    }

    private void shareRecording(View v) {
        if (recorderService != null) {
            // The file is shared through the app's file provider using the service's current path.
            WtfFileProvider.share(this, recorderService.getOutputFile().getPath());
        }
    }

    /**
     * Setting the ringtone needs WRITE_SETTINGS. The denial test runs right after check() is
     * called, and if the permission is still denied, the guide is posted to appear 1000 ms later.
     */
    private void setAsRingtone(View view) {
        PermissionHelper.with(this)
                .setPermissions(Manifest.permission.WRITE_SETTINGS)
                .setListener(new PermissionListener() {
                    @Override
                    public void onGranted() {
                        if (recorderService == null) {
                            return;
                        }
                        try {
                            // The ringtone is set to a provider URI for the current file, not to a
                            // raw path.
                            RingtoneManager.setActualDefaultRingtoneUri(VoiceRecorder.this, RingtoneManager.TYPE_RINGTONE,
                                    WtfFileProvider.getUri(VoiceRecorder.this, recorderService.getOutputFile().getPath()));
                            showMessage(R.string.msg_change_ringtone_successful);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .check();
        if (PermissionHelper.isDenied(this, Manifest.permission.WRITE_SETTINGS)) {
            drawerLayout.postDelayed(this::showWriteSettingsGuide, 1000L);
        }
    }

    private void showWriteSettingsGuide() {
        PermissionDialog.startWithGuide(this, R.string.write_settings_guide);
    }

    private void deleteRecording(BottomSheetDialog bottomSheetDialog, View v) {
        // badge_count is lowered only when the delete succeeds, while the sheet is dismissed in
        // every case.
        if (recorderService != null && recorderService.getOutputFile().delete()) {
            showMessage(R.string.msg_recording_deleted);
            Prefs.putInt("badge_count", Prefs.getInt("badge_count", 0) - 1);
        }
        bottomSheetDialog.dismiss();
    }

    /* Activity state callbacks */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Setup order: find the views, wire the clicks, create the overlay and the badge, show or
        // hide the device-dependent settings, fill in the summaries, register the preference
        // listener, create the purchase monitor, bind the service, and finally check battery
        // optimization.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voice_recorder);

        drawerLayout = findViewById(R.id.drawer_layout);
        statusText = findViewById(R.id.status);
        timeView = findViewById(R.id.timer);
        restartButton = findViewById(R.id.btn_nav_restart);
        recordPauseButton = findViewById(R.id.btn_record_pause);
        listStopButton = findViewById(R.id.btn_list_stop);
        autoStopPreference = findViewById(R.id.pref_auto_stop);
        fileNamePreference = findViewById(R.id.pref_default_file_name);
        premiumPreference = findViewById(R.id.pref_buy_premium);
        increaseVolumePreference = findViewById(R.id.pref_increase_volume);
        floatingPreference = findViewById(R.id.pref_show_floating);
        visualizer = findViewById(R.id.audio_visualizer_view);
        MaterialSwitchPreference noiseSuppressorPreference = findViewById(R.id.pref_noise_suppressor);
        MaterialSwitchPreference gainControlPreference = findViewById(R.id.pref_automatic_gain_control);

        premiumPreference.setOnClickListener(this::openPremium);
        findViewById(R.id.pref_id3_tag).setOnClickListener(this::onId3TagClick);
        fileNamePreference.setOnClickListener(this::showDefaultFileNameDialog);
        autoStopPreference.setOnClickListener(this::showSleepTimerDialog);
        findViewById(R.id.pref_more_apps).setOnClickListener(this::openDeveloperApps);
        findViewById(R.id.pref_send_feedback).setOnClickListener(this::openFeedback);
        findViewById(R.id.pref_rate_app).setOnClickListener(this::rateApp);
        findViewById(R.id.pref_share_app).setOnClickListener(this::shareApp);
        findViewById(R.id.pref_privacy_policy).setOnClickListener(this::openPrivacyPolicy);

        recordPauseButton.setOnClickListener(this::onRecordClick);
        listStopButton.setOnClickListener(this::onListOrStopClick);
        restartButton.setOnClickListener(this::onRestartClick);

        // The overlay is created only if ads were not already removed; a later "not purchased"
        // result can still create it.
        createLoadingHelper(AdsInitializer.isAdsRemoved(this));

        // The offsets of 30 and 20 are pixels from the badge's default corner on the button.
        badgeDrawable = BadgeDrawable.create(this);
        badgeDrawable.setHorizontalOffset(30);
        badgeDrawable.setVerticalOffset(20);
        badgeDrawable.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSecondary));
        updateBadge();

        // Noise suppression and gain control are shown only where the device reports that the
        // audio effect is available.
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressorPreference.setVisibility(View.VISIBLE);
        } else {
            noiseSuppressorPreference.setVisibility(View.GONE);
        }
        if (AutomaticGainControl.isAvailable()) {
            gainControlPreference.setVisibility(View.VISIBLE);
        } else {
            gainControlPreference.setVisibility(View.GONE);
        }

        updateAutoStopSummary();
        updateFileNameSummary();
        updateIncreaseVolumeVisibility();

        // Register preference change listener
        Prefs.registerListener(this);

        // Uses the stored ad-removal state until the purchase monitor reports a result.
        updatePremiumVisibility(AdsInitializer.isAdsRemoved(this));

        // A purchase turns ads off and hides premium. No purchase turns ads on, shows premium and
        // creates the loading overlay if it does not exist yet.
        eventMonitor = new CallStateMonitor(this, new CallStateMonitor.Callback() {
            @Override
            public void onNotPurchased() {
                VoiceRecorder.this.setAdsEnabled(true);
                VoiceRecorder.this.refreshAdState();
                VoiceRecorder.this.updatePremiumVisibility(false);
                VoiceRecorder.this.createLoadingHelper(false);
            }

            @Override
            public void onPurchased() {
                VoiceRecorder.this.setAdsEnabled(false);
                VoiceRecorder.this.updatePremiumVisibility(true);
            }
        });
        // Binding comes after the listener and callbacks are ready, so onServiceConnected can use
        // all the views and fields.
        bindRecorderService();

        // Check for battery optimized
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, an app that is not exempt from battery optimization sees a
            // guide, and dismissing it opens the system request.
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                new MaterialAlertDialogBuilder(this)
                        .setView(R.layout.dialog_battery_guide)
                        .setPositiveButton(R.string.ok, null)
                        .setOnDismissListener(this::requestIgnoreBatteryOptimizations)
                        .show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the overlay, the purchase monitor and the preference listener before the
        // service is dealt with.
        if (loadingHelper != null) {
            loadingHelper.destroy();
        }
        eventMonitor.release();
        // Unregister preference change listener
        Prefs.unregisterListener(this);
        if (recorderService != null) {
            // A stopped recorder is unbound and stopped. An active one is switched to foreground
            // mode with COMMAND_START_FOREGROUND before unbinding, so the recording goes on
            // without this activity.
            if (recorderService.isStopped()) {
                unbindService(this);
                stopService(new Intent(this, RecorderService.class));
            } else {
                showMessage(R.string.msg_recording_in_the_background);
                ContextCompat.startForegroundService(this,
                        new Intent(this, RecorderService.class)
                                .putExtra(RecorderService.EXTRA_COMMAND, RecorderService.COMMAND_START_FOREGROUND));
                unbindService(this);
            }
            // Cleared so no late callback work reaches the service through this destroyed
            // activity.
            recorderService = null;
        } else {
            // The binding made in onCreate stands even before its connection arrives.
            unbindService(this);
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A stop intent binds the service if it is not yet connected; when it is connected and
        // active, the recording is stopped at once. The widget is hidden because the screen is now
        // in front.
        super.onNewIntent(intent);
        if (RecorderService.isStopIntent(intent)) {
            if (recorderService == null) {
                bindRecorderService();
            } else if (!recorderService.isStopped()) {
                startOrOpenList();
            }
        }
        if (recorderService != null) {
            recorderService.showFloatingWidget(false);
        }
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any return to the foreground ends the pending own-launch state.
        launchingExternal = false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Each change runs at most one branch, chosen by the key that changed.
        if (Prefs.PrefFiles.NIGHT_MODE.equals(key)) {
            MainApplication.applyNightMode();
        } else if (Prefs.PrefFiles.KEEP_SCREEN_ON.equals(key)) {
            AppUtils.setKeepScreenOn(this, Prefs.getBoolean(Prefs.PrefFiles.KEEP_SCREEN_ON, true));
        } else if ("auto_stop".equals(key)) {
            updateAutoStopSummary();
        } else if (Prefs.PrefFiles.FORMAT.equals(key)) {
            updateIncreaseVolumeVisibility();
        } else if ("file_name_prefix".equals(key) || "file_name_postfix".equals(key)) {
            updateFileNameSummary();
        } else if ("badge_count".equals(key)) {
            updateBadge();
        } else if (Prefs.PrefFiles.FLOATING_WIDGET.equals(key)) {
            // Turning the floating widget on asks for overlay permission, and a denial turns the
            // switch back off. If the permission is still denied right after check(), the guide is
            // posted to appear 1000 ms later.
            if (Prefs.getBoolean(key, false)) {
                PermissionHelper.with(this)
                        .setPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
                        .setListener(new PermissionListener() {
                            @Override
                            public void onDenied(@NonNull ArrayList<String> deniedPermissions) {
                                floatingPreference.setValue(false);
                            }
                        })
                        .check();
                if (PermissionHelper.isDenied(this, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                    drawerLayout.postDelayed(this::showOverlayPermissionGuide, 1000L);
                }
            }
        }
    }

    /**
     * Shows the overlay-permission guide screen with its explanation text.
     */
    private void showOverlayPermissionGuide() {
        PermissionDialog.startWithGuide(this, R.string.system_alert_window_guide);
    }

    @Override
    public void onStart() {
        // The floating widget is hidden whenever this screen becomes visible again.
        super.onStart();
        if (recorderService != null) {
            recorderService.showFloatingWidget(false);
        }
        launchingExternal = false;
    }

    @Override
    public void onStop() {
        // A stop caused by this activity's own launch only clears the flag. Otherwise, leaving the
        // screen while the recorder is active brings up the floating widget.
        super.onStop();
        if (recorderService != null) {
            if (launchingExternal) {
                launchingExternal = false;
            } else if (!recorderService.isStopped()) {
                recorderService.showFloatingWidget(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open drawer.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // For the two record actions, back during a recording or pause calls setIdle(true)
            // and leaves the activity open. These launches finish from onRecordingFinished.
            if (isRecordNewFileAction || isRecordSoundAction) {
                if (recorderService != null && !recorderService.isStopped()) {
                    recorderService.setIdle(true);
                    return;
                }
            }
            // Back is ignored while the loading overlay is showing.
            if (!isLoadingShowing()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Hides premium when ads are removed, or when the banner, interstitial and native ad types are
     * all disabled; in every other case it is shown.
     */
    public final void updatePremiumVisibility(boolean adsRemoved) {
        if (adsRemoved || (!AdsInitializer.getInstance(this).isBannerEnabled() && !AdsInitializer.getInstance(this).isInterstitialEnabled() && !AdsInitializer.getInstance(this).isNativeEnabled())) {
            premiumPreference.setVisibility(View.GONE);
        } else {
            premiumPreference.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRecordingResumed() {
        // Refreshes the controls for the resumed state.
        updateControls();
    }

    /**
     * A saved recording raises badge_count by one. The new-file action returns the path in the
     * "audio_path" extra, and the record-sound action returns a provider URI with a read grant and
     * lowers the count again, so its net change is zero. Any other launch opens the action sheet.
     * An unsaved recording only calls updateBadge, which restores the badge that
     * onRecordingStarted detached without changing the stored count.
     */
    @Override
    public void onRecordingFinished(boolean saved) {
        updateControls();
        if (saved) {
            Prefs.putInt("badge_count", Prefs.getInt("badge_count", 0) + 1);
            showMessage(R.string.msg_recording_saved);
            if (isRecordNewFileAction) {
                if (recorderService != null) {
                    setResult(RESULT_OK, new Intent().putExtra("audio_path", recorderService.getOutputFile().getPath()));
                    finish();
                }
            } else if (isRecordSoundAction) {
                if (recorderService != null) {
                    setResult(RESULT_OK, new Intent().setData(WtfFileProvider.getUri(this, recorderService.getOutputFile().getPath()))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    Prefs.putInt("badge_count", Prefs.getInt("badge_count", 0) - 1);
                    finish();
                }
            } else {
                showRecordingActions();
            }
        } else {
            updateBadge();
        }
    }

    @Override
    public void onTimeUpdated(long time) {
        // Negative times are ignored, so the timer keeps its last shown value.
        if (time >= 0) {
            timeView.setTime(time);
        }
    }

    @Override
    public void onRecordingPaused() {
        // Refreshes the controls for the paused state.
        updateControls();
    }

    @Override
    public void onRecordingError(@StringRes int resId) {
        // Refreshes the controls before showing the error text the service reported.
        updateControls();
        showMessage(resId);
    }

    @Override
    public void onAmplitudeChanged(float amplitude) {
        // Update visualizer
        visualizer.setAmplitude(amplitude);
    }

    /**
     * Hides the badge while recording without changing badge_count; updateBadge puts it back from
     * the stored value.
     */
    @SuppressLint("UnsafeExperimentalUsageError")
    @Override
    public void onRecordingStarted() {
        badgeDrawable.clearNumber();
        BadgeUtils.detachBadgeDrawable(badgeDrawable, listStopButton);
        updateControls();
    }
}
