package listener;

import android.view.View;

/**
 * Clicks on a row of the recordings list or of the player's queue. The icon click selects a
 * recording in the list and plays it in the queue.
 */
public interface ItemClickListener {

    void onItemClick(View view, String path);

    void onItemMenuClick(View view, String path);

    default void onItemSelectClick(View view, String path) {
    }

    default void onItemPlayClick(View view, String path) {
    }
}
