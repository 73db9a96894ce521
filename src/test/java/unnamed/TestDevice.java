/*
 * Puts the Robolectric device in a known state for each test and waits on background work. fresh
 * clears static state of AlarmReceiver and UserDataUtil by reflection, makes the system keyboard
 * the default input method, initializes AppSettings and installs a new BackendStandIn as the
 * network, which tests keep to query with sent. installKeyboard and enableKeyboards then shape the
 * package manager and input method manager. await pumps the main looper in 10 ms steps and sleeps
 * between them, so work on other threads and the callbacks it posts to the main thread can both
 * finish.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.solrefen.installation.gcm.AlarmReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sets up the device of a test: a fresh process, keyboards and the default input method.
 */
public final class TestDevice {
    private TestDevice() {
    }

    /**
     * Starts as a new process would, with the system keyboard as the default input method and the
     * backend stand-in answering the given country.
     */
    public static BackendStandIn fresh(String countryCode) {
        Application app = RuntimeEnvironment.getApplication();
        // Static fields outlive a single test, so a scheduled flag left set by an earlier test is
        // cleared here.
        ReflectionHelpers.setStaticField(AlarmReceiver.class, "scheduled", false);
        // The names must match UserDataUtil's static fields exactly; ReflectionHelpers throws at
        // run time for a name the class lacks.
        for (String field : new String[] {"androidId", "accountName", "countryCode", "userAgent", "instanceId", "ipInfo"}) {
            ReflectionHelpers.setStaticField(UserDataUtil.class, field, null);
        }
        setDefaultInputMethod("com.android.inputmethod.latin/.LatinIME");
        AppSettings.init(app);
        return BackendStandIn.install(app, countryCode);
    }

    public static void setDefaultInputMethod(String id) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
    }

    /** Installs a keyboard package that shares this app's user id, as the keyboards do. */
    public static void installKeyboard(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app().getPackageManager()).installPackage(info);
        int uid = app().getApplicationInfo().uid;
        String[] current = app().getPackageManager().getPackagesForUid(uid);
        // Before the first keyboard the uid has no package list, so the list starts with this
        // app's own package to keep it among the uid's packages.
        List<String> packages = new ArrayList<>(current == null ? Arrays.asList(app().getPackageName()) : Arrays.asList(current));
        // Each call appends, so installing the same package twice lists it twice for the uid.
        packages.add(packageName);
        shadowOf(app().getPackageManager()).setPackagesForUid(uid, packages.toArray(new String[0]));
    }

    public static void enableKeyboards(String... packageNames) {
        List<InputMethodInfo> enabled = new ArrayList<>();
        for (String packageName : packageNames) {
            enabled.add(new InputMethodInfo(packageName, packageName + ".Ime", packageName, null));
        }
        InputMethodManager manager = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Replaces the whole enabled list, so each call gives the full set of enabled keyboards.
        shadowOf(manager).setEnabledInputMethodInfoList(enabled);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void await(BooleanSupplier condition) {
        // Ten seconds of wall time; past that the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advances Robolectric's clock 10 ms and runs the main-looper tasks due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // A real sleep gives the network dispatch and task threads time to progress
                // between looper steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The requests the backend received at the given path. */
    public static List<BackendStandIn.Received> sent(BackendStandIn backend, String path) {
        List<BackendStandIn.Received> sent = new ArrayList<>();
        // received returns a copy, so this loop is not disturbed by requests that arrive
        // meanwhile.
        for (BackendStandIn.Received received : backend.received()) {
            // Matching on "/" plus the path keeps "register" from matching a longer final segment
            // such as "preregister".
            if (received.url.endsWith("/" + path)) {
                sent.add(received);
            }
        }
        return sent;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
