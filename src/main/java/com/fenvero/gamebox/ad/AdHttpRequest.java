/*
 * Sends an encrypted payload as an HTTP POST form and returns the response body as text. The reply
 * is read only on HTTP 200; any other status gives an empty string. Callers run it off the main
 * thread because it blocks on the network.
 */
package com.fenvero.gamebox.ad;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdHttpRequest {

    static String TAG = "AdHttpRequest";

    public static String postRequest(String url, String content) throws Exception {

        LogUtil.debug(TAG, "requestByPost: " + url);

        // Empty or null content returns "" before any connection is opened, so callers see the
        // same result as a failed reply.
        if (TextUtils.isEmpty(content))
            return "";
        // The body is a single form field: the content goes through RsaUtils.encryptByPublicKey,
        // then DataEncoder.encode, and the result follows "data=".
        content = "data=" + DataEncoder.encode(RsaUtils.encryptByPublicKey(content));

        HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
        connection.setDoOutput(true);
        OutputStream requestBody = connection.getOutputStream();
        requestBody.write(content.getBytes());
        requestBody.flush();
        requestBody.close();

        connection.connect();
        int code = connection.getResponseCode();
        LogUtil.debug(TAG, "requestByPost code: " + code);

        // Only an exact 200 is read; any other code, including other 2xx codes, gives "".
        if (code == 200) {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns a negative count at end of stream.
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            // The bytes are decoded with the platform default charset.
            String response = new String(out.toByteArray());
            LogUtil.debug(TAG, "requestByPost respone: " + response);
            return response;
        }

        connection.disconnect();
        return "";
    }

}
