/*
 * Plays a list of recordings through a bound PlayerService and mirrors its state in the controls.
 * onCreate wires the views and starts the volume controller, then checks RECORD_AUDIO; both
 * onGranted and onDenied bind the service. onServiceConnected reads the intent extras, builds the
 * list adapter, and hands the tracks, shuffle flag and start index to the service before loading
 * the first track. The service then reports back through the PlaybackListener callbacks, which
 * refresh the seek bar, times, title and button states. Every handler reads the shared
 * playerService field and does nothing while it is null, and onDestroy unbinds and stops the
 * service.
 */
package com.a4u.recorder.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import permission.PermissionHelper;
import permission.PermissionListener;

import com.a4u.recorder.R;
import com.a4u.recorder.provider.WtfFileProvider;
import com.a4u.recorder.service.PlayerService;
import com.a4u.recorder.widget.CircleBarVisualizer;
import com.a4u.recorder.widget.PlayingListAdapter;
import com.a4u.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import listener.ItemClickListener;
import listener.ItemLongClickListener;
import listener.PlaybackListener;

import rate.RateDialog;

import util.AppUtils;

import volume.VolumeController;

/**
 * Acts as its own service connection, playback listener, list click handler, main seek bar
 * listener and permission listener, so all those callbacks share the fields below.
 */
