/*
 * Long press on a row that is identified by its file path.
 */
package listener;

import android.view.View;

public interface ItemLongClickListener {

    boolean onItemLongClick(View view, String path);
}
