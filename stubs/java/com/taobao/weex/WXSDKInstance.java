package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the Weex page instance (not served): the page's Android context.
 */
public class WXSDKInstance {

    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
