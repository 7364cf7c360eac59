/*
 * Drives the recordings player screen under Robolectric against one PlayerService instance, which
 * is built in setUp and handed to the application's bindService. That way the activity binds to
 * the same service the assertions read. setUp creates three empty mp3 files and registers their
 * durations with the MediaPlayer and MediaMetadataRetriever shadows. open builds the activity with
 * the extras the list sends. Helpers click, tap or drag views, then advance the paused main
 * looper's clock so playback, timers and posted callbacks run. Two nested shadows add the playback
 * params and capture size range that the stock shadows lack.
 */
package com.a4u.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.*;
import android.media.audiofx.Visualizer;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.a4u.recorder.activity.RecordingsPlayer;
import com.a4u.recorder.service.PlayerService;
import com.a4u.recorder.widget.PlayingListAdapter;
import com.a4u.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Job 13: RecordingsPlayer started as the list starts it, bound to a real PlayerService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayerTest.Params.class, PlayerTest.Vis.class})
public class PlayerTest {

    /** MediaPlayer's shadow plus the playback params it lacks */
    @Implements(MediaPlayer.class)
    public static class Params extends ShadowMediaPlayer {
        /**
         * Keeps whatever setPlaybackParams last received, starting from a default PlaybackParams,
         * so a test can read back the speed and pitch that reached the player.
         */
        PlaybackParams params = new PlaybackParams();
        @Implementation protected PlaybackParams getPlaybackParams() { return params; }
        @Implementation protected void setPlaybackParams(PlaybackParams p) { params = p; }
    }

    /** Visualizer's shadow plus its static size range */
    @Implements(Visualizer.class)
    public static class Vis extends ShadowVisualizer {
        /**
         * Gives a fixed min and max pair, so visualizer setup that asks for the capture size range
         * gets usable values.
         */
        @Implementation protected static int[] getCaptureSizeRange() { return new int[]{128, 1024}; }
    }

