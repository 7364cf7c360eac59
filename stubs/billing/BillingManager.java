// Stand-in for the maker's billing client, not available; never paid: every listener is told
// "not premium" straight away (on the main thread) so the action behind it runs.
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BillingManager {

    public interface BillingListener {
        void onPremiumChecked(boolean isPremiumUser);
    }

    private boolean connected;

    public BillingManager(Activity activity) {
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connected = true;
    }

    public void addListener(BillingListener listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onPremiumChecked(false);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.onPremiumChecked(false));
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
