/*
 * Runs as a plain program: main hands the one Robolectric test to JUnit and turns its outcome into
 * the exit code. The test prepares the environment and starts whatever activity the manifest
 * declares as launcher. It lets the main looper run its queued work, then renders the window to a
 * PNG and prints every visible text. Nothing about the screen is asserted, so the run fails only
 * if a step throws.
 */
package com.alralix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app the way Android starts it, under Robolectric, the host here. It does
 * the host's part: grants the manifest's permissions (the installer's), serves the Play billing
 * stand-in for the billing bind intent (the Play Store's), finds the manifest's launcher activity
 * through the package manager and creates it. It saves the screen to target/start-screen.png and
 * prints the texts shown. The Facebook stand-in reads the graph file named by -Dfacebook.graph;
 * the Parse server is the one of server/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        // Failures go to standard error with full traces; exit code 0 means the test passed, and 1
        // that it failed.
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, "com.android.vending.BILLING");
        // Registers the service object, so a bind with this intent is answered by that object and
        // not by a real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PlayBillingService.bindIntent(),
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), new PlayBillingService(app));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the manifest rather than named here, and asSubclass
        // throws if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity from creation to a resumed, visible state.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling the main looper runs the tasks posted during start-up before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the native graphics mode is what makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + "; screen saved to " + png.getPath() + "; texts shown:");
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // isShown also requires every ancestor to be visible. Buttons are TextViews, so their
        // labels print too, depth-first in child order.
        if (view instanceof TextView && view.isShown())
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
