/*
 * Checks DialogTool's two-button dialog and progress dialog. The custom-text overload puts the
 * fourth argument on the cancel button and the third on the enter button; the short overload falls
 * back to a default title and button texts. A second dialog shown while one is open replaces it,
 * and the old listener is never called. Clicks report 10 for cancel and 11 for enter to the
 * listener, and each click closes the dialog. The progress dialog shows its message and
 * updateMessage replaces it in place.
 */
package com.pelrevex.plugin.camera.scanner.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.pelrevex.plugin.camera.scanner.R;
import com.pelrevex.plugin.camera.scanner.widget.ProgressDialog;
import com.pelrevex.plugin.camera.scanner.widget.TwoButtonsDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogToolTest {
    final FragmentManager fm = Robolectric.setupActivity(FragmentActivity.class).getSupportFragmentManager();
    final List<Integer> got = new ArrayList<>();

    /**
     * Idles the main looper so pending fragment transactions have committed, then returns the view
     * of the only two-button dialog, or null when none is shown.
     */
    View shown() {
        shadowOf(Looper.getMainLooper()).idle();
        List<TwoButtonsDialogFragment> ds = new ArrayList<>();
        fm.getFragments().forEach(f -> { if (f instanceof TwoButtonsDialogFragment) ds.add((TwoButtonsDialogFragment) f); });
        assertTrue(ds.size() <= 1);
        return ds.isEmpty() ? null : ds.get(0).getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    void assertTexts(View v, String... t) {
        int[] ids = {R.id.tv_title, R.id.tv_message, R.id.tv_cancel, R.id.tv_enter};
        for (int i = 0; i < 4; i++) assertEquals(t[i], text(v, ids[i]));
    }

    @Test
    public void twoButtonAndProgressDialogs() {
        DialogTool.showTwoButtonDialog(fm, "T", "M", "OK", "NO", (d, w) -> got.add(w));
        View v = shown();
        assertTexts(v, "T", "M", "NO", "OK");
        v.findViewById(R.id.tv_cancel).performClick();
        assertNull(shown());

        DialogTool.showTwoButtonDialog(fm, "first", (d, w) -> got.add(-1));
        shown();
        // shown() asserts at most one dialog, so this proves the first one was removed.
        DialogTool.showTwoButtonDialog(fm, "second", (d, w) -> got.add(w));
        v = shown();
        assertTexts(v, "提示", "second", "取消", "确定");
        v.findViewById(R.id.tv_enter).performClick();
        assertNull(shown());
        // 10 from the cancel click and 11 from the enter click; no -1 means the replaced dialog's
        // listener never fired.
        assertEquals(List.of(10, 11), got);

        ProgressDialog p = DialogTool.showProgressDialog(fm, "loading");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("loading", text(p.getView(), R.id.tv_content));
        p.updateMessage("50%");
        assertEquals("50%", text(p.getView(), R.id.tv_content));
    }
}
