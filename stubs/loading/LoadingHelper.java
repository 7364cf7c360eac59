// Stand-in for the maker's ad-loading overlay, not available (ads are not rebuilt); shows
// nothing, so isShowing() is always false.
package loading;

import android.content.Context;

public class LoadingHelper {

    public LoadingHelper(Context context) {
    }

    public void setCancelable(boolean cancelable) {
    }

    public void setColor(int colorRes) {
    }

    public boolean isShowing() {
        return false;
    }

    public void destroy() {
    }
}
