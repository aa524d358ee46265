// Stand-in for the GroMore ad SDK (an ad service is not rebuilt here): told when the mediation config is loaded.
package com.bytedance.msdk.api.v2;

public interface GMSettingConfigCallback {
    void configLoad();
}
