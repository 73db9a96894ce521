/*
 * Drives MainWindow through Robolectric on a device prepared by TestDevice.fresh. It asserts what
 * each activation state shows and where its buttons lead, the reminder notification posted after
 * the screen is left, the background services started on the first tap and the events reported to
 * the BackendStandIn. Timed behaviour is tested by advancing the main looper's clock with idle, so
 * delays such as the ten-second reminder run without real waiting.
 */
package com.solrefen.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestDevice.await;
import static unnamed.TestDevice.sent;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.solrefen.installation.gcm.FoxService;
import com.typlug.Metro;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;
import unnamed.BackendStandIn;
import unnamed.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {
    private static final String KEYBOARD = "com.solrefen.android";
    /**
     * Appended to every store details URL the screen opens; the asserts compare against it
     * character for character.
     */
    private static final String REFERRER = "&referrer=utm_source%3DKeyboard%2520Activation%26utm_medium%3DactivationWizard";
    private Application app;
    private BackendStandIn backend;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // fresh also returns the BackendStandIn that later asserts read the sent requests from.
        backend = TestDevice.fresh("US");
    }

    @Test
    public void withoutTheKeyboardInstallOpensItsMarketPage() {
        MainWindow window = start().get();

        assertEquals("Keyboard Activation", text(window, R.id.title));
        assertEquals("Keyboard Activation needs the keyboard", text(window, R.id.header));
        assertEquals("Install", text(window, R.id.actionButton));
        window.findViewById(R.id.actionButton).performClick();
        // With no keyboard installed, the install button opens the market details page for the
        // plain package plus the referrer.
        assertEquals("market://details?id=" + KEYBOARD + REFERRER, shadowOf(window).getNextStartedActivity().getDataString());
    }

    @Test
    public void installFallsBackToTheWebPageThenToTheStoresError() {
        // Setting the installer package switches the install target to that store's web page for
        // its own keyboard package.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        // With checkActivities on, starting an intent that nothing resolves throws, and that is
        // what forces each fallback.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.solrefen.android.amazon.p"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        MainWindow window = start().get();

        window.findViewById(R.id.actionButton).performClick();
        assertEquals(web.getDataString(), shadowOf(window).getNextStartedActivity().getDataString());

        // Once the browser is removed no activity is started, and the screen shows the store's
        // error toast instead.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(web, "com.android.browser");
        window.findViewById(R.id.actionButton).performClick();
        assertNull(shadowOf(window).getNextStartedActivity());
        assertEquals("The Amazon Appstore could not be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOldKeyboardIsSentToItsMarketPage() {
        // Version 50 is treated as too old, so the page asks for an update instead of activation.
        TestDevice.installKeyboard(KEYBOARD, 50);
        MainWindow window = start().get();

        assertEquals("Keyboard Activation needs a newer keyboard", text(window, R.id.header));
        assertEquals("Update", text(window, R.id.actionButton));
        window.findViewById(R.id.actionButton).performClick();
        assertEquals("market://details?id=" + KEYBOARD + REFERRER, shadowOf(window).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPartlySupportedDefaultKeyboardGetsTheUpdatePage() {
        // 150 counts as only partly supported, and that outranks being the default: the update
        // page is shown, not the intro.
        TestDevice.installKeyboard(KEYBOARD, 150);
        TestDevice.enableKeyboards(KEYBOARD);
        TestDevice.setDefaultInputMethod(KEYBOARD + "/.Ime");
        MainWindow window = start().get();

        assertEquals("Keyboard Activation needs a newer keyboard", text(window, R.id.header));
        window.findViewById(R.id.actionButton).performClick();
        assertEquals("market://details?id=" + KEYBOARD + REFERRER, shadowOf(window).getNextStartedActivity().getDataString());
    }

    @Test
    public void activateOpensTheWizardAndPollsUntilTheKeyboardIsEnabled() {
        TestDevice.installKeyboard(KEYBOARD, 250);
        ActivityController<MainWindow> controller = start();
        MainWindow window = controller.get();

        // The animator stays on its first child while the keyboard is not the default.
        assertEquals(0, ((ViewAnimator) window.findViewById(R.id.viewAnimator)).getDisplayedChild());
        assertEquals("Turn on the keyboard for Keyboard Activation", text(window, R.id.header));
        assertEquals("Activate", text(window, R.id.actionButton));
        window.findViewById(R.id.actionButton).performClick();
        ShadowActivity.IntentForResult wizard = shadowOf(window).getNextStartedActivityForResult();
        // The wizard is started for a result, with request code 156, inside the keyboard's own
        // package.
        assertEquals(156, wizard.requestCode);
        assertEquals(KEYBOARD + "/com.solrefen.android.ui.installation.wizard.ActivationWizard",
                wizard.intent.getComponent().flattenToString());
        // Cleared so that the polling asserts below see only activities started afterwards.
        shadowOf(window).clearNextStartedActivities();

        // A second of polling with the keyboard still disabled starts nothing.
        idle(Duration.ofSeconds(1));
        assertNull(shadowOf(window).getNextStartedActivity());
        TestDevice.enableKeyboards(KEYBOARD);
        // Within 200 ms of the keyboard being enabled, polling brings MainWindow back to the front
        // with FLAG_ACTIVITY_CLEAR_TOP.
        idle(Duration.ofMillis(200));
        Intent back = shadowOf(window).getNextStartedActivity();
        assertEquals(MainWindow.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Another second passes with no second relaunch, so polling stops after the first success.
        idle(Duration.ofSeconds(1));
        assertNull(shadowOf(window).getNextStartedActivity());

        // The page is refreshed when the window regains focus, which moves it to the not-default
        // state.
        controller.windowFocusChanged(true);
        assertEquals("Make the keyboard the default for Keyboard Activation", text(window, R.id.header));
    }

    @Test
    public void theDefaultKeyboardGetsTheIntroPage() {
        TestDevice.installKeyboard(KEYBOARD, 250);
        TestDevice.enableKeyboards(KEYBOARD);
        TestDevice.setDefaultInputMethod(KEYBOARD + "/.Ime");
        MainWindow window = start().get();

        assertEquals("Welcome to Keyboard Activation", text(window, R.id.welcomeTitle));
        assertEquals("Browse themes", text(window, R.id.customizeButton));
        window.findViewById(R.id.customizeButton).performClick();
        assertEquals(KEYBOARD + "/com.solrefen.android.gallery.ThemesMarketGallery",
                shadowOf(window).getNextStartedActivity().getComponent().flattenToString());
        // Opening the themes gallery also finishes the window.
        assertTrue(window.isFinishing());

        // A second launch still shows the intro page and stays open until done is tapped.
        MainWindow second = start().get();
        assertFalse(second.isFinishing());
        second.findViewById(R.id.doneButton).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void theFirstTapStartsTheBackgroundServicesOnce() {
        ActivityController<MainWindow> controller = start();
        MainWindow window = controller.get();
        assertFalse(AppSettings.hasCompletedSetup());

        // The first tap records setup as completed and starts Metro, one alarm and FoxService,
        // even though no keyboard is installed here.
        window.findViewById(R.id.actionButton).performClick();
        assertTrue(AppSettings.hasCompletedSetup());
        assertTrue(Metro.isRunning());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(FoxService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A repeat tap starts no service and adds no alarm, so this start happens only once.
        window.findViewById(R.id.actionButton).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        controller.windowFocusChanged(true);
        // After setup, regaining focus hides the connection details view.
        assertEquals(View.GONE, window.findViewById(R.id.connectionDetails).getVisibility());
    }

    @Test
    public void leavingBeforeTheKeyboardIsTheDefaultPostsAReminder() {
        TestDevice.installKeyboard(KEYBOARD, 250);
        ActivityController<MainWindow> controller = start();

        controller.pause();
        // Nine seconds after the pause there is no reminder; it appears at the ten-second mark.
        idle(Duration.ofSeconds(9));
        assertNull(reminder());
        idle(Duration.ofSeconds(1));
        assertEquals("Keyboard not enabled", reminder().extras.getString(Notification.EXTRA_TITLE));
        // Tapping the reminder reopens MainWindow.
        Intent tap = shadowOf(reminder().contentIntent).getSavedIntent();
        assertEquals(MainWindow.class.getName(), tap.getComponent().getClassName());

        // Resuming cancels the reminder.
        controller.resume();
        assertNull(reminder());

        TestDevice.enableKeyboards(KEYBOARD);
        // Destroying the screen posts the reminder at once, without the delay. It now has the
        // not-default text because the keyboard is enabled.
        controller.pause().stop().destroy();
        assertEquals("Keyboard not the default", reminder().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void noReminderWhenTheKeyboardIsTheDefaultOrMissing() {
        // A missing keyboard gets no reminder, even after the full ten seconds.
        ActivityController<MainWindow> missing = start();
        missing.pause();
        idle(Duration.ofSeconds(10));
        missing.stop().destroy();
        assertNull(reminder());

        TestDevice.installKeyboard(KEYBOARD, 250);
        TestDevice.enableKeyboards(KEYBOARD);
        TestDevice.setDefaultInputMethod(KEYBOARD + "/.Ime");
        // Neither does a keyboard that is already the default.
        ActivityController<MainWindow> current = start();
        current.pause();
        idle(Duration.ofSeconds(10));
        current.stop().destroy();
        assertNull(reminder());
    }

    @Test
    public void theScreensLifeIsReportedToTheBackend() throws Exception {
        TestDevice.installKeyboard(KEYBOARD, 250);
        ActivityController<MainWindow> controller = start();
        controller.pause();
        idle(Duration.ofSeconds(10));
        controller.stop().destroy();

        // Events go through the Volley queue on its own threads, so the test waits for at least
        // four: started, state, stopped and destroyed.
        await(() -> sent(backend, "event").size() >= 4);
        JSONObject started = sent(backend, "event").get(0).body;
        assertEquals("started", started.getString("event"));
        // The started event carries the default input method at launch, which is still the system
        // keyboard and not the one under test.
        assertEquals("com.android.inputmethod.latin/.LatinIME", started.getString("defaultInputMethod"));
        JSONObject state = event("state");
        assertEquals("FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED", state.getString("state"));
        assertEquals("NOT_ENABLED", state.getString("stateTag"));
        // stopped reports the simple class name, while destroyed below reports the full one.
        assertEquals("MainWindow", event("stopped").getString("screen"));
        JSONObject destroyed = event("destroyed");
        assertEquals(MainWindow.class.getName(), destroyed.getString("screen"));
        assertEquals("NOT_ENABLED", destroyed.getString("stateTag"));
    }

    private JSONObject event(String name) {
        // Returns the first event body with that name; later events with the same name are
        // ignored.
        for (BackendStandIn.Received received : sent(backend, "event")) {
            if (name.equals(received.body.optString("event"))) {
                return received.body;
            }
        }
        throw new AssertionError("no " + name + " event");
    }

    private static ActivityController<MainWindow> start() {
        // setup() runs create, start and resume and makes the window visible, so the page is
        // already filled in.
        return Robolectric.buildActivity(MainWindow.class).setup();
    }

    private static String text(MainWindow window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private static void idle(Duration duration) {
        // Runs every main-looper message that falls due within the duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private Notification reminder() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the reminder by notification id 157; returns null when none is posted.
        return shadowOf(manager).getNotification(157);
    }
}
