package callback;

import androidx.annotation.StringRes;

public interface RecorderCallback {

    void onServiceStateChanged();

    void onRecordingFinished(boolean saved);

    void onTimeUpdated(long time);

    void onRecordingStateUpdated();

    void onRecordingError(@StringRes int resId);

    void onAmplitudeChanged(float amplitude);

    void onRecordingReset();
}
