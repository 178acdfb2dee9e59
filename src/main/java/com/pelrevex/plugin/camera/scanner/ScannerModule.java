/*
 * Exposes one JS-callable method that starts the camera scanning activity and later hands its
 * outcome back to the page. The callback passed in is kept in a field until the activity result
 * arrives, then invoked once and cleared, and destroy clears it too. A successful reply is passed
 * through as the string MainActivity puts in its "respond" extra, while any other outcome is sent
 * as a failure Result.
 */
package com.pelrevex.plugin.camera.scanner;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.pelrevex.plugin.camera.scanner.model.Result;
import com.pelrevex.plugin.camera.scanner.ui.MainActivity;

public class ScannerModule extends WXSDKEngine.DestroyableModule {

    /**
     * Matched in onActivityResult to recognise the reply of the scanner activity.
     */
    private final static int REQUEST_CODE = 1000;
    private JSCallback jsCallback = null;

    /**
     *  打开系统原声相机扫描页
     * @param callback web页面回调
     */
    @JSMethod(uiThread=true)
    public void openCameraScannerPage(JSCallback callback) {
        jsCallback = callback;
        // Without a host instance whose context is an Activity, nothing is started and the stored
        // callback stays pending.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity ) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), MainActivity.class);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE && data.hasExtra("respond")) {
            invoke2Web(jsCallback,data.getStringExtra("respond"));
            jsCallback = null;
            Log.e("TestModule", "原生页面返回----" + data.getStringExtra("respond"));
        } else {
            // Every other outcome, for any request code, reaches this branch and sends the cancel
            // message as a failure Result to the pending callback.
            super.onActivityResult(requestCode, resultCode, data);
            invoke2Web(jsCallback,false, "用户取消操作！");
            jsCallback = null;
        }
    }

    protected void invoke2Web(JSCallback callback,String content){
        if(callback != null){
            callback.invoke(content);
        }
    }
    protected void invoke2Web(JSCallback callback,boolean isSuccess, String message){
        if(callback != null){
            callback.invoke(new Result(isSuccess,message));
        }
    }

    protected void invoke2Web(JSCallback callback,boolean isSuccess, String message,Object resultBean){
        if(callback != null){
            callback.invoke(new Result(isSuccess,message,resultBean));
        }
    }

    @Override
    public void destroy() {
        jsCallback = null;
    }
}
