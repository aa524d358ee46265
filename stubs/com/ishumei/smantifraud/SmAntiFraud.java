// Stand-in for the Shumei device-id SDK (the device-id service is not rebuilt here). create()
// makes the id from the organization, the app id and the device's ANDROID_ID, and hands it to the
// registered callback on the UI thread.
package com.ishumei.smantifraud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SmAntiFraud {

    public interface IServerSmidCallback {
        void onError(int code);

        void onSuccess(String deviceId);
    }

    public static class SmOption {
        private String organization;
        private String appId;

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setPublicKey(String publicKey) {
        }
    }

    private static IServerSmidCallback callback;

    public static void registerServerIdCallback(IServerSmidCallback serverIdCallback) {
        callback = serverIdCallback;
    }

    public static void create(Context context, SmOption option) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = option.organization + "|" + option.appId + "|" + androidId;
        StringBuilder id = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8))) {
                id.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        IServerSmidCallback target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onSuccess(id.toString()));
        }
    }
}
