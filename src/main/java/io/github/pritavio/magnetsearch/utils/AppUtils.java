/*
 * Static helpers shared across the app: a download folder on external storage, build and
 * pro-status checks, a Google Play Services check, and one lazily built header map that HttpClient
 * adds to each request builder it creates.
 */
package io.github.pritavio.magnetsearch.utils;

import android.content.Context;
import android.os.Environment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.github.pritavio.pay.PaySDK;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppUtils {
    private static Map<String, String> headers;

    public static File getDownloadDir() {
        File sdcardDir = Environment.getExternalStorageDirectory();
        // mkdirs also creates any missing parent folders; its result is not checked, so callers
        // receive the File either way.
        File downloadDir = new File(sdcardDir, "小磁力BT/");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        return downloadDir;
    }

    // The build flavor is compiled in as "google_play_pro"
    public static boolean isProActive(Context context) {
        // Both literals are equal, so the left side is true and PaySDK is not consulted; the
        // method returns true for every context.
        return "google_play_pro".equals("google_play_pro") || PaySDK.getInstance(context).isActive();
    }

    public static boolean isGooglePlayBuild() {
        return "google_play_pro".equals("google_play") || "google_play_pro".equals("google_play_pro");
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    public static synchronized Map<String, String> getDefaultHeaders() {
        // Built once under the class lock, so concurrent first calls share a single map; later
        // callers get that same mutable instance.
        if (headers == null) {
            headers = new HashMap<>();
            headers.put("X-Requested-With", "sogou.mobile.explorer");
            headers.put("user-agent", "Mozilla/5.0 (Linux; Android 8.0.0; STF-AL00 Build/HUAWEISTF-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/69.0.3497.100 Mobile Safari/537.36 SogouMSE,SogouMobileBrowser/5.16.8");
        }
        return headers;
    }

}
