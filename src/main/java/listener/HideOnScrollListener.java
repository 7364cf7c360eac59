package listener;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Hides a view while the list scrolls down and shows it again when it scrolls up.
 */
public abstract class HideOnScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) {
            onHide();
        } else if (dy < 0) {
            onShow();
        }
    }

    public abstract void onShow();

    public abstract void onHide();
}
