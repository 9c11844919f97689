/*
 * Walks the app's start as a chain of screens: each pass resolves the intent to an activity class,
 * builds that activity with Robolectric through setup, lets the main looper run, then takes the
 * next intent the activity started. The walk ends when a screen starts nothing or after ten
 * screens. A screen that is already finishing is only logged; the others get their visible text
 * printed and a picture saved.
 */
package cz.dorvezo.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.stubs.provisioning.ProvisioningServer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README): Robolectric is the device. Sends the MAIN/LAUNCHER intent to the
 * launcher activity through the manifest's Application, follows each activity that it starts,
 * prints what each screen shows and saves a PNG of each screen under target/screens/.
 * The provisioning server stand-in runs meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ProvisioningServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and then
        // the loop never runs.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists; the result is ignored, and files
        // with the same screen number and class name are overwritten.
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // For an activity-alias, targetActivity names the real class; otherwise name does.
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            // setup() takes the activity through create, start, post-create, resume and visible
            // before the looper is idled.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("=== Screen " + screen + ": " + name + (activity.isFinishing() ? " (finished)" : ""));
            if (!activity.isFinishing()) {
                View root = activity.getWindow().getDecorView();
                print(root, "  ");
                save(root, new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
            }
            // getNextStartedActivity pops the first intent this activity started, or null, which
            // ends the loop; other intents it started are not followed.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void print(View view, String indent) {
        // A view that isn't VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, so empty input fields still print their prompt.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children print with the same indent, so the output is a flat list rather than a
                // nested tree.
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // A decor view that was never laid out has size 0; 480 by 800 is used then, as
        // createBitmap rejects a zero size.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (saved " + file + ")");
    }
}
