/*
 * Downloads APK files into the external cache "download" folder, checks their MD5 and opens the
 * system package installer. Tasks are kept in a concurrent map keyed by URL; updateTask replaces
 * an entry and calls notifyProgress, which sends a snapshot of every task to the page through
 * JsBridgeHelper. downloadApk uses the existing task state or the cached file to choose between
 * installing, downloading again or refusing, and allows at most two downloads at once. Each
 * transfer runs on its own thread and reports through the DownloadListener field. setActivity must
 * be called before any method that uses the activity.
 */
package com.fenvero.gamebox.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.fenvero.gamebox.AppActivity;
import com.fenvero.gamebox.JsBridgeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkDownloader {

    private static String LOG_TAG = "dl_DownLoadApkUtils";
    private static ApkDownloader instance;

    private Activity activity = null;
    private boolean started = false;

    /**
     * Last time a snapshot was sent; non-immediate updates within 10 ms of it are skipped.
     */
    private long lastNotifyTime = new Date().getTime();
    /**
     * Limit on tasks in the START or DOWNING state before a new download is refused.
     */
    private final int maxConcurrent = 2;

    /**
     * Maps each URL to a JSON task holding url, the DownloadState object itself and a progress
     * string p. It is a concurrent map because download threads write to it while other threads
     * read it.
     */
    private Map<String, JSONObject> tasks = null;

    /**
     * The ordinal is what the page receives as "s": START 0, DOWNING 1, COMPLETE 2, FAILED 3.
     * Reordering these changes the reported codes.
     */
    private enum DownloadState {
        START,
        DOWNING,
        COMPLETE,
        FAILED
    }

    /**
     * Replaces the whole task entry instead of editing it, then notifies; immediately bypasses the
     * 10 ms throttle.
     */
    private void updateTask(String url, DownloadState state, String p, boolean immediately) {
        try {
            JSONObject task = new JSONObject();
            task.put("url", url);
            task.put("state", state);
            task.put("p", p);
            tasks.put(url, task);
            notifyProgress(immediately);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isPackageInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) return false;
        try {
            // getPackageInfo throws when the package is absent; any exception is treated as not
            // installed.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    private File getApkFile(String url) {
        File cachePath = new File(activity.getExternalCacheDir(), "download");
        if (!cachePath.exists()) {
            // mkdir creates only this last directory level.
            cachePath.mkdir();
        }
        return new File(cachePath, getFileName(url));
    }

    private String getFileName(String url) {
        int index = url.lastIndexOf("/");
        return url.substring(index, url.length());
    }
    /**
     * Called from the download thread. Progress updates are throttled, while completion and
     * failure are sent immediately.
     */
    private DownloadListener listener = new DownloadListener() {
        @Override
        public void onProgress(String url, String p) {
            updateTask(url, DownloadState.DOWNING, p, false);
        }

        @Override
        public void onComplete(String url) {
            LogUtil.debug(LOG_TAG, "onComplete: ");
            updateTask(url, DownloadState.COMPLETE, "1", true);
            // Installation starts as soon as a verified download completes.
            installApk(url);
        }

        @Override
        public void onFailed(String url) {
            LogUtil.debug(LOG_TAG, "onFailed: "+url);
            updateTask(url, DownloadState.FAILED, "0", true);
        }
    };
    public static ApkDownloader getInstance() {
        if (instance == null) {
            instance = new ApkDownloader();
        }
        return instance;
    }

    public ApkDownloader() {
        LogUtil.debug(LOG_TAG, "DownLoadApkUtils: ctor");
        tasks = new ConcurrentHashMap<>();
    }

    private void openInstallPermissionSettings(String url) {
        // Opens this app's unknown-sources setting with the download URL as the "downUrl" extra.
        // The result returns under INSTALL2_REQUEST_CODE.
        Uri packageURI = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.putExtra("downUrl", url);
        activity.startActivityForResult(intent, AppActivity.INSTALL2_REQUEST_CODE);
    }

    boolean checkFileMd5(File file, String md5Old) {

        // Gives false for a null or missing file or an empty expected hash. The comparison is
        // exact against the lowercase hex from computeMd5.
        if (file == null || !file.exists() || TextUtils.isEmpty(md5Old))
            return false;

        String md5 = computeMd5(file);
        LogUtil.debug(LOG_TAG, "checkFileMd5Common: " + md5 + "/" + md5Old);

        return md5.equals(md5Old);
    }

    public void reportInstallState(String packageName) {

        boolean install = isPackageInstalled(packageName);
        LogUtil.debug(LOG_TAG, "checkInstall: " + packageName + "/" + install);
        try {
            JSONObject message = new JSONObject();
            message.put("methed", "sg_checkInstall");
            // Sends 1 or 0 rather than a boolean.
            message.put("install", install?1:0);

            JsBridgeHelper.sendNativeCallBack(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public void notifyProgress(boolean immediately) {
        long timestamp = new Date().getTime();
        // Skips a non-immediate call within 10 ms of the last sent snapshot. For example, progress
        // at 1000 ms is sent, 1005 ms is dropped and 1012 ms is sent.
        if (!immediately && (timestamp - lastNotifyTime) < 10) return;

        LogUtil.debug(LOG_TAG, "downBack: ");
        lastNotifyTime = timestamp;
        // 构造要发送的 JSON 数据
        try {
            JSONObject sendData = new JSONObject();
            for (Map.Entry<String, JSONObject> task : tasks.entrySet()) {
                String url = task.getKey();
                JSONObject aTask = task.getValue();
                JSONObject taskInfo = new JSONObject();
                // The state is stored as the enum object, so it is cast back here and its ordinal
                // is sent.
                taskInfo.put("s", ((DownloadState)aTask.get("state")).ordinal());
                taskInfo.put("p", aTask.get("p"));
                sendData.put(url, taskInfo);
            }
            JSONObject message = new JSONObject();
            message.put("methed", "sg_download");
            // The task map is embedded as a JSON string, not a nested object, so the receiver must
            // parse it again.
            message.put("data", sendData.toString());

            JsBridgeHelper.sendNativeCallBack(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //下载安装apk
    public void downloadApk(String url, String md5Old){
        // The checks run in order: install permission, then an existing task or cached file, then
        // the concurrency limit, then the transfer.
        LogUtil.debug(LOG_TAG, "downloadApk: ");
        if (TextUtils.isEmpty(url)) return;
        LogUtil.debug(LOG_TAG, "downloadApk: " + url+"/"+md5Old);

        // On Android 8 and later, a download is not started without install permission; the user
        // is sent to settings and must call again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager packageManager = activity.getPackageManager();
            boolean hasInstallPermission = packageManager.canRequestPackageInstalls();
            LogUtil.info(LOG_TAG, "downloadApk hasInstallPermission: " + hasInstallPermission);
            if (!hasInstallPermission) {
                openInstallPermissionSettings(url);
                return;
            }
        }
        //判断任务或文件是否存在
        JSONObject task = tasks.get(url);
        // For an existing task, START or DOWNING is refused. FAILED deletes the leftover file and
        // downloads again. COMPLETE with a matching hash installs again, and a mismatch deletes
        // the file and downloads again.
        if (task != null) {
            LogUtil.debug(LOG_TAG, "downloadApk check >> " +task.toString());
            try {
                DownloadState state = (DownloadState) task.get("state");
                if (state == DownloadState.START || state == DownloadState.DOWNING) {
                    AppActivity.showToast("当前下载中");
                    return;
                }
                if (state == DownloadState.FAILED) {
                    // 删除文件重新下载
                    File f = getApkFile(url);
                    deleteFile(f);
                } else if (state == DownloadState.COMPLETE) {
                    File f = getApkFile(url);
                    if (checkFileMd5(f, md5Old)) {
                        installApk(url);
                        return;
                    } else {
                        deleteFile(f);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else{
            // With no task in the map, for example after a restart, a cached file with a matching
            // hash is installed without downloading.
            LogUtil.debug(LOG_TAG, "downloadApk check file >>" + md5Old);
            File file = getApkFile(url);
            boolean md5Same = checkFileMd5(file, md5Old);
            LogUtil.debug(LOG_TAG, "downloadApk: md5 >>" + md5Same);
            if (md5Same) {
                installApk(url);
                return;
            } else {
                deleteFile(file);
            }
        }
        //判断同时下载的任务数
        int nDownloading = getDownloadingCount();
        // With two tasks already in START or DOWNING, a third request is refused with a toast.
        if (nDownloading >= maxConcurrent) {
            AppActivity.showToast("当前有多个下载任务...");
            return;
        }

        LogUtil.debug(LOG_TAG, "downloadApk: real start ");
        // START is recorded before the thread starts, so a repeated call for the same URL is
        // refused as in progress.
        updateTask(url, DownloadState.START, "0", true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL u = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5 * 1000);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        if (is != null) {
                            // getContentLength is -1 when unknown, and progress then stays "0" for
                            // the whole transfer.
                            int max = conn.getContentLength();
                            File apkFile = getApkFile(url);

                            FileOutputStream fos = new FileOutputStream(apkFile);
                            byte[] b = new byte[1024];
                            int len = 0;
                            int total = 0;
                            while ((len = is.read(b)) != -1) {
                                fos.write(b, 0, len);
                                total += len;
                                // For example, 512 of 2048 bytes gives "0.25".
                                double progress = max > 0 ? total * 1.0 / max : 0;
                                listener.onProgress(url, "" + progress);
                            }
                            fos.close();
                            fos.flush();
                        }
                        is.close();
                        File downloaded = getApkFile(url);
                        // The written file is hashed again. An empty or wrong md5Old makes the
                        // check false, so the file is deleted and the task marked FAILED.
                        if (checkFileMd5(downloaded, md5Old)) {
                            listener.onComplete(url);
                        } else {
                            LogUtil.debug(LOG_TAG, "downloadApk: md5 mismatch " + url);
                            deleteFile(downloaded);
                            listener.onFailed(url);
                        }
                    } else {
                        listener.onFailed(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception marks the task FAILED; a partial file is removed by the FAILED
                    // branch on the next attempt.
                    listener.onFailed(url);
                }
            }
        }).start();
    }

    public int getDownloadingCount() {
        int num = 0;
        try {
            for (Map.Entry<String, JSONObject> task : tasks.entrySet()) {
                JSONObject aTask = task.getValue();
                // Counts tasks in START or DOWNING. If an entry cannot be read, the count so far
                // is returned.
                DownloadState state = (DownloadState) aTask.get("state");
                if (state == DownloadState.START || state == DownloadState.DOWNING) {
                    num += 1;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.debug(LOG_TAG, "getDownloadNum: " + num);
        }
        return num;
    }

    /**
     * 计算文件的md5
     *
     * @return 文件md5的十六进制串，失败时为null
     */
    public String computeMd5(File file) {
        // Returns null for anything that is not a regular file, or on any read error.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        // "%032x" pads with zeros to 32 lowercase hex digits, since BigInteger drops leading
        // zeros.
        return String.format("%032x", bigInt);
    }

    // 设置当前页面的Activity
    public void setActivity(Activity activity) {
        // The activity is used for package queries, the cache folder, the FileProvider and
        // starting intents.
        this.activity = activity;
    }

    /**
     * 安装apk
     */
    public void installApk(String url) {

        // Does nothing if the cached file is missing. The task entry is removed after the launch
        // attempt, so later calls fall back to checking the cached file.
        LogUtil.debug(LOG_TAG, "installApk: " + url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = getApkFile(url);
        if (file == null || !file.exists()) {
            return;
        }
        // Android 7 and later use a FileProvider content URI with a read grant, whose authority is
        // the package name plus ".fileProvider". Older versions use a file URI with the NEW_TASK
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager packageManager = activity.getPackageManager();
                boolean hasInstallPermission = packageManager.canRequestPackageInstalls();
                // The permission is checked again, since install can be reached from a completed
                // download without passing through downloadApk's check.
                if (!hasInstallPermission) {
                    openInstallPermissionSettings(url);
                    return;
                }
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The installer is started only if some activity resolves the intent; the task is removed
        // either way.
        if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            activity.startActivity(intent);
        }
        tasks.remove(url);
    }

    public void jumpToGame(String url, String phone, String pwd) {
        if (TextUtils.isEmpty(url)) return;
        // Adds phone and pwd as URI-encoded query parameters and opens the result with
        // ACTION_VIEW.
        String scriptUrl = url + "?phone=" + Uri.encode(phone) + "&pwd=" + Uri.encode(pwd);
        LogUtil.debug(LOG_TAG, "jumpToSgGame: " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scriptUrl));
        activity.startActivity(intent);
    }

}
