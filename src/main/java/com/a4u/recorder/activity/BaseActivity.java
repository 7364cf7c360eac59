/*
 * Shared base for the app's screens. It wires the toolbar, banner ads, billing and the
 * keep-screen-on preference into the activity lifecycle, and offers a trim dialog that previews
 * and cuts a range out of an audio file. Trimming runs in two background threads: cutThread
 * decodes the source into the shared audioClip field, then on the UI thread it starts
 * encodeThread, which writes the chosen frames to a new file. The isSaving flag links the stages:
 * cancelling the progress dialog or destroying the activity sets it false, the progress callbacks
 * return it, and a false flag stops the next stage or deletes the new output.
 */
package com.a4u.recorder.activity;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import com.a4u.firebase.ads.BannerAds;
import com.a4u.recorder.R;
import com.a4u.recorder.model.AudioClip;
import com.a4u.recorder.model.AudioDecoder;
import com.a4u.recorder.provider.WtfFileProvider;
import com.a4u.recorder.widget.CrystalRangeSeekBar;
import com.a4u.recorder.widget.TimeProgressDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import billing.BillingManager;

import java.io.File;
import java.io.FileOutputStream;

import callback.OnTrimFinished;

import prefs.Prefs;
import prefs.Prefs.PrefFiles;

import util.AppUtils;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class BaseActivity extends AppCompatActivity {

    // Decoded source clip, written by cutThread and read by encodeThread. It is shared across both
    // threads and replaced on each trim.
    public AudioClip audioClip;
    public BannerAds bannerAds;
    public BillingManager billingManager;
    // At most one progress dialog is kept; releaseProgressDialog cancels and drops the previous
    // one.
    public TimeProgressDialog progressDialog;
    // True while a trim is wanted. It is set in trimAudio and cleared by cancelling the progress
    // dialog or by onDestroy.
    public boolean isSaving;

    public Thread cutThread;
    public Thread encodeThread;
    // Time of the last progress-dialog update, used to throttle decode progress to one UI update
    // per 100 ms.
    public long lastUpdateTime;

    // Decode progress callback, called on the worker thread. It posts an update only when more
    // than 100 ms have passed; for example, calls at 40 ms and 90 ms after the last update are
    // skipped and one at 120 ms goes through. It always returns isSaving, so the caller sees a
    // cancellation.
    private boolean reportProgress(double fractionComplete) {
        final long now = System.currentTimeMillis();
        if (now - lastUpdateTime > 100) {
            runOnUiThread(() -> updateProgressDialog(fractionComplete));
            lastUpdateTime = now;
        }
        return isSaving;
    }

    // Only cancel, not dismiss, lands here, so the plain dismiss after a finished save leaves
    // isSaving true.
    private void onSaveCancelled(DialogInterface dialogInterface) {
        isSaving = false;
    }

    // The screen stays on while the save dialog is showing. onSaveFinished returns it to the
    // keep-screen-on setting when the dialog is dismissed.
    private void onSaveStarted(DialogInterface dialogInterface) {
        AppUtils.setKeepScreenOn(BaseActivity.this, true);
    }

    private void onSaveFinished(DialogInterface dialogInterface) {
        AppUtils.setKeepScreenOn(BaseActivity.this, Prefs.getBoolean(PrefFiles.KEEP_SCREEN_ON, true));
    }

    // Cancelling a showing dialog fires its cancel listener, which for a save dialog clears
    // isSaving. The field is nulled either way, so later null checks skip it.
    public final void releaseProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            progressDialog = null;
        }
    }

    // Maps a 0..1 fraction onto the dialog's max; for example, 0.25 with a max of 60,000 ms gives
    // progress 15,000.
    private void updateProgressDialog(double fractionComplete) {
        if (progressDialog != null) {
            //noinspection ConstantConditions
            progressDialog.setProgress((long) (fractionComplete * progressDialog.getMax()));
        }
    }

    // Runs when the player reaches the end of the file. It returns the dialog to its idle view:
    // labels show the selected range ends, and the range bar is visible in place of the playback
    // bar.
    private static void resetPlaybackUi(View btnPlayStop, TextView tvCurrentTime, CrystalRangeSeekBar rangeSeekBar,
                                        int digits, TextView tvDurationTime, AppCompatSeekBar seekBar, MediaPlayer mp) {
        btnPlayStop.setSelected(false);
        tvCurrentTime.setText(AppUtils.formatDuration(rangeSeekBar.getSelectedMinValue().intValue(), digits));
        tvDurationTime.setText(AppUtils.formatDuration(rangeSeekBar.getSelectedMaxValue().intValue(), digits));
        rangeSeekBar.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.INVISIBLE);
    }

    // While idle, the two labels show the range ends. The playback bar's max becomes the range
    // length, because its progress is measured from the range start; for example, a range of
    // 30,000 to 60,000 ms gives a max of 30,000.
    private static void onRangeChanged(TextView tvCurrentTime, int digits, TextView tvDurationTime,
                                       AppCompatSeekBar seekBar, Number minValue, Number maxValue) {
        tvCurrentTime.setText(AppUtils.formatDuration(minValue.intValue(), digits));
        tvDurationTime.setText(AppUtils.formatDuration(maxValue.intValue(), digits));
        seekBar.setMax(maxValue.intValue() - minValue.intValue());
    }

    // Pausing stops polling and resets the playback bar. Starting always seeks to the range start,
    // so playback restarts from the selection rather than resuming where it paused.
    private static void togglePlayback(MediaPlayer mediaPlayer, Handler handler, Runnable progressRunnable,
                                       AppCompatSeekBar seekBar, CrystalRangeSeekBar rangeSeekBar,
                                       View btnPlayStop, TextView tvCurrentTime, int digits, View v) {
        if (mediaPlayer.isPlaying()) {
            handler.removeCallbacks(progressRunnable);
            mediaPlayer.pause();
            seekBar.setProgress(0);
            seekBar.setVisibility(View.INVISIBLE);

            rangeSeekBar.setVisibility(View.VISIBLE);

            btnPlayStop.setSelected(false);

            tvCurrentTime.setText(AppUtils.formatDuration(rangeSeekBar.getSelectedMinValue().intValue(), digits));
        } else {
            mediaPlayer.seekTo(rangeSeekBar.getSelectedMinValue().intValue());
            mediaPlayer.start();

            rangeSeekBar.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.VISIBLE);

            btnPlayStop.setSelected(true);

            // Starts the once-a-second poll that moves the playback bar and stops playback when
            // the position leaves the range.
            handler.post(progressRunnable);
        }
    }

    private static void onTrimDialogDismissed(Handler handler, Runnable progressRunnable, MediaPlayer mediaPlayer,
                                              DialogInterface dialog) {
        // Polling is removed before the release is queued, so the runnable does not run against a
        // released player.
        handler.removeCallbacks(progressRunnable);
        handler.post(() -> releasePlayer(mediaPlayer));
    }

    private static void releasePlayer(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
    }

    private void onTrimConfirmed(AlertDialog dialog, String filePath, CrystalRangeSeekBar rangeSeekBar, int duration,
                                 CheckBox cbKeepOriginalFile, OnTrimFinished onTrimFinished, View v) {
        // Dismissing first fires the dismiss listener, which stops preview playback and releases
        // the player before the trim starts.
        dialog.dismiss();
        final File baseFolder = new File(filePath).getParentFile();
        // The extension keeps its leading dot, so the trimmed file gets the source's extension.
        final String fileExtension = filePath.substring(filePath.lastIndexOf('.'));
        final String postfix = AppUtils.formatCurrentDate(Prefs.getString("file_name_postfix", "HHmmss-MMddyy"));
        String fileNameWithoutExt;
        // Falls back to the default pattern when the stored postfix pattern formats to an empty
        // result.
        if (TextUtils.isEmpty(postfix)) {
            fileNameWithoutExt = "Trim " + AppUtils.formatCurrentDate("HHmmss-MMddyy");
        } else {
            fileNameWithoutExt = "Trim " + postfix;
        }

        final File[] files = baseFolder.listFiles();
        int i = 1;
        String candidateName = fileNameWithoutExt;
        // Appends an increasing counter until no listed file matches, ignoring case; for example,
        // with Trim X taken it tries Trim X1, then Trim X2. The folder listing is taken once,
        // before the loop.
        while (!isFileNameAvailable(files, candidateName, fileExtension)) {
            candidateName = fileNameWithoutExt + i++;
        }

        final File outFile = new File(baseFolder, candidateName + fileExtension);
        final int startTime = rangeSeekBar.getSelectedMinValue().intValue();
        final int endTime = rangeSeekBar.getSelectedMaxValue().intValue();
        final String outFilePath = outFile.getPath();
        // Both range bounds are milliseconds taken from the range seek bar.
        trimAudio(filePath, outFilePath, duration, startTime, endTime,
                cbKeepOriginalFile.isChecked(), onTrimFinished);
    }

    public void refreshAdState() {
        if (!billingManager.isConnected()) {
            billingManager.connect();
        }
    }

    public void setAdsEnabled(boolean enabled) {
        if (bannerAds != null) {
            bannerAds.setShowAds(enabled);
        }
    }

    public void addPurchaseListener(BillingManager.BillingListener listener) {
        billingManager.addListener(listener);
    }

    public final void joinThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void showMessage(@StringRes int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    // Starts an asynchronous trim of srcFilePath between startTime and endTime (milliseconds) into
    // dstFilePath and returns at once. duration sets the dialog's max while decoding.
    // onTrimFinished, if not null, receives dstFilePath on the UI thread after a successful save.
    public final void trimAudio(String srcFilePath, String dstFilePath, int duration, int startTime, int endTime,
                                boolean keepOriginalFile, OnTrimFinished onTrimFinished) {
        // Remembers the checkbox choice; showTrimDialog reads the same key to preset the checkbox
        // next time.
        Prefs.putBoolean("cut_keep_original_file", keepOriginalFile);
        // Resetting the timestamp delays the first decode progress update by up to 100 ms.
        lastUpdateTime = System.currentTimeMillis();
        isSaving = true;
        releaseProgressDialog();
        progressDialog = new TimeProgressDialog(this, true);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        // Cancel is the only dialog path that clears isSaving. Show and dismiss bracket the
        // keep-screen-on override.
        progressDialog.setOnCancelListener(this::onSaveCancelled);
        progressDialog.setOnShowListener(this::onSaveStarted);
        progressDialog.setOnDismissListener(this::onSaveFinished);
        // During decoding, progress is a fraction of the whole source duration in milliseconds.
        progressDialog.setMax(duration);
        progressDialog.show();

        final AudioClip.ProgressListener progressListener = this::reportProgress;
        cutThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Decoding reports through reportProgress, so its updates are throttled and it
                    // sees isSaving.
                    audioClip = AudioDecoder.decode(srcFilePath, progressListener);
                    // A null clip and a thrown exception end the same way: the dialog is
                    // cancelled, which clears isSaving, and an error toast is shown.
                    if (audioClip == null) {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }

                        runOnUiThread(this::onDecodeFailed);
                        return;
                    }
                } catch (Exception e) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }

                    runOnUiThread(this::onDecodeException);
                    return;
                }

                // If the dialog was cancelled or the activity destroyed during decoding, encoding
                // never starts and no output file is created.
                if (isSaving) {
                    runOnUiThread(() -> startEncoding(endTime, startTime, dstFilePath, keepOriginalFile,
                            srcFilePath, onTrimFinished));
                }
            }

            private void onDecodeException() {
                showMessage(R.string.error);
            }

            private void onDecodeFailed() {
                showMessage(R.string.error);
            }

            private void startEncoding(int endTime, int startTime, String dstFilePath, boolean keepOriginalFile,
                                       String srcFilePath, OnTrimFinished onTrimFinished) {
                // Encoding progress is measured against the selected range length and starts again
                // at 0; for example, a range of 30,000 to 60,000 ms gives a max of 30,000.
                progressDialog.setMax(endTime - startTime);
                progressDialog.setProgress(0);
                // Convert the selected range from milliseconds to frame indices
                int startFrame = (int) (1.0F * startTime / 1000.0F * audioClip.getSampleRate()
                        / audioClip.getSamplesPerFrame() + 0.5f);
                // Both bounds round to the nearest frame. Example: start 1,500 ms, sample rate
                // 44,100 and 1,152 samples per frame give 1.5 × 44,100 / 1,152 ≈ 57.42; adding 0.5
                // gives 57.92, truncated to frame 57.
                int endFrame = (int) (1.0F * endTime / 1000.0F * audioClip.getSampleRate()
                        / audioClip.getSamplesPerFrame() + 0.5f);
                encodeThread = new Thread() {
                    @Override
                    public void run() {
                        final File file = new File(dstFilePath);
                        // Try-with-resources closes the stream before the file is deleted on
                        // failure or decoded again below.
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            // Writes endFrame - startFrame frames beginning at startFrame. A
                            // failure deletes the partial file and shows an error toast.
                            audioClip.writeFrames(fos, startFrame, endFrame - startFrame);
                        } catch (Exception e) {
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                            if (file.exists()) {
                                file.delete();
                            }
                            runOnUiThread(this::onEncodeError);
                            return;
                        }
                        try {
                            // Decodes the file just written, reporting unthrottled progress
                            // through reportEncodeProgress. A throw here cancels the dialog and
                            // shows an error toast.
                            AudioDecoder.decode(dstFilePath, fractionComplete -> reportEncodeProgress(fractionComplete));
                        } catch (Exception e) {
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                            runOnUiThread(this::onWriteError);
                            return;
                        }

                        // Uses dismiss rather than cancel, so isSaving stays true unless a cancel
                        // or onDestroy has already cleared it.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // A save cancelled during the write or decode pass deletes the new file
                        // and leaves the source in place.
                        if (isSaving) {
                            runOnUiThread(() -> onEncodeFinished(keepOriginalFile, srcFilePath, dstFilePath,
                                    onTrimFinished));
                        } else {
                            file.delete();
                        }
                    }

                    private void updateEncodeProgress(double fractionComplete) {
                        if (progressDialog != null) {
                            //noinspection ConstantConditions
                            progressDialog.setProgress((long) (fractionComplete * progressDialog.getMax()));
                        }
                    }

                    private void onEncodeFinished(boolean keepOriginalFile, String srcFilePath,
                                                  String dstFilePath,
                                                  OnTrimFinished onTrimFinished) {
                        // The source is deleted only after the new file has been written and
                        // decoded without error.
                        if (!keepOriginalFile) {
                            new File(srcFilePath).delete();
                        }
                        // Both paths are scanned, so the media index picks up the new file and,
                        // when the source was deleted, its removal.
                        MediaScannerConnection.scanFile(BaseActivity.this,
                                new String[]{srcFilePath, dstFilePath}, null, null);
                        showMessage(R.string.saved);
                        if (onTrimFinished != null) {
                            onTrimFinished.onFinished(dstFilePath);
                        }
                    }

                    private void onEncodeError() {
                        showMessage(R.string.error);
                    }

                    private void onWriteError() {
                        showMessage(R.string.error);
                    }

                    // Unthrottled, and it returns the saving flag, so this pass stops when the
                    // dialog is cancelled or the activity is destroyed.
                    private boolean reportEncodeProgress(double fractionComplete) {
                        runOnUiThread(() -> updateEncodeProgress(fractionComplete));
                        return isSaving;
                    }
                };
                encodeThread.start();
            }
        };

        cutThread.start();
    }

    // Shows a dialog for previewing and trimming filePath, whose duration is in milliseconds. It
    // returns early with an error toast if no MediaPlayer can be created for the file.
    public void showTrimDialog(String filePath, final int duration, OnTrimFinished onTrimFinished) {
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(R.layout.dialog_cut)
                .setPositiveButton(R.string.trim, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        final CrystalRangeSeekBar rangeSeekBar = dialog.findViewById(R.id.crystal_range_seek_bar);
        final View btnPlayStop = dialog.findViewById(R.id.btn_play_stop);
        final TextView tvCurrentTime = dialog.findViewById(R.id.current_time);
        final TextView tvDurationTime = dialog.findViewById(R.id.duration_time);
        final AppCompatSeekBar seekBar = dialog.findViewById(R.id.seek_bar);
        final CheckBox cbKeepOriginalFile = dialog.findViewById(R.id.cb_keep_original_file);

        //noinspection ConstantConditions
        final MediaPlayer mediaPlayer = MediaPlayer.create(BaseActivity.this, WtfFileProvider.getUri(this, filePath));
        if (mediaPlayer == null) {
            showMessage(R.string.msg_play_error);
            return;
        }
        //noinspection ConstantConditions
        cbKeepOriginalFile.setChecked(Prefs.getBoolean("cut_keep_original_file", true));
        final int digits;
        // Clips of one hour (3,600,000 ms) or more pass 3 as the digits argument to every
        // formatDuration call here; shorter clips pass 2.
        if (duration >= 60 * 60 * 1000) {
            digits = 3;
        } else {
            digits = 2;
        }
        final Handler handler = new Handler();
        // Polls the player once per second. Outside the selected range, it pauses playback and
        // restores the idle view. Inside the range, it sets the playback bar to the offset from
        // the range start; for example, position 42,000 with a range start of 30,000 gives
        // progress 12,000.
        final Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                final int position = mediaPlayer.getCurrentPosition();
                if (position > rangeSeekBar.getSelectedMaxValue().intValue()
                        || position < rangeSeekBar.getSelectedMinValue().intValue()) {
                    handler.removeCallbacks(this);
                    mediaPlayer.pause();
                    btnPlayStop.setSelected(false);
                    seekBar.setProgress(0);
                    tvCurrentTime.setText(AppUtils.formatDuration(rangeSeekBar.getSelectedMinValue().intValue(),
                            digits));
                    rangeSeekBar.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.INVISIBLE);
                } else {
                    seekBar.setProgress(position - rangeSeekBar.getSelectedMinValue().intValue());
                    tvCurrentTime.setText(AppUtils.formatDuration(position, digits));
                    handler.postDelayed(this, 1000);
                }
            }
        };
        //noinspection ConstantConditions
        mediaPlayer.setOnCompletionListener(mp -> resetPlaybackUi(btnPlayStop, tvCurrentTime, rangeSeekBar, digits,
                tvDurationTime, seekBar, mp));
        // The selection starts on the middle third of the clip; for example, a 90,000 ms clip
        // selects 30,000 to 60,000 ms.
        rangeSeekBar.setMaxValue((float) duration)
                .setMinStartValue(duration / 3f)
                .setMaxStartValue(duration * 2f / 3f)
                .setGap(3000f)
                .apply();
        rangeSeekBar.setOnRangeSeekBarChangeListener((min, max) -> BaseActivity.onRangeChanged(tvCurrentTime, digits,
                tvDurationTime, seekBar, min, max));
        // Labels and the playback bar max are set here once for the initial range; later range
        // changes go through onRangeChanged.
        tvCurrentTime.setText(AppUtils.formatDuration(rangeSeekBar.getSelectedMinValue().intValue(), digits));
        tvDurationTime.setText(AppUtils.formatDuration(rangeSeekBar.getSelectedMaxValue().intValue(), digits));
        seekBar.setMax(rangeSeekBar.getSelectedMaxValue().intValue()
                - rangeSeekBar.getSelectedMinValue().intValue());
        // Dragging the playback bar pauses polling and shows the time under the thumb. On release,
        // it seeks to the range start plus the progress and resumes polling.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    tvCurrentTime.setText(AppUtils.formatDuration(
                            progress + rangeSeekBar.getSelectedMinValue().intValue(), digits));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mediaPlayer.seekTo(rangeSeekBar.getSelectedMinValue().intValue() + seekBar.getProgress());
                handler.post(progressRunnable);
            }
        });
        // The play button toggles the preview. The dismiss and Trim listeners are attached after
        // show(), replacing the builder's null handler, so Trim runs onTrimConfirmed, which
        // dismisses the dialog itself.
        btnPlayStop.setOnClickListener(v -> BaseActivity.togglePlayback(mediaPlayer, handler, progressRunnable,
                seekBar, rangeSeekBar, btnPlayStop, tvCurrentTime, digits, v));
        //noinspection ConstantConditions
        dialog.setOnDismissListener(dialog1 -> onTrimDialogDismissed(handler, progressRunnable, mediaPlayer, dialog1));
        //noinspection ConstantConditions
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> onTrimConfirmed(dialog, filePath, rangeSeekBar, duration, cbKeepOriginalFile,
                        onTrimFinished, v));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Billing is created here, so refreshAdState, addPurchaseListener, onPause and onResume
        // rely on onCreate having run.
        billingManager = new BillingManager(this);
    }

    @Override
    public void onDestroy() {
        // Clearing isSaving first makes the progress callbacks return false, so running passes can
        // end. The joins then block the UI thread until both threads finish.
        isSaving = false;
        joinThread(cutThread);
        joinThread(encodeThread);
        releaseProgressDialog();
        if (bannerAds != null) {
            bannerAds.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow closes the screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (bannerAds != null) {
            bannerAds.pause();
        }
        billingManager.onPause();
        super.onPause();
    }

    // Re-applies the keep-screen-on preference (default true) each time the screen comes to the
    // foreground.
    @Override
    public void onResume() {
        super.onResume();
        //noinspection ConstantConditions
        AppUtils.setKeepScreenOn(BaseActivity.this, Prefs.getBoolean(PrefFiles.KEEP_SCREEN_ON, true));
        if (bannerAds != null) {
            bannerAds.resume();
        }
        billingManager.onResume();
    }

    // Returns false for an empty name, or when a listed file matches the name plus extension,
    // ignoring case. A null listing, as File.listFiles gives for an unreadable folder, counts as
    // available.
    public final boolean isFileNameAvailable(File[] files, String fileNameWithoutExt, String fileExtension) {
        if (TextUtils.isEmpty(fileNameWithoutExt)) {
            return false;
        }
        if (files != null) {
            for (File file : files) {
                if (file.getName().equalsIgnoreCase(fileNameWithoutExt + fileExtension)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Layouts without a toolbar keep the default action bar. With one, the toolbar becomes the
        // action bar, with an up arrow handled by onOptionsItemSelected.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The banner is optional in layouts and stays null when absent, which is why every
        // bannerAds use is null-checked.
        bannerAds = findViewById(R.id.banner_ads);
    }
}
