/*
 * Shows the list of recordings that RecordingListAdapter loads from files, with a progress
 * indicator during each load, an empty-state text when nothing is found, and a floating button
 * that sends every recording to RecordingsPlayer in shuffle mode. Reloads all go through
 * adapter.loadFiles, store the task in loadTask, and route onLoadStart/onLoadComplete back to this
 * activity; some reload callbacks then scroll to a given recording. The actionMode field decides
 * what clicks do: while it is null, taps play a recording and the item menu button opens a popup
 * of single-file actions. While it is set, clicks toggle selection for sharing or deleting many
 * files at once. The sort dialog writes the chosen key and its direction to Prefs and then reloads
 * the list.
 */
package com.a4u.recorder.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.a4u.recorder.R;
import com.a4u.recorder.provider.WtfFileProvider;
import com.a4u.recorder.widget.RecordingListAdapter;
import com.a4u.recorder.widget.RenameDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import permission.PermissionHelper;
import permission.PermissionListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import listener.HideOnScrollListener;
import listener.ItemClickListener;
import listener.ItemLongClickListener;
import listener.LoadCallback;

import prefs.Prefs;

public class RecordingsList extends BaseActivity implements LoadCallback, ActionMode.Callback,
        ItemClickListener, ItemLongClickListener {
    /**
     * Holds the load in progress. Every reload overwrites it, onLoadComplete clears it, and
     * onDestroy cancels it if it is still set.
     */
    public AsyncTask loadTask;
    public RecordingListAdapter adapter;
    /**
     * Non-null only while selection mode is active. The click handlers test it to choose between
     * toggling selection and the normal action, and onDestroyActionMode resets it.
     */
    public ActionMode actionMode;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use of it checks for null
     * first.
     */
    public MenuItem sortItem;
    public CircularProgressIndicator progressBar;
    public TextView emptyText;
    public RecyclerView recordingsView;
    public FloatingActionButton fab;

    /**
     * Hides the fab while scrolling and shows it again. It is detached while action mode is
     * active, so scrolling cannot bring the fab back during selection.
     */
    public final HideOnScrollListener scrollListener = new HideOnScrollListener() {
        @Override
        public void onShow() {
            fab.show();
        }

        @Override
        public void onHide() {
            fab.hide();
        }
    };

    /**
     * The dialog arguments are not used. updateEmptyState runs afterwards so that deleting the
     * last recording switches the screen to the empty text.
     */
    private void deleteRecordingConfirmed(String path, DialogInterface dialog, int which) {
        deleteRecording(path);
        updateEmptyState();
        showMessage(R.string.msg_recording_deleted);
    }

    /**
     * The empty state is not updated here directly: finishing the action mode leads to
     * onDestroyActionMode, which calls updateEmptyState. The plural message is chosen only when
     * more than one path was passed.
     */
    private void deleteRecordingsConfirmed(List<String> paths, DialogInterface d, int w) {
        for (String p : paths) {
            deleteRecording(p);
        }
        if (actionMode != null) {
            actionMode.finish();
        }
        showMessage(paths.size() > 1 ? R.string.msg_recordings_deleted : R.string.msg_recording_deleted);
    }

    /**
     * The boolean parameter is ignored; the whole current list is sent together with the shuffle
     * flag.
     */
    private void playShuffled(boolean purchased) {
        Intent intent = new Intent(this, RecordingsPlayer.class);
        intent.putExtra("extra_shuffle", true);
        intent.putExtra("extra_recordings", adapter.getRecordingsArray());
        startActivity(intent);
    }

    /**
     * Does nothing while the list is empty, so the player never receives an empty array from this
     * button.
     */
    private void onPlayAllClick(View v) {
        if (!adapter.isWithoutRecordings()) {
            addPurchaseListener(this::playShuffled);
        }
    }

    private void playRecordingFromClick(String path, boolean purchased) {
        openPlayer(path);
    }

    /**
     * Reloads the list and, once loading ends, scrolls to the given path. positionOf returns a
     * negative value when the path is not in the reloaded list, and then no scroll happens. It is
     * handed to the trim dialog as its callback.
     */
    private void scrollToRecording(String path) {
        loadTask = adapter.loadFiles(new LoadCallback() {
            @Override
            public void onLoadStart() {
                RecordingsList.this.onLoadStart();
            }

            @Override
            public void onLoadComplete() {
                RecordingsList.this.onLoadComplete();
                int position = adapter.positionOf(path);
                if (position >= 0) {
                    recordingsView.scrollToPosition(position);
                }
            }
        });
    }

    private void showWriteSettingsGuide() {
        PermissionDialog.startWithGuide(this, R.string.write_settings_guide);
    }

    /**
     * Handles a popup choice for a single recording. It returns true for the six handled ids and
     * false for any other id, which leaves that item unhandled.
     */
    private boolean onRecordingMenuItem(String path, int duration, MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_delete:
                confirmDelete(path);
                return true;
            case R.id.action_play:
                addPurchaseListener((shuffle) -> playRecordingItem(path, shuffle));
                return true;
            case R.id.action_rename:
                showRenameDialog(path);
                return true;
            case R.id.action_set_as_ringtone:
                // Requests WRITE_SETTINGS. Once it is granted, the file's Uri from WtfFileProvider
                // becomes the default ringtone. Any exception is printed and reported with the
                // generic error message instead of the success snackbar.
                PermissionHelper.with(this).setPermissions(Manifest.permission.WRITE_SETTINGS)
                        .setListener(new PermissionListener() {
                            @Override
                            public void onGranted() {
                                try {
                                    Uri newUri = WtfFileProvider.getUri(RecordingsList.this, path);
                                    RingtoneManager.setActualDefaultRingtoneUri(RecordingsList.this,
                                            RingtoneManager.TYPE_RINGTONE, newUri);
                                    Snackbar.make(fab, R.string.msg_change_ringtone_successful,
                                            Snackbar.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showMessage(R.string.error);
                                }
                            }
                        }).check();
                // Runs right after check(), whatever the listener later reports. If the permission
                // is already denied, the guide opens one second later, posted through the recycler
                // view.
                if (PermissionHelper.isDenied(this, Manifest.permission.WRITE_SETTINGS)) {
                    recordingsView.postDelayed(this::showWriteSettingsGuide, 1000);
                }
                return true;
            case R.id.action_share:
                WtfFileProvider.share(this, path);
                return true;
            case R.id.action_trim:
                // This case is reachable only when onItemMenuClick kept the trim item, that is,
                // for durations above 3000.
                showTrimDialog(path, duration, this::scrollToRecording);
                return true;
            default:
                return false;
        }
    }

    private void playRecordingItem(String path, boolean purchased) {
        openPlayer(path);
    }

    /**
     * The list is reloaded and scrolled to the new path, and the media scan runs, only when
     * renameTo succeeds. On failure nothing happens and no message is shown. The old path argument
     * is not used.
     */
    private void renameRecording(File file, String path, String newPath) {
        File fixedFile = new File(newPath);
        if (file.renameTo(fixedFile)) {
            loadTask = adapter.loadFiles(new LoadCallback() {
                @Override
                public void onLoadStart() {
                    RecordingsList.this.onLoadStart();
                }

                @Override
                public void onLoadComplete() {
                    RecordingsList.this.onLoadComplete();
                    int position = adapter.positionOf(newPath);
                    if (position >= 0) {
                        recordingsView.scrollToPosition(position);
                    }
                }
            });
            MediaScannerConnection.scanFile(this, new String[]{fixedFile.getPath()},
                    null, null);
            showMessage(R.string.msg_recording_renamed);
        }
    }

    /**
     * A selected button means ascending order. The content description is updated after the toggle
     * so that it matches the new state.
     */
    private void toggleSortOrder(View v) {
        v.setSelected(!v.isSelected());
        v.setContentDescription(getString(v.isSelected() ? R.string.ascending : R.string.descending));
    }

    /**
     * Each of these four helpers checks one option and unchecks the other three, so exactly one
     * sort key stays checked. The view argument is not used.
     */
    public static void checkSortByDate(RadioButton sortByDate, RadioButton sortByName, RadioButton sortByDuration,
                                 RadioButton sortByType, View view){
        sortByDate.setChecked(true);
        sortByName.setChecked(false);
        sortByDuration.setChecked(false);
        sortByType.setChecked(false);
    }

    public static void checkSortByName(RadioButton sortByDate, RadioButton sortByName, RadioButton sortByDuration,
                                 RadioButton sortByType, View view){
        sortByDate.setChecked(false);
        sortByName.setChecked(true);
        sortByDuration.setChecked(false);
        sortByType.setChecked(false);
    }

    public static void checkSortByDuration(RadioButton sortByDate, RadioButton sortByName, RadioButton sortByDuration,
                                     RadioButton sortByType, View view){
        sortByDate.setChecked(false);
        sortByName.setChecked(false);
        sortByDuration.setChecked(true);
        sortByType.setChecked(false);
    }

    public static void checkSortByType(RadioButton sortByDate, RadioButton sortByName, RadioButton sortByDuration,
                                 RadioButton sortByType, View view){
        sortByDate.setChecked(false);
        sortByName.setChecked(false);
        sortByDuration.setChecked(false);
        sortByType.setChecked(true);
    }

    /**
     * Maps the checked radio button to a sort code: date 0, name 1, duration 2, and type 3 when
     * none of the first three is checked. Only the direction for that key is saved, and the others
     * keep their stored values. For example, with name checked and its order button not selected,
     * KEY_SORT_BY becomes 1 and KEY_NAME_ORDER becomes 1.
     */
    private void applySortOrder(RadioButton sortByDate, ImageButton dateOrder, RadioButton sortByName,
                                ImageButton nameOrder, RadioButton sortByDuration, ImageButton durationOrder,
                                ImageButton typeOrder, DialogInterface dialog, int which) {
        // Sort order: 0 when the order button is selected (ascending), 1 otherwise
        int sortOrder, sortBy;
        String sortOrderKey;
        if (sortByDate.isChecked()) {
            sortBy = 0;
            sortOrderKey = Prefs.PrefFiles.KEY_DATE_ORDER;
            sortOrder = dateOrder.isSelected() ? 0 : 1;
        } else if (sortByName.isChecked()) {
            sortBy = 1;
            sortOrderKey = Prefs.PrefFiles.KEY_NAME_ORDER;
            sortOrder = nameOrder.isSelected() ? 0 : 1;
        } else if(sortByDuration.isChecked()){
            sortBy = 2;
            sortOrderKey = Prefs.PrefFiles.KEY_DURATION_ORDER;
            sortOrder = durationOrder.isSelected() ? 0 : 1;
        } else {
            sortBy = 3;
            sortOrderKey = Prefs.PrefFiles.KEY_TYPE_ORDER;
            sortOrder = typeOrder.isSelected() ? 0 : 1;
        }
        Prefs.putInt(Prefs.PrefFiles.KEY_SORT_BY, sortBy);
        Prefs.putInt(sortOrderKey, sortOrder);

        // After the list is re-sorted, it scrolls smoothly back to the first item.
        loadTask = adapter.loadFiles(new LoadCallback() {
            @Override
            public void onLoadStart() {
                RecordingsList.this.onLoadStart();
            }

            @Override
            public void onLoadComplete() {
                RecordingsList.this.onLoadComplete();
                recordingsView.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Deletion happens only through the positive button; the negative button has no listener and
     * just closes the dialog.
     */
    public final void confirmDelete(String path) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.confirm)
                .setMessage(R.string.msg_confirm_delete)
                .setPositiveButton(R.string.ok, (d, w) -> deleteRecordingConfirmed(path, d, w))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * The plural wording is used only for more than one path, matching the message chosen in
     * deleteRecordingsConfirmed.
     */
    public final void confirmDeleteMultiple(List<String> paths) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.confirm)
                .setMessage(paths.size() > 1 ? R.string.msg_confirm_delete_multi :
                        R.string.msg_confirm_delete)
                .setPositiveButton(R.string.ok, (d, w) -> deleteRecordingsConfirmed(paths, d, w))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * The row is removed when the file is already gone or was deleted. If delete() fails, the row
     * stays in the list.
     */
    public final void deleteRecording(String path) {
        File file = new File(path);
        if (!file.exists() || file.delete()) {
            adapter.removeItem(path);
        }
    }

    /**
     * Hides the list, the empty text, the fab and the sort action, and shows only the progress
     * indicator until onLoadComplete restores the right state.
     */
    @Override
    public void onLoadStart() {
        progressBar.show();
        recordingsView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        fab.hide();
        if (sortItem != null)
            sortItem.setVisible(false);
    }

    public final void openPlayer(String path) {
        Intent intent = new Intent(this, RecordingsPlayer.class);
        intent.putExtra("extra_recording_path", path);
        // Every recording in the list goes to the player along with the clicked path.
        intent.putExtra("extra_recordings", adapter.getRecordingsArray());
        startActivity(intent);
    }

    /**
     * The file name must contain a dot. For "memo.m4a", dotPos is 4, so the extension passed to
     * the dialog is ".m4a" and the default name is "memo".
     */
    public final void showRenameDialog(String path) {
        File file = new File(path);
        String name = file.getName();
        int dotPos = name.lastIndexOf(".");
        String ext = name.substring(dotPos);
        new RenameDialog(this, file.getParentFile(), ext)
                .setDefaultName(name.substring(0, dotPos))
                .allowOriginal()
                .setOnRenameListener((newPath) -> renameRecording(file, path, newPath))
                .show();
    }

    /**
     * Builds the dialog from the stored preferences. Missing values default to 0, so the first use
     * shows date checked and every order button selected (ascending).
     */
    public final void showSortDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_sort_order, null, false);
        RadioButton sortByDate = view.findViewById(R.id.sort_by_date);
        RadioButton sortByName = view.findViewById(R.id.sort_by_name);
        RadioButton sortByDuration = view.findViewById(R.id.sort_by_duration);
        RadioButton sortByType = view.findViewById(R.id.sort_by_type);
        ImageButton dateOrder = view.findViewById(R.id.date_order);
        ImageButton nameOrder = view.findViewById(R.id.name_order);
        ImageButton durationOrder = view.findViewById(R.id.duration_order);
        ImageButton typeOrder = view.findViewById(R.id.type_order);

        int sortBy = Prefs.getInt(Prefs.PrefFiles.KEY_SORT_BY, 0);
        int dateSortOrder = Prefs.getInt(Prefs.PrefFiles.KEY_DATE_ORDER, 0);
        int nameSortOrder = Prefs.getInt(Prefs.PrefFiles.KEY_NAME_ORDER, 0);
        int durationSortOrder = Prefs.getInt(Prefs.PrefFiles.KEY_DURATION_ORDER, 0);
        int typeSortOrder = Prefs.getInt(Prefs.PrefFiles.KEY_TYPE_ORDER, 0);

        sortByDate.setChecked(sortBy == 0);
        dateOrder.setSelected(dateSortOrder == 0);
        dateOrder.setContentDescription(getString(dateOrder.isSelected() ?
                R.string.ascending : R.string.descending));

        sortByName.setChecked(sortBy == 1);
        nameOrder.setSelected(nameSortOrder == 0);
        nameOrder.setContentDescription(getString(nameOrder.isSelected() ?
                R.string.ascending : R.string.descending));

        sortByDuration.setChecked(sortBy == 2);
        durationOrder.setSelected(durationSortOrder == 0);
        durationOrder.setContentDescription(getString(durationOrder.isSelected() ?
                R.string.ascending : R.string.descending));


        sortByType.setChecked(sortBy == 3);
        typeOrder.setSelected(typeSortOrder == 0);
        typeOrder.setContentDescription(getString(typeOrder.isSelected() ?
                R.string.ascending : R.string.descending));

        // A single listener serves all four order buttons, because toggleSortOrder works only on
        // the view it receives.
        View.OnClickListener orderButtonClickListener = this::toggleSortOrder;
        dateOrder.setOnClickListener(orderButtonClickListener);
        nameOrder.setOnClickListener(orderButtonClickListener);
        durationOrder.setOnClickListener(orderButtonClickListener);
        typeOrder.setOnClickListener(orderButtonClickListener);

        // The radio clicks only change the dialog's checked state. Nothing is saved until the
        // positive button runs applySortOrder.
        sortByDate.setOnClickListener((s) ->
                checkSortByDate(sortByDate, sortByName, sortByDuration, sortByType,s));

        sortByName.setOnClickListener((s) ->
                checkSortByName(sortByDate, sortByName, sortByDuration, sortByType,s));

        sortByDuration.setOnClickListener((s) ->
                checkSortByDuration(sortByDate, sortByName, sortByDuration, sortByType,s));

        sortByType.setOnClickListener((s) ->
                checkSortByType(sortByDate, sortByName, sortByDuration, sortByType,s));


        // Cancel discards any changes made in the dialog, because Prefs are written only in
        // applySortOrder.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.sort_order)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        applySortOrder(sortByDate, dateOrder, sortByName, nameOrder,
                                sortByDuration, durationOrder, typeOrder, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The title is the number of selected paths, for example "3" when three rows are selected.
     */
    public final void updateActionModeTitle() {
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedPaths().size()));
        }
    }

    /**
     * Outside selection mode a tap opens the player for that path. The boolean from
     * addPurchaseListener is passed on but ignored.
     */
    @Override
    public void onItemClick(View view, String path) {
        if (actionMode == null) {
            addPurchaseListener((shuffle) -> playRecordingFromClick(path, shuffle));
        } else {
            toggleSelection(path);
        }
    }

    /**
     * Every change to the selection goes through here so that the action mode title stays in sync
     * with the adapter.
     */
    public final void toggleSelection(String path) {
        adapter.toggleSelection(path);
        updateActionModeTitle();
    }

    /**
     * Shows the list, the fab and the sort action when recordings exist; otherwise it shows only
     * the empty text.
     */
    public void updateEmptyState() {
        if (adapter.isWithoutRecordings()) {
            recordingsView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            fab.hide();
            if (sortItem != null)
                sortItem.setVisible(false);
        } else {
            recordingsView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            fab.show();
            if (sortItem != null)
                sortItem.setVisible(true);
        }
    }

    /**
     * Clearing loadTask first means onDestroy will not cancel a load that has already finished.
     */
    @Override
    public void onLoadComplete() {
        loadTask = null;
        progressBar.hide();
        updateEmptyState();
    }

    /**
     * Share and delete do nothing when the selection is empty. Share ends the mode at once, while
     * delete leaves it open until the deletion is confirmed. Every id returns true.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all:
                adapter.selectAll(true);
                updateActionModeTitle();
                break;
            case R.id.action_share:
                if (!adapter.getSelectedPaths().isEmpty()) {
                    WtfFileProvider.shareMultiple(this, adapter.getSelectedPaths());
                    mode.finish();
                }
                break;
            case R.id.action_delete:
                if (!adapter.getSelectedPaths().isEmpty()) {
                    // A copy of the selection is passed, so later changes to the adapter's
                    // selection cannot alter the list the dialog deletes.
                    confirmDeleteMultiple(new ArrayList<>(adapter.getSelectedPaths()));
                }
        }
        return true;
    }

    /**
     * Finds the views and wires the adapter before starting the first load, with the activity
     * itself as the LoadCallback.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings_list);
        setTitle(R.string.recordings_list);

        progressBar = findViewById(R.id.progress_bar);
        emptyText = findViewById(R.id.empty_text);
        recordingsView = findViewById(R.id.recordings_list);
        fab = findViewById(R.id.fab);

        adapter = new RecordingListAdapter(this);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);

        recordingsView.setAdapter(adapter);
        recordingsView.setHasFixedSize(true);
        recordingsView.addOnScrollListener(scrollListener);

        fab.setOnClickListener(this::onPlayAllClick);

        loadTask = adapter.loadFiles(this);
    }

    /**
     * Detaching the scroll listener and hiding the fab keeps the fab away for the whole selection
     * session.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
        recordingsView.removeOnScrollListener(scrollListener);
        fab.hide();
        return true;
    }

    /**
     * This can run before the first load finishes, so the sort action is visible only when the
     * adapter exists and has recordings.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        sortItem = menu.findItem(R.id.action_sort);
        sortItem.setVisible(adapter != null && !adapter.isWithoutRecordings());
        return true;
    }

    /**
     * Cancels a load that is still running, allowing interruption, so that its callbacks do not
     * touch the views after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Clears every selection, re-attaches the scroll listener, and lets updateEmptyState bring the
     * fab back if recordings remain.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.selectAll(false);
        recordingsView.addOnScrollListener(scrollListener);
        actionMode = null;
        updateEmptyState();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            showSortDialog();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Starts selection mode the first time it is called; startSupportActionMode then calls
     * onCreateActionMode. Later calls only toggle the path.
     */
    @Override
    public void onItemSelectClick(View view, String path) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(this);
        }
        toggleSelection(path);
    }

    /**
     * Behaves like onItemSelectClick and returns true so that the long click counts as handled.
     */
    @Override
    public boolean onItemLongClick(View view, String path) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(this);
        }
        toggleSelection(path);
        return true;
    }

    /**
     * In selection mode the item menu button only toggles selection, and no popup appears.
     */
    @Override
    public void onItemMenuClick(View view, String path) {
        if (actionMode == null) {
            final int duration;
            PopupMenu popup = new PopupMenu(this, view);
            popup.inflate(R.menu.recording_popup_menu);
            duration = adapter.getDuration(path);
            // Recordings whose duration, as returned by the adapter, is at most 3000 get no trim
            // option.
            if (duration <= 3000) {
                popup.getMenu().removeItem(R.id.action_trim);
            }
            // Force the popup to show the menu item icons
            try {
                // Looks for the field named mPopup through reflection, reads the helper object it
                // holds, and calls its setForceShowIcon(true). Any failure is printed, and the
                // popup then shows without icons.
                Field[] fields = PopupMenu.class.getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // duration is final so that the lambda can capture it for the trim action.
            popup.setOnMenuItemClickListener((item) -> onRecordingMenuItem(path, duration, item));
            popup.show();
        } else {
            toggleSelection(path);
        }

    }

    /**
     * Returns false because no menu change is needed each time the mode is prepared.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

}
