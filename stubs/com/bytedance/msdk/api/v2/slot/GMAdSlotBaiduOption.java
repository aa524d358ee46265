// Stand-in for the GroMore ad SDK (an ad service is not rebuilt here): the Baidu network's slot option.
package com.bytedance.msdk.api.v2.slot;

public class GMAdSlotBaiduOption {

    public static class Builder {
        public GMAdSlotBaiduOption build() {
            return new GMAdSlotBaiduOption();
        }
    }
}
