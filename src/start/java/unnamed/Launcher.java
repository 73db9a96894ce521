/*
 * Runs the app's launch path on the JVM as a JUnit test, and main turns that test's result into
 * the exit code. start prepares the device settings and backend, then finds the launcher activity
 * through the package manager instead of naming it. It drives that activity through setup and
 * window focus, prints the texts it shows and writes a PNG of its window.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, under Robolectric: Robolectric makes the Application that the
 * manifest names, then this starts the manifest's launcher activity, prints the page it shows and
 * saves a picture of its window as target/MainWindow.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 only when the test passed and 1 otherwise, after printing each failure's
        // trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every device has a default input method; this one has only the system keyboard.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.android.inputmethod.latin/.LatinIME");
        // This must come before the launch, because MainWindowTest shows a started event being
        // sent as soon as the screen comes up.
        BackendStandIn.install(app, "US");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // If the manifest declares no launcher activity, launch is null and this line fails with
        // NullPointerException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // windowFocusChanged(true) is needed because MainWindow refreshes its page when it gains
        // focus, as MainWindowTest shows; without it the printed texts could be stale.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true).get();

        System.out.println("Started " + app.getClass().getName() + " and " + launcher.getName());
        print(activity, "title", AppResources.ViewIds.title);
        print(activity, "header", AppResources.ViewIds.header);
        print(activity, "summary", AppResources.ViewIds.summary);
        print(activity, "details", AppResources.ViewIds.details);
        print(activity, "button", AppResources.ViewIds.actionButton);

        View window = activity.getWindow().getDecorView();
        // NATIVE graphics mode is what makes draw produce real pixels here, and the window's size
        // comes from the layout done during setup().
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist; FileOutputStream does not create it and throws
        // otherwise.
        File file = new File("target", "MainWindow.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the window as " + file.getPath());
    }

    private static void print(Activity activity, String name, int id) {
        TextView view = activity.findViewById(id);
        // Prints "(none)" when the page showing has no view with that id.
        System.out.println(name + ": " + (view == null ? "(none)" : view.getText()));
    }
}
