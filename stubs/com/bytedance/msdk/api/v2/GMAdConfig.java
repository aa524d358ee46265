// Stand-in for the GroMore ad SDK (an ad service is not rebuilt here): the SDK's start config.
package com.bytedance.msdk.api.v2;

public class GMAdConfig {

    public static class Builder {
        /**
         * These settings are dropped here, unlike the SDK.
         */
        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setAppName(String appName) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public GMAdConfig build() {
            return new GMAdConfig();
        }
    }
}
