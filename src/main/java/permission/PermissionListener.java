/*
 * Outcome of a permission check; both methods default to doing nothing.
 */
package permission;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public interface PermissionListener {

    default void onGranted() {
    }

    default void onDenied(@NonNull ArrayList<String> deniedPermissions) {
    }
}
