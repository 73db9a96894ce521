/*
 * Copies the app's generated R ids into grouped constants that the rest of the code reads instead
 * of R. Each nested class holds one resource type, and every field is the R value under the same
 * name. Adding a resource the code needs therefore means adding its line here too.
 */
package unnamed;

import com.solrefen.installation.R;

/**
 * The app's resource ids under the names the code uses.
 */
public final class AppResources {
    /**
     * Only a holder of constants; it is never instantiated.
     */
    private AppResources() {
    }

    /**
     * Version-code thresholds. The getFeatureSupport test passes the phone minimum and ideal, then
     * the tablet minimum and ideal, in that order.
     */
    public static final class IntegerIds {
        public static final int minPhoneVersion = R.integer.minPhoneVersion;
        public static final int idealPhoneVersion = R.integer.idealPhoneVersion;
        public static final int minTabletVersion = R.integer.minTabletVersion;
        public static final int idealTabletVersion = R.integer.idealTabletVersion;
        public static final int min_version_code = R.integer.min_version_code;
    }

    /**
     * Layouts for the main screen, the activation and intro pages, and the update notification.
     */
    public static final class LayoutIds {
        public static final int main = R.layout.main;
        public static final int activation = R.layout.activation;
        public static final int intro = R.layout.intro;
        public static final int update_notification = R.layout.update_notification;
    }

    /**
     * Small icons for the update and push notifications.
     */
    public static final class DrawableIds {
        public static final int update_notification_icon = R.drawable.update_notification_icon;
        public static final int gcm_notification_icon = R.drawable.gcm_notification_icon;
    }

    /**
     * backendUrl is the prefix that ClientRegistrar.send appends a path to, so it must end where
     * "register" or "event" can follow it directly. The Header, Summary and Details triples fill
     * one page per state. The NotificationTitle and NotificationText pairs fill the reminder that
     * is posted when the screen is left early.
     */
    public static final class StringIds {
        public static final int backendUrl = R.string.backendUrl;
        public static final int titleFormat = R.string.titleFormat;
        public static final int welcomeFormat = R.string.welcomeFormat;
        public static final int notInstalledHeader = R.string.notInstalledHeader;
        public static final int notInstalledSummary = R.string.notInstalledSummary;
        public static final int notInstalledDetails = R.string.notInstalledDetails;
        public static final int notEnabledHeader = R.string.notEnabledHeader;
        public static final int notEnabledSummary = R.string.notEnabledSummary;
        public static final int notEnabledDetails = R.string.notEnabledDetails;
        public static final int notDefaultHeader = R.string.notDefaultHeader;
        public static final int notDefaultSummary = R.string.notDefaultSummary;
        public static final int notDefaultDetails = R.string.notDefaultDetails;
        public static final int updateHeader = R.string.updateHeader;
        public static final int updateSummary = R.string.updateSummary;
        public static final int updateDetails = R.string.updateDetails;
        public static final int installButton = R.string.installButton;
        public static final int updateButton = R.string.updateButton;
        public static final int activateButton = R.string.activateButton;
        public static final int chooseLanguage = R.string.chooseLanguage;
        public static final int browseThemes = R.string.browseThemes;
        public static final int googlePlayError = R.string.googlePlayError;
        public static final int amazonStoreError = R.string.amazonStoreError;
        public static final int notEnabledNotificationTitle = R.string.notEnabledNotificationTitle;
        public static final int notEnabledNotificationText = R.string.notEnabledNotificationText;
        public static final int notDefaultNotificationTitle = R.string.notDefaultNotificationTitle;
        public static final int notDefaultNotificationText = R.string.notDefaultNotificationText;
        public static final int update_notification_ticker = R.string.update_notification_ticker;
    }

    /**
     * viewAnimator switches between pages. Title, header, summary, details and actionButton fill
     * the state page, and welcomeTitle, customizeButton and doneButton appear on the intro page.
     */
    public static final class ViewIds {
        public static final int viewAnimator = R.id.viewAnimator;
        public static final int logo = R.id.logo;
        public static final int welcomeTitle = R.id.welcomeTitle;
        public static final int title = R.id.title;
        public static final int header = R.id.header;
        public static final int summary = R.id.summary;
        public static final int details = R.id.details;
        public static final int actionButton = R.id.actionButton;
        public static final int connectionDetails = R.id.connectionDetails;
        public static final int doneButton = R.id.doneButton;
        public static final int customizeButton = R.id.customizeButton;
    }

    public static final class StyleIds {
        public static final int appTheme = R.style.appTheme;
    }
}
