/*
 * Smoke test of app start-up. It binds the recorder service by hand first, then runs the launcher
 * activity named by the package's launch intent through its whole start-up. The window is laid out
 * at a fixed 480×800 and rendered to a PNG, and the visible texts are gathered depth-first and
 * must include the app name. bindRecorderService is public and static so that other tests can get
 * the same bound service and drive it directly.
 */
package com.a4u.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.a4u.recorder.service.RecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: opens the manifest's launcher activity in the app, draws it to target/screen.png
 * and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Robolectric starts no service on bindService: the recorder service is created here and its
     * binder handed to whoever binds it, as the system would.
     */
    public static RecorderService bindRecorderService() {
        // create() runs onCreate; the instance is returned so that callers can set its state
        // themselves.
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RecorderService.class), service.onBind(null));
        return service;
    }

    @Test
    public void start() throws Exception {
        // This must run before the activity is built, so that a bind made during setup already
        // finds the binder.
        bindRecorderService();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is loaded by the name in the manifest's launcher entry; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals(MainApplication.class, activity.getApplication().getClass());

        View root = activity.getWindow().getDecorView();
        // An exact measure and layout give the decor view the bitmap's size, whatever size the
        // window had before; NATIVE graphics mode is what makes real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This throws FileNotFoundException if target/ does not exist. PNG is lossless, so the
        // quality argument 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen texts: " + texts);
        assertTrue(texts.contains(activity.getString(R.string.app_name)));
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped whole. Texts come parent first, then children in index order, and empty texts
        // are left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
