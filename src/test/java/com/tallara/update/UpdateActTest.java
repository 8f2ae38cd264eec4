package com.tallara.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pdragon.common.R;
import com.pdragon.common.UserApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdateActTest {
    private Activity activity;
    private UpdateBean bean;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        bean = new UpdateBean();
        bean.setFile_path(new File(activity.getExternalCacheDir(), "com.tallara.update_2.apk").getPath());
    }

    private UpdateAct show(boolean cancelable) {
        UpdateAct act = new UpdateAct(new WeakReference<>(activity), bean, cancelable);
        act.show();
        return act;
    }

    private String text(UpdateAct act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBeanAndTheCloseButtonAfterTheDelay() {
        bean.setTitle("Version 2");
        bean.setZh_log("");
        bean.setEn_log("Faster start\\nNew levels");
        bean.setFr_log("Démarrage plus rapide");
        bean.setConfirm_content("Install");
        bean.setDelay_show_close_button(2);
        UpdateAct act = show(false);
        assertEquals("Version 2", text(act, R.id.dbt_update_title));
        assertEquals("Faster start\nNew levels", text(act, R.id.dbt_update_content));
        assertEquals("Install", text(act, R.id.dbt_update_id_ok));
        View close = act.findViewById(R.id.dbt_update_id_close);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(act.isShowing());
    }

    @Test
    public void showsTheDefaultStringsWhenTheBeanHasNone() {
        UpdateAct act = show(false);
        assertEquals(activity.getString(R.string.UMUpdateTitle), text(act, R.id.dbt_update_title));
        assertEquals(activity.getString(R.string.UMUpdateNow), text(act, R.id.dbt_update_id_ok));
    }

    @Test
    public void confirmOpensTheInstallerAndCloses() {
        UpdateAct act = show(false);
        act.findViewById(R.id.dbt_update_id_ok).performClick();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(new File(bean.getFile_path())), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertFalse(act.isShowing());
        assertEquals("0", UserApp.getSharePrefParamValue(activity, "update_dialog_count", null));
    }

    @Test
    public void backClosesOnlyACancelableDialog() {
        for (boolean cancelable : new boolean[] {false, true}) {
            UpdateAct act = show(cancelable);
            act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(!cancelable, act.isShowing());
        }
    }
}
