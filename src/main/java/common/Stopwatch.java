package common;

import android.os.SystemClock;

import java.util.Locale;

/**
 * Measures elapsed time in milliseconds, leaving out the time spent paused.
 */
public class Stopwatch {

    public long startTime;
    public long pauseTime;
    public long pausedTotal;
    public boolean running;
    public boolean paused;

    /** starts counting from zero */
    public void start() {
        startTime = SystemClock.elapsedRealtime();
        pauseTime = 0;
        pausedTotal = 0;
        running = true;
        paused = false;
    }

    public void pause() {
        if (!running || paused) return;
        pauseTime = SystemClock.elapsedRealtime();
        paused = true;
    }

    public void resume() {
        if (!running || !paused) return;
        pausedTotal += SystemClock.elapsedRealtime() - pauseTime;
        pauseTime = 0;
        paused = false;
    }

    /** stops and goes back to zero */
    public void reset() {
        startTime = 0;
        pauseTime = 0;
        pausedTotal = 0;
        running = false;
        paused = false;
    }

    /** returns the elapsed time in ms, not counting paused time */
    public long getElapsed() {
        if (!running) return 0;
        long now = paused ? pauseTime : SystemClock.elapsedRealtime();
        return Math.max(0, now - startTime - pausedTotal);
    }

    /** elapsed time as "mm:ss", or "h:mm:ss" from one hour on */
    @Override
    public String toString() {
        long totalSeconds = getElapsed() / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