    // Milliseconds per file, matched by index with paths: 3701000 is 3701 s, shown as 1:01:41;
    // 125000 is 125 s, shown as 02:05; 30000 is shown as 00:30.
    final int[] durations = {3701000, 125000, 30000};
    // Filled in setUp; the whole array is also sent as the playlist extra on every open.
    final String[] paths = new String[3];
    Application app;
    PlayerService service;
    RecordingsPlayer player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "recordings");
        dir.mkdirs();
        for (int i = 0; i < 3; i++) {
            File f = new File(dir, "memo " + i + ".mp3");
            f.createNewFile();
            paths[i] = f.getPath();
            // Without media info the shadow player cannot prepare this source; the second argument
            // is the preparation delay in ms, so playback is ready 100 ms of looper time after
            // prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[i]), new ShadowMediaPlayer.MediaInfo(durations[i], 100));
            // Lets a metadata retriever report the duration without a player, which is where the
            // queue rows get their time from.
            ShadowMediaMetadataRetriever.addMetadata(paths[i], MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durations[i]);
        }
        // The microphone is granted by default; aRefusedMicStillPlays revokes it before opening.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(PlayerService.class).create().get();
        // Any bindService to PlayerService now gets this service's binder, so the activity and the
        // test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
    }

    /** As RecordingsList.openPlayer (a path) and playShuffled (null) start it. */
    void open(String path) {
        // The full three paths are always sent; exactly one of shuffle or a start path is added.
        Intent intent = new Intent(app, RecordingsPlayer.class).putExtra("extra_recordings", paths);
        if (path == null) intent.putExtra("extra_shuffle", true);
        else intent.putExtra("extra_recording_path", path);
        // setup() runs the activity through resume; the 200 ms idle then covers binding plus the
        // 100 ms preparation delay.
        player = Robolectric.buildActivity(RecordingsPlayer.class, intent).setup().get();
        idle(200);
    }

    void idle(int ms) {
        // Runs every task due within ms of looper time; the shadow player's position advances with
        // this clock, so it stands for elapsed playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    View view(int id) {
        return player.findViewById(id);
    }

    void click(int id) {
        click(view(id));
    }

    void click(View v) {
        v.performClick();
        idle(200);
    }

    // The first y is a down, the last an up and any in between moves, 20 ms apart at one x; two ys
    // give a plain tap.
    static void touch(View v, float x, float... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, ys[i], 0));
        }
    }

    /** a tap where the progress lies */
    void drag(int id, int progress) {
        SeekBar bar = (SeekBar) view(id);
        // Track width without padding, so x = paddingLeft + w * progress / max: for progress 60000
        // of max 125000, x sits 48% of the way along the track.
        int w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = bar.getHeight() / 2f;
        // Passing y twice makes a down and an up at the same point, a tap that the bar turns into
        // that progress.
        touch(bar, bar.getPaddingLeft() + w * progress / (float) bar.getMax(), y, y);
        idle(200);
    }

    String title() {
        return text(R.id.recording_name);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    int icon(int id) {
        // Compares the drawable's source resource id, since drawable instances from two inflations
        // would not be equal.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** the button's icon and alpha */
    void shows(int id, int icon, float alpha) {
        assertEquals(icon, icon(id));
        assertEquals(alpha, view(id).getAlpha(), 0.01);
    }

    void playing(boolean on) {
        assertEquals(on, service.isPlaying());
        // A playing service must show the pause icon, a stopped one the play icon, at full alpha
        // in both cases.
        shows(R.id.btn_play_pause, on ? R.drawable.ic_menu_pause : R.drawable.ic_play_button, 1);
    }

    @Test
    public void playsTheClickedTrackWithTitleDurationAndSeekBar() {
        open(paths[1]);
        playing(true);
        assertTrue(view(R.id.btn_next).isEnabled());
        assertEquals("memo 1", title());
        assertEquals("02:05", text(R.id.duration_time));
        assertEquals(125000, player.seekBar.getMax());
        idle(3000);
        // The 200 ms tolerance covers the looper time already spent in open and the preparation
        // delay.
        assertEquals(3000, player.seekBar.getProgress(), 200);
        assertEquals("00:03", text(R.id.current_time));
        // Triggering a shadow capture feeds the activity's visualizer listener, after which a
        // waveform must be set.
        Visualizer visualizer = player.visualizer.visualizer;
        ((Vis) Shadow.extract(visualizer)).triggerDataCapture();
        assertTrue(visualizer.getEnabled() && player.visualizer.waveform != null);
        drag(R.id.seek_bar, 60000);
        // 1500 ms of slack allows for where the tap's pixel rounds to on the bar.
        assertEquals(60000, service.getCurrentPosition(), 1500);
    }

    @Test
    public void aRefusedMicStillPlays() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open(paths[1]);
        // While the microphone is refused the activity does not bind, so no service is set yet.
        assertNull(player.playerService);
        ShadowActivity.PermissionsRequest ask = shadowOf(player).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED; after the answer the player still binds and starts playing.
        player.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{-1});
        idle(200);
        playing(true);
    }

    @Test
    public void pauseAndPlayToggleTheIconAndAFocusLossPauses() {
        open(paths[1]);
        click(R.id.btn_play_pause);
        playing(false);
        click(R.id.btn_play_pause);
        playing(true);
        // Calls the listener from the last audio focus request directly, as the system would on a
        // permanent loss.
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        playing(false);
    }

    @Test
    public void nextAndPreviousWrapAndLongPressesSeek() {
        open(paths[1]);
        // From index 1, next goes to 2 then wraps to 0; prev from 0 wraps back to 2.
        click(R.id.btn_next);
        assertEquals("memo 2", title());
        click(R.id.btn_next);
        assertEquals("memo 0", title());
        assertEquals("1:01:41", text(R.id.duration_time));
        click(R.id.btn_prev);
        assertEquals("memo 2", title());
        // Ten seconds into memo 2; a long press on next should add 5 s (about 15000) and one on
        // prev should take 5 s back (about 10000).
        idle(10000);
        view(R.id.btn_next).performLongClick();
        // A zero idle runs only tasks already posted by the long press, without moving the clock.
        idle(0);
        assertEquals(15000, service.getCurrentPosition(), 300);
        view(R.id.btn_prev).performLongClick();
        idle(0);
        assertEquals(10000, service.getCurrentPosition(), 300);
    }

    @Test
    public void repeatCyclesNoneAllOneAndRulesTheTrackEnd() {
        open(paths[2]);
        // Repeat starts off: the first click gives repeat all (full alpha), the second repeat one,
        // the third back to off at alpha 0.3.
        click(R.id.repeat_icon);
        shows(R.id.repeat_icon, R.drawable.ic_menu_repeat, 1);
        // memo 2 lasts 30000 ms, so it ends here; under repeat all the last track wraps to memo 0.
        idle(30000);
        assertEquals("memo 0", title());
        click(R.id.btn_prev);
        click(R.id.repeat_icon);
        shows(R.id.repeat_icon, R.drawable.ic_menu_repeat_one, 1);
        idle(30000);
        // Under repeat one the ended track restarts from near zero and keeps playing.
        assertTrue(service.getCurrentPosition() < 1000);
        playing(true);
        assertEquals("memo 2", title());
        click(R.id.repeat_icon);
        shows(R.id.repeat_icon, R.drawable.ic_menu_repeat, .3f);
        // With repeat off, the end of the last track stops playback and leaves the time at its
        // full 00:30.
        idle(30000);
        playing(false);
        assertEquals("00:30", text(R.id.current_time));
    }

    @Test
    public void aTrackThatFailsIsSkippedOrEndsItsRepeat() {
        // Makes memo 1 fail with error 1, extra 0, one second into playback; the player should
        // then move on to memo 2.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(paths[1])).scheduleErrorAtOffset(1000, 1, 0);
        open(paths[1]);
        idle(1500);
        assertEquals("memo 2", title());
        playing(true);
        // repeating one track, a failure ends playback instead of starting the reset player
        click(R.id.btn_prev);
        // After prev returns to memo 1, two clicks turn repeat from off to repeat one before the
        // scheduled error hits.
        click(R.id.repeat_icon);
        click(R.id.repeat_icon);
        idle(1000);
        assertEquals("memo 1", title());
        playing(false);
    }

    @Test
    public void shuffledStartAndToggleKeepTheTrack() {
        // A null path sends the shuffle extra, so the queue shows the service's shuffled list and
        // the title is the first shuffled file name without ".mp3".
        open(null);
        assertEquals(1f, view(R.id.shuffle_icon).getAlpha(), 0.01);
        assertEquals(service.shuffledPlaylist, player.adapter.items);
        String first = service.shuffledPlaylist.get(0);
        assertTrue(first.endsWith(title() + ".mp3"));
        click(R.id.shuffle_icon);
        // Turning shuffle off restores the path order but keeps the same track, and the adapter's
        // highlighted row follows the service's index in that order.
        assertEquals(Arrays.asList(paths), player.adapter.items);
        assertEquals(first, service.getCurrentPath());
        assertEquals(service.getIndex(), player.adapter.currentPosition);
        assertEquals(.3f, view(R.id.shuffle_icon).getAlpha(), 0.01);
    }

    @Test
    public void speedAndPitchReachThePlayer() {
        open(paths[1]);
        // Taps at speed progress 10 and pitch progress 3; the test expects them to set 1.5 and 0.8
        // on the player's params.
        drag(R.id.speed_seek_bar, 10);
        drag(R.id.pitch_seek_bar, 3);
        assertEquals("1.5", text(R.id.tv_speed_value));
        PlaybackParams params = ((Params) Shadow.extract(service.player)).params;
        assertEquals(1.5f, params.getSpeed(), 0.001);
        assertEquals(0.8f, params.getPitch(), 0.001);
    }

    @Test
    public void volumeBarFollowsTheMusicStream() {
        open(paths[1]);
        AudioManager am = app.getSystemService(AudioManager.class);
        SeekBar bar = (SeekBar) view(R.id.volume_seek_bar);
        // VolumeController.start sets the bar's max to the music stream's max volume.
        assertEquals(15, bar.getMax());
        drag(R.id.volume_seek_bar, 12);
        assertEquals(12, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // setStreamVolume alone does not move the bar; the broadcast reaches the receiver
        // VolumeController registered, which reads the volume into the bar.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle(0);
        assertEquals(3, bar.getProgress());
    }

    @Test
    public void backCollapsesThePanelThenAsksForARatingOnceThenCloses() {
        open(paths[1]);
        SlidingUpPanelLayout panel = player.slidingLayout;
        float top = player.recordingsView.getTop() + 5;
        // Drags up 80 px from 5 px below the queue list's top, which expands the sliding panel.
        touch(panel, 10, top, top - 40, top - 80, top - 80);
        assertEquals(SlidingUpPanelLayout.EXPANDED, panel.getPanelState());
        // The first back collapses the panel; the second shows the rating dialog instead of
        // finishing; a positive answer opens the store page and stores show_rate false, so the
        // third back finishes.
        player.onBackPressed();
        assertEquals(SlidingUpPanelLayout.COLLAPSED, panel.getPanelState());
        player.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !player.isFinishing());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("market://details?id=com.a4u.recorder", shadowOf(player).getNextStartedActivity().getDataString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_rate", true));
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void queueRowsPlayAndTheirMenuSharesAndSetsTheRingtone() throws Exception {
        open(paths[0]);
        RecyclerView list = player.recordingsView;
        TextView duration = list.getChildAt(1).findViewById(R.id.item_duration);
        // Row durations arrive through the main looper, so this loop sleeps in real time and
        // drains the looper until the text appears, for at most 5 s.
        for (long end = System.currentTimeMillis() + 5000; duration.length() == 0 && System.currentTimeMillis() < end; idle(0))
            Thread.sleep(20);
        assertEquals("02:05 | mp3", duration.getText().toString());
        // a duration read for a row's earlier track stays off the recycled row
        PlayingListAdapter adapter = player.adapter;
        // Dropping memo 0's cached duration and binding row 1's holder to position 0 starts a new
        // read; rebinding it to position 1 before that read lands must leave memo 1's 02:05 on the
        // row.
        adapter.durations.remove(new File(paths[0]));
        adapter.onBindViewHolder((PlayingListAdapter.PlayingViewHolder) list.getChildViewHolder(list.getChildAt(1)), 0);
        // Waits in real time until the read for memo 0 has filled the cache, and fails after 5 s.
        for (long end = System.currentTimeMillis() + 5000; !adapter.durations.containsKey(new File(paths[0])); Thread.sleep(5))
            assertTrue(System.currentTimeMillis() < end);
        adapter.onBindViewHolder((PlayingListAdapter.PlayingViewHolder) list.getChildViewHolder(list.getChildAt(1)), 1);
        idle(0);
        assertEquals("02:05 | mp3", duration.getText().toString());
        // Both a click on the row and one on its icon container play that row's track.
        click(list.getChildAt(1));
        assertEquals("memo 1", title());
        click(list.getChildAt(2).findViewById(R.id.item_icon_container));
        assertEquals("memo 2", title());
        menu(0, 1);
        // Share goes through a chooser, so the share intent is the chooser's EXTRA_INTENT; the
        // space in the file name appears as %20 in the provider uri.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String uri = "content://com.a4u.recorder.provider/recordings/memo%200.mp3";
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        menu(0, 2);
        // Setting the ringtone stores the same provider uri as the default ringtone.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
        menu(0, 0);
        assertEquals("memo 0", title());
    }

    /** a row's menu: 0 play, 1 share, 2 set as ringtone */
    void menu(int row, int item) {
        // Opens the row's popup menu, which must hold exactly three items.
        click(player.recordingsView.getChildAt(row).findViewById(R.id.item_more_icon));
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(3, menu.getAdapter().getCount());
        // Position and id are both the item index; the extra idle lets the chosen action run.
        menu.performItemClick(menu.getChildAt(item), item, item);
        idle(200);
    }
}
