package com.a4u.recorder.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import listener.PlaybackListener;

import audio.MediaSessionHelper;

/**
 * Bound service that owns a single MediaPlayer. The playlist and its shuffled copy hold the same
 * paths, and index always refers to whichever list is active.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ALL = 1;
    public static final int REPEAT_ONE = 2;

    public final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms until removed from the handler, and keeps running even while no
     * listener is set.
     */
    public final Runnable progressTicker = new Runnable() {
        public void run() {
            if (listener != null) listener.onPositionUpdated();
            handler.postDelayed(this, 1000);
        }
    };
    public final ArrayList<String> playlist = new ArrayList<>();
    public final ArrayList<String> shuffledPlaylist = new ArrayList<>();

    public final IBinder binder = new LocalBinder();
    public MediaPlayer player;
    public int index;
    public boolean shuffled;
    public int repeatMode;
    public float speed = 1f;
    public float pitch = 1f;
    public PlaybackListener listener;
    public MediaSessionHelper sessionHelper;

    // region Player control
    public void play() {
        sessionHelper.requestAudioFocus();
        player.start();
        if (listener != null) {
            listener.onPlaybackStarted(player.getAudioSessionId(), true);
            // Removing before posting keeps at most one ticker queued, so progress updates never
            // double up.
            handler.removeCallbacks(progressTicker);
            handler.post(progressTicker);
        }
    }

    /**
     * Cycles NONE -> ALL -> ONE -> NONE. Any other value is left unchanged.
     */
    public void cycleRepeatMode() {
        switch (repeatMode) {
            case REPEAT_NONE: {
                setRepeatMode(REPEAT_ALL);
                break;
            }
            case REPEAT_ALL: {
                setRepeatMode(REPEAT_ONE);
                break;
            }
            case REPEAT_ONE: {
                setRepeatMode(REPEAT_NONE);
                break;
            }

        }

    }

    /** returns the current playlist in use */
    public ArrayList<String> getCurrentPlaylist() {
        return shuffled ? shuffledPlaylist : playlist;
    }

    /** returns the current track player current playback postion in ms */
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /** returns the current track path */
    public String getCurrentPath() {
        return getCurrentPlaylist().get(index);
    }

    /** returns the current track duration */
    public int getDuration() {
        return player.getDuration();
    }

    /**
     * returns the current track title
     */
    public String getCurrentTitle() {
        String path = getCurrentPath();
        // Title is the text between the last '/' and the last '.', e.g. "/music/a.mp3" gives "a". A
        // name without a dot of its own is the title as it is.
        if (TextUtils.isEmpty(path)) return "";
        int start = path.lastIndexOf("/") + 1;
        int end = path.lastIndexOf(".");
        return path.substring(start, end < start ? path.length() : end);
    }

    public int getIndex() {
        return index;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /** returns the current player state whether its playing or paused */
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /** returns the current shuffle state */
    public boolean isShuffled() {
        return shuffled;
    }

    public void next() {
        index++;
        // Wraps past the last track back to 0.
        if (index >= getCurrentPlaylist().size()) {
            index = 0;
        }
        loadCurrentTrack();
    }

    public void pause() {
        player.pause();
        if (listener != null) {
            handler.removeCallbacks(progressTicker);
            listener.onPlaybackPaused();
        }
    }

    /** loads the current track as specified in the index to the media player, if this is invoked when another track is already playing, the previous track will be cancelled */
    public void loadCurrentTrack() {
        // reset returns the player to idle so setDataSource is allowed. Playback starts later in
        // onPrepared. A failure is only logged, and index keeps the new value.
        player.reset();
        try {
            player.setDataSource(getCurrentPath());
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void previous() {
        index--;
        // Wraps before the first track to the last one.
        if (index < 0) {
            index = getCurrentPlaylist().size() - 1;
        }
        loadCurrentTrack();
    }

    /** sets a new listener, replacing any previous one */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /** repeatMode repeat mode, see {@link #REPEAT_NONE}, {@link #REPEAT_ALL}, {@link #REPEAT_ONE} */
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        if (listener != null) listener.onRepeatModeChanged();
    }

    /** @param shuffled set to true to enable shuffle mode, false to turn off */
    public void setShuffle(boolean shuffled) {
        // Read the path before flipping the flag, because getCurrentPath depends on the active
        // list. index is then remapped to that track's first occurrence in the other list.
        String currentPath = getCurrentPath();
        this.shuffled = shuffled;
        index = getCurrentPlaylist().indexOf(currentPath);

        if (listener != null) listener.onShuffleChanged();
    }

    /** @param path track file path in local storage */
    public void selectTrack(String path) {
        // Gives -1 when the path is not in the active list.
        index = getCurrentPlaylist().indexOf(path);
    }

    /** @param index index in the current playlist */
    public void setIndex(int index) {
        this.index = index;
    }

    /** @param speed the speed to be set for the player */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(this.speed));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** starts or stops the tick that calls the listener's progress callback every second */
    public void setProgressTracking(boolean enable) {
        handler.removeCallbacks(progressTicker);
        if (enable) handler.post(progressTicker);
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }

    /** toggles the current shuffle state */
    public void toggleShuffle() {
        setShuffle(!shuffled);
    }
    // endregion

    /** adds the tracks to the playlist and, in a shuffled order, to the shuffled playlist */
    public void addTracks(List<String> paths) {
        playlist.addAll(paths);
        // Only the new tracks are shuffled, so tracks added earlier keep their index.
        List<String> shuffledPaths = new ArrayList<>(paths);
        Collections.shuffle(shuffledPaths);
        shuffledPlaylist.addAll(shuffledPaths);
    }

    /** @param pitch the pitch to be set for the player */
    public void setPitch(float pitch) {
        this.pitch = pitch;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                player.setPlaybackParams(player.getPlaybackParams().setPitch(this.pitch));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // region Service Lifecycle
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        switch (repeatMode) {
            case REPEAT_NONE: {
                // Without repeat, playback stops only after the last track; otherwise it advances.
                if (index == getCurrentPlaylist().size() - 1) {
                    if (listener != null) {
                        handler.removeCallbacks(progressTicker);
                        listener.onPlaybackCompleted();
                    }
                } else {
                    mp.reset();
                    next();
                }
                break;
            }
            case REPEAT_ALL: {
                mp.reset();
                next();
                break;
            }
            case REPEAT_ONE: {
                // Starts the same track again from the beginning and reports it with true.
                play();
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        sessionHelper = new MediaSessionHelper(this, this, handler);
    }

    @Override
    public void onDestroy() {
        sessionHelper.abandonAudioFocus();
        handler.removeCallbacks(progressTicker);
        if (listener != null) {
            listener.onPlaybackCompleted();
        }
        // Passing true also removes the notification.
        stopForeground(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        // Returning false makes MediaPlayer call onCompletion afterwards, so the repeat-mode
        // handling runs after an error too. Repeating one track would start the reset player and
        // fail again, so that mode ends playback here instead.
        if (repeatMode != REPEAT_ONE) return false;
        if (listener != null) {
            handler.removeCallbacks(progressTicker);
            listener.onPlaybackCompleted();
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        sessionHelper.requestAudioFocus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Stored speed and pitch are applied to each newly prepared track. Nothing is
                // applied below API 23.
                mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed).setPitch(pitch));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mp.start();
        if (listener != null) {
            listener.onPlaybackStarted(mp.getAudioSessionId(), false);
            handler.removeCallbacks(progressTicker);
            handler.post(progressTicker);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After release the player cannot be reused. Returning false means onRebind will not be
        // called.
        player.stop();
        player.release();
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus-loss codes are negative and gains are positive. Any loss pauses, and regaining
        // focus does not resume.
        if (focusChange <= 0) {
            //LOSS -> PAUSE
            if (isPlaying()) {
                pause();
            }
        }
    }
    // endregion

    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
