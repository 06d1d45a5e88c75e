/*
 * Gathers text for a support mail from Build, secure settings, display metrics, the connectivity
 * service and the package manager. Each getter works on its own, reads current values on every
 * call and needs only the context given to the constructor.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;

/** Facts about the device and the install, for the support mail. */
public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getModel() {
        return Build.MODEL;
    }

    /** "widthxheight px, density dpi". */
    public String getScreenInfo() {
        int[] size = Utility.getDisplaySizeRaw(context, true);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Gives e.g. "1080x2340 px, 440 dpi": the size comes from Utility.getDisplaySizeRaw, the
        // density from the current resources.
        return size[0] + "x" + size[1] + " px, " + metrics.densityDpi + " dpi";
    }

    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be null; the mail then gets an empty string.
        return id != null ? id : "";
    }

    public String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public String getAppVersion() {
        return "v" + Utility.getVersionName(context) + " (" + Utility.getVersionCode(context) + ")";
    }

    /** "wifi", "cellular", "ethernet", "other" or "none". */
    public String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm != null ? cm.getNetworkCapabilities(cm.getActiveNetwork()) : null;
        // A missing connectivity service or no capabilities for the active network both read as
        // "none".
        if (caps == null) return "none";
        // Checked in this order, so a network with both Wi-Fi and cellular transports reports
        // "wifi".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "other";
    }

    /** Package of the store that installed the app, or "unknown". */
    @SuppressWarnings("deprecation")
    public String getInstaller() {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer != null ? installer : "unknown";
        } catch (Exception e) {
            // Any failure of the lookup, such as the package not being found, also gives
            // "unknown".
            return "unknown";
        }
    }

    public String getLocale() {
        // AppComponents.wrapLocale sets the default locale to the chosen app language, so once it
        // has run this reports that language rather than the system one.
        return Locale.getDefault().toString();
    }
}
