/*
 * Drives whole recordings through the VoiceRecorder screen and a bound RecorderService, with
 * Robolectric's AudioRecord shadow fed a synthetic sine tone. The samplesLeft budget sets how many
 * samples each read may hand out. Most tests set preferences, call record() to grant a budget and
 * click record, and advance the main looper clock to check the timer and notification. They then
 * call stop(), which waits on the service's monitor until the recording thread has released it.
 * Finished MP3 and WAV files are parsed byte by byte, and the screen, badge, toasts and actions
 * sheet are compared with string resources.
 */
package com.a4u.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.a4u.recorder.activity.*;
import com.a4u.recorder.service.RecorderService;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.*;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import prefs.Prefs;

/** Records through the main screen and the real RecorderService, AudioRecord fed a tone. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /** Samples the device still hands out; -1 makes it fail. */
    private final AtomicInteger samplesLeft = new AtomicInteger();
    /**
     * Every AudioRecord the source provider has served. It is a concurrent set because reads can
     * run off the test thread, and its size counts how many recordings were opened.
     */
    private final Set<AudioRecord> records = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because it is written from the reading thread and read by the test after await().
     */
    private volatile AudioRecord lastRecord;
    private Application app;
    private RecorderService service;
    private VoiceRecorder activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each AudioRecord gets a source whose reads draw from samplesLeft, not from a device.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Read once per record and used to interleave channels, so one provider serves both
            // mono and stereo.
            final int channels = record.getChannelCount();
            { records.add(record); lastRecord = record; } // the provider is asked at each read

            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // A budget of -1 makes this and every later read throw, which the error test uses
                // to stand for losing the microphone.
                if (samplesLeft.get() < 0) throw new IllegalStateException("device lost");
                // Hands out at most what is left. For example, 44100 left with 2048-sample reads
                // gives 21 reads of 2048, then 44100 - 43008 = 1092, then 0.
                int k = Math.min(n, samplesLeft.get());
                // Parking on an empty budget keeps a loop that keeps reading zero samples from
                // spinning flat out.
                if (k == 0) LockSupport.parkNanos(1_000_000); // blocks briefly, as the device does
                samplesLeft.addAndGet(-k);
                // 440 Hz; stereo interleaves it on the left with 660 Hz on the right
                for (int i = 0; i < k; i++) a[off + i] = (short) (8000 * Math.sin(i / channels * (i % channels == 0 ? 0.0627 : 0.094)));
                return k;
            }

            @Override
            public int readInByteArray(byte[] a, int off, int n, boolean blocking) {
                // A byte request of n asks for n / 2 16-bit samples, so 2048 bytes ask for 1024
                // samples.
                short[] s = new short[n / 2];
                int k = readInShortArray(s, 0, s.length, blocking);
                // Only the k samples actually read are written, little-endian as PCM expects, and
                // the return value is in bytes.
                ByteBuffer.wrap(a, off, n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s, 0, k);
                return 2 * k;
            }
        });
        // The service is kept so tests can reach it directly, for its output file and for the
        // monitor that join() waits on.
        service = StartTest.bindRecorderService();
        activity = Robolectric.buildActivity(VoiceRecorder.class).setup().get();
        // Runs what activity setup posted, so the screen is settled before a test clicks.
        idle();
    }

    @After
    public void tearDown() throws InterruptedException {
        service.setIdle(false);
        // Waits until the recording thread lets go of the service monitor, so no recording from
        // this test runs into the next one.
        join();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Half a second more than asked: the tick chain drifts a few ms per frame under Robolectric.
    private static void advance(int seconds) {
        // For example, advance(3) idles 3500 ms, which still shows 00:03 after a few ms of tick
        // drift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 500));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A 20 s deadline in nanoseconds; the condition is polled every 5 ms and the test fails
        // with "timed out" once it passes.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
        }
    }

    /** Clicks record (start or resume); waits until the loop has read the samples. */
    private void record(int samples) throws InterruptedException {
        // The budget is set before the click so the first read already sees it.
        samplesLeft.set(samples);
        activity.recordPauseButton.performClick();
        // The budget reaching zero means the recording loop has taken every granted sample.
        await(() -> samplesLeft.get() == 0);
        // Runs whatever the service posted to the main thread while recording.
        idle();
    }

    private File stop() throws InterruptedException {
        activity.listStopButton.performClick();
        // join() comes before idle() so the stopped state is posted before the looper runs it.
        join();
        idle();
        return service.getOutputFile();
    }

    // The recording thread holds the service's lock until the file is finished.
    private void join() throws InterruptedException {
        // The empty synchronized block can only be entered once the monitor is free, so the waiter
        // ending marks the lock's release. The test fails if that takes more than 20 s.
        Thread waiter = new Thread(() -> { synchronized (service) { } });
        waiter.start();
        waiter.join(20_000);
        assertFalse(waiter.isAlive());
    }

    private String str(int resId) {
        return app.getString(resId);
    }

    private void assertScreen(int status, int listStop, String time) {
        assertEquals(str(status), activity.statusText.getText().toString());
        assertEquals(str(listStop), activity.listStopButton.getContentDescription());
        assertEquals(time, activity.timeView.getText().toString());
    }

    private void assertStoppedScreen() {
        assertScreen(R.string.app_name, R.string.recordings_list, "00:00");
        assertEquals(str(R.string.record), activity.recordPauseButton.getContentDescription());
    }

    private static String latin(byte[] b, int from, int to) {
        // ISO-8859-1 maps each byte to one char, so string offsets match byte offsets.
        return new String(b, from, to - from, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Walks MPEG-1 Layer III 128 kbps 44.1 kHz frames from the ID3v2 tag to the file's end. */
    private static void mp3Frames(File file, int samples) throws Exception {
        byte[] f = Files.readAllBytes(file.toPath());
        // ID3v2 keeps its size after a 10-byte header, in bytes 6 to 9 as synchsafe 7-bit groups.
        // For example, 00 00 02 01 gives 2 * 128 + 1 = 257, so the first frame starts at 267.
        int p = 10 + ((f[6] << 21) | (f[7] << 14) | (f[8] << 7) | f[9]);
        int frames = 0;
        for (; p < f.length; frames++) {
            // Masking 0xFE drops the protection bit and 0xFC drops the padding and private bits.
            // What is left must be the sync word, MPEG-1 Layer III, bitrate index 128 kbps and
            // 44.1 kHz in every frame.
            assertEquals("header at " + p, 0xFFFA90, (f[p] & 0xFF) << 16 | (f[p + 1] & 0xFE) << 8 | f[p + 2] & 0xFC);
            // A frame is 144 * 128000 / 44100 = 417.96 bytes, truncated to 417, plus one when the
            // padding bit (bit 1 of the third header byte) is set.
            p += 417 + ((f[p + 2] >> 1) & 1);
        }
        // The last frame must end exactly at the file's end, with no trailing tag or partial
        // frame.
        assertEquals(f.length, p);
        // 1152 samples per frame. For 44100 samples this accepts 39 to 42 frames: at least 38.3
        // rounded up, and below (44100 + 4608) / 1152 = 42.3.
        assertTrue("frames " + frames, frames * 1152 >= samples && frames * 1152 < samples + 4 * 1152);
    }

    @Test
    public void recordMp3ThenStop() throws Exception {
        // Triples of preference suffix, ID3 frame id and value.
        String[] id3 = {"artist", "TPE1", "Ann Lee", "album", "TALB", "Memos", "comment", "COMM", "first take",
                "year", "TYER", "2024"};
        // Stored under keys such as "id3_artist" before recording, so the tag written at stop
        // carries them.
        for (int i = 0; i < id3.length; i += 3) Prefs.putString("id3_" + id3[i], id3[i + 2]);
        record(44100);
        advance(3);
        assertScreen(R.string.recording, R.string.stop, "00:03");
        // The foreground notification with id 13 shows the same elapsed time as the screen.
        assertEquals("00:03", shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(13)).getContentText().toString());
        // 8000 / 0.6 is about 13333, whose log10 is about 4.125; times 20 that is 82.5 dB, and
        // over 100 it is 0.825.
        assertEquals(0.825, activity.visualizer.amplitude, 0.005); // 20 log10(8000 / 0.6) dB / 100

        File file = stop();
        assertEquals(app.getExternalFilesDir("recordings"), file.getParentFile());
        // Six digits, a dash and six more digits, then the extension.
        assertTrue(file.getName(), file.getName().matches("Recording \\d{6}-\\d{6}\\.mp3"));
        mp3Frames(file, 44100);
        String tag = latin(Files.readAllBytes(file.toPath()), 0, 200);
        // Entries with i % 3 == 0 are preference suffixes and are skipped, so only frame ids and
        // values must appear in the first 200 bytes.
        for (int i = 1; i < id3.length; i++) assertTrue(id3[i], i % 3 == 0 || tag.contains(id3[i]));

        assertStoppedScreen();
        assertEquals(0, activity.visualizer.amplitude, 0);
        // Starting from an empty store, one saved recording takes the badge to 1.
        assertEquals(1, Prefs.getInt("badge_count", 0));
        assertEquals(1, activity.badgeDrawable.getNumber());
        assertEquals(str(R.string.msg_recording_saved), ShadowToast.getTextOfLatestToast());
        // After saving, an actions sheet opens with the recording's name shown without its
        // extension.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertEquals(file.getName().replace(".mp3", ""),
                ((TextView) sheet.findViewById(R.id.recording_name)).getText().toString());
    }

    /** Zero crossings of one channel of stereo 16-bit PCM, past +-1000 so that coding noise counts none. */
    private static int crossings(ShortBuffer pcm, int channel) {
        int n = 0;
        boolean high = false;
        // Stepping by 2 from the channel's offset visits only that channel of the interleaved
        // samples.
        for (int i = channel; i < pcm.limit(); i += 2) {
            // Hysteresis: a crossing counts only on rising past +1000 or falling below -1000, so
            // each full cycle counts exactly 2.
            if (high ? pcm.get(i) < -1000 : pcm.get(i) > 1000) {
                high = !high;
                n++;
            }
        }
        return n;
    }

    @Test
    public void recordStereoMp3KeepsLengthAndChannels() throws Exception {
        Prefs.putString(Prefs.PrefFiles.CHANNEL, Prefs.PrefDefaults.CHANNEL_STEREO);
        // The budget counts samples of both channels, so 176400 shorts make 88200 frames, the
        // per-channel figure mp3Frames gets.
        record(2 * 88200); // 2 s
        File mp3 = stop();
        mp3Frames(mp3, 88200);
        File wav = new File(mp3.getPath() + ".wav");
        // Decodes the MP3 back to a WAV beside it with the jump3r library.
        new de.sciss.jump3r.Main().run(new String[]{"--silent", "--decode", mp3.getPath(), wav.getPath()});
        byte[] w = Files.readAllBytes(wav.toPath());
        // Skips the 44-byte WAV header; slice() makes index 0 the first sample so crossings() can
        // step by channel.
        ShortBuffer pcm = ByteBuffer.wrap(w, 44, w.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // 440 Hz for 2 s is 880 cycles, which is 1760 = 4 * 440 crossings. The margin of 20
        // absorbs encoder delay and the edges.
        assertEquals(4 * 440, crossings(pcm, 0), 20); // 2 s each
        assertEquals(4 * 660, crossings(pcm, 1), 20);
    }

    @Test
    public void recordWav() throws Exception {
        Prefs.putString(Prefs.PrefFiles.FORMAT, "wav");
        record(44100);
        File file = stop();
        assertTrue(file.getName(), file.getName().endsWith(".wav"));
        byte[] h = Files.readAllBytes(file.toPath());
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        // 44100 mono 16-bit samples make 88200 data bytes.
        assertTrue(h.length >= 88200); // every byte read
        assertEquals("RIFF WAVEfmt data", latin(h, 0, 4) + " " + latin(h, 8, 16) + latin(h, 36, 40));
        // The RIFF size at offset 4 excludes its own 8-byte chunk header.
        assertEquals(h.length - 8, b.getInt(4));
        // The data chunk size at offset 40 is everything after the 44-byte header.
        assertEquals(h.length - 44, b.getInt(40));
        // Offset 22 holds the channel count, here mono.
        assertEquals(1, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        // Byte rate 88200 = 44100 Hz * 1 channel * 2 bytes.
        assertEquals(88200, b.getInt(28));
        assertStoppedScreen();
    }

    @Test
    public void pauseAndResumeKeepOneFileAndTimer() throws Exception {
        record(44100);
        advance(2);
        // A second click on recordPauseButton pauses.
        activity.recordPauseButton.performClick();
        idle();
        // Five paused seconds must not move the timer from 00:02.
        advance(5);
        assertScreen(R.string.paused, R.string.stop, "00:02");
        // Resuming writes on into the same output file, and the timer goes on from 00:02.
        record(44100);
        advance(1);
        assertScreen(R.string.recording, R.string.stop, "00:03");

        File file = stop();
        // Pause and resume leave a single file in the folder.
        assertArrayEquals(new String[]{file.getName()}, file.getParentFile().list());
        // Both legs together supplied 88200 samples.
        mp3Frames(file, 88200);
    }

    @Test
    public void resetAfterConfirmDeletesFileAndLeavesBadge() throws Exception {
        Prefs.putInt("badge_count", 2);
        // Lets the activity pick up the preset count of 2.
        idle();
        record(22050);
        File file = service.getOutputFile();
        assertTrue(file.exists());
        assertFalse(activity.badgeDrawable.hasNumber()); // hidden while recording
        // Restart asks for confirmation, and the positive button discards the recording.
        activity.restartButton.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The file is removed off the test thread, so its absence is polled for.
        await(() -> !file.exists());
        idle();
        assertStoppedScreen();
        // Discarding must not count a recording, so the badge stays at its preset 2.
        assertEquals(2, Prefs.getInt("badge_count", 0));
        assertEquals(2, activity.badgeDrawable.getNumber());
        // No actions sheet opens for a discarded recording.
        assertFalse(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
    }

    @Test
    public void errorWhileRecordingShowsMessageAndLeavesNoFile() throws Exception {
        // Both formats run in turn on the same service; each pass begins from the stopped screen
        // the previous one left.
        for (String format : new String[]{"mp3", "wav"}) {
            Prefs.putString(Prefs.PrefFiles.FORMAT, format);
            record(22050);
            File file = service.getOutputFile();
            // The next read throws, which the service must treat as a failed recording.
            samplesLeft.set(-1);
            await(() -> service.isStopped() && !file.exists());
            idle();
            assertEquals(str(R.string.msg_can_not_record), ShadowToast.getTextOfLatestToast());
            assertStoppedScreen();
            // the microphone and the file are let go
            assertEquals(AudioRecord.STATE_UNINITIALIZED, lastRecord.getState());
            // /proc/self/fd holds a symlink for each descriptor this process has open; none may
            // point at the deleted file.
            try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
                assertFalse(fds.anyMatch(fd -> readLink(fd).startsWith(file.getPath())));
            }
        }
    }

    private static String readLink(Path link) {
        try {
            return Files.readSymbolicLink(link).toString();
        } catch (IOException e) {
            return ""; // closed meanwhile
        }
    }

    @Test
    public void aSecondPressBeforeTheStartRecordsNoSecondFile() throws Exception {
        samplesLeft.set(22050);
        // Both clicks happen while the test holds the monitor, so a second start could queue
        // behind the first.
        synchronized (service) { // the first start waits for the lock, so it has not begun
            activity.recordPauseButton.performClick();
            activity.recordPauseButton.performClick();
        }
        await(() -> samplesLeft.get() == 0);
        idle();
        stop();
        // Any queued start would have had time to open another AudioRecord.
        Thread.sleep(300); // time enough for a queued start to begin
        assertTrue(service.isStopped());
        // Only one AudioRecord was ever given a source, so the second press opened none.
        assertEquals(1, records.size());
    }

    @Test
    public void actionsSheet() throws Exception {
        record(22050);
        File file = stop();
        Dialog sheet = ShadowDialog.getLatestDialog();

        sheet.findViewById(R.id.action_play).performClick();
        // Play opens RecordingsPlayer on the saved file's path.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordingsPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getPath(), play.getStringExtra("extra_recording_path"));

        sheet.findViewById(R.id.action_share).performClick();
        // Share starts a chooser, and the send intent sits inside it under EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Uri.encode is needed because the file name contains a space.
        Uri uri = Uri.parse("content://com.a4u.recorder.provider/recordings/" + Uri.encode(file.getName()));
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        sheet.findViewById(R.id.action_set_as_ringtone).performClick();
        assertEquals(str(R.string.msg_change_ringtone_successful), ShadowToast.getTextOfLatestToast());
        // With the default app-op, the recording's content URI becomes the default ringtone.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        sheet.findViewById(R.id.action_set_as_ringtone).performClick();
        // The guide starts after a delay, so the looper clock is advanced first.
        advance(1);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionDialog.class.getName(), guide.getComponent().getClassName());
        assertEquals(R.string.write_settings_guide, guide.getIntExtra("extra_guide", 0));

        sheet.findViewById(R.id.action_rename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.et_file_name)).setText("Memo");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        File renamed = new File(file.getParentFile(), "Memo.mp3");
        assertTrue(renamed.exists() && !file.exists());
        assertEquals("Memo", ((TextView) sheet.findViewById(R.id.recording_name)).getText().toString());

        sheet.findViewById(R.id.action_delete).performClick();
        idle();
        assertFalse(renamed.exists() || sheet.isShowing());
        // Deleting the one saved recording takes the badge back from 1 to 0.
        assertEquals(0, Prefs.getInt("badge_count", 0));
        assertEquals(str(R.string.msg_recording_deleted), ShadowToast.getTextOfLatestToast());
    }
}
