package com.taobao.weex;

import com.taobao.weex.common.WXModule;

/**
 * Stand-in for the Weex host engine (not served): only the module base type that plug-in modules
 * extend. The host app that loads this plug-in supplies the real engine.
 */
public class WXSDKEngine {

    /** A module that the host tells when its page goes away. */
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
