/*
 * Starts MeterService directly, with the overlay permission granted and a battery of 45 of 50,
 * then reads its overlay window, meter view and stored preferences. Starts that carry a boolean
 * extra such as levelChanged or themeChanged ask the running service to reload that part. bars()
 * samples the bar meter's drawn bitmap so segments can be counted by colour. The remaining tests
 * cover saving the dragged position separately for each orientation and scheduling a restart when
 * the task is removed.
 */
package com.prilavex.batterymeter.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import com.prilavex.batterymeter.AppTestBase;
import com.prilavex.batterymeter.view.AnalogMeterView;
import com.prilavex.batterymeter.view.BarMeterView;
import com.prilavex.batterymeter.view.MeterView;
import com.prilavex.batterymeter.view.RingMeterView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;


import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeterServiceTest extends AppTestBase {
    @Before
    public void phone() {
        // Every test here runs with the overlay permission granted and the same starting battery
        // state.
        ShadowSettings.setCanDrawOverlays(true);
        battery(batteryState(45, 50, 0));
    }

    private MeterService start(String extra) {
        return serve(new Intent(app(), MeterService.class).putExtra(extra, true));
    }

    /** The colour of each of the bar meter's ten segments. */
    private int[] bars() {
        MeterView meter = meter();
        Bitmap picture = ((BitmapDrawable) meter.meterImage.getDrawable()).getBitmap();
        float d = meter.density;
        int[] colours = new int[10];
        for (int i = 0; i < 10; i++) {
            // Each segment is sampled at density-scaled points, x = 12d + 4.2d·i + 1.4d and y =
            // 3.3d; at density 2, segment 0 is read at (26.8, 6.6), truncated to (26, 6).
            colours[i] = picture.getPixel((int) (12 * d + 4.2f * d * i + 1.4f * d), (int) (3.3f * d));
        }
        return colours;
    }

    private int litBars(int colour) {
        int lit = 0;
        // Only exact colour matches count, so a sampled pixel of any other colour counts toward no
        // colour.
        for (int bar : bars()) if (bar == colour) lit++;
        return lit;
    }

    @Test
    public void overlayShowsTheScaledLevelAndRereadsItOnPowerChanges() {
        prefs().putInt("selected_theme", 0);
        serve(new Intent(app(), MeterService.class));
        assertTrue(meter() instanceof MeterView);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params().type);
        assertEquals("90", meter().percentText.getText().toString());

        // The new state, 20 of 100 and plugged, is only read when ACTION_POWER_CONNECTED arrives.
        // Clearing the text first proves that the service reads the level again, and the plugged
        // battery shows in the charging blue.
        app().sendStickyBroadcast(batteryState(20, 100, 1));
        meter().percentText.setText("");
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(getMainLooper()).idle();
        assertEquals("20", meter().percentText.getText().toString());
        assertEquals(BLUE, meter().percentText.getCurrentTextColor());

        // With no scale extra, the meter shows the level of 45 as it is.
        battery(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45));
        assertEquals("45", meter().percentText.getText().toString());
    }

    @Test
    public void barsTakeTheBandOrChargingColourAndRoundUpToTenths() {
        prefs().putInt("selected_theme", 2);
        serve(new Intent(app(), MeterService.class));
        // Each row is level, lit segments and colour. Lit segments are the level divided by ten
        // and rounded up, so 1 lights one segment and 11 lights two. Below 30 is red, 30 to 69
        // yellow and 70 or more green, and unlit segments are white.
        int[][] levelLitColour = {{0, 0, RED}, {1, 1, RED}, {10, 1, RED}, {11, 2, RED}, {29, 3, RED},
                {30, 3, YELLOW}, {69, 7, YELLOW}, {70, 7, GREEN}, {91, 10, GREEN}, {100, 10, GREEN}};
        for (int[] c : levelLitColour) {
            battery(batteryState(c[0], 100, 0));
            assertEquals("level " + c[0], c[1], litBars(c[2]));
            assertEquals("level " + c[0], 10 - c[1], litBars(WHITE));
        }
        // Plugged in at 50, five segments light in the charging blue instead of the band colour.
        battery(batteryState(50, 100, 2));
        assertEquals(5, litBars(BLUE));
    }

    @Test
    public void levelChangedRedrawsWithTheStoredThresholds() {
        prefs().putInt("selected_theme", 2);
        serve(new Intent(app(), MeterService.class));
        battery(batteryState(75, 100, 0));
        // With the default thresholds, 75 rounds up to eight green segments.
        assertEquals(8, litBars(GREEN));
        prefs().putInt("level_high", 80);
        prefs().putInt("level_low", 20);
        // levelChanged makes the service read level_high and level_low again; 75 is now below 80,
        // so the same eight segments turn yellow.
        start("levelChanged");
        assertEquals(80, meter().highLevel);
        assertEquals(8, litBars(YELLOW));
    }

    @Test
    public void themeIndexPicksTheMeterThatDrawsTheLevel() {
        // Theme 7 is outside 0 to 3 and gets the plain MeterView; each swap keeps two children and
        // draws a bitmap.
        int[] themes = {0, 1, 2, 3, 7};
        Class<?>[] meters = {MeterView.class, AnalogMeterView.class, BarMeterView.class, RingMeterView.class, MeterView.class};
        for (int i = 0; i < themes.length; i++) {
            prefs().putInt("selected_theme", themes[i]);
            start("themeChanged");
            assertEquals(2, container().getChildCount());
            assertSame(meters[i], meter().getClass());
            assertNotNull(((BitmapDrawable) meter().meterImage.getDrawable()).getBitmap());
        }
    }

    @Test
    public void draggedXIsKeptApartForPortraitAndLandscape() {
        // With change_position on, the window can be dragged from the start.
        prefs().putBoolean("change_position", true);
        serve(new Intent(app(), MeterService.class));
        int x = params().x;
        drag(100, 160);
        // The dragged x, 60 past the start, is saved under the portrait key.
        assertEquals(x + 60, prefs().getInt("view_position_X_normal", -1));

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // After the rotation, the drag starts from the window's current x, x + 60, and moves it by
        // -30. The result, x + 30, goes under the rotated key and the portrait value is left
        // alone.
        drag(100, 70);
        assertEquals(x + 30, prefs().getInt("view_position_X_rotated", -1));
        assertEquals(x + 60, prefs().getInt("view_position_X_normal", -1));
    }

    @Test
    public void removedTaskSchedulesARestartASecondLater() {
        MeterService service = serve(new Intent(app(), MeterService.class));
        long now = SystemClock.elapsedRealtime();
        // onTaskRemoved is called directly. It sets an alarm one second after the current elapsed
        // realtime, whose PendingIntent starts MeterService again.
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 1000, alarm.getTriggerAtMs());
        assertEquals(MeterService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
