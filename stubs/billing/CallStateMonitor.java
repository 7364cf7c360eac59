// Stand-in for the maker's premium purchase check, not available; never purchased: reports
// onNotPurchased once after creation (posted, like a billing check) and on every purchase attempt.
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CallStateMonitor {

    public interface Callback {
        void onNotPurchased();

        void onPurchased();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable initialCheck = this::reportNotPurchased;
    private Callback callback;

    public CallStateMonitor(Activity activity, Callback callback) {
        this.callback = callback;
        handler.post(initialCheck);
    }

    /** There is nothing to buy here: answers onNotPurchased. */
    public void purchasePremium() {
        reportNotPurchased();
    }

    public void release() {
        handler.removeCallbacks(initialCheck);
        callback = null;
    }

    private void reportNotPurchased() {
        if (callback != null) {
            callback.onNotPurchased();
        }
    }
}
