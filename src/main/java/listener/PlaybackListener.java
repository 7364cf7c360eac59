/*
 * Playback events: the start with its audio session, position ticks, completion, pause and mode
 * changes.
 */
package listener;

public interface PlaybackListener {

    void onPlaybackStarted(int audioSessionId, boolean play);

    void onPositionUpdated();

    void onPlaybackCompleted();

    void onPlaybackPaused();

    void onShuffleChanged();

    void onRepeatModeChanged();
}
