// Stand-in for the maker's banner ad view, not available (ads are not rebuilt); an empty view
// that stays GONE whatever it is told.
package com.a4u.firebase.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BannerAds extends View {

    public BannerAds(Context context) {
        this(context, null);
    }

    public BannerAds(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setShowAds(boolean show) {
        // no ads: stays hidden
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
