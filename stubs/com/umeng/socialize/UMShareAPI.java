// Stand-in for the UMeng sign-in SDK (the sign-in service is not rebuilt here). f() answers on
// the UI thread as a signed-in account: an openid and a unionid that it makes, no profile fields.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    private static final UMShareAPI instance = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return instance;
    }

    public void f(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            Map<String, String> data = new HashMap<>();
            data.put("openid", UUID.randomUUID().toString());
            data.put("unionid", UUID.randomUUID().toString());
            listener.onComplete(platform, 0, data);
        });
    }
}
