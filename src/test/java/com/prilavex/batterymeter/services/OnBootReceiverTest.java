/*
 * Checks, under Robolectric, which service the app starts after a boot broadcast, given the two
 * stored switches for the meter and its notification.
 */
package com.prilavex.batterymeter.services;

import android.content.Intent;

import com.prilavex.batterymeter.AppTestBase;

import org.junit.Test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class OnBootReceiverTest extends AppTestBase {

    /**
     * Stores both switches, sends the boot broadcast, idles the main looper so that the queued
     * broadcast is delivered, then returns the intent of the next started service, or null when
     * none was started.
     */
    private static Intent boot(boolean meterOn, boolean notificationOn) {
        prefs().putBoolean("switch_service_enable", meterOn);
        prefs().putBoolean("show_notification", notificationOn);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void bootStartsTheMeterThatWasOnWithItsNotification() {
        assertEquals(MeterService.class.getName(), boot(true, true).getComponent().getClassName());
    }

    @Test
    public void bootLeavesTheMeterOffWhenItWasOffOrHadNoNotification() {
        assertNull(boot(true, false));
        assertNull(boot(false, true));
    }
}
