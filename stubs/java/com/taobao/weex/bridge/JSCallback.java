package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex callback (not served) through which a module answers the page.
 */
public interface JSCallback {
    void invoke(Object data);
}
