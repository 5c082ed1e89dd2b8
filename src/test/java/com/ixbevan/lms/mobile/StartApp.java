/*
 * Launches the app the way a launcher would, resolving the launcher activity from the package
 * manager's launch intent, then reads one decor view twice: a recursive walk prints its visible
 * text to standard output, and an offscreen draw renders it into a PNG.
 */
package com.ixbevan.lms.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * README's start command (scripts/start.sh runs it): the member-API stand-in, then the app as its
 * users start it, through the manifest (ApplicationClass, then the launcher activity). It prints
 * what the first screen shows and writes a screenshot of it to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The component named in the manifest's launch intent is loaded by class name, so
        // whichever activity the manifest marks as launcher is the one built.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // view tree exists before it is printed or drawn.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        waitUntil("the first screen", () -> true);

        System.out.println("Started " + app.getClass().getSimpleName() + ", then " + launcher.getSimpleName()
                + " (member API stand-in at " + server.baseUrl() + "). The screen shows:");
        print(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        // Measuring and laying out at an exact 1080 x 1920 gives every view bounds inside the
        // bitmap of the same size drawn into below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.screenshot system property overrides the output path; without it the file goes
        // to target/start-screen.png relative to the working directory.
        String file = System.getProperty("start.screenshot", "target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void print(View view) {
        // A view that is invisible or gone returns before the recursion below, so its whole
        // subtree is skipped even where children are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Only an empty EditText falls back to its hint in brackets: an empty field hinted
            // "Mobile number" prints "[Mobile number]", while an empty plain TextView stays empty
            // and is dropped by the blank check below.
            String shown = text.getText().length() > 0 || !(view instanceof EditText)
                    ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.trim().isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown.trim());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
