/*
 * Runs an Android service that records from the microphone on a background thread and writes
 * either raw 16-bit PCM, with a WAV header written over the start of the file afterwards, or MP3
 * produced by a LAME encoder, taking format, source, rate, channels and bit rate from Prefs. The
 * volatile state field ties it together: toggleRecording starts a worker that runs recordWav or
 * recordMp3, and their loops run until state becomes STATE_STOPPED, while pauseRecording, setIdle
 * and the auto-stop task only change state. Callbacks, the wake lock, floating widget and
 * notification are updated through Runnables posted to the Handler. Unbinding while not stopped
 * promotes the service to foreground, and the notification's actions return through
 * onStartCommand.
 */
package com.a4u.recorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.a4u.androidlame.AndroidLame;
import com.a4u.androidlame.LameBuilder;
import com.a4u.recorder.R;
import com.a4u.recorder.activity.VoiceRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import callback.RecorderCallback;

import prefs.Prefs;
import common.Stopwatch;

import util.AppUtils;

/**
 * Records audio to WAV or MP3 files, draws the floating widget,
 * and posts the foreground notifications.
 */
public class RecorderService extends Service {

    /**
     * Values held in state; STATE_STOPPED is also the signal that ends the recording loop and
     * makes the worker finalize the file.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_PAUSED = 2;

    /**
     * Key read by onStartCommand and isStopIntent. The COMMAND_ values double as request codes in
     * createActionIntent, which keeps each notification action's PendingIntent distinct.
     */
    public static final String EXTRA_COMMAND = "extra_command";
    public static final int COMMAND_START = 1;
    public static final int COMMAND_PAUSE = 2;
    public static final int COMMAND_STOP = 3;
    public static final int COMMAND_START_FOREGROUND = 4;

    /**
     * One id serves startForeground, notify, cancel and the request code of the notification's
     * content intent, so every update replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 13;
    private static final String NOTIFICATION_CHANNEL_ID = "com.a4u.recorder.channel";

    public final IBinder binder = new LocalBinder();
    /**
     * A Handler built without a Looper binds to the thread that constructs it; the system creates
     * services on the main thread, so posted Runnables run there and may touch views and the
     * callback.
     */
    public final Handler handler = new Handler();
    /**
     * Posted by beginRecording when the auto_stop preference is positive and removed when
     * recording finishes or fails; it only sets state to stopped with saving kept on, and the
     * worker loop does the rest.
     */
    public final Runnable autoStopTask = new Runnable() {
        @Override
        public void run() {
            onAutoStop();
        }
    };
    /**
     * Started in beginRecording, paused and resumed with the recording, and reset in
     * finishRecording and showError; its text feeds the notification, floating timer and callback.
     */
    public final Stopwatch stopwatch = new Stopwatch();
    /**
     * Alarm and music volumes saved when muting, keyed by stream; an empty array means there is
     * nothing to restore.
     */
    public final SparseIntArray savedVolumes = new SparseIntArray();

    public RecorderCallback callback;
    public PowerManager.WakeLock wakeLock;
    /**
     * Volatile because the main thread writes it while the worker thread's loop reads it on every
     * pass.
     */
    public volatile int state = STATE_STOPPED;
    /** True from a start request until its recording begins or fails. */
    public volatile boolean starting;
    /**
     * Decides whether a finished recording is kept: when false, the worker's finally deletes
     * outputFile, the file is not media-scanned and the notification is cancelled. showError sets
     * it false.
     */
    public boolean saveOnStop = true;
    /**
     * Time of the last posted level update; both recording loops compare against it to send at
     * most one level every 250 ms.
     */
    public long lastLevelTime;

    public WindowManager windowManager;
    public View floatingView;
    public TextView timerText;
    public ContextThemeWrapper themedContext;
    /**
     * Replaced by createOutputFile at the start of each recording, so it names the newest file
     * until the next start.
     */
    public File outputFile;

