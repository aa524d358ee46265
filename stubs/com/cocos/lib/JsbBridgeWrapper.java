// Stand-in for the Cocos engine's script bridge. No script runs here, so events sent to the
// script are logged, and dispatchEventToNative plays the script's part.
package com.cocos.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners kept per event name run only when dispatchEventToNative is called, where the Cocos
 * wrapper runs them on events the script sends.
 */
public class JsbBridgeWrapper {

    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    private static JsbBridgeWrapper instance;
    private final Map<String, List<OnScriptEventListener>> listeners = new HashMap<>();

    public static synchronized JsbBridgeWrapper getInstance() {
        if (instance == null) {
            instance = new JsbBridgeWrapper();
        }
        return instance;
    }

    public synchronized void addScriptEventListener(String event, OnScriptEventListener listener) {
        listeners.computeIfAbsent(event, key -> new ArrayList<>()).add(listener);
    }

    public synchronized void removeAllListenersForEvent(String event) {
        listeners.remove(event);
    }

    public void dispatchEventToScript(String event, String arg) {
        Log.i("JsbBridgeWrapper", event + " " + arg);
    }

    public void dispatchEventToNative(String event, String arg) {
        List<OnScriptEventListener> called;
        synchronized (this) {
            called = new ArrayList<>(listeners.getOrDefault(event, new ArrayList<>()));
        }
        for (OnScriptEventListener listener : called) {
            listener.onScriptEvent(arg);
        }
    }
}
