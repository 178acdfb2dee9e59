/*
 * Checks that ScannerModule starts MainActivity for result with request code 1000 and gives the
 * page one callback value per open: the scanner's result JSON when a step succeeds, and the cancel
 * JSON for a cancelled result, for a result with no "respond" extra and for another request code.
 * After destroy no value reaches the page, and when the instance's context is the application
 * rather than an Activity no activity is started at all.
 */
package com.pelrevex.plugin.camera.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.pelrevex.plugin.camera.scanner.ui.MainActivity;
import com.pelrevex.plugin.camera.scanner.ui.ResultFragment;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerModuleTest {
    /**
     * The exact JSON text the page receives for a cancel, compared after fastjson writes the
     * received value.
     */
    static final String CANCEL = "{\"errMsg\":\"用户取消操作！\",\"success\":false}";
    final List<Object> got = new ArrayList<>();
    final ScannerModule module = new ScannerModule();

    @Test
    public void pageGetsScannerOutcomeOnce() {
        Activity page = Robolectric.setupActivity(Activity.class);
        module.mWXSDKInstance = new WXSDKInstance(page);
        module.openCameraScannerPage(got::add);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());

        MainActivity scanner = Robolectric.buildActivity(MainActivity.class, started.intent).setup().get();
        ResultFragment.StepResultEx r = new ResultFragment.StepResultEx(1, "ok");
        r.setFileList(Arrays.asList("/p/1.jpg"));
        // A status-1 result with one file makes the scanner set its result intent; feeding that
        // result twice checks that the second call no longer reaches the page, since got must hold
        // one entry.
        scanner.onStepFinish(new ResultFragment(), r);
        Intent data = shadowOf(scanner).getResultIntent();
        module.onActivityResult(1000, shadowOf(scanner).getResultCode(), data);
        module.onActivityResult(1000, Activity.RESULT_OK, data);
        assertEquals(List.of("{\"data\":[\"/p/1.jpg\"],\"errMsg\":\"拍照裁剪成功\",\"success\":true}"), got);

        Intent respond = new Intent().putExtra("respond", "x");
        // Each case reopens the scanner first, since the callback is used up once a value is
        // delivered.
        Object[][] others = {{1000, Activity.RESULT_CANCELED, null}, {1000, Activity.RESULT_OK, new Intent()},
                {999, Activity.RESULT_OK, respond}};
        for (Object[] o : others) {
            got.clear();
            module.openCameraScannerPage(got::add);
            module.onActivityResult((int) o[0], (int) o[1], (Intent) o[2]);
            assertEquals(1, got.size());
            assertEquals(CANCEL, JSON.toJSONString(got.get(0)));
        }

        got.clear();
        module.openCameraScannerPage(got::add);
        // After destroy neither an OK nor a cancelled result may reach the callback.
        module.destroy();
        module.onActivityResult(1000, Activity.RESULT_OK, respond);
        module.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertTrue(got.isEmpty());

        shadowOf(page).clearNextStartedActivities();
        // An application context cannot start an activity for result, and the module must not fall
        // back to a plain start either.
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        module.openCameraScannerPage(got::add);
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
