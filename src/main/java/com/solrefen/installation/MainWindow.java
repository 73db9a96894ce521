/*
 * Runs the setup screen that takes a user from installing one of the supported input method
 * packages, through enabling it, to making it the default. Each time the activity resumes or
 * regains focus, refreshActivationState asks ActivationVerifier for the activation state and
 * feature support and shows the matching page: install, update, activate or intro. The action
 * buttons mark setup as completed and start background services the first time, then open a store
 * link or the package's activation wizard. RefreshHandler polls every 200 ms after the wizard
 * opens. It also posts a reminder notification 10 seconds after a pause while no supported package
 * is the default, and onResume clears both.
 */
package com.solrefen.installation;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.solrefen.installation.ActivationVerifier.ActivationState;
import com.solrefen.installation.ActivationVerifier.FeatureSupport;
import com.solrefen.installation.gcm.AlarmReceiver;
import com.solrefen.installation.gcm.FoxService;
import com.typlug.Metro;

import java.util.Locale;

import net.beyondapp.basicsdk.SDK;

import unnamed.ActivityTracker;
import unnamed.AnimationFactory;
import unnamed.AppResources;
import unnamed.AppSettings;
import unnamed.WeakRefHandler;

public class MainWindow extends Activity {
    private static final String TAG =  MainWindow.class.getSimpleName();
    /**
     * Set once in onCreate from the main layout; the page methods that call setContentView do not
     * reassign it.
     */
    private ViewAnimator animator;
    /**
     * Holds "NOT_ENABLED" or "ENABLED_BUT_NOT_DEFAULT" once refreshActivationState has shown the
     * matching page, and null before that; it is sent with the tracker events in onDestroy and
     * showReminderNotification.
     */
    private String stateTag;

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the full "package/class" id of the default input method from secure settings,
        // not only its package.
        ActivityTracker.getInstance(this).onStarted(this, ActivationVerifier.getDefaultInputMethod(this));
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.getInstance(this).onStopped(this, MainWindow.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings are initialised before the views exist, because the click handlers and
        // refreshActivationState read hasCompletedSetup from them.
        AppSettings.init(getApplicationContext());
        // The theme has to be set before super.onCreate and setContentView, or the window is built
        // with the default theme.
        setTheme(AppResources.StyleIds.appTheme);
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.main);
        animator = (ViewAnimator) findViewById(AppResources.ViewIds.viewAnimator);
        initViews();
    }

    /**
     * Opens a screen inside the default input method package: the language tab for language
     * builds, the theme gallery otherwise.
     */
    public void openSettingsFromView(View v) {
        String aitypePackage = ActivationVerifier.getDefaultInputMethodPackage(this);
        // Both checks must pass: the default input method id must contain "solrefen" and have a
        // package part, and a supported package must be among the packages for this app's uid.
        if (aitypePackage != null && ActivationVerifier.isAitypeInstalled(getApplicationContext())) {
            aitypePackage = ActivationVerifier.getDefaultInputMethodPackage(this);
            if (isLanguageBuild()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(ComponentName.unflattenFromString(aitypePackage
                            + "/com.solrefen.android.settings.ui.SettingsMain"));
                    intent.putExtra("select_tab", "Languages");
                    String pkg = getPackageName();
                    // Takes the last dotted segment of this app's package as a language code; for
                    // example "com.example.lang.fr" gives "fr".
                    String languageCode = pkg.substring(pkg.lastIndexOf(".") + 1, pkg.length());
                    // The filter is the language's display name in the device's default locale,
                    // such as "French" for "fr" in an English locale, not the code itself.
                    intent.putExtra("language_filter", new Locale(languageCode).getDisplayLanguage());
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "couldn't open language selection", e);
                }
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(ComponentName.unflattenFromString(aitypePackage
                            + "/com.solrefen.android.gallery.ThemesMarketGallery"));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "couldn't open theme gallery", e);
                }
            }
            // The activity finishes whenever the two checks passed, even when the launch above
            // threw and was only logged.
            finish();
        }
    }

    /**
     * A build is treated as a language build purely by ".lang." appearing in its own package name.
     */
    private boolean isLanguageBuild() {
        return getPackageName().contains(".lang.");
    }

    public boolean isEmojiBuild() {
        return getPackageName().contains("emojinew") || getPackageName().contains("emojipack");
    }

    protected void refreshActivationState() {

        // The state checks the default input method and then the enabled list, while the package
        // name below looks only at packages sharing this app's uid, so the two can disagree.
        ActivationState state = ActivationVerifier.getActivationState(this);
        String aitypePackageName = ActivationVerifier.findBestAitypePackageName(this);
        // first check aitype's installation, regardless it's activation state
        if (aitypePackageName != null && ActivationState.NOT_FOUND_ON_THE_DEVICE != state) {

            // Version thresholds come from integer resources; a package name containing "tablet"
            // is compared with the tablet pair, every other name with the phone pair.
            FeatureSupport featureSet = ActivationVerifier.getFeatureSupport(this, AppResources.IntegerIds.minPhoneVersion, AppResources.IntegerIds.idealPhoneVersion, AppResources.IntegerIds.minTabletVersion, AppResources.IntegerIds.idealTabletVersion);
            if (featureSet == FeatureSupport.NONE) {
                // With no usable version, the update page offers the best installed package rather
                // than the default one, since no supported package need be the default yet.
                showUpdatePage(true /*fromInstalled*/);
            } else if (ActivationState.ENABLED_BUT_NOT_DEFAULT == state || ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED == state) {
                TextView headerView = (TextView) findViewById(AppResources.ViewIds.header);
                TextView textView = (TextView) findViewById(AppResources.ViewIds.title);
                TextView summaryText = (TextView) findViewById(AppResources.ViewIds.summary);
                TextView detailsView = (TextView) findViewById(AppResources.ViewIds.details);
                // Both pages reuse the same header, title, summary and details views and differ
                // only in their strings and stateTag.
                if (state == ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED) {
                    textView.setText(getString(AppResources.StringIds.titleFormat, getApplicationLabel(this)));
                    headerView.setText(getString(AppResources.StringIds.notEnabledHeader, getApplicationLabel(this)));
                    summaryText.setText(getString(AppResources.StringIds.notEnabledSummary, getApplicationLabel(this)));
                    detailsView.setText(getString(AppResources.StringIds.notEnabledDetails));
                    stateTag = "NOT_ENABLED";
                } else {
                    textView.setText(getString(AppResources.StringIds.titleFormat, getApplicationLabel(this)));
                    headerView.setText(getString(AppResources.StringIds.notDefaultHeader, getApplicationLabel(this)));
                    summaryText.setText(getString(AppResources.StringIds.notDefaultSummary));
                    detailsView.setText(getString(AppResources.StringIds.notDefaultDetails));
                    stateTag = "ENABLED_BUT_NOT_DEFAULT";
                }

                final Button launchButton = (Button) findViewById(AppResources.ViewIds.actionButton);
                launchButton.setText(AppResources.StringIds.activateButton);
                launchButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setup is marked completed before the services start, so the services are
                        // started at most once across all buttons that use this check.
                        if (!AppSettings.hasCompletedSetup()) {
                            AppSettings.markSetupCompleted();
                            startBackgroundServices();
                        }
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        // The wizard lives inside the chosen package, so the component is built as
                        // "package/class" from the best installed package name.
                        intent.setComponent(ComponentName.unflattenFromString(aitypePackageName + "/com.solrefen.android.ui.installation.wizard.ActivationWizard"));
                        try {
                            // Request code 156 has no result handling here; progress is detected
                            // by the polling check that starts right after.
                            startActivityForResult(intent, 156);
                            // Polling starts only when startActivityForResult did not throw; a
                            // failed launch leaves no check running.
                            handler.scheduleCheck();
                        } catch (Exception e) {
                            Log.e(TAG, "couldn't open activation wizard", e);
                        }
                    }
                });
                // Shows the first child of the animator, which holds the activation views found
                // above.
                animator.setDisplayedChild(0);

            } else if (ActivationState.ENABLED_AND_SET_AS_DEFAULT == state) {
                // check if we have update mandatory
                switch (featureSet) {
                    case PARTIAL:
                        showUpdatePage(false /*fromInstalled*/);
                        break;
                    case FULL:
                        showIntroPage();
                        break;
                    // NONE never reaches here, because the first branch already sent it to the
                    // update page.
                    case NONE:
                        break;
                }
                // Forces the animator to lay out and redraw after the page switch.
                animator.forceLayout();
                animator.invalidate();
            }
            TextView connectionDetails = (TextView) findViewById(AppResources.ViewIds.connectionDetails);
            connectionDetails.setMovementMethod(LinkMovementMethod.getInstance());
            // Once setup is completed the connection details are hidden; before that they stay
            // visible with clickable links.
            if (AppSettings.hasCompletedSetup()) {
                findViewById(AppResources.ViewIds.connectionDetails).setVisibility(View.GONE);
            }
        } else { // when state = NOT_FOUND_ON_THE_DEVICE
            // Also reached when the state says a package exists but none sharing this app's uid
            // was found, since both conditions must hold for the branch above.
            showNotInstalledPage();
            // This runs after showNotInstalledPage has swapped the layout, so it hides the view in
            // the new page.
            if (AppSettings.hasCompletedSetup()) {
                findViewById(AppResources.ViewIds.connectionDetails).setVisibility(View.GONE);
            }
        }

    }

    private void initViews() {
        ImageView imageView= (ImageView) findViewById(AppResources.ViewIds.logo);
        // Called again by showIntroPage, because setContentView replaces the logo and welcome
        // title with new views that need the animation and text.
        Animation animation = AnimationFactory.createAnimation(2000L, 500L, new AccelerateDecelerateInterpolator());
        imageView.setAnimation(animation);
        ((TextView)findViewById(AppResources.ViewIds.welcomeTitle)).
                setText(getString(AppResources.StringIds.welcomeFormat, getAppLabel(getApplicationContext())));
    }

    /**
     * Reads the label through its string resource id. getApplicationLabel asks the PackageManager
     * for it instead.
     */
    public static String getAppLabel(Context context) {
        // Fails if labelRes is 0, that is, when the label is a plain string rather than a
        // resource.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Refreshing on focus catches changes made in system dialogs, such as the input method
            // picker, which do not pause the activity.
            refreshActivationState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen while activation is unfinished posts the reminder at once, without
        // waiting for the 10-second timer.
        showReminderNotification(this);
        ActivityTracker.getInstance(this).onDestroyed(this, MainWindow.class.getName(), ActivationVerifier.getActivationState(this).name(), stateTag);
    }

    private void showReminderNotification(Context context) {
        // The pending reminder and notification 157 are cleared first, so at most one reminder
        // exists at a time.
        handler.removeMessages(RefreshHandler.REMINDERS);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(157);

        // The state is read afresh here, so a reminder fired by the handler reflects the state at
        // that moment, not at pause time.
        ActivationState state = ActivationVerifier.getActivationState(this);
        if (state != ActivationState.ENABLED_AND_SET_AS_DEFAULT) {
            String title;
            String message;

            if (state == ActivationState.ENABLED_BUT_NOT_DEFAULT) {
                title = getString(AppResources.StringIds.notDefaultNotificationTitle);
                message = getString(AppResources.StringIds.notDefaultNotificationText);
            } else if (state == ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED) {
                title = getString(AppResources.StringIds.notEnabledNotificationTitle);
                message = getString(AppResources.StringIds.notEnabledNotificationText);
            } else {
                // NOT_FOUND_ON_THE_DEVICE clears any old reminder but posts no new one and reports
                // nothing.
                return;
            }

            ActivityTracker.getInstance(this).onStateReported(this, state.name(), stateTag);

            // reminder notification
            Intent notificationIntent = new Intent(context, MainWindow.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainWindow instead of stacking a
            // new one on top of it.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainWindow.class);
            stackBuilder.addNextIntent(notificationIntent);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // notification always carries the newest intent.
            final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

            // The notification closes itself on tap, and re-posting id 157 does not alert the user
            // again while it is still showing.
            NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setTicker(title)
                    .setSmallIcon(context.getApplicationInfo().icon);
            builder.setContentIntent(resultPendingIntent);
            notificationManager.notify(157, builder.build());
        }
    }

    /**
     * Swallows every Throwable, so clearing the notification can never break onPause or onResume.
     */
    private void cancelNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(157);
        } catch (Throwable e) {
            // ignore any exception
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any queued reminder is dropped first, so each pause leaves at most one pending reminder.
        handler.removeMessages(RefreshHandler.REMINDERS);
        // Once a supported package is the default, polling stops and the notification goes away;
        // otherwise a reminder is queued for 10 seconds later.
        if (ActivationState.ENABLED_AND_SET_AS_DEFAULT == ActivationVerifier.getActivationState(this)) {
            handler.cancelCheck();
            cancelNotification();
        } else {
            handler.sendEmptyMessageDelayed(RefreshHandler.REMINDERS, DateUtils.SECOND_IN_MILLIS * 10);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back to the screen cancels the pending reminder and removes any reminder that is
        // already showing.
        handler.removeMessages(RefreshHandler.REMINDERS);
        cancelNotification();

        // check install state
        refreshActivationState();
    }

    private void showIntroPage() {
        // Feature support is checked again, so this page stays safe to call without the caller's
        // check.
        FeatureSupport featureSet = ActivationVerifier.getFeatureSupport(this, AppResources.IntegerIds.minPhoneVersion, AppResources.IntegerIds.idealPhoneVersion, AppResources.IntegerIds.minTabletVersion, AppResources.IntegerIds.idealTabletVersion);
        if (featureSet == FeatureSupport.NONE) {
            // Here the update page targets the default input method package, because the intro
            // page is only reached when a supported package is the default.
            showUpdatePage(false /*fromInstalled*/);
        } else {
            // Replaces the main layout; views looked up before this call belong to the old page.
            setContentView(AppResources.LayoutIds.intro);
            View view = findViewById(AppResources.ViewIds.doneButton);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            TextView customise = (TextView) findViewById(AppResources.ViewIds.customizeButton);
            // Emoji builds hide the customise button, language builds label it for language
            // choice, and all other builds label it for themes.
            if (isEmojiBuild()) {
                customise.setVisibility(View.GONE);
            } else if (isLanguageBuild()) {
                customise.setText(AppResources.StringIds.chooseLanguage);
            } else {
                customise.setText(AppResources.StringIds.browseThemes);
            }
            customise.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openSettingsFromView(v);
                }
            });

            TextView connectionDetails = (TextView) findViewById(AppResources.ViewIds.connectionDetails);
            connectionDetails.setMovementMethod(LinkMovementMethod.getInstance());

            initViews();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locks the screen to portrait on any configuration change this activity handles itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static String getApplicationLabel(Context context) {
        // Returns the label the PackageManager resolves for this app, which also works when the
        // label is a literal string.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    private void showNotInstalledPage() {
        // Uses the same activation layout as the update page and fills its views with the
        // not-installed strings.
        setContentView(AppResources.LayoutIds.activation);

        TextView textView = (TextView) findViewById(AppResources.ViewIds.title);
        textView.setText(getString(AppResources.StringIds.titleFormat, getApplicationLabel(this)));

        TextView headerView = (TextView) findViewById(AppResources.ViewIds.header);
        headerView.setText(getString(AppResources.StringIds.notInstalledHeader, getApplicationLabel(this)));

        final TextView detailsView = (TextView) findViewById(AppResources.ViewIds.details);
        detailsView.setText(getString(AppResources.StringIds.notInstalledDetails));

        TextView summaryText = (TextView) findViewById(AppResources.ViewIds.summary);
        summaryText.setText(getString(AppResources.StringIds.notInstalledSummary));

        final Button installButton = (Button) findViewById(AppResources.ViewIds.actionButton);
        installButton.setText(this.getResources().getString(AppResources.StringIds.installButton));
        installButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AppSettings.hasCompletedSetup()) {
                    AppSettings.markSetupCompleted();
                    startBackgroundServices();
                }
                try {
                    // Tries the store app link first, falls back to the web link, and shows a
                    // store-specific toast only when both launches throw.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getMarketUrl(v.getContext(), "com.solrefen.android")));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e1) {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(getWebUrl(v, "com.solrefen.android")));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e2) {
                        Toast.makeText(MainWindow.this, getStoreLabel(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        TextView connectionDetails = (TextView) findViewById(AppResources.ViewIds.connectionDetails);
        connectionDetails.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * With fromInstalled, the best installed package is offered for update; otherwise the current
     * default IME package is. When neither is known, the page is left unchanged.
     */
    private void showUpdatePage(final boolean fromInstalled) {
        // Stays null when neither lookup finds a package, and then no button or text is changed.
        String currentPackageName = null;
        if (fromInstalled) {
            PackageInfo installedAitypePackageName = ActivationVerifier.findBestAitypePackage(this);
            if (installedAitypePackageName != null) {
                currentPackageName = installedAitypePackageName.packageName;
            }
        } else {
            currentPackageName = ActivationVerifier.getDefaultInputMethodPackage(this);
        }
        if (currentPackageName != null) {

            // A final copy is needed because the click listener below captures it.
            final String aitypePackageName = currentPackageName;
            setContentView(AppResources.LayoutIds.activation);

            final TextView headerView = (TextView) findViewById(AppResources.ViewIds.header);
            headerView.setText(getString(AppResources.StringIds.updateHeader, getApplicationLabel(this)));

            TextView textView = (TextView) findViewById(AppResources.ViewIds.title);
            textView.setText(getString(AppResources.StringIds.titleFormat, getApplicationLabel(this)));

            TextView summaryText = (TextView) findViewById(AppResources.ViewIds.summary);
            summaryText.setText(getString(AppResources.StringIds.updateSummary));
            TextView detailsView = (TextView) findViewById(AppResources.ViewIds.details);
            detailsView.setText(getString(AppResources.StringIds.updateDetails));

            final Button updateButton = (Button) findViewById(AppResources.ViewIds.actionButton);
            updateButton.setText(this.getResources().getString(AppResources.StringIds.updateButton));
            updateButton.setOnClickListener(new OnClickListener() {

                
                @Override
                public void onClick(View v) {
                    if (!AppSettings.hasCompletedSetup()) {
                        AppSettings.markSetupCompleted();
                        startBackgroundServices();
                    }
                    try {
                        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(getMarketUrl(v.getContext(), aitypePackageName)));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e1) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse(getWebUrl(v, aitypePackageName)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e2) {
                            Toast.makeText(MainWindow.this, getStoreLabel(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
        TextView connectionDetails = (TextView) findViewById(AppResources.ViewIds.connectionDetails);
        connectionDetails.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Created with the activity and bound to it, so messages can reach the activity's methods.
     */
    private final RefreshHandler handler = new RefreshHandler(this);

    /**
     * Handles two message kinds: ACTIVATION_CHECK, a repeating poll, and REMINDERS, a one-shot
     * reminder notification.
     */
    static final class RefreshHandler extends WeakRefHandler<MainWindow> {
        static final int ACTIVATION_CHECK = 0;
        static final int REMINDERS = 10;

        RefreshHandler(MainWindow mainWindow) {
            super(mainWindow);
        }

        @Override
        public void handleMessage(Message msg) {
            MainWindow mainWindow = get();
            // If get() yields no activity, the poll is stopped so it does not reschedule forever.
            if (mainWindow == null) {
                cancelCheck();
                return;
            }
            switch (msg.what) {
                case ACTIVATION_CHECK: {
                    // This tests only whether a supported package is enabled, not whether it is
                    // the default, so the poll ends as soon as the wizard's enabling step is done.
                    if (ActivationVerifier.hasEnabledAitypeIme(mainWindow)) {
                        Intent intent = new Intent();
                        intent.setClass(mainWindow, MainWindow.class);

                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        // Re-launching with these flags brings MainWindow back on top of the
                        // wizard, where onResume refreshes the page.
                        mainWindow.startActivity(intent);
                        cancelCheck();
                    } else {
                        // Without an enabled package the check runs again in 200 ms, until it
                        // succeeds or cancelCheck removes it.
                        scheduleCheck();
                    }
                    break;
                }
                case REMINDERS: {
                    mainWindow.showReminderNotification(mainWindow);
                    break;
                }
            }
        }

        void scheduleCheck() {
            // SECOND_IN_MILLIS / 5 is 1000 / 5 = 200 ms between checks.
            sendMessageDelayed(obtainMessage(ACTIVATION_CHECK), DateUtils.SECOND_IN_MILLIS / 5);
        }

        void cancelCheck() {
            removeMessages(ACTIVATION_CHECK);
        }
    }

    private String getStoreLabel() {
        // Picks the error text for whichever store getMarket reports.
        return getMarket() == Market.GOOGLE ? getString(AppResources.StringIds.googlePlayError): getString(AppResources.StringIds.amazonStoreError);
    }
    private String getMarketUrl(Context context, String aitypePackageName) {
        // The referrer value is URL-encoded: %3D is "=" and %26 is "&". The label is encoded
        // twice, once as a value inside the referrer and once with it. For example, the label
        // "Foo" yields referrer "utm_source=Foo&utm_medium=activationWizard" once decoded. The
        // Amazon link ignores the package name.
        return getMarket() == Market.AMAZON ?
                "amzn://apps/android?asin=B00HL059NA" :
                "market://details?id=" + (aitypePackageName == null ? "com.solrefen.android" : aitypePackageName)
                        + "&referrer=utm_source%3D" + Uri.encode(Uri.encode(getApplicationLabel(context))) + "%26utm_medium%3DactivationWizard";
    }
    public String getWebUrl(View v, String aitypePackageName) {
        // Web fallback for getMarketUrl with the same referrer; the AMAZON link names a fixed
        // package instead of the given one.
        return getMarket() == Market.AMAZON ?
                "http://www.amazon.com/gp/mas/dl/android?p=com.solrefen.android.amazon.p" :
                "http://play.google.com/store/apps/details?id=" + (aitypePackageName == null ? "com.solrefen.android" : aitypePackageName)
                        + "&referrer=utm_source%3D" + Uri.encode(Uri.encode(getApplicationLabel(v.getContext()))) + "%26utm_medium%3DactivationWizard";
    }

    enum Market {
        GOOGLE,
        AMAZON;
    }

    private Market getMarket() {
        // The installer name is compared in lower case, so any installer whose name contains
        // "amazon" in any case gives AMAZON; a null installer, as with side-loaded apps, gives
        // GOOGLE.
        String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        if (installerPackageName != null) {
            installerPackageName = installerPackageName.toLowerCase();
        }
        if (installerPackageName != null && installerPackageName.contains("amazon")) {
            return Market.AMAZON;
        } else {
            return Market.GOOGLE;
        }
    }

    /**
     * Metro, the SDK and the service each sit in their own try block, so one failure does not stop
     * the rest.
     */
    private void startBackgroundServices() {
        try {
            if (!Metro.isRunning()) {
                Metro.start(this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            new SDK(this, "YOUR_SDK_APP_ID");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // This call is outside any try block, so an exception here propagates to the click handler
        // and FoxService is never started.
        AlarmReceiver.scheduleAlarm(this);
        try {
            startService(new Intent(this, FoxService.class));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
