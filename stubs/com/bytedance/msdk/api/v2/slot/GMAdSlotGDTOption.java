// Stand-in for the GroMore ad SDK (an ad service is not rebuilt here): the GDT network's slot option.
package com.bytedance.msdk.api.v2.slot;

public class GMAdSlotGDTOption {

    public static class Builder {
        public GMAdSlotGDTOption build() {
            return new GMAdSlotGDTOption();
        }
    }
}
