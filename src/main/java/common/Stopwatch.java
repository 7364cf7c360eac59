package common;

import android.os.SystemClock;

import util.AppUtils;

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
        return AppUtils.formatDuration((int) getElapsed());
    }
}
