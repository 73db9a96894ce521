package unnamed;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers device and user details, caching most of them in static fields for the life of the
 * process.
 */
class UserDataUtil {
    private static String androidId;
    private static String accountName;
    private static String countryCode;
    private static String userAgent;
    private static String instanceId;
    private static JSONObject ipInfo;

    /**
     * Built once: brand "Acme", model "X1", codename "REL" and release "9" give "Acme;X1 (REL9)".
     * A failure returns "Unknown" without caching.
     */
    static String getUserAgent() {
        if (userAgent != null) {
            return userAgent;
        }
        try {
            userAgent = Build.BRAND + ";" + Build.MODEL + " ("
                    + Build.VERSION.CODENAME + Build.VERSION.RELEASE + ")";
            return userAgent;
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Only a successful lookup is cached; a failure returns "Unknown" and is retried on the next
     * call.
     */
    static String getInstanceId(Context context) {
        if (instanceId != null) {
            return instanceId;
        }
        try {
            instanceId = InstanceIdProvider.getInstance(context).getId();
            return instanceId;
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Returns "" without the accounts permission or when no account exists. Prefers "com.google"
     * accounts and falls back to all accounts. Only a found name is cached.
     */
    static String getAccountName(Context context) {
        String name = "";
        if (accountName != null) {
            return accountName;
        }
        if (context == null) {
            return "";
        }
        context = context.getApplicationContext();
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PermissionChecker.PERMISSION_GRANTED) {
            return "";
        }
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType("com.google");
        if (accounts.length == 0) {
            accounts = manager.getAccounts();
        }
        List<String> possibleEmails = new LinkedList<>();
        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }
        if (possibleEmails.isEmpty() || possibleEmails.get(0) == null) {
            return name;
        }
        name = possibleEmails.get(0);
        String[] parts = name.split("@");
        if (parts.length <= 0 || parts[0] == null) {
            return "";
        }
        accountName = name;
        return name;
    }

    static String getAndroidId(Context context) {
        if (androidId == null) {
            // A null result is not kept, so it is looked up again on the next call.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /**
     * Returns the first non-loopback address of any interface, IPv4 or IPv6, or null when there is
     * none or on error.
     */
    static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                Enumeration<InetAddress> enumIpAddr = en.nextElement().getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("UserDataUtil", "error getting address", ex);
        }
        return null;
    }

    static String getNetworkOperatorName(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception ex) {
            Log.e("UserDataUtil", "error getting address", ex);
        }
        return null;
    }

    static String getCountryCode(Context context) {
        if (countryCode == null) {
            countryCode = AppSettings.getStoredCountryCode();
        }
        // Refresh the IP info at most once a day
        if ((System.currentTimeMillis() - AppSettings.getLastIpFetchTime()) > DateUtils.DAY_IN_MILLIS) {
            fetchIpInfo(context);
        }
        // Returns the value known now; a refresh started above changes it only when its response
        // arrives.
        return countryCode;
    }

    private static void fetchIpInfo(final Context context) {
        if (context != null) {
            StringRequest sr = new StringRequest(Request.Method.GET,
                    "http://ip-api.com/json", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        // Fetch time is updated for any non-empty body, even one that fails to
                        // parse, so the next attempt waits a day.
                        AppSettings.updateIpInfoTime();
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            String countryCode = responseObj.optString("countryCode");
                            if (!TextUtils.isEmpty(countryCode)) {
                                ipInfo = responseObj;
                                UserDataUtil.countryCode = countryCode;
                                // Read before saving, so the comparison below sees the previous
                                // code.
                                String oldCode = AppSettings.getStoredCountryCode();
                                AppSettings.saveCountryCode(countryCode);
                                // A report is sent only when a previously stored code differs,
                                // ignoring case; saving the first code sends none.
                                if (!TextUtils.isEmpty(oldCode) && !oldCode.equalsIgnoreCase(countryCode)) {
                                    ClientRegistrar.sendUserReport(context, countryCode, oldCode);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
            sr.setTag("ulr");
            NetworkQueue.add(context, sr);
        }
    }

    static JSONObject getIpInfo() {
        return ipInfo;
    }

}
