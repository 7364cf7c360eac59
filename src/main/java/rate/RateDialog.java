package rate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import prefs.Prefs;

/**
 * Asks the user to rate the app while the preference key is true (the default). Any answer
 * clears the key, so the prompt is shown at most once.
 */
public class RateDialog {

    public final Activity activity;
    public String prefKey = "show_rate";
    /** button text color; 0 keeps the theme color */
    public int color;

    public RateDialog(Activity activity) {
        this.activity = activity;
    }

    public RateDialog setPrefKey(String prefKey) {
        this.prefKey = prefKey;
        return this;
    }

    /** @param color a color int (not a resource id) for the dialog buttons */
    public RateDialog setColor(int color) {
        this.color = color;
        return this;
    }

    /** shows the prompt and returns true, or returns false when it was already answered */
    public boolean show() {
        if (!Prefs.getBoolean(prefKey, true)) {
            return false;
        }

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", (d, which) -> {
                    Prefs.putBoolean(prefKey, false);
                    rateApp();
                })
                .setNegativeButton("Later", (d, which) -> Prefs.putBoolean(prefKey, false))
                // Dismissing with back or an outside tap counts as "Later", so the prompt does
                // not come back on every back press.
                .setOnCancelListener(d -> Prefs.putBoolean(prefKey, false))
                .show();

        if (color != 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        }
        return true;
    }

    /** opens the store page, falling back to the web page when the store app is missing */
    public final void rateApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))
                    .setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
