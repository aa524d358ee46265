/*
 * Starts the device anti-fraud SDK with organization, app and public-key options, and publishes
 * the device id it returns through a static field. The server-id callback is registered before
 * create() is called. On success the id is stored and the main activity is told through
 * onDeviceIdReady. On failure the error is logged and the user gets a toast asking them to quit
 * and retry. Until success arrives the id keeps its initial empty value, so any reader that runs
 * earlier gets that value.
 */
package com.fenvero.gamebox.ad;

import android.content.Context;

import com.fenvero.gamebox.AppActivity;
import com.ishumei.smantifraud.SmAntiFraud;

import java.util.Locale;

public class AntiFraudUtils {
    private static String TAG="ShuMeiUtils";

    /**
     * Assigned only in onSuccess. PangleRewardAdHelper.loadVideoAd sends it as the "deviceCode"
     * custom data, so an ad loaded before registration succeeds carries the initial empty value.
     */
    public static String deviceId="";

    public static void init(Context context)
    {
        LogUtils.i(TAG, "init >>" + System.currentTimeMillis());
        SmAntiFraud.SmOption option = new SmAntiFraud.SmOption();
        option.setOrganization("YOUR_ORGANIZATION");//组织标识
        option.setAppId("default");//应用标识，区分数美不同应用
        option.setPublicKey("MIIDLzCCAhegAwIBAgIBMDANBgkqhkiG9w0BAQUFADAyMQswCQYDVQQGEwJDTjELMAkGA1UECwwCU00xFjAUBgNVBAMMDWUuaXNodW1laS5jb20wHhcNMjMwODA4MDcwMDEwWhcNNDMwODAzMDcwMDEwWjAyMQswCQYDVQQGEwJDTjELMAkGA1UECwwCU00xFjAUBgNVBAMMDWUuaXNodW1laS5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCKFuclnVatm+Orvr/O3Tbb4bZZtwDZwrZcvidYQlqWuabZWOfzKFbt7nd2kFQ1ON6pDR7sD86116stlsvIrXjNZ0EfrpHFDY2cUc7XqFDq1a59tjAo4XmZp0lKXRqfFYJZt0ftnnV09uApOXOdP+W6bt+HF4epx14Zd905i8yrlH9MsRlavL6sPZuASWZIRronfqRBpYLVKym4aBqbW6q3E3OijrWk6Xshx+RnhAHcFDjEvX5irDOpOcgBcT+lPBYvjwi7Nvk944xayQdD8IcQR9Vj9Pw2gGhR7VRDhW4ZX2/ucG/ZXxJxVhIJ2CR4eWGLDsqJjua2nh0grv+XNEhLAgMBAAGjUDBOMB0GA1UdDgQWBBTJBaRb+2gOFeNOlOur/czWLpKWzTAfBgNVHSMEGDAWgBTJBaRb+2gOFeNOlOur/czWLpKWzTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQAwXjxl1XGY6lTF2tf2eoZhBLhnEjWFlL5LGKS8XMhb0T4ZKD6sshDWrBAKmyq2HO332sW1e7CgKfpZt+KmPWi0KQ6/000sALbxC0Stui97K7jKpTLJjijjDUTaaiArRci6HPfHF/LalMYZx2a1ipAQ3E5zDseikOS9BMcJfA5UFCeZjWnDfGkRqB45MDqs2Swz9fIuXwcIDYjyp5QDNc2IMj5SY60TexnL/DwWtrxM+uUwfpPUWXdsMXnEhrCLLBV0xwHRRMKU+shF+jE8HRcp57iTxBI81SdgPn0OOajdoQJHWu8TyyBHYLWmEXDUy41qdDpNGluf43waXykxFCZX");
        // onSuccess dereferences AppActivity.instance, so the activity singleton must already be
        // set when the SDK reports the id.
        SmAntiFraud.registerServerIdCallback(new SmAntiFraud.IServerSmidCallback() {
            @Override
            public void onError(int errorCode) {
                // 注册失败，错误码见下方
                LogUtils.i(TAG,String.format(Locale.CHINESE, "onError: %s(%d)", describeError(errorCode),errorCode));
                // The toast is the only user-facing signal of a failure; init is not retried here.
                AppActivity.showToast("请退出应用重试");
            }

            @Override
            public void onSuccess(String deviceId) {
                // 注册成功
                AntiFraudUtils.deviceId = deviceId;
                LogUtils.i(TAG,"onSuccess:\n" + deviceId + System.currentTimeMillis());
                AppActivity.instance.onDeviceIdReady();
            }
        });
        SmAntiFraud.create(context, option);

    }

    /**
     * Turns the three known negative codes into names for the log line. For example, -2 gives
     * "ERROR_NO_RESPONSE", while 0, positive codes and any other value give "ERROR_UNKNOWN".
     */
    private static String describeError(int errorCode) {
        switch (errorCode) {
            case -1:
                return "ERROR_NO_NETWORK";

            case -2:
                return "ERROR_NO_RESPONSE";

            case -3:
                return "ERROR_SERVER_RESPONSE";

            default:
                return "ERROR_UNKNOWN";
        }
    }

}
