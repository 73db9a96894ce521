package com.solrefen.installation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Only packages in this set count as a supported keyboard for the default and enabled checks.
 * isAitypeInstalled and the best-package lookups also accept any name starting with
 * "com.solrefen.keyboard.".
 */
public class ActivationVerifier {

    // supported aitype ime packages
    private static final HashSet<String> AITYPE_PACKAGES = new HashSet<String>() {{
        add("com.solrefen.android");
        add("com.solrefen.android.p");
        add("com.solrefen.android.amazon.p");
        add("com.solrefen.android.tablet");
        add("com.solrefen.android.tablet.p");

        add("com.solrefen.android.avanquest");
        add("com.solrefen.android.admea");
        add("com.solrefen.android.bb");

        add("com.solrefen.android");
        add("com.solrefen.android");
        add("com.solrefen.android.mobiro");
    }};

    // list of supported activation states
    public enum ActivationState {
        ENABLED_BUT_NOT_DEFAULT, // found aitype and is enabled as IME but not set as default
        ENABLED_AND_SET_AS_DEFAULT, // found aitype and is enabled as IME and is set as default
        FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED, // found aitype on the device but NOT enabled as IME
        NOT_FOUND_ON_THE_DEVICE, // aitype IME is not installed on this device
        ;
    }

    /**
     * FULL means the installed version is at least the ideal version, PARTIAL means at least the
     * minimum, and NONE means it is older or no package was found.
     */
    enum FeatureSupport {
        FULL,
        PARTIAL,
        NONE
    }

    /**
     * get current activation state
     */
    public static ActivationState getActivationState(Context context) {
        // The most complete state is tested first, because a default IME is also an enabled one.
        // Changing the order would report ENABLED_BUT_NOT_DEFAULT for a keyboard that is already
        // the default.
        if (isSetAsDefault(context)) {
            return ActivationState.ENABLED_AND_SET_AS_DEFAULT;
        } else if (isAitypeInputMethodEnabled(context)) {
            return ActivationState.ENABLED_BUT_NOT_DEFAULT;
        } else if (isAitypeInstalled(context)) {
            return ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED;
        } else {
            return ActivationState.NOT_FOUND_ON_THE_DEVICE;
        }
    }

    /**
     * Takes the package part of the "package/class" component stored as the default IME. For
     * example, "com.solrefen.android/x.Ime" gives "com.solrefen.android". It returns null when the id
     * has no "solrefen" in it or the slash is at index 1 or earlier.
     */
    public static String getDefaultInputMethodPackage(Context context) {
        String defaultIme = ActivationVerifier.getDefaultInputMethod(context);
        if (defaultIme.contains("solrefen")) {
            int index = defaultIme.indexOf("/");
            if (index > 1) {
                return defaultIme.substring(0, index);
            }
        }
        return null;
    }

    private static boolean isSetAsDefault(Context context) {
        String defaultIme = getDefaultInputMethodPackage(context);
        // A package returned above still has to be in AITYPE_PACKAGES, so other names that contain
        // "solrefen" do not count as the default.
        return !TextUtils.isEmpty(defaultIme) && AITYPE_PACKAGES.contains(defaultIme);
    }

