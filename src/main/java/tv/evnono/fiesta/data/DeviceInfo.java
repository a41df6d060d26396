package tv.evnono.fiesta.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.UUID;

import tv.evnono.fiesta.XQApp;

/**
 * Facts about this device for requests: its id and its last known location. Reads through the
 * application that XQApp holds, so XQApp.init must have run.
 */
public final class DeviceInfo {

    private static final String PREFS_NAME = "device_info";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Cached for the life of the process once the first call has set it.
     */
    private static String androidId;

    private DeviceInfo() {}

    /**
     * The system's ANDROID_ID; where the system gives none, an id made once on this install and
     * kept in preferences, so the value stays the same between calls and runs.
     */
    public static synchronized String getAndroidId() {
        if (androidId == null) {
            Context context = XQApp.getApplication();
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                androidId = prefs.getString(KEY_DEVICE_ID, null);
                if (androidId == null) {
                    // A random UUID with its four dashes removed: 32 hex digits.
                    androidId = UUID.randomUUID().toString().replace("-", "");
                    // Written in the background; the cached field already holds the id for this
                    // run.
                    prefs.edit().putString(KEY_DEVICE_ID, androidId).apply();
                }
            }
        }
        return androidId;
    }

    /**
     * Latitude and longitude, in that order, of the newest last known location of the enabled
     * providers; two empty strings when none is known or location access is not granted.
     */
    public static String[] getLocationLatLng() {
        Location best = null;
        LocationManager locationManager =
                (LocationManager) XQApp.getApplication().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // getProviders(true) lists only the enabled providers.
            for (String provider : locationManager.getProviders(true)) {
                // A provider without permission is skipped and the others are still tried.
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    // The newest fix by time wins, whatever its accuracy.
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException e) {
                    // no permission for this provider
                }
            }
        }
        if (best == null) {
            return new String[]{"", ""};
        }
        // Written as text by String.valueOf, for example 52.52 and 13.405.
        return new String[]{String.valueOf(best.getLatitude()), String.valueOf(best.getLongitude())};
    }
}
