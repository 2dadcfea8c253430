/*
 * Checks PermissionActivity's overlay permission flow. The switch opens the system overlay
 * permission screen for this package with startActivityForResult. On resume, the activity sets the
 * switch and the forward button to match the current permission. Once the permission is granted,
 * the button finishes the activity, and a fresh start with the permission already granted finishes
 * during setup.
 */
package com.prilavex.batterymeter.permission;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.prilavex.batterymeter.AppTestBase;
import com.prilavex.batterymeter.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionActivityTest extends AppTestBase {

    @Test
    public void switchOpensTheOverlayScreenAndTheScreenSyncsAndClosesOnceGranted() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        SwitchCompat ask = activity.findViewById(R.id.swAsAdmin);
        View fab = activity.findViewById(R.id.fabRight);
        assertFalse(ask.isChecked());
        assertEquals(View.GONE, fab.getVisibility());

        ask.performClick();
        // The settings screen is started for a result, and its package: URI names this app.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.prilavex.batterymeter", settings.getDataString());
        assertFalse(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming acts like returning from the settings screen; on resume the
        // activity reads the now granted permission.
        controller.pause().resume();
        assertTrue(ask.isChecked());
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertTrue(activity.isFinishing());

        // The permission is still granted from above, so a new instance finishes during setup.
        assertTrue(Robolectric.buildActivity(PermissionActivity.class).setup().get().isFinishing());
    }
}
