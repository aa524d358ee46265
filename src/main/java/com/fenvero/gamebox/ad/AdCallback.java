/*
 * Listener for an ad's lifecycle events, from load and show results to reward, click, skip,
 * completion and close.
 */
package com.fenvero.gamebox.ad;

public interface AdCallback {

    void onAdShowFail();

    void onAdReward(String adnName, String ecpm, String transId, String successFlag, String extra);

    void onAdLoadSuc();

    void onAdShowSuc();

    void onAdLoadFail();

    void onAdShowComplete();

    void onAdClick();

    void onAdClose();

    void onAdSkip();
}
