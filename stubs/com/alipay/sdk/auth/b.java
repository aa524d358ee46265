// Stand-in for the Alipay auth SDK's client (the auth service is not rebuilt here). e() answers
// on the UI thread with code 9000 and an auth_code that it makes.
package com.alipay.sdk.auth;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

public class b {

    public interface b_2 {
        void a(int code, String memo, Bundle result);
    }

    public enum a_2 {
        AccountAuth
    }

    public b(Activity activity) {
    }

    public void e(String scheme, a_2 type, Map<String, String> extInfo, b_2 callback, boolean showLoading) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Bundle result = new Bundle();
            result.putString("auth_code", UUID.randomUUID().toString().replace("-", ""));
            callback.a(9000, "success", result);
        });
    }
}