    /**
     * Runs once a second on the Handler while recording, pushing elapsed time to the callback, the
     * floating timer and the notification. It stops rescheduling itself as soon as state is no
     * longer STATE_RECORDING.
     */
    public final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (!isRecording()) {
                return;
            }
            if (callback != null) {
                callback.onTimeUpdated(stopwatch.getElapsed());
            }
            updateTimerText();
            updateNotification();
            handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1));
        }
    };

    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Strips the directory and then the last extension: a path ending in "/Recording 5.mp3" gives
     * "Recording 5".
     */
    public String getFileName() {
        String filePath = outputFile.getPath();
        int startIndex = filePath.lastIndexOf("/");
        filePath = filePath.substring(startIndex + 1);
        startIndex = filePath.lastIndexOf(".");
        return filePath.substring(0, startIndex);
    }

    public View actionButtons;

    public View recordButton;
    public View stopButton;
    public View pauseButton;
    public WindowManager.LayoutParams layoutParams;

    /**
     * The channel is created at most once per service instance on Android O and later; low
     * importance keeps it from making sound.
     */
    public final Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelCreated) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getNotificationManager().createNotificationChannel(channel);
            channelCreated = true;
        }

        // Tapping the notification opens VoiceRecorder in a new task; FLAG_UPDATE_CURRENT reuses
        // the PendingIntent with the latest extras.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID,
                                new Intent(this, VoiceRecorder.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                        .setContentTitle(getString(R.string.app_name))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.ic_menu_record)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .setAutoCancel(false);
        // Text and actions follow state: recording shows elapsed time with pause and stop, paused
        // shows record and stop. A stopped service gets a bare notification, which
        // updateNotification cancels anyway.
        if (isRecording()) {
            builder.setContentText(getElapsedText())
                    .addAction(R.drawable.ic_notification_pause, getString(R.string.pause),
                            createActionIntent(COMMAND_PAUSE))
                    .addAction(R.drawable.ic_notification_stop, getString(R.string.stop),
                            createActionIntent(COMMAND_STOP));
        } else if (isPaused()) {
            builder.setContentText(getString(R.string.paused))
                    .addAction(R.drawable.ic_notification_record, getString(R.string.record),
                            createActionIntent(COMMAND_START))
                    .addAction(R.drawable.ic_notification_stop, getString(R.string.stop),
                            createActionIntent(COMMAND_STOP));
        }
        return builder.build();
    }

    /**
     * Each action sends its command back to this service through onStartCommand; using the command
     * as request code stops the three PendingIntents from replacing one another.
     */
    public final PendingIntent createActionIntent(int command) {
        return PendingIntent.getService(this, command,
                new Intent(this, RecorderService.class)
                        .putExtra(EXTRA_COMMAND, command),
                0);
    }

    public boolean channelCreated;
    public boolean inForeground;
    public NotificationManager notificationManager;

    /**
     * Fetched lazily and cached on first use.
     */
    public final NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * A client binding while nothing is recording takes the service out of foreground; false
     * leaves the notification for updateNotification or onDestroy to cancel.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if (inForeground && isStopped()) {
            stopForeground(false);
            inForeground = false;
        }
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        if (inForeground && isStopped()) {
            stopForeground(false);
            inForeground = false;
        }
        super.onRebind(intent);
    }

    /**
     * Returning true asks for onRebind on later binds. Leaving while recording or paused promotes
     * the service to foreground so it keeps running with its notification.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (!isStopped() && !inForeground) {
            startForeground(NOTIFICATION_ID, buildNotification());
            inForeground = true;
        }
        return true;
    }

    public class LocalBinder extends Binder {
        public RecorderService getService() {
            return RecorderService.this;
        }
    }

    /**
     * resetToIdle sets state to stopped with saving on, so a running loop ends and finalizes its
     * file on its own thread; the channel and notification are then removed.
     */
    @Override
    public void onDestroy() {
        resetToIdle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelCreated) {
            getNotificationManager().deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
        }
        if (inForeground) {
            stopForeground(true);
            inForeground = false;
        }
        getNotificationManager().cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it; a null
     * intent is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int command = intent.getIntExtra(EXTRA_COMMAND, -1);
            switch (command) {
                // From the notification's record action: starts a new recording when stopped,
                // resumes when paused.
                case COMMAND_START:
                    if (!isRecording()) {
                        toggleRecording();
                    }
                    break;
                case COMMAND_PAUSE:
                    if (isRecording()) {
                        pauseRecording();
                    }
                    break;
                // The stop itself is left to VoiceRecorder, opened with the stop extra; the
                // broadcast first closes the notification shade so the activity is visible.
                case COMMAND_STOP:
                    if (!isStopped()) {
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        startActivity(new Intent(this, VoiceRecorder.class)
                                .putExtra(EXTRA_COMMAND, COMMAND_STOP)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    break;
                // Lets a caller put a running recording into foreground; a second request does
                // nothing while inForeground is set.
                case COMMAND_START_FOREGROUND:
                    if (!isStopped() && !inForeground) {
                        startForeground(NOTIFICATION_ID, buildNotification());
                        inForeground = true;
                    }
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Sets the callback that is notified of recording state changes.
     *
     * @param callback RecorderCallback
     */
    public void setCallback(RecorderCallback callback) {
        this.callback = callback;
    }

    /**
     * Start recording if the current state is {@link #STATE_STOPPED},
     * or resume recording if the state is {@link #STATE_PAUSED}.
     */
    public void toggleRecording() {
        if (isStopped() && !starting) {
            // Recording runs on its own thread at urgent-audio priority. recordWav and recordMp3
            // both hold this object's lock for the whole recording, so a start after a stop waits
            // until the previous recording returns. A start that has not begun yet takes no
            // second one.
            starting = true;
            new Thread() {
                @Override
                public void run() {
                    // Raises the worker to audio priority so reads keep up with the recorder's
                    // buffer.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    try {
                        // The format preference is read once here, so a change takes effect only
                        // at the next start.
                        if (Prefs.PrefDefaults.FORMAT_WAV.equals(
                                Prefs.getString(Prefs.PrefFiles.FORMAT, Prefs.PrefDefaults.FORMAT))) {
                            recordWav();
                        } else {
                            recordMp3();
                        }
                    } catch (Exception e) {
                        // String.valueOf turns a null message into "null"; a full disk is
                        // recognised only by the errno name or its text in the message.
                        String error = String.valueOf(e.getMessage());
                        int messageId = R.string.msg_can_not_record;
                        if (error.contains("ENOSPC") || error.contains("No space left on device")) {
                            messageId = R.string.msg_disk_full;
                        }
                        showError(messageId);
                    } finally {
                        // Runs after every end of the worker; since showError clears saveOnStop, a
                        // recording that failed or could not start has its file removed.
                        if (!saveOnStop && outputFile != null) {
                            outputFile.delete();
                        }
                    }
                }
            }.start();
        } else if (isPaused()) {
            // Resume path: the recording loop is still running and starts reading again once state
            // is RECORDING. The tick chain is removed before posting so only one chain runs.
            state = STATE_RECORDING;
            stopwatch.resume();
            handler.removeCallbacks(tickTask);
            handler.post(tickTask);
            muteSystemStreams(true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRecordingResumed();
                }
            });
        }
    }

    /**
     * Pause the current recording.
     */
    public void pauseRecording() {
        // The recording loop keeps running while paused but skips reads; volumes muted at start
        // are restored here and muted again on resume.
        state = STATE_PAUSED;
        stopwatch.pause();
        handler.removeCallbacks(tickTask);
        muteSystemStreams(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                onRecordingPaused();
            }
        });
    }

    /**
     * Stops with saving on; the worker sees STATE_STOPPED, writes out the file and posts
     * onRecordingStopped.
     */
    public void resetToIdle() {
        setIdle(true);
    }

    public boolean isStopped() {
        return state == STATE_STOPPED;
    }

    public boolean isRecording() {
        return state == STATE_RECORDING;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public String getElapsedText() {
        return stopwatch.toString();
    }

    public void setOutputFile(File file) {
        this.outputFile = file;
    }

    private void updateLevelBytes(float level) {
        callback.onAmplitudeChanged(level);
    }

    /**
     * Synchronized on the service, so a new start waits until the previous recordWav or recordMp3
     * has returned. The camcorder source is used only when chosen; any other setting records from
     * MIC.
     */
    public final synchronized void recordWav() throws Exception {
        String audioSourceSetting = Prefs.getString(Prefs.PrefFiles.AUDIO_SOURCE,
                Prefs.PrefDefaults.AUDIO_SOURCE);
        int audioSource = audioSourceSetting.equals(Prefs.PrefDefaults.AUDIO_SOURCE_CAMCORDER)
                ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.MIC;

        int sampleRate = Integer.parseInt(
                Prefs.getString(Prefs.PrefFiles.SAMPLE_RATE, Prefs.PrefDefaults.SAMPLE_RATE));

        boolean isStereo = Prefs.getString(Prefs.PrefFiles.CHANNEL,Prefs.PrefDefaults.CHANNEL)
                .equals(Prefs.PrefDefaults.CHANNEL_STEREO);
        int channelConfig = isStereo
                ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // The smallest buffer the device accepts for these settings; the same size is used for
        // each read and for the AudioRecord buffer.
        int minBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);

        byte[] buffer = new byte[minBytes];
        AudioRecord record = new AudioRecord(audioSource, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, minBytes);
        // Both effects attach to this recorder's audio session and are skipped when the device or
        // the preference does not allow them.
        enableNoiseSuppressor(record);
        enableGainControl(record);

        // The file is created before the recorder starts, so a failed start leaves an empty file
        // for the worker's finally to delete.
        outputFile = createOutputFile();
        FileOutputStream outputStream = new FileOutputStream(outputFile);
        try {
            record.startRecording();

            // A recorder that did not enter the recording state goes to showError, which stops,
            // clears saveOnStop and posts the error message.
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                beginRecording();

                while (!isStopped()) {
                    if (!isRecording()) {
                        continue;
                    }
                    int bytesRead = record.read(buffer, 0, buffer.length);
                    if (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    // Levels are computed from the whole byte buffer converted to samples,
                    // throttled to one post every 250 ms.
                    if (callback != null) {
                        if (System.currentTimeMillis() - lastLevelTime >= 250) {
                            short[] level = toShortArray(buffer);
                            final float db = getPeakLevel(level);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateLevelBytes(db);
                                }
                            });
                            lastLevelTime = System.currentTimeMillis();
                        }
                    }
                }

                // The stream is closed before the header is written, because writeWavHeader
                // reopens the file and takes its final length.
                outputStream.flush();
                outputStream.close();
                record.stop();
                record.release();

                // The file holds only PCM at this point; its length is passed as dataSize, and the
                // header goes over the first 44 bytes.
                writeWavHeader(sampleRate, channelConfig);
                finishRecording();
            } else {
                showError(R.string.msg_can_not_record);
            }
        } finally {
            // A failed start or write still lets go of the file and the microphone. A second close
            // or release does nothing more.
            outputStream.close();
            record.release();
        }
    }

    /**
     * Pairs bytes low-first into 16-bit samples: bytes 0x34, 0x12 give 0x1234. An odd trailing
     * byte is dropped by the halved length.
     */
    public final short[] toShortArray(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    /**
     * Seeks to 0 and writes the 44-byte header from WavHeader over the start of outputFile.
     */
    public final void writeWavHeader(int sampleRate, int channelConfig) throws IOException {
        RandomAccessFile file = new RandomAccessFile(outputFile, "rw");
        file.seek(0);
        byte[] header = new WavHeader(sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, outputFile.length()).toBytes();
        file.write(header);
        file.close();
    }

    /**
     * Immutable parameters of a RIFF/WAVE header for uncompressed PCM; toBytes derives sizes and
     * rates from them.
     */
    public static class WavHeader {

        public final int sampleRate;
        public final int channelConfig;
        public final int audioFormat;
        public final long dataSize;

        public WavHeader(int sampleRate, int channelConfig, int audioFormat, long dataSize) {
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
            this.dataSize = dataSize;
        }

        /**
         * Only ENCODING_PCM_8BIT gives 8 bits; every other encoding is treated as 16.
         */
        public final byte getBitsPerSample() {
            byte bitsPerSample = 16;
            if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
                bitsPerSample = 8;
            }
            return bitsPerSample;
        }

        /**
         * Converts this header to byte array.
         *
         * @return wav header byte array
         */
        public byte[] toBytes() {
            // Anything but CHANNEL_IN_MONO counts as two channels. For 44100 Hz stereo 16-bit,
            // byteRate = 44100 * 16 * 2 / 8 = 176400; a file length of 176444 gives a data size of
            // 176400 and a RIFF size of 176436.
            int channels = 2;
            if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
                channels = 1;
            }
            byte bitsPerSample = getBitsPerSample();
            long totalDataLen = dataSize - 44L;
            long totalSize = totalDataLen + 36;
            long byteRate = sampleRate * bitsPerSample * channels / 8;

            // Build wav file header.
            return buildHeader(totalDataLen, totalSize, sampleRate, channels, byteRate, bitsPerSample);
        }

        /**
         * All multi-byte fields are little-endian, built by shifting and masking; the fixed 16 is
         * the fmt chunk length and the 1 marks PCM. The array is 44 bytes long. For stereo 16-bit
         * the block align is 2 * (16 / 8) = 4.
         */
        public final byte[] buildHeader(long totalDataLen, long totalSize, long sampleRate,
                                        int channels, long byteRate, byte bitsPerSample) {
            return new byte[] {
                    // RIFF/WAVE header.
                    'R', 'I', 'F', 'F', (byte) (totalSize & 0xff), (byte) ((totalSize >> 8) & 0xff),
                    (byte) ((totalSize >> 16) & 0xff), (byte) ((totalSize >> 24) & 0xff), 'W', 'A',
                    'V', 'E',
                    // 'fmt ' chunk.
                    'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, (byte) channels, 0,
                    // Sample rate.
                    (byte) (sampleRate & 0xff), (byte) ((sampleRate >> 8) & 0xff),
                    (byte) ((sampleRate >> 16) & 0xff), (byte) ((sampleRate >> 24) & 0xff),
                    // Byte rate.
                    (byte) (byteRate & 0xff), (byte) ((byteRate >> 8) & 0xff),
                    (byte) ((byteRate >> 16) & 0xff), (byte) ((byteRate >> 24) & 0xff),
                    // Block align.
                    (byte) (channels * (bitsPerSample / 8)), 0,
                    // Bits per sample.
                    bitsPerSample, 0,
                    // Data chunk.
                    'd', 'a', 't', 'a', (byte) (totalDataLen & 0xff),
                    (byte) ((totalDataLen >> 8) & 0xff), (byte) ((totalDataLen >> 16) & 0xff),
                    (byte) ((totalDataLen >> 24) & 0xff)
            };
        }
    }

    /**
     * Holds the service lock for the whole recording, as recordWav does, and shares its source,
     * rate and channel preferences and its loop.
     */
    public final void recordMp3() throws Exception {
        synchronized (this) {
            int audioSource = Prefs.getString(Prefs.PrefFiles.AUDIO_SOURCE,
                    Prefs.PrefDefaults.AUDIO_SOURCE).equals(Prefs.PrefDefaults.AUDIO_SOURCE_CAMCORDER) ?
                    MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.MIC;
            int sampleRate = Integer.parseInt(
                    Prefs.getString(Prefs.PrefFiles.SAMPLE_RATE, Prefs.PrefDefaults.SAMPLE_RATE));
            int channelConfig = Prefs.getString(Prefs.PrefFiles.CHANNEL, Prefs.PrefDefaults.CHANNEL)
                    .equals(Prefs.PrefDefaults.CHANNEL_STEREO)
                    ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int bitRate = Integer.parseInt(
                    Prefs.getString(Prefs.PrefFiles.BIT_RATE, Prefs.PrefDefaults.BIT_RATE));
            int minBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Sizes for up to ten seconds of samples: at 44100 Hz the sample buffer has 441000
            // shorts and the MP3 buffer 7200 + 44100 * 25 = 1109700 bytes.
            int mp3Bytes = (int) (7200 + sampleRate * 2.5 * 10);
            short[] buffer = new short[sampleRate * 10];
            byte[] mp3Buffer = new byte[mp3Bytes];
            // A stereo read interleaves left and right samples; the encoder takes one array each.
            boolean stereo = channelConfig != AudioFormat.CHANNEL_IN_MONO;
            short[] left = stereo ? new short[buffer.length / 2] : buffer;
            short[] right = stereo ? new short[buffer.length / 2] : buffer;

            // Twice the minimum buffer, so the recorder can hold more audio between reads while
            // encoding runs.
            AudioRecord record = new AudioRecord(audioSource, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, minBytes * 2);
            enableNoiseSuppressor(record);
            enableGainControl(record);

            // Channel count and mode follow the channel setting; the gain preference scales input
            // before encoding. The ID3 title and comment may be null, and the year defaults to the
            // current year.
            LameBuilder builder = new LameBuilder()
                    .setInSampleRate(sampleRate)
                    .setOutChannels(channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2)
                    .setMode(channelConfig == AudioFormat.CHANNEL_IN_MONO
                            ? LameBuilder.Mode.MONO : LameBuilder.Mode.STEREO)
                    .setOutBitrate(bitRate)
                    .setOutSampleRate(sampleRate)
                    .setScaleInput(Prefs.getFloat(Prefs.PrefFiles.GAIN, 1.0F))
                    .setId3tagTitle(Prefs.getString("id3_title", null))
                    .setId3tagArtist(Prefs.getString("id3_artist", Prefs.PrefDefaults.ID3_ARTIST))
                    .setId3tagAlbum(Prefs.getString("id3_album", Prefs.PrefDefaults.ID3_ALBUM))
                    .setId3tagComment(Prefs.getString("id3_comment", null))
                    .setId3tagYear(Prefs.getString("id3_year", AppUtils.formatCurrentDate("yyyy")));

            AndroidLame androidLame = builder.build();
            outputFile = createOutputFile();
            OutputStream outputStream = new FileOutputStream(outputFile);
            try {
                record.startRecording();

                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    beginRecording();

                    while (!isStopped()) {
                        if (!isRecording()) {
                            continue;
                        }
                        // Reads up to minBytes samples into the front of buffer; the return value
                        // counts shorts, not bytes.
                        int readSize = record.read(buffer, 0, minBytes);
                        if (readSize > 0) {
                            // A stereo read of 8 shorts, L0 R0 L1 R1 L2 R2 L3 R3, becomes 4 frames
                            // split into left and right.
                            int samples = stereo ? readSize / 2 : readSize;
                            for (int i = 0; stereo && i < samples; i++) {
                                left[i] = buffer[2 * i];
                                right[i] = buffer[2 * i + 1];
                            }
                            // encode returns the number of MP3 bytes placed in mp3Buffer; zero
                            // means the encoder is still holding samples for a frame.
                            int encoded = androidLame.encode(left, right, samples, mp3Buffer);
                            if (encoded > 0) {
                                outputStream.write(mp3Buffer, 0, encoded);
                            }
                        }

                        // The peak is taken over the whole sample buffer and posted on the main
                        // thread at most every 250 ms.
                        if (callback != null) {
                            if (System.currentTimeMillis() - lastLevelTime >= 250) {
                                final float db = getPeakLevel(buffer);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateLevel(db);
                                    }
                                });
                                lastLevelTime = System.currentTimeMillis();
                            }
                        }
                    }
                    // Flush writes out the frames the encoder still holds, so the end of the
                    // recording is not lost.
                    int flushResult = androidLame.flush(mp3Buffer);
                    if (flushResult > 0) {
                        outputStream.write(mp3Buffer, 0, flushResult);
                    }
                    outputStream.close();
                    record.stop();
                    record.release();

                    finishRecording();
                } else {
                    showError(R.string.msg_can_not_record);
                }
            } finally {
                // The encoder is released here, and a failed start, encode or write still lets go
                // of the file and the microphone. A second close or release does nothing more.
                outputStream.close();
                record.release();
                androidLame.close();
            }
        }
    }

    /**
     * Called on the worker thread once the recorder is running: state becomes RECORDING before the
     * loop starts, and starting is cleared so a later start can be accepted after a stop.
     */
    public final void beginRecording() {
        state = STATE_RECORDING;
        starting = false;
        muteSystemStreams(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                onRecordingStarted();
            }
        });

        stopwatch.start();
        handler.removeCallbacks(tickTask);
        handler.post(tickTask);

        handler.removeCallbacks(autoStopTask);
        // auto_stop is a delay in milliseconds; zero or a negative value disables the auto stop.
        int autoStop = Prefs.getInt("auto_stop", 0);
        if (autoStop > 0) {
            handler.postDelayed(autoStopTask, autoStop);
        }
    }

    /**
     * Runs on the worker thread after the file is written. Only a kept file is passed to the media
     * scanner, so it shows up in other apps.
     */
    public final void finishRecording() {
        if (saveOnStop) {
            MediaScannerConnection.scanFile(this,
                    new String[] {
                            outputFile.getPath()
                    }, null, null);
        }

        handler.removeCallbacks(tickTask);
        handler.removeCallbacks(autoStopTask);
        stopwatch.reset();
        muteSystemStreams(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                onRecordingStopped();
            }
        });
    }

    /**
     * Marks the recording stopped and not to be kept, so the worker's finally deletes its file;
     * the message is shown from the main thread.
     */
    public final void showError(final int messageId) {
        state = STATE_STOPPED;
        starting = false;
        saveOnStop = false;

        handler.removeCallbacks(tickTask);
        handler.removeCallbacks(autoStopTask);
        stopwatch.reset();

        muteSystemStreams(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                showStoppedMessage(messageId);
            }
        });
    }

    /**
     * Returns 20 * log10(peak / 0.6) for the largest positive sample: a peak of 6000 gives 20 *
     * log10(10000) = 80. A buffer with no positive sample gives log10(0), which is negative
     * infinity.
     */
    public final float getPeakLevel(short[] buffer) {
        short maxSignal = 0;
        for (short sample : buffer) {
            if (sample > maxSignal) {
                maxSignal = sample;
            }
        }

        // Convert the peak amplitude to decibels.
        double maxLevel = 0.6;
        return (float) (20.0 * Math.log10(maxSignal / maxLevel));
    }

    private void updateLevel(float level) {
        callback.onAmplitudeChanged(level);
    }

    /**
     * Ends a recording: the loop sees STATE_STOPPED, and save decides whether the file is kept.
     */
    public void setIdle(boolean save) {
        saveOnStop = save;
        state = STATE_STOPPED;
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off. It is created once per
     * recording and auto-released after two hours; the tag is made unique by the creation time.
     */
    public final void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "wake_lock_" + System.currentTimeMillis());
        }
        wakeLock.acquire(TimeUnit.HOURS.toMillis(2));
    }

    /**
     * Releases only a held lock and drops it, so the next start creates a new one.
     */
    public final void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    /**
     * Case-insensitive, so "Recording.MP3" blocks "Recording" with ".mp3". An empty name is never
     * available; a null listing means any non-empty name is.
     */
    public final boolean isFileNameAvailable(File[] existingFiles, String fileName, String fileFormat) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        if (existingFiles != null) {
            for (File existingFile : existingFiles) {
                if (existingFile.getName().equalsIgnoreCase(fileName + fileFormat)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The name is prefix, a space and the formatted postfix; either alone is used when the other
     * is empty.
     */
    public final File createOutputFile() {
        File recordingsDir = getExternalFilesDir("recordings");
        String fileName = Prefs.getString("file_name_prefix", "Recording");
        String postfix = AppUtils.formatCurrentDate(Prefs.getString("file_name_postfix", "HHmmss-MMddyy"));

        if (TextUtils.isEmpty(fileName)) {
            fileName = !TextUtils.isEmpty(postfix) ? postfix : "";
        } else {
            fileName = !TextUtils.isEmpty(postfix) ? fileName + " " + postfix : fileName;
        }
        // A stored id3_title replaces the built name entirely.
        fileName = Prefs.getString("id3_title", fileName);
        String fileFormat =
                Prefs.PrefDefaults.FORMAT_WAV.equals(
                        Prefs.getString(Prefs.PrefFiles.FORMAT, Prefs.PrefDefaults.FORMAT)) ?
                        ".wav" :
                        ".mp3";

        int i = 1;
        // Listed once; on a clash digits are appended to the base name: "Name.mp3" taken gives
        // "Name1.mp3", then "Name2.mp3". An empty base becomes "1".
        File[] existingFiles = recordingsDir.listFiles();
        String originalFileName = fileName;
        while (!isFileNameAvailable(existingFiles, fileName, fileFormat)) {
            fileName = originalFileName + i;
            i++;
        }
        return new File(recordingsDir, fileName + fileFormat);
    }

    /**
     * Auto gain is off unless the preference enables it; create may return null, so the control is
     * enabled only when one was made.
     */
    public final void enableGainControl(AudioRecord record) {
        if (AutomaticGainControl.isAvailable() && Prefs.getBoolean(Prefs.PrefFiles.AUTO_GAIN, false)) {
            AutomaticGainControl control = AutomaticGainControl.create(
                    record.getAudioSessionId());
            if (control != null) {
                control.setEnabled(true);
            }
        }
    }

    /**
     * Noise suppression is on by default; create may return null, in which case nothing is
     * enabled.
     */
    public final void enableNoiseSuppressor(AudioRecord record) {
        if (NoiseSuppressor.isAvailable() &&
                Prefs.getBoolean(Prefs.PrefFiles.NOISE_SUPPRESSOR, true)) {
            NoiseSuppressor suppressor = NoiseSuppressor.create(
                    record.getAudioSessionId());
            if (suppressor != null) {
                suppressor.setEnabled(true);
            }
        }
    }

    /**
     * Shows or hides the floating widget.
     *
     * @param isVisible boolean
     */
    public void showFloatingWidget(boolean isVisible) {
        if (!Prefs.getBoolean(Prefs.PrefFiles.FLOATING_WIDGET, false)) {
            return;
        }

        int windowTypeFlag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }

        if (isVisible) {
            // Layout parameters are built once. The overlay type depends on the Android version;
            // FLAG_NOT_FOCUSABLE keeps key input with the app underneath.
            if (layoutParams == null) {
                windowTypeFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        windowTypeFlag,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                layoutParams.gravity = Gravity.TOP | Gravity.START;
            }
            // Restores the last saved position, which removeFloatingView stores, with defaults of
            // 50 and 300.
            layoutParams.x = Prefs.getInt("floating_widget_last_position_x", 50);
            layoutParams.y = Prefs.getInt("floating_widget_last_position_y", 300);

            // The view is inflated once in the themed context and kept for later shows, so its
            // listeners are attached only once.
            if (floatingView == null) {
                applyTheme();
                floatingView = LayoutInflater.from(themedContext).inflate(R.layout.floating_widget, null, false);
                actionButtons = floatingView.findViewById(R.id.ll_action_button);

                timerText = floatingView.findViewById(R.id.timer);

                recordButton = floatingView.findViewById(R.id.btn_record);
                stopButton = floatingView.findViewById(R.id.btn_stop);
                pauseButton = floatingView.findViewById(R.id.btn_pause);

                ImageView openAppBtn = floatingView.findViewById(R.id.btn_open_app);
                ImageView floatingViewBtn = floatingView.findViewById(R.id.btn_floating_view);

                View.OnClickListener controlListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                };
                recordButton.setOnClickListener(controlListener);
                stopButton.setOnClickListener(controlListener);
                pauseButton.setOnClickListener(controlListener);
                openAppBtn.setOnClickListener(controlListener);

                // The floating button is both drag handle and toggle; the fields remember where
                // the window and finger were at ACTION_DOWN.
                floatingViewBtn.setOnTouchListener(new View.OnTouchListener() {
                    public int initialX;
                    public int initialY;
                    public float initialTouchX;
                    public float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = layoutParams.x;
                                initialY = layoutParams.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                // Movement under 10 pixels on each axis counts as a tap: a release
                                // 4 pixels right and 6 down toggles the buttons.
                                float sensitivityOffset = 10f;
                                int xDiff = (int) (event.getRawX() - initialTouchX);
                                int yDiff = (int) (event.getRawY() - initialTouchY);

                                if (Math.abs(xDiff) < sensitivityOffset && Math.abs(yDiff) < sensitivityOffset) {
                                    // A touch that barely moved counts as a tap and toggles the action buttons.
                                    if (actionButtons.getVisibility() == View.VISIBLE) {
                                        actionButtons.setVisibility(View.GONE);
                                    } else {
                                        actionButtons.setVisibility(View.VISIBLE);
                                    }
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // The window follows the finger by the raw offset from the
                                // touch-down point.
                                layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                                layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                                getWindowManager().updateViewLayout(floatingView, layoutParams);
                                return true;
                        }
                        return false;
                    }
                });
            }
            // Removed first so the view is not added twice; removing an unattached view throws and
            // is caught inside removeFloatingView.
            removeFloatingView();
            try {
                getWindowManager().addView(floatingView, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateControls();
            applyFloatingTheme();
        } else {
            removeFloatingView();
        }
    }

    /**
     * The position is saved before removal so the next show restores it; failures such as the view
     * not being attached are only logged.
     */
    public final void removeFloatingView() {
        try {
            if (layoutParams != null) {
                Prefs.putInt("floating_widget_last_position_x", layoutParams.x);
                Prefs.putInt("floating_widget_last_position_y", layoutParams.y);
            }
            getWindowManager().removeView(floatingView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only restyles an attached view; the timer takes its background and text color from
     * themedContext.
     */
    public final void applyFloatingTheme() {
        if (floatingView == null || floatingView.getParent() == null) {
            return;
        }

        if (timerText != null) {
            timerText.setBackground(ContextCompat.getDrawable(themedContext, R.drawable.floating_widget_bg));
            timerText.setTextColor(AppUtils.getTextColor(themedContext));
        }
    }

    /**
     * Handles clicks on the floating widget's buttons.
     *
     * @param view View
     */
    private void onControlClick(View view) {
        // Any button press hides the action row.
        if (actionButtons.getVisibility() == View.VISIBLE) {
            actionButtons.setVisibility(View.GONE);
        }
        switch (view.getId()) {
            case R.id.btn_record:
                if (!isRecording()) {
                    toggleRecording();
                }
                break;
            case R.id.btn_pause:
                if (isRecording()) {
                    pauseRecording();
                }
                break;
            // Stopping goes through VoiceRecorder with the stop extra, as the notification's stop
            // action does.
            case R.id.btn_stop:
                if (!isStopped()) {
                    startActivity(new Intent(this, VoiceRecorder.class)
                            .putExtra(EXTRA_COMMAND, COMMAND_STOP)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case R.id.btn_open_app:
                startActivity(new Intent(this, VoiceRecorder.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
        }
    }

    /**
     * Buttons show what can be done next: record when stopped, pause and stop while recording,
     * record and stop while paused.
     */
    public final void updateControls() {
        if (floatingView == null || floatingView.getParent() == null) {
            return;
        }

        if (recordButton != null) {
            switch (state) {
                case STATE_STOPPED:
                    recordButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                    timerText.setText("00:00");
                    break;
                case STATE_RECORDING:
                    recordButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    timerText.setText(getElapsedText());
                    break;
                case STATE_PAUSED:
                    recordButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    timerText.setText(getElapsedText());
                    break;
            }
        }
    }

    /**
     * Called every second by tickTask; skips the work when the widget is not attached.
     */
    public final void updateTimerText() {
        if (floatingView == null || floatingView.getParent() == null) {
            return;
        }

        if (timerText != null) {
            timerText.setText(getElapsedText());
        }
    }

    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * Only an explicit day or night mode rebuilds the themed context and restyles the attached
     * widget.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (floatingView == null) {
            return;
        }
        int uiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (uiMode == Configuration.UI_MODE_NIGHT_NO || uiMode == Configuration.UI_MODE_NIGHT_YES) {
            applyTheme();
            applyFloatingTheme();
        }
    }

    /**
     * Applies the current theme. Theme can be either {@link Prefs.PrefDefaults#THEME_DARK},
     * {@link Prefs.PrefDefaults#THEME_LIGHT} or {@link Prefs.PrefDefaults#THEME_CUSTOM}.
     */
    public final void applyTheme() {
        // Light is the default. The custom theme uses the service's own configuration; an unknown
        // value leaves themedContext as it was.
        String theme = Prefs.getString(Prefs.PrefFiles.THEME, Prefs.PrefDefaults.THEME_LIGHT);

        if (Prefs.PrefDefaults.THEME_CUSTOM.equals(theme)) {
            themedContext = new ContextThemeWrapper(this, R.style.AppTheme);
        } else if (Prefs.PrefDefaults.THEME_LIGHT.equals(theme)) {
            applyUiMode(Configuration.UI_MODE_NIGHT_NO);
        } else if (Prefs.PrefDefaults.THEME_DARK.equals(theme)) {
            applyUiMode(Configuration.UI_MODE_NIGHT_YES);
        }
    }

    /**
     * Builds the themed context with the given night mode forced onto the
     * current configuration.
     *
     * @param uiMode int uiMode is either {@link Configuration#UI_MODE_NIGHT_YES} for dark theme
     *               or {@link Configuration#UI_MODE_NIGHT_NO} for light.
     */
    public final void applyUiMode(int uiMode) {
        // Works on a copy so the service's configuration is untouched, clearing only the night
        // bits and setting the requested ones.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | uiMode;
        configuration.uiMode = uiMode;
        themedContext = new ContextThemeWrapper(localizedContext(configuration), R.style.AppTheme);
    }

    /**
     * From API 17 a new context carries the configuration; earlier, the service's own resources
     * are updated in place and the service itself is returned.
     */
    public final Context localizedContext(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return createConfigurationContext(configuration);
        }
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        return this;
    }

    /**
     * Lets the activity recognise the stop request sent by the notification and the floating
     * widget.
     */
    public static boolean isStopIntent(Intent intent) {
        return intent != null && intent.getIntExtra(EXTRA_COMMAND, -1) == COMMAND_STOP;
    }

    /**
     * Runs on the main thread after showError: zeroes the level, reports the message, releases the
     * wake lock and refreshes the widget and notification, which is cancelled because state is
     * stopped.
     */
    private void showStoppedMessage(int textResId) {
        if (callback != null) {
            callback.onAmplitudeChanged(0);
            callback.onRecordingError(textResId);
        }
        releaseWakeLock();
        updateControls();
        updateNotification();
    }

    /**
     * Stopped cancels the notification and leaves foreground; otherwise the first update enters
     * foreground and later ones replace the notification in place.
     */
    public final void updateNotification() {
        Notification notification = buildNotification();
        if (isStopped()) {
            if (inForeground) {
                stopForeground(true);
                inForeground = false;
            }
            getNotificationManager().cancel(NOTIFICATION_ID);
        } else {
            if (inForeground) {
                getNotificationManager().notify(NOTIFICATION_ID, notification);
            } else {
                startForeground(NOTIFICATION_ID, notification);
                inForeground = true;
            }
        }
    }

    /**
     * Posted by beginRecording; the wake lock keeps the CPU awake while the worker records.
     */
    private void onRecordingStarted() {
        if (callback != null) {
            callback.onRecordingStarted();
        }

        acquireWakeLock();
        updateControls();
        updateNotification();
    }

    /**
     * Mirrors onRecordingStarted for a resume; a new wake lock is created because pausing released
     * the old one.
     */
    private void onRecordingResumed() {
        if (callback != null) {
            callback.onRecordingResumed();
        }

        acquireWakeLock();
        updateControls();
        updateNotification();
    }

    /**
     * Releases the wake lock because the loop only spins while paused and records nothing.
     */
    private void onRecordingPaused() {
        if (callback != null) {
            callback.onRecordingPaused();
        }

        releaseWakeLock();
        updateControls();
        updateNotification();
    }

    /**
     * Ends the recording and keeps the file, as a stop from the UI does.
     */
    private void onAutoStop() {
        setIdle(true);
    }

    /**
     * Reports whether the file was kept. A kept recording updates the notification, which is
     * cancelled now that state is stopped; otherwise it is removed directly.
     */
    private void onRecordingStopped() {
        if (callback != null) {
            callback.onAmplitudeChanged(0);
            callback.onRecordingFinished(saveOnStop);
        }
        releaseWakeLock();
        updateControls();

        if (saveOnStop) {
            updateNotification();
        } else {
            if (inForeground) {
                stopForeground(true);
                inForeground = false;
            }
            getNotificationManager().cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Muting requires the preference: current alarm and music volumes are saved, then set to zero.
     * Any other call restores saved volumes once and clears them, so extra restores do nothing.
     */
    public final void muteSystemStreams(boolean mute) {
        AudioManager audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        if (audioManager == null) {
            return;
        }
        if (Prefs.getBoolean(Prefs.PrefFiles.MUTE_DURING_RECORD, false) && mute) {
            savedVolumes.put(AudioManager.STREAM_ALARM, audioManager.getStreamVolume(
                    AudioManager.STREAM_ALARM));
            savedVolumes.put(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(
                    AudioManager.STREAM_MUSIC));
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else if (savedVolumes.size() != 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                    savedVolumes.get(AudioManager.STREAM_ALARM), 0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    savedVolumes.get(AudioManager.STREAM_MUSIC), 0);
            savedVolumes.clear();
        }
    }

}
