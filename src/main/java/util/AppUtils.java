package util;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.TypedValue;
import android.view.WindowManager;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The current date and time in the given pattern, for example "HHmmss-MMddyy".
     */
    public static String formatCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * Duration in ms as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(int duration) {
        return formatDuration(duration, duration >= 3600000 ? 3 : 2);
    }

    /**
     * With 3 digits the hours are shown ("h:mm:ss"); otherwise "mm:ss".
     */
    public static String formatDuration(int duration, int digits) {
        return formatTime(duration, digits);
    }

    /**
     * Time in ms as "mm:ss", or "h:mm:ss" for format 3.
     */
    public static String formatTime(long time, int format) {
        long seconds = Math.max(0, time) / 1000;
        if (format == 3) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Accents are stripped, so "É" gives "E".
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Duration in ms from the media metadata, or 0 when the file can't be read.
     */
    public static int getDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static int getThemeColor(Context context) {
        return resolveColor(context, android.R.attr.colorAccent);
    }

    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    private static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
