// Stand-in for the maker's ad set-up, not available (ads are not rebuilt); reports ads as
// enabled and not removed, and loads nothing.
package ads;

import android.content.Context;

public final class AdsInitializer {

    private static AdsInitializer instance;

    private AdsInitializer() {
    }

    public static void init(Context context) {
        getInstance(context);
    }

    public static synchronized AdsInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new AdsInitializer();
        }
        return instance;
    }

    public static boolean isAdsRemoved(Context context) {
        return false;
    }

    public boolean isBannerEnabled() {
        return true;
    }

    public boolean isInterstitialEnabled() {
        return true;
    }

    public boolean isNativeEnabled() {
        return true;
    }
}
