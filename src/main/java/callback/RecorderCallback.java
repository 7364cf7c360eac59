/*
 * Callbacks a recorder fires as recording starts, pauses, resumes, finishes or fails, plus
 * elapsed-time and amplitude updates.
 */
package callback;

import androidx.annotation.StringRes;

public interface RecorderCallback {

    void onRecordingResumed();

    void onRecordingFinished(boolean saved);

    void onTimeUpdated(long time);

    void onRecordingPaused();

    void onRecordingError(@StringRes int resId);

    void onAmplitudeChanged(float amplitude);

    void onRecordingStarted();
}
