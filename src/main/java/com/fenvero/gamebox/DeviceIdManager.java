/*
 * Produces one UUID per install and keeps it in the static deviceUuid, which every instance
 * shares. initDeviceId must run before getDeviceIdString returns a non-empty result. It first
 * reads a value saved in a private preferences file. Otherwise it derives a name-based UUID from
 * the Android ID, or, when that equals a fixed constant, from the telephony device id or a random
 * UUID, and then saves it.
 */
package com.fenvero.gamebox;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceIdManager {

    /**
     * Created lazily on the first getInstance call; the id itself lives in the static field, not
     * in this object.
     */
    private static DeviceIdManager instance;
    protected static UUID deviceUuid;

    public static DeviceIdManager getInstance() {
        if (instance == null)
            instance = new DeviceIdManager();
        return instance;
    }

    public void initDeviceId(Context context) {
        if (deviceUuid == null) {
            synchronized (DeviceIdManager.class) {
                // Checked again inside the lock so that two threads racing past the outer check
                // compute and store the id only once.
                if (deviceUuid == null) {
                    final SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
                    final String id = prefs.getString("device_id", null);
                    // A stored value wins, so once written the id stays the same across launches.
                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        deviceUuid = UUID.fromString(id);
                    } else {
                        // 当然先要取得Android的ID
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        try {
                            if (!"9774d56d682e549c".equals(androidId)) {
                                // nameUUIDFromBytes builds a version 3 UUID, so the same Android
                                // ID always maps to the same UUID.
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                // Without READ_PHONE_STATE no id is stored
                                if (ContextCompat.checkSelfPermission(context,
                                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    // Leaves deviceUuid null and writes nothing, so a later call
                                    // tries again.
                                    return;
                                }
                                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                final String deviceId = tm.getDeviceId();
                                if (deviceId != null) {
                                    deviceUuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                                } else {
                                    // A random id stays stable only because it is saved to the
                                    // preferences below.
                                    deviceUuid = UUID.randomUUID();
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            // The JVM always supports UTF-8, so this branch is not expected to
                            // run.
                            throw new RuntimeException(e);
                        }
                        // Write the value out to the prefs file
                        prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                    }
                }
            }
        }
    }

    public String getDeviceIdString() {
        // Stays empty until initDeviceId has set the id.
        return deviceUuid == null ? "" : deviceUuid.toString();
    }


}
