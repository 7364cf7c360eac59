/*
 * Drives the trim flow end to end. Each test writes a source recording into the recordings dir and
 * registers its duration with the shadow metadata retriever and media player. It then opens the
 * trim dialog from the list's popup menu or the recorder's actions sheet, drags the range thumbs
 * and confirms. awaitTrim alternates between idling the main looper and polling the activity's
 * cutThread and encodeThread until both have ended. Finally it checks the output file's name and
 * content, the toast, and whether the original survived. setUp must run first, so that AsyncTasks
 * run inline and FileProvider sees this test's dirs.
 */
package com.a4u.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.media.AudioFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.a4u.androidlame.AndroidLame;
import com.a4u.androidlame.LameBuilder;
import com.a4u.recorder.activity.*;
import com.a4u.recorder.model.*;
import com.a4u.recorder.provider.WtfFileProvider;
import com.a4u.recorder.service.RecorderService;
import com.a4u.recorder.widget.CrystalRangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import prefs.Prefs;

/** Trim (job 12), from the list's popup menu and from the actions sheet after a recording. */
@RunWith(RobolectricTestRunner.class)
public class TrimTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = app.getExternalFilesDir("recordings");

    @Before
    public void setUp() {
        dir.mkdirs();
        // Runnable::run makes each AsyncTask do its background work inline on the calling thread,
        // so list loading has ended when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps its roots across tests, but each test has its own files dir.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** A duration for the list (metadata) and for the preview player. */
    private File media(File f, int ms) {
        // The retriever reports values as strings, hence the duration is given as decimal
        // milliseconds text.
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        // The player info is keyed by the content URI that WtfFileProvider gives for the path, so
        // a player opened on that URI is prepared with this duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, WtfFileProvider.getUri(app, f.getPath())),
                new ShadowMediaPlayer.MediaInfo(ms, 0));
        return f;
    }

    /** 20 s of a tone, encoded as RecorderService does it (mono, 44100 Hz, 128 kbit/s, ID3 tag). */
    private File mp3(String name) throws Exception {
        // With a scale of 1 the stub encoder copies the samples unchanged. Artist and year make it
        // put an ID3 tag before the first MP3 frame, so trimming must cope with a leading tag.
        AndroidLame lame = new LameBuilder().setInSampleRate(44100).setOutChannels(1).setMode(LameBuilder.Mode.MONO).setOutBitrate(128).setOutSampleRate(44100).setScaleInput(1f)
                .setId3tagArtist("Artist").setId3tagYear("2026").build();
        // 441000 samples is 10 s at 44100 Hz; the block is encoded twice below, which gives the 20
        // s registered at the end.
        short[] pcm = new short[441000];
        for (int i = 0; i < pcm.length; i++) {
            // This is a tone of amplitude 8000 whose period is 2π·16 ≈ 100.5 samples, about 439
            // Hz.
            pcm[i] = (short) (8000 * Math.sin(i / 16.0));
        }
        // That is 1,109,700 bytes, about 2.5 bytes per input sample, with room for the ID3 tag
        // that the first encode call puts in front.
        byte[] buf = new byte[7200 + 44100 * 25];
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The same samples go in as left and right; in mono only the left array is read.
            out.write(buf, 0, lame.encode(pcm, pcm, pcm.length, buf));
            out.write(buf, 0, lame.encode(pcm, pcm, pcm.length, buf));
            out.write(buf, 0, lame.flush(buf));
        }
        lame.close();
        return media(f, 20000);
    }

    private static void idle() {
        // This advances the paused main looper's clock by 100 ms and runs every task that falls
        // due, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The trim's two threads post to the UI thread: idle it until both have ended (bounded). */
    private static void awaitTrim(BaseActivity a) throws InterruptedException {
        // The loop allows at most 2000 rounds, with a 10 ms sleep after each, which is about 20 s
        // of wall time plus the idling.
        for (int i = 0; i < 2000; i++, Thread.sleep(10)) {
            // This is read before idling, so a thread that ends during the idle still gets one
            // more round, which runs its last posts.
            boolean busy = a.cutThread.isAlive() || a.encodeThread != null && a.encodeThread.isAlive();
            idle();
            // encodeThread is read again after idling, because it may have been set or started by
            // posts that ran meanwhile.
            if (!busy && (a.encodeThread == null || !a.encodeThread.isAlive())) {
                return;
            }
        }
        fail("trim did not end");
    }

    private static float value(CrystalRangeSeekBar bar, boolean min) {
        return (min ? bar.getSelectedMinValue() : bar.getSelectedMaxValue()).floatValue();
    }

    /** Drags a thumb to `to` ms, moving the finger by what the bar reports. */
    private static void drag(CrystalRangeSeekBar bar, boolean min, float to) {
        // The bar is taken to span 20000 ms over its width. The finger starts on the thumb, and
        // each move adds the remaining gap in pixels. For example, with the max thumb at 13333 and
        // a target of 15000, the first move adds 1667·perMs. If the bar then reports 14990, the
        // next move adds 10·perMs.
        float perMs = bar.getWidth() / 20000f, x = value(bar, min) * perMs;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 0; i < 4; i++) {
            x += (to - value(bar, min)) * perMs;
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /** In the open trim dialog: selects 5..15 s (from the middle third), sets keep-original, confirms. */
    private CrystalRangeSeekBar trim(boolean keepOriginal) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CrystalRangeSeekBar bar = dialog.findViewById(R.id.crystal_range_seek_bar);
        // The dialog starts with the min thumb a third of the way in, at 6667 ms, give or take 1.
        assertEquals(20000 / 3f, value(bar, true), 1);
        drag(bar, false, 15000);
        drag(bar, true, 5000);
        // Four corrective moves are expected to land each thumb within 20 ms of its target.
        assertEquals(5000, value(bar, true), 20);
        assertEquals(15000, value(bar, false), 20);
        ((CheckBox) dialog.findViewById(R.id.cb_keep_original_file)).setChecked(keepOriginal);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return bar;
    }

    private File trimmed() {
        File[] files = dir.listFiles((d, n) -> n.startsWith("Trim "));
        // Only the first file whose name starts with "Trim " is returned, and null when there is
        // none.
        return files.length == 0 ? null : files[0];
    }

    private static int frames(AudioClip clip) throws Exception {
        // One frame at index n is written per round, until the clip writes nothing; n is then the
        // frame count. The cost is one call per frame.
        for (int n = 0; ; n++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            clip.writeFrames(out, n, 1);
            if (out.size() == 0) {
                return n;
            }
        }
    }

    private static RecordingsList openList() {
        return Robolectric.buildActivity(RecordingsList.class).setup().get();
    }

    /** Opens the item's popup menu and clicks the item so titled, if it is there. */
    private boolean menu(RecordingsList list, File f, String title) {
        idle();
        // The adapter position of the file's row leads to its view holder, whose more icon opens
        // the popup.
        list.recordingsView.findViewHolderForAdapterPosition(list.adapter.positionOf(f.getPath()))
                .itemView.findViewById(R.id.item_more_icon).performClick();
        idle();
        // The popup menu is a window of its own, so it is searched among the roots of every
        // window.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // This descends along first children until it reaches a ListView or a view with no
            // children; a menu off that chain is not found.
            while (root instanceof ViewGroup && !(root instanceof ListView) && ((ViewGroup) root).getChildCount() > 0) {
                root = ((ViewGroup) root).getChildAt(0);
            }
            for (int p = 0; root instanceof ListView && p < ((ListView) root).getCount(); p++) {
                if (title.equals(((ListView) root).getItemAtPosition(p).toString())) {
                    // The click passes a null view and returns whether an item click listener ran.
                    return ((ListView) root).performItemClick(null, p, p);
                }
            }
        }
        // A false result tells the caller the title was not offered, which the short-file case
        // expects.
        return false;
    }

    @Test
    public void trimsMp3FromListAndDropsOriginal() throws Exception {
        File src = mp3("Recording1.mp3");
        RecordingsList list = openList();
        assertTrue(menu(list, src, "Trim"));
        idle();
        CrystalRangeSeekBar bar = trim(false);
        awaitTrim(list);

        File out = trimmed();
        assertTrue(out.getName(), out.getName().matches("Trim \\d{6}-\\d{6}\\.mp3"));
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // With keep-original off, the source file is deleted once the trim is saved.
        assertFalse(src.exists());
        AudioClip result = AudioDecoder.decode(out.getPath(), null);
        assertEquals(44100, result.getSampleRate());
        // For a 5..15 s selection: 10000 ms × 44.1 = 441000 samples, and 441000 / 1152 samples per
        // frame ≈ 382.8, so 383 frames pass within 1.
        assertEquals((value(bar, false) - value(bar, true)) * 44.1f / result.getSamplesPerFrame(), frames(result), 1);
        // The list reloaded with the new file.
        assertTrue(list.adapter.positionOf(out.getPath()) >= 0 && list.adapter.positionOf(src.getPath()) < 0);
    }

    @Test
    public void trimsWavFromActionsSheetAndKeepsOriginal() throws Exception {
        // 20 s of 16 kHz 16-bit mono PCM; sample n is (short) n.
        File src = new File(dir, "Recording2.wav");
        // 16000 samples/s × 2 bytes × 20 s = 640000 bytes.
        byte[] pcm = new byte[16000 * 2 * 20];
        for (int n = 0; n < pcm.length / 2; n++) {
            // Little-endian, low byte first: sample n holds the low 16 bits of n, so any offset
            // error changes the bytes compared below.
            pcm[2 * n] = (byte) n;
            pcm[2 * n + 1] = (byte) (n >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(src)) {
            // The size argument counts the data plus the 44-byte header, as the expected header
            // below is also built.
            out.write(new RecorderService.WavHeader(16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, pcm.length + 44).toBytes());
            out.write(pcm);
        }
        media(src, 20000);
        RecorderService service = StartTest.bindRecorderService();
        VoiceRecorder recorder = Robolectric.buildActivity(VoiceRecorder.class).setup().get();
        idle();
        // The source is made the service's current output, which the actions sheet then acts on.
        service.setOutputFile(src);
        recorder.showRecordingActions();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.action_trim).performClick();
        idle();
        CrystalRangeSeekBar bar = trim(true);
        awaitTrim(recorder);

        File out = trimmed();
        assertTrue(src.exists());
        assertEquals(1, Prefs.getInt("badge_count", 0));
        // After the trim, the service's output points at the new file, and a fresh sheet is shown
        // for it.
        assertEquals(out, service.getOutputFile());
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertTrue(reopened != sheet && reopened.isShowing());
        assertEquals(service.getFileName(), ((TextView) reopened.findViewById(R.id.recording_name)).getText());
        // A header with the right sizes, then the PCM of the selected frames (1024 samples = 64 ms).
        int from = Math.round(value(bar, true) / 64) * 2048, size = Math.round(value(bar, false) / 64) * 2048 - from;
        byte[] data = Files.readAllBytes(out.toPath());
        assertArrayEquals(new RecorderService.WavHeader(16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size + 44).toBytes(), Arrays.copyOf(data, 44));
        assertArrayEquals(Arrays.copyOfRange(pcm, from, from + size), Arrays.copyOfRange(data, 44, data.length));
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // size is a byte count, far more frames than exist, so every frame is asked for. The test
        // expects the written WAV, header included, to equal the file byte for byte.
        AudioDecoder.decode(out.getPath(), null).writeFrames(back, 0, size);
        assertArrayEquals(data, back.toByteArray());
    }

    @Test
    public void cancellingProgressLeavesNoFile() throws Exception {
        File src = mp3("Recording3.mp3");
        RecordingsList list = openList();
        assertTrue(menu(list, src, "Trim"));
        idle();
        // Holding the main queue keeps the trim threads' posts back until the cancel has gone through.
        synchronized (Looper.getMainLooper().getQueue()) {
            trim(false);
            // No progress post has got through yet, so the dialog still shows its initial time.
            assertEquals("00:00/00:20", list.progressDialog.timeText.getText().toString());
            list.progressDialog.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Java monitors are reentrant, so the main thread can still run the queue while it
            // holds the lock.
            idle();
        }
        // Leaving the lock lets the blocked posts through; only then are the threads awaited.
        awaitTrim(list);

        assertNull(trimmed());
        assertTrue(src.exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        // A cancel seen while decoding stops the reading, and is no read error.
        int read = frames(AudioDecoder.decode(src.getPath(), f -> false));
        // The bounds mean that at least one frame was kept and that reading stopped long before
        // the ~766 frames of 20 s (20 × 44100 / 1152).
        assertTrue(read > 0 && read < 20);
    }

    @Test
    public void previewPlaysTheSelectionOnly() throws Exception {
        File src = mp3("Recording4.mp3");
        assertTrue(menu(openList(), src, "Trim"));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View play = dialog.findViewById(R.id.btn_play_stop);
        CrystalRangeSeekBar bar = dialog.findViewById(R.id.crystal_range_seek_bar);
        SeekBar seek = dialog.findViewById(R.id.seek_bar);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(play.isSelected() && seek.isShown() && !bar.isShown());
        // Playback has run about 2 s, which the seek bar shows within 1 s.
        assertEquals(2000, seek.getProgress(), 1000);
        // The range is 6.7..13.3 s: playing past its end stops the preview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The range is 6.7 s long, so after 8 s in all, playback has passed its end.
        assertTrue(!play.isSelected() && bar.isShown() && !seek.isShown());
        // The thumbs stay 3 s apart.
        drag(bar, true, 20000);
        assertEquals(3000, value(bar, false) - value(bar, true), 1);
    }

    @Test
    public void unreadableFileShowsError() throws Exception {
        File src = new File(dir, "Broken.mp3");
        // The file holds 8192 zero bytes, which contain no MP3 frame, while the registered
        // metadata still reports 20 s, so Trim is offered.
        Files.write(src.toPath(), new byte[8192]);
        media(src, 20000);
        RecordingsList list = openList();
        assertTrue(menu(list, src, "Trim"));
        idle();
        trim(true);
        awaitTrim(list);

        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNull(trimmed());
        // Trim is offered only above 3 s.
        File shortOne = media(new File(dir, "Short.wav"), 3000);
        // media() only registers metadata; an empty file is created so that the list shows an
        // item.
        shortOne.createNewFile();
        // Exactly 3000 ms is not above 3 s, so the menu has no Trim item.
        assertFalse(menu(openList(), shortOne, "Trim"));
    }
}