public class RecordingsPlayer extends BaseActivity implements ServiceConnection,
        PlaybackListener, ItemClickListener, ItemLongClickListener,
        SeekBar.OnSeekBarChangeListener,
        PermissionListener {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy; while it is
     * null, the control handlers do nothing.
     */
    public PlayerService playerService;
    /**
     * Holds bindService's return value from onGranted or onDenied, and onDestroy unbinds only when
     * it is true.
     */
    public boolean serviceBound;
    public SlidingUpPanelLayout slidingLayout;
    public VolumeController volumeController;
    /**
     * Created in onServiceConnected, so it stays null until the first connection.
     */
    public PlayingListAdapter adapter;
    public CircleBarVisualizer visualizer;
    public RecyclerView recordingsView;
    public TextView recordingName;
    public SeekBar seekBar;
    public TextView currentTimeText;
    public TextView durationText;
    public FloatingActionButton prevButton;
    public FloatingActionButton playPauseButton;
    public ImageButton repeatButton;
    public ImageButton shuffleButton;
    public FloatingActionButton nextButton;

    /**
     * A tap on the faded area collapses the panel.
     */
    private void onPanelFadeClicked(View view) {
        slidingLayout.setPanelState(SlidingUpPanelLayout.COLLAPSED);
    }

    private void onRepeatClicked(View view){
        if (playerService != null)
            playerService.cycleRepeatMode();
    }

    private void onShuffleClicked(View view) {
        if (playerService != null)
            playerService.toggleShuffle();
    }

    private void onPlayPauseClicked(View view){
        if (playerService != null) {
            if (playerService.isPlaying())
                playerService.pause();
            else
                playerService.play();
        }
    }

    private void onNextClicked(View view){
        if (playerService != null)
            playerService.next();
    }

    /**
     * Jumps 5000 ms forward from the current position. The target is not clamped here, so bounding
     * is left to seekTo. Returning true consumes the long press, so releasing the button does not
     * also run onNextClicked.
     */
    private boolean onNextLongClicked(View view){
        if (playerService != null)
            playerService.seekTo(playerService.getCurrentPosition() + 5000);
        return true;
    }

    private void onPrevClicked(View view){
        if (playerService != null)
            playerService.previous();
    }

    /**
     * Mirror of the forward jump. Near the start the target can be negative, for example 3000 -
     * 5000 = -2000.
     */
    private boolean onPrevLongClicked(View view){
        if (playerService != null)
            playerService.seekTo(playerService.getCurrentPosition() - 5000);
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before any findViewById call below, or each lookup returns
        // null.
        setContentView(R.layout.activity_recordings_player);


        slidingLayout = findViewById(R.id.sliding_layout);
        visualizer = findViewById(R.id.circle_bar_visualizer);
        recordingsView = findViewById(R.id.recordings_list);
        recordingName = findViewById(R.id.recording_name);
        seekBar = findViewById(R.id.seek_bar);
        currentTimeText = findViewById(R.id.current_time);
        durationText = findViewById(R.id.duration_time);
        playPauseButton = findViewById(R.id.btn_play_pause);
        nextButton = findViewById(R.id.btn_next);
        prevButton = findViewById(R.id.btn_prev);
        repeatButton = findViewById(R.id.repeat_icon);
        shuffleButton = findViewById(R.id.shuffle_icon);
        View settingsViews = findViewById(R.id.group_effects);
        SeekBar volumeSeekBar = findViewById(R.id.volume_seek_bar);

        slidingLayout.setFadeOnClickListener(this::onPanelFadeClicked);
        repeatButton.setOnClickListener(this::onRepeatClicked);
        shuffleButton.setOnClickListener(this::onShuffleClicked);

        // Only on API 23 and above is the effects group made visible and its speed and pitch bars
        // wired up. Below that, both bars keep no listener.
        if(Build.VERSION.SDK_INT >= 23){
            settingsViews.setVisibility(View.VISIBLE);

            TextView speedValueView = findViewById(R.id.tv_speed_value);
            SeekBar speedSeekBar = findViewById(R.id.speed_seek_bar);
            // Progress p maps to (p + 5) / 10, so 0 gives 0.5, 5 gives 1.0 and 15 gives 2.0. The
            // value never reaches zero.
            speedValueView.setText(String.valueOf((speedSeekBar.getProgress() + 5) / 10f));
            speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label follows only user drags. The service is told once per gesture, in
                    // onStopTrackingTouch, rather than at every step.
                    if(fromUser)
                        speedValueView.setText(String.valueOf((progress + 5) / 10f));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Goes through the static accessor, which reads the field at the moment the
                    // drag ends. A service bound after this listener was made is therefore seen,
                    // and a drag before binding is ignored.
                    if(getPlayerService(RecordingsPlayer.this) != null)
                        getPlayerService(RecordingsPlayer.this).setSpeed((seekBar.getProgress() + 5) / 10f);
                }
            });

            TextView pitchValueView = findViewById(R.id.tv_pitch_value);
            SeekBar pitchSeekBar = findViewById(R.id.pitch_seek_bar);
            pitchValueView.setText(String.valueOf((pitchSeekBar.getProgress() + 5) / 10f));
            pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser)
                        pitchValueView.setText(String.valueOf((progress + 5) / 10f));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Same mapping as speed: a pitch bar left at progress 5 sends 1.0.
                    if(getPlayerService(RecordingsPlayer.this) != null)
                        getPlayerService(RecordingsPlayer.this).setPitch((seekBar.getProgress() + 5) / 10f);
                }
            });
        }

        playPauseButton.setOnClickListener(this::onPlayPauseClicked);
        nextButton.setOnClickListener(this::onNextClicked);
        nextButton.setOnLongClickListener(this::onNextLongClicked);
        prevButton.setOnClickListener(this::onPrevClicked);
        prevButton.setOnLongClickListener(this::onPrevLongClicked);

        // Stopped in onDestroy, so each start here is matched there.
        volumeController = new VolumeController(volumeSeekBar);
        volumeController.start();

        // Whether the permission is granted or denied, binding follows, because onGranted and
        // onDenied make the same bindService call.
        PermissionHelper.with(this).setListener(this).setPermissions(Manifest.permission.RECORD_AUDIO).check();
    }

    /**
     * Returns the field's current value rather than a captured copy. This is what lets the
     * anonymous seek bar listeners see connections and disconnections.
     */
    public static PlayerService getPlayerService(RecordingsPlayer activity){
        return activity.playerService;
    }

    // longer time format for recordings of an hour or more
    public final int getTimeFormat(){
        // Code 1 when unbound, 3 when the duration is at least 3600000 ms, else 2. For example,
        // 3599999 gives 2 and 3600000 gives 3. formatTime decides what each code looks like.
        return playerService == null ? 1 :
                (playerService.getDuration() >= 3600000 ? 3 : 2);
    }

    @Override
    public void onPlaybackStarted(int audioSessionId, boolean play) {
        if(playerService == null)
            return;
        visualizer.setAudioSessionId(audioSessionId);
        if (adapter != null) {
            adapter.setCurrentPosition(playerService.getIndex());
            adapter.setPlaying(true);
        }
        recordingsView.scrollToPosition(playerService.getIndex());
        // Making the maximum the duration in ms means seek bar progress equals a playback
        // position, which onStopTrackingTouch passes straight to seekTo.
        seekBar.setMax(playerService.getDuration());
        playPauseButton.setImageResource(R.drawable.ic_menu_pause);
        playPauseButton.setContentDescription(getString(R.string.pause));
        recordingName.setText(playerService.getCurrentTitle());
        durationText.setText(AppUtils.formatTime(playerService.getDuration(), getTimeFormat()));
    }

    @Override
    public void onPositionUpdated() {
        if(playerService == null)
            return;
        // Moving the bar here also fires onProgressChanged with fromUser false when the value
        // changes, which writes the same time text.
        seekBar.setProgress(playerService.getCurrentPosition());
        currentTimeText.setText(AppUtils.formatTime(playerService.getCurrentPosition(), getTimeFormat()));
    }


    private void requestWriteSettings() {
        PermissionDialog.startWithGuide(this, R.string.write_settings_guide);
    }

    /**
     * Returns true for the three handled item ids and false for any other, leaving those to the
     * menu's default handling. The play item selects the path before loading it, the same order as
     * onItemClick.
     */
    private boolean onPopupItemClicked(String path, MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_play:
                if (playerService != null) {
                    playerService.selectTrack(path);
                    playerService.loadCurrentTrack();
                }
                return true;
            case R.id.action_share:
                WtfFileProvider.share(RecordingsPlayer.this, path);
                return true;
            case R.id.action_set_as_ringtone:
                // The listener overrides only onGranted. A failure while setting the ringtone is
                // caught and shown as the generic error message instead of propagating.
                PermissionHelper.with(this).setPermissions(Manifest.permission.WRITE_SETTINGS).setListener(new PermissionListener() {
                    @Override
                    public void onGranted() {
                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(RecordingsPlayer.this,
                                    RingtoneManager.TYPE_RINGTONE, WtfFileProvider.getUri(RecordingsPlayer.this, path));
                            showMessage(R.string.msg_change_ringtone_successful);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage(R.string.error);
                        }
                    }
                }).check();
                // Checked right after check(). If the permission is denied at that point, the
                // guide is posted on the panel view and opens 1000 ms later on the UI thread.
                if (PermissionHelper.isDenied(this, Manifest.permission.WRITE_SETTINGS)) {
                    // show the guide after a short delay
                    slidingLayout.postDelayed(this::requestWriteSettings, 1000L);
                }
                return true;
        }
        return false;
    }

    public final void showRecordingMenu(View v, final String path) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.inflate(R.menu.recording_popup_menu);
        //force show icons
        try {
            // Scans PopupMenu's declared fields for one named mPopup and calls
            // setForceShowIcon(true) on its value by reflection. If the field or method is not
            // found, or the call throws, the error is printed and the menu opens without forced
            // icons.
            Field[] fields = PopupMenu.class.getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // These three items are hidden on this screen. The path is captured by the lambda, so the
        // chosen action applies to the recording whose menu was opened.
        popup.getMenu().findItem(R.id.action_delete).setVisible(false);
        popup.getMenu().findItem(R.id.action_rename).setVisible(false);
        popup.getMenu().findItem(R.id.action_trim).setVisible(false);
        popup.setOnMenuItemClickListener(item -> onPopupItemClicked(path, item));
        popup.show();
    }

    @Override
    public void onPlaybackCompleted() {
        adapter.setPlaying(false);
        currentTimeText.setText(durationText.getText());
        seekBar.setProgress(seekBar.getMax());
        playPauseButton.setImageResource(R.drawable.ic_play_button);
        playPauseButton.setContentDescription(getString(R.string.play));
    }

    @Override
    public void onPlaybackPaused() {
        adapter.setPlaying(false);
        playPauseButton.setImageResource(R.drawable.ic_play_button);
        playPauseButton.setContentDescription(getString(R.string.play));
    }

    @Override
    public void onGranted() {
        // BIND_AUTO_CREATE creates the service if it is not already running.
        serviceBound = bindService(new Intent(RecordingsPlayer.this, PlayerService.class), RecordingsPlayer.this, BIND_AUTO_CREATE);
    }

    @Override
    public void onShuffleChanged() {
        if(playerService == null)
            return;
        // Full opacity means shuffle is on. The content description names what the next tap does.
        if(playerService.isShuffled()) {
            shuffleButton.setAlpha(1f);
            shuffleButton.setContentDescription(getString(R.string.stopping_shuffle));
        }else{
            shuffleButton.setAlpha(.3f);
            shuffleButton.setContentDescription(getString(R.string.shuffle));
        }
        // The list is reloaded from the service because shuffling changes the order, and the
        // current index is highlighted and scrolled to within that new order.
        adapter.setItems(playerService.getCurrentPlaylist());
        adapter.setCurrentPosition(playerService.getIndex());
        recordingsView.scrollToPosition(playerService.getIndex());
    }

    @Override
    public void onDenied(@NonNull ArrayList<String> deniedPermissions) {
        // Binds exactly as onGranted does, so playback still starts after RECORD_AUDIO is refused.
        serviceBound = bindService(new Intent(this, PlayerService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Local helpers are released first, then the binding. stopService follows even when no
        // binding was made; stopping a service that is not running has no effect.
        volumeController.stop();
        visualizer.release();
        // Unbind only if a binding was made, since unbinding an unbound connection throws. The
        // binding stands before its connection arrives and after a disconnect.
        if(serviceBound) {
            unbindService(this);
            playerService = null;
        }
        stopService(new Intent(RecordingsPlayer.this, PlayerService.class));
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for setProgress calls alike, so the time label follows the thumb
        // while it is dragged.
        currentTimeText.setText(AppUtils.formatTime(progress, getTimeFormat()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Progress tracking is paused for the length of the drag, and the stop handler seeks
        // before turning it back on.
        if(playerService != null)
            playerService.setProgressTracking(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(playerService != null){
            playerService.seekTo(seekBar.getProgress());
            playerService.setProgressTracking(true);
        }
    }

    @Override
    public void onRepeatModeChanged() {
        if(playerService == null)
            return;
        // Repeat-all and repeat-one show at full opacity with their own icons. Any other value dims the repeat
        // icon to 30%.
        switch(playerService.getRepeatMode()){
            case PlayerService.REPEAT_ALL:
                repeatButton.setImageResource(R.drawable.ic_menu_repeat);
                repeatButton.setAlpha(1f);
                repeatButton.setContentDescription(getString(R.string.repeat_once));
                break;
            case PlayerService.REPEAT_ONE:
                repeatButton.setImageResource(R.drawable.ic_menu_repeat_one);
                repeatButton.setAlpha(1f);
                repeatButton.setContentDescription(getString(R.string.no_repeat));
                break;
            default:
                repeatButton.setImageResource(R.drawable.ic_menu_repeat);
                repeatButton.setAlpha(.3f);
                repeatButton.setContentDescription(getString(R.string.repeat_all));
                break;
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Casting to LocalBinder assumes the binder comes from PlayerService in this process.
        playerService = ((PlayerService.LocalBinder)iBinder).getService();

        // The intent must carry extra_recordings. Arrays.asList on a null array throws
        // NullPointerException.
        List<String> list = Arrays.asList(getIntent().getStringArrayExtra("extra_recordings"));

        boolean isShuffled = getIntent().getBooleanExtra("extra_shuffle", false);
        // When shuffled, playback starts at index 0. Otherwise it starts at the given path's
        // position, so for list [a, b, c] and path b the index is 1. A path missing from the list
        // gives -1.
        int currentItemIndex = isShuffled ? 0
                : list.indexOf(getIntent().getStringExtra("extra_recording_path"));

        adapter = new PlayingListAdapter(this, list,
                currentItemIndex);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        recordingsView.setAdapter(adapter);
        recordingsView.setHasFixedSize(true);
        recordingsView.scrollToPosition(currentItemIndex);

        // The listener is registered before the tracks, shuffle flag and index are set, so any
        // callback these calls trigger reaches this activity.
        playerService.setListener(this);
        playerService.addTracks(list);
        playerService.setShuffle(isShuffled);
        playerService.setIndex(currentItemIndex);
        // The main seek bar gets its listener only once a service exists to seek.
        seekBar.setOnSeekBarChangeListener(this);
        if(playerService != null)
            playerService.loadCurrentTrack();
        // Undone by onServiceDisconnected, so the controls are enabled only while a service is
        // connected.
        setControlsEnabled(true);
    }

    /**
     * Covers the transport buttons, repeat, shuffle and the main seek bar. The speed, pitch and
     * volume bars are left as they are.
     */
    public final void setControlsEnabled(boolean active){
        playPauseButton.setEnabled(active);
        nextButton.setEnabled(active);
        prevButton.setEnabled(active);
        repeatButton.setEnabled(active);
        shuffleButton.setEnabled(active);
        seekBar.setEnabled(active);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Every handler checks playerService for null, so clearing it turns them into no-ops. The
        // controls are also disabled so they look inactive.
        playerService = null;
        setControlsEnabled(false);
    }

    @Override
    public void onItemPlayClick(View view, String value) {
        // The item's play button behaves exactly like tapping the item.
        onItemClick(view, value);
    }

    @Override
    public void onItemClick(View view, String value) {
        // Selecting must come before loading, since loadCurrentTrack plays whatever the service
        // currently has selected.
        if (playerService != null) {
            playerService.selectTrack(value);
            playerService.loadCurrentTrack();
        }
    }

    @Override
    public boolean onItemLongClick(View view, String value) {
        // A long press and the item's menu button open the same popup. Returning true consumes the
        // long press.
        showRecordingMenu(view, value);
        return true;
    }

    @Override
    public void onItemMenuClick(View view, String path) {
        showRecordingMenu(view, path);
    }

    @Override
    public void onBackPressed() {
        // The first back press collapses the panel, as the fade click does. After that, a shown rate
        // dialog consumes the press, and only otherwise does the activity close.
        if(slidingLayout.getPanelState() != SlidingUpPanelLayout.COLLAPSED)
            slidingLayout.setPanelState(SlidingUpPanelLayout.COLLAPSED);
        else if(!showRateDialog())
            super.onBackPressed();
    }

    public final boolean showRateDialog(){
        // Returns the result of show(), which onBackPressed treats as having consumed the back
        // press.
        return new RateDialog(this)
                .setPrefKey("show_rate")
                .setColor(-278483)
                .show();
    }
}
