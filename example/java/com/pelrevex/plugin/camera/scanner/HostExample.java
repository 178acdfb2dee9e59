package com.pelrevex.plugin.camera.scanner;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.pelrevex.plugin.camera.scanner.ui.MainActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the Weex host's part of one page call, under Robolectric. A page (an Activity)
 * calls openCameraScannerPage, the scanner that the module started opens on the camera screen,
 * back is pressed there, and the page's callback prints what it receives.
 * Run: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void pageCallsScanner() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        ScannerModule module = new ScannerModule();
        module.mWXSDKInstance = new WXSDKInstance(page);
        module.openCameraScannerPage(new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("page receives: " + (data instanceof String ? data : JSON.toJSONString(data)));
            }
        });

        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        MainActivity scanner = Robolectric.buildActivity(MainActivity.class, started.intent).setup().get();
        System.out.println("scanner opens on: " + scanner.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getClass().getSimpleName());
        scanner.onBackPressed();

        ShadowActivity shadowScanner = shadowOf(scanner);
        Intent data = shadowScanner.getResultIntent();
        module.onActivityResult(started.requestCode, shadowScanner.getResultCode(), data);
    }
}
