/*
 * Exercises the RecordingsList screen over empty files in the app's external "recordings" folder.
 * Their durations come only from ShadowMediaMetadataRetriever entries keyed by path. rec() creates
 * a file with a chosen modification time and duration, and open() builds the activity and drains
 * the main looper. The other helpers click rows, popup menus, dialogs and sort options by resource
 * id. Assertions compare adapter.items, a list mixing header strings and file paths, against lists
 * built with items(), and check the intents the activity starts.
 */
package com.a4u.recorder;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.a4u.recorder.activity.PermissionDialog;
import com.a4u.recorder.activity.RecordingsList;
import com.a4u.recorder.activity.RecordingsPlayer;
import com.a4u.recorder.widget.RecordingListAdapter;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 9-11: the recordings list, each recording's actions, selection mode, play all. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsListTest {
    /**
     * Far enough apart that recordings stamped with each fall under separate date headers.
     */
    static final long JAN = 1578657600000L, MAR = 1583064000000L; // noon UTC, 2020
    Application app;
    File dir;
    RecordingsList a;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = app.getExternalFilesDir("recordings");
        // rec() writes straight into this folder, so it must exist first.
        dir.mkdirs();
        // AsyncTask background work runs inline on the calling thread, while results still post to
        // the paused main looper. That is why a reload shows only after idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the roots of the first test's folders in a static cache
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    File rec(String name, long modified, int ms) throws Exception {
        File f = new File(dir, name);
        // The file stays empty; its modification time picks its date group, and its duration comes
        // from the shadow metadata keyed by its path.
        new FileOutputStream(f).close();
        f.setLastModified(modified);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_DURATION, String.valueOf(ms));
        return f;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void open() {
        a = Robolectric.buildActivity(RecordingsList.class).setup().get();
        idle();
    }

    RecyclerView.ViewHolder row(File f) {
        // positionOf turns a path into an adapter position; the holder is null if that row is not
        // laid out.
        return a.recordingsView.findViewHolderForAdapterPosition(a.adapter.positionOf(f.getPath()));
    }

    void click(View v) {
        v.performClick();
        idle();
    }

    ListView popup(File f) {
        click(row(f).itemView.findViewById(R.id.item_more_icon));
        // The overflow icon opens a popup whose content is a ListView of MenuItems.
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    static int find(ListView menu, int id) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) return i;
        }
        // -1 lets tests assert that an item such as trim is not offered.
        return -1;
    }

    void pick(File f, int id) {
        ListView menu = popup(f);
        // Clicks by position with a null view and id 0.
        menu.performItemClick(null, find(menu, id), 0);
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<String> items(Object... entries) {
        List<String> l = new ArrayList<>();
        // Files become paths so the result compares equal to adapter.items; anything else must be
        // a String header.
        for (Object o : entries) l.add(o instanceof File ? ((File) o).getPath() : (String) o);
        return l;
    }

    Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    Intent started(Class<?> c) {
        Intent i = next();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    void sort(int radio, int order) {
        shadowOf(a).clickMenuItem(R.id.action_sort);
        idle();
        click(dialog().findViewById(radio));
        // An order of 0 leaves the direction toggle untouched.
        if (order != 0) click(dialog().findViewById(order));
        ok();
    }

    @Test
    public void listGroupsAndSortsAsTheDialogAsks() throws Exception {
        File b = rec("b.mp3", JAN, 5000), aw = rec("a.wav", JAN + 60000, 2000);
        File echo = rec("Écho.mp3", MAR + 60000, 9000), elk = rec("elk.wav", MAR, 1000);
        // Not a recording, so it must appear in no listing below.
        rec("notes.txt", MAR, 0);
        open();
        String mar = DateUtils.formatDateTime(app, MAR, DateUtils.FORMAT_SHOW_DATE);
        String jan = DateUtils.formatDateTime(app, JAN, DateUtils.FORMAT_SHOW_DATE);
        // The default groups by date with the older group first, and each group runs oldest first:
        // b before a.wav, elk before Écho.
        assertEquals(items(jan, b, aw, mar, elk, echo), a.adapter.items);
        // Header rows are plain TextViews holding the formatted date.
        assertEquals(jan, ((TextView) a.recordingsView.findViewHolderForAdapterPosition(0).itemView).getText());

        sort(R.id.sort_by_name, R.id.name_order);
        // With the order toggle, name headers run from E down to A, and the accented Écho sits
        // under E after elk.
        assertEquals(items("E", elk, echo, "B", b, "A", aw), a.adapter.items);

        sort(R.id.sort_by_duration, 0);
        // Duration order has no headers: 1000, 2000, 5000 and 9000 ms.
        assertEquals(items(elk, aw, b, echo), a.adapter.items);

        sort(R.id.sort_by_type, R.id.type_order);
        // With its toggle, type order puts the WAV header first, then two WAV rows, then MP3 at
        // index 3.
        assertEquals(items("WAV", "MP3"), items(a.adapter.items.get(0), a.adapter.items.get(3)));

        // A fresh activity must restore the chosen sort type while showing the order toggle
        // unselected.
        open();
        shadowOf(a).clickMenuItem(R.id.action_sort);
        idle();
        assertTrue(((RadioButton) dialog().findViewById(R.id.sort_by_type)).isChecked());
        assertFalse(dialog().findViewById(R.id.type_order).isSelected());
    }

    @Test
    public void emptyListShowsTextWithoutFabOrSort() throws Exception {
        rec("notes.txt", MAR, 0);
        open();
        assertEquals(View.VISIBLE, a.emptyText.getVisibility());
        assertTrue(a.fab.isOrWillBeHidden());
        // With nothing to list, the play-all button and the sort item are hidden too.
        assertFalse(a.sortItem.isVisible());
    }

    @Test
    public void menuPlaysSharesAndOffersTrimAboveThreeSeconds() throws Exception {
        File longOne = rec("long.mp3", MAR, 5000), shortOne = rec("short.wav", JAN, 2000);
        open();
        // Trim is offered for the 5000 ms recording and not for the 2000 ms one.
        assertTrue(find(popup(longOne), R.id.action_trim) >= 0);
        pick(longOne, R.id.action_play);
        Intent play = started(RecordingsPlayer.class);
        assertEquals(longOne.getPath(), play.getStringExtra("extra_recording_path"));
        // The player also gets every listed path in shown order, the older short.wav first.
        assertEquals(items(shortOne, longOne), items(play.getStringArrayExtra("extra_recordings")));

        assertEquals(-1, find(popup(shortOne), R.id.action_trim));
        pick(shortOne, R.id.action_share);
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Shared through the app's FileProvider authority, ending in the file name.
        assertTrue(uri.toString().matches("content://com\\.a4u\\.recorder\\.provider/.*/short\\.wav"));
    }

    @Test
    public void renameShowsErrorsThenRenamesFile() throws Exception {
        File memo = rec("a.mp3", MAR, 1000);
        rec("other.mp3", JAN, 1000);
        // Twelve more rows lengthen the list, so the last visible position checked below depends
        // on where the list scrolled.
        for (int i = 0; i < 12; i++) rec("b" + i + ".wav", JAN, 1000);
        // Written straight to the default preferences before open(), so the list loads in that
        // order.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sort_by", 1).commit();
        open();
        pick(memo, R.id.action_rename);
        EditText name = dialog().findViewById(R.id.et_file_name);
        TextInputLayout layout = dialog().findViewById(R.id.text_input_layout);
        assertEquals("a", name.getText().toString());
        // "OTHER" must clash with other.mp3 despite its case, and a lone space counts as empty.
        // Either way the dialog stays open and shows the error.
        for (String taken : new String[]{"OTHER", " "}) {
            name.setText(taken);
            ok();
            assertTrue(dialog().isShowing());
            assertEquals(app.getString(taken.equals(" ") ? R.string.msg_not_be_empty : R.string.file_already_exists),
                    layout.getError());
        }
        name.setText("zoe");
        ok();
        assertFalse(dialog().isShowing());
        File fresh = new File(dir, "zoe.mp3");
        assertTrue(fresh.isFile() && !memo.exists());
        // the list scrolls to the renamed recording, now last
        assertEquals(a.adapter.positionOf(fresh.getPath()),
                ((LinearLayoutManager) a.recordingsView.getLayoutManager()).findLastVisibleItemPosition());
        assertEquals(app.getString(R.string.msg_recording_renamed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesFileRowAndEmptyLabel() throws Exception {
        File x = rec("x.mp3", JAN, 1000), y = rec("y.mp3", MAR, 1000);
        open();
        pick(x, R.id.action_delete);
        ok();
        assertFalse(x.exists());
        // x was the only older row, so its header went with it, leaving the later header and y.
        assertEquals(2, a.adapter.getItemCount());
        assertEquals(y.getPath(), a.adapter.items.get(1));
        assertEquals(app.getString(R.string.msg_recording_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsLeavingReloadingOrRecycledKeepTheShownList() throws Exception {
        File x = rec("x.mp3", JAN, 1000), y = rec("y.mp3", JAN + 1, 61000);
        open();
        // a tap on a row that is being removed is ignored
        View leaving = row(x).itemView;
        // The view is kept from before the removal; tapping it afterwards must start nothing.
        a.adapter.removeItem(x.getPath());
        leaving.performClick();
        assertNull(next());
        // a reload changes the shown list only when it is done, on the main thread
        List<String> shown = new ArrayList<>(a.adapter.items);
        // A reload leaves items as they were until the main looper runs.
        a.adapter.loadFiles(null);
        assertEquals(shown, a.adapter.items);
        idle();
        // One header plus x and y, which share a day.
        assertEquals(3, a.adapter.getItemCount());
        // a duration read for a row's earlier recording stays off the recycled row
        RecordingListAdapter.RecordingViewHolder h = (RecordingListAdapter.RecordingViewHolder) row(y);
        // Durations are read off the main thread, so the test waits up to 5 s for y's to be
        // stored.
        for (long end = System.currentTimeMillis() + 5000; !a.adapter.durations.containsKey(y.getPath()); Thread.sleep(5))
            assertTrue(System.currentTimeMillis() < end);
        // Removing x's duration forces a fresh read when the holder is bound to x.
        a.adapter.durations.remove(x.getPath());
        a.adapter.onBindViewHolder(h, a.adapter.positionOf(x.getPath()));
        for (long end = System.currentTimeMillis() + 5000; !a.adapter.durations.containsKey(x.getPath()); Thread.sleep(5))
            assertTrue(System.currentTimeMillis() < end);
        // The holder is bound back to y before x's read can post, so only y's value may show.
        a.adapter.onBindViewHolder(h, a.adapter.positionOf(y.getPath()));
        idle();
        // 61000 ms shows as 01:01.
        assertEquals("01:01 | mp3", h.durationText.getText().toString());
    }

    @Test
    public void ringtoneWithoutPermissionStartsTheGuide() throws Exception {
        File f = rec("tone.mp3", MAR, 1000);
        open();
        // With the write-settings app-op refused, setting a ringtone asks for the permission
        // instead.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(f, R.id.action_set_as_ringtone);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next().getAction());
        // The guide follows the settings screen after a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.string.write_settings_guide, started(PermissionDialog.class).getIntExtra("extra_guide", 0));
    }

    @Test
    public void selectionModeSelectsAllAndSharesThem() throws Exception {
        File x = rec("x.mp3", JAN, 1000), y = rec("y.wav", MAR, 1000);
        rec("z.mp3", MAR + 1, 1000);
        open();
        // A long click starts selection mode, and the title counts the selected rows.
        assertTrue(row(x).itemView.performLongClick());
        idle();
        assertEquals("1", a.actionMode.getTitle());
        assertTrue(a.fab.isOrWillBeHidden());
        // Tapping a row's icon adds that row to the selection.
        click(row(y).itemView.findViewById(R.id.item_icon_container));
        assertEquals("2", a.actionMode.getTitle());
        a.actionMode.getMenu().performIdentifierAction(R.id.select_all, 0);
        assertEquals("3", a.actionMode.getTitle());
        a.actionMode.getMenu().performIdentifierAction(R.id.action_share, 0);
        idle();
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // One send carries all three selected recordings.
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Only the chooser was started, and sharing ends selection mode and clears the selection.
        assertNull(next());
        assertNull(a.actionMode);
        assertTrue(a.adapter.getSelectedPaths().isEmpty());
    }

    @Test
    public void deleteSeveralConfirmsAndSaysPlural() throws Exception {
        File x = rec("x.mp3", JAN, 1000), y = rec("y.wav", MAR, 1000);
        open();
        // The icon tap on x and the long click on y together select both rows.
        click(row(x).itemView.findViewById(R.id.item_icon_container));
        row(y).itemView.performLongClick();
        a.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle();
        assertEquals(2, a.adapter.getSelectedPaths().size());
        ok();
        assertFalse(x.exists() || y.exists());
        // With both deleted the list is empty, and the plural message is shown.
        assertEquals(View.VISIBLE, a.emptyText.getVisibility());
        assertEquals(app.getString(R.string.msg_recordings_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playAllOpensShuffledPlayerWithEveryRecording() throws Exception {
        File x = rec("x.mp3", JAN, 1000), y = rec("y.wav", MAR, 1000);
        open();
        click(a.fab);
        Intent play = started(RecordingsPlayer.class);
        assertTrue(play.getBooleanExtra("extra_shuffle", false));
        // The play-all button sends every recording in shown order with shuffle on.
        assertEquals(items(x, y), items(play.getStringArrayExtra("extra_recordings")));
    }
}
