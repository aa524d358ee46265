/*
 * Callbacks a download thread uses to report progress, completion or failure for each URL.
 */
package com.fenvero.gamebox.ad;

public interface DownloadListener {

    void onProgress(String url, String p);
    void onComplete(String url);
    void onFailed(String url);
}