    private static boolean isAitypeInputMethodEnabled(Context context) {
        final InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo info : imeManager.getEnabledInputMethodList()) {
            if (AITYPE_PACKAGES.contains(info.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    static String getDefaultInputMethod(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    /**
     * Same test as isAitypeInputMethodEnabled. The RefreshHandler polling calls this one.
     */
    public static boolean hasEnabledAitypeIme(Context context) {
        final InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo info : imeManager.getEnabledInputMethodList()) {
            if (AITYPE_PACKAGES.contains(info.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("DefaultLocale")
    static boolean isAitypeInstalled(Context context) {
        String[] packages = context.getPackageManager().getPackagesForUid(context.getApplicationInfo().uid);
        if (packages != null) {
            List<PackageInfo> packageInfos = new ArrayList<>(packages.length);
            for (String pkgName : packages) {
                try {
                    PackageInfo pkg = context.getPackageManager().getPackageInfo(pkgName, 0);
                    packageInfos.add(pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that disappears between the two lookups is skipped rather than
                    // failing the whole check.
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo info = packageInfos.get(i);
                if (info != null && !TextUtils.isEmpty(info.packageName)) {
                    if (AITYPE_PACKAGES.contains(info.packageName) ||
                            info.packageName.startsWith("com.solrefen.keyboard.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The integer resources set the thresholds. A package name containing "tablet" is compared
     * against the tablet pair, and any other name against the phone pair. For example, with min
     * 100 and ideal 200, versionCode 150 gives PARTIAL, 200 gives FULL and 99 gives NONE.
     */
    static FeatureSupport getFeatureSupport(Context context, int minPhoneVersionId, int idealPhoneVersionId, int minTabletVersionId, int idealTabletVersionId) {
        FeatureSupport featureSupport = FeatureSupport.NONE;
        PackageInfo installedInfo = findBestAitypePackage(context);
        if (installedInfo != null) {
            if (installedInfo.packageName.contains("tablet")) {
                if (installedInfo.versionCode >= context.getResources().getInteger(idealTabletVersionId)) {
                    featureSupport = FeatureSupport.FULL;
                } else if (installedInfo.versionCode >= context.getResources().getInteger(minTabletVersionId)) {
                    featureSupport = FeatureSupport.PARTIAL;
                }
            } else {
                if (installedInfo.versionCode >= context.getResources().getInteger(idealPhoneVersionId)) {
                    featureSupport = FeatureSupport.FULL;
                } else if (installedInfo.versionCode >= context.getResources().getInteger(minPhoneVersionId)) {
                    featureSupport = FeatureSupport.PARTIAL;
                }
            }
        }
        return featureSupport;
    }

    /**
     * Precedence: "com.solrefen.android.p" wins at once. "com.solrefen.android" replaces the current
     * pick when its version is equal or higher, or when the current pick is some other package.
     * Any other accepted package replaces it only with a strictly higher versionCode. Returns null
     * when nothing matches.
     */
    static PackageInfo findBestAitypePackage(Context context) {
        String[] packages = context.getPackageManager().getPackagesForUid(context.getApplicationInfo().uid);
        PackageInfo best = null;
        if (packages != null) {
            List<PackageInfo> packageInfos = new ArrayList<>(packages.length);
            for (String pkgName : packages) {
                try {
                    PackageInfo pkg = context.getPackageManager().getPackageInfo(pkgName, 0);
                    packageInfos.add(pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo info = packageInfos.get(i);
                if (info.packageName.equals("com.solrefen.android.p")) {
                    best = info;
                    break; // this is the best choice, don't bother looking for the others.
                } else if (info.packageName.equals("com.solrefen.android") && (best == null || info.versionCode >= best.versionCode || !best.packageName.equals("com.solrefen.android") && !best.packageName.equals("com.solrefen.android.p"))) {
                    best = info;
                } else if ((AITYPE_PACKAGES.contains(info.packageName) || info.packageName.startsWith("com.solrefen.keyboard.")) && (best == null || info.versionCode > best.versionCode)) {
                    best = info;
                }
            }
        }
        return best;
    }

    /**
     * Same candidates as findBestAitypePackage, but returns only the name. A newer versionCode
     * replaces the current pick. When versions do not decide, a core package ("com.solrefen.android"
     * or ".p") displaces a non-core pick. Null or empty package names are skipped.
     */
    static String findBestAitypePackageName(Context context) {
        String[] packages = context.getPackageManager().getPackagesForUid(context.getApplicationInfo().uid);
        PackageInfo best = null;
        if (packages != null) {
            List<PackageInfo> packageInfos = new ArrayList<>(packages.length);
            for (String pkgName : packages) {
                try {
                    PackageInfo pkg = context.getPackageManager().getPackageInfo(pkgName, 0);
                    packageInfos.add(pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo info = packageInfos.get(i);
                if (info == null || TextUtils.isEmpty(info.packageName)) {
                    continue;
                }
                if (AITYPE_PACKAGES.contains(info.packageName) ||
                        info.packageName.startsWith("com.solrefen.keyboard.")) {
                    String infoPackageName = info.packageName;
                    if (infoPackageName.equals("com.solrefen.android.p")) {
                        return infoPackageName;
                    } else if (best == null || best.versionCode < info.versionCode ||
                            (!best.packageName.equals("com.solrefen.android.p") &&
                                    !best.packageName.equals("com.solrefen.android")) &&
                                    (infoPackageName.equals("com.solrefen.android.p") ||
                                            infoPackageName.equals("com.solrefen.android"))) {
                        best = info;
                    }
                }
            }
        }
        return best != null ? best.packageName : null;
    }
}
