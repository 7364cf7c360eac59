package volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.widget.SeekBar;

/**
 * Binds a seek bar to the music stream volume. Moving the bar sets the volume, and volume changes
 * made elsewhere (hardware keys, other apps) move the bar.
 */
public class VolumeController implements SeekBar.OnSeekBarChangeListener {

    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    public final SeekBar seekBar;
    public final Context context;
    public final AudioManager audioManager;
    public boolean started;

    public final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateProgress();
        }
    };

    public VolumeController(SeekBar seekBar) {
        this.seekBar = seekBar;
        this.context = seekBar.getContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** sets the bar from the current volume and starts following changes in both directions */
    public void start() {
        if (started) return;
        started = true;
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        updateProgress();
        seekBar.setOnSeekBarChangeListener(this);

        IntentFilter filter = new IntentFilter(VOLUME_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(volumeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(volumeReceiver, filter);
        }
    }

    /** stops following volume changes */
    public void stop() {
        if (!started) return;
        started = false;
        seekBar.setOnSeekBarChangeListener(null);
        try {
            context.unregisterReceiver(volumeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public final void updateProgress() {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (seekBar.getProgress() != volume) {
            seekBar.setProgress(volume);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves change the volume; progress set from a volume change is not sent back.
        if (fromUser) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
