// Stand-in for the UMeng sign-in SDK's platform list (the sign-in service is not rebuilt here).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN
}
