/*
 * Builds a one-shot permission request for an activity: with creates the helper, setListener and
 * setPermissions fill it, and check runs it. Each check asks for one kind of grant only. The
 * write-settings screen comes first, then the overlay screen, then all other runtime permissions
 * in a single request. The contract's result is never read; deliver re-checks every permission, so
 * a check can report onDenied for permissions not yet asked. Each launch registers under a fresh
 * key and unregisters once answered.
 */
package permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks permissions and asks for the missing ones: runtime permissions through the activity's
 * permission request, WRITE_SETTINGS and SYSTEM_ALERT_WINDOW through their settings screens. The
 * listener then gets onGranted, or onDenied with the permissions still missing.
 */
public final class PermissionHelper {

    /**
     * Shared by all helpers, so every registration gets a key no other request uses.
     */
    private static final AtomicInteger nextKey = new AtomicInteger();

    public final ComponentActivity activity;
    public PermissionListener listener;
    /**
     * Empty by default, in which case check reports onGranted at once.
     */
    public String[] permissions = new String[0];

    private PermissionHelper(ComponentActivity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(ComponentActivity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper setListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionHelper setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * These two are granted through settings screens, not the runtime permission check, so they
     * have their own tests.
     */
    public static boolean isDenied(Context context, String permission) {
        if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
            return !Settings.System.canWrite(context);
        }
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return !Settings.canDrawOverlays(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public void check() {
        ArrayList<String> denied = getDenied();
        if (denied.isEmpty()) {
            // The listener is called without a null test, so setListener must come before check.
            listener.onGranted();
            return;
        }
        String key = "permission_helper_" + nextKey.incrementAndGet();
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        if (denied.contains(Manifest.permission.WRITE_SETTINGS)) {
            launch(key, new ActivityResultContracts.StartActivityForResult(),
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri));
        } else if (denied.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            launch(key, new ActivityResultContracts.StartActivityForResult(),
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri));
        } else {
            launch(key, new ActivityResultContracts.RequestMultiplePermissions(), denied.toArray(new String[0]));
        }
    }

    /**
     * Asks once through the activity's result registry; the answer, or a launch that fails, is
     * delivered from the permissions' state afterwards.
     */
    private <I, O> void launch(String key, ActivityResultContract<I, O> contract, I input) {
        // A one-element array lets the callback reach the launcher that register is still
        // returning.
        ActivityResultLauncher<I>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register(key, contract, result -> {
            // Unregisters first, so the key is freed before the listener runs.
            launcher[0].unregister();
            deliver();
        });
        try {
            launcher[0].launch(input);
        } catch (Exception e) {
            launcher[0].unregister();
            deliver();
        }
    }

    private ArrayList<String> getDenied() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (isDenied(activity, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void deliver() {
        ArrayList<String> denied = getDenied();
        if (denied.isEmpty()) {
            listener.onGranted();
        } else {
            listener.onDenied(denied);
        }
    }
}
