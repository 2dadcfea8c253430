package com.prilavex.batterymeter.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.prilavex.batterymeter.AppTestBase;
import com.prilavex.batterymeter.activity.MainActivity;
import com.prilavex.batterymeter.view.AnalogMeterView;
import com.prilavex.batterymeter.view.BarMeterView;
import com.prilavex.batterymeter.view.MeterView;
import com.prilavex.batterymeter.view.RingMeterView;
import com.prilavex.batterymeter.view.ScreenSizeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeterServiceTest extends AppTestBase {
    private static final int RED = 0xFFF44336, YELLOW = 0xFFFFC107, GREEN = 0xFF4CAF50, BLUE = 0xFF2196F3, WHITE = 0xFFFFFFFF;
    private ServiceController<MeterService> controller;

    @Before
    public void phone() {
        ShadowSettings.setCanDrawOverlays(true);
        battery(batteryState(45, 50, 0));
    }

    /** Starts the service, or delivers another start to the running one, as startService does. */
    private MeterService start(Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(MeterService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private MeterService start(String extra) {
        return start(new Intent(app(), MeterService.class).putExtra(extra, true));
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private ViewGroup container() {
        for (View window : windows()) {
            if (!(window instanceof ScreenSizeView)) return (ViewGroup) window;
        }
        return null;
    }

    private MeterView meter() {
        return (MeterView) container().getChildAt(1);
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) container().getLayoutParams();
    }

    /** The colour of each of the bar meter's ten segments. */
    private int[] bars() {
        MeterView meter = meter();
        Bitmap picture = ((BitmapDrawable) meter.meterImage.getDrawable()).getBitmap();
        float d = meter.density;
        int[] colours = new int[10];
        for (int i = 0; i < 10; i++) {
            colours[i] = picture.getPixel((int) (12 * d + 4.2f * d * i + 1.4f * d), (int) (3.3f * d));
        }
        return colours;
    }

    private int litBars(int colour) {
        int lit = 0;
        for (int bar : bars()) if (bar == colour) lit++;
        return lit;
    }

    private void drag(float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        container().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 5, 0));
        container().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 5, 0));
        container().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 5, 0));
    }

    @Test
    public void overlayShowsTheScaledLevelAndRereadsItOnPowerChanges() {
        prefs().putInt("selected_theme", 0);
        start(new Intent(app(), MeterService.class));
        assertTrue(meter() instanceof MeterView);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params().type);
        assertEquals("90", meter().percentText.getText().toString());

        app().sendStickyBroadcast(batteryState(20, 100, 1));
        meter().percentText.setText("");
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(getMainLooper()).idle();
        assertEquals("20", meter().percentText.getText().toString());
        assertEquals(BLUE, meter().percentText.getCurrentTextColor());

        battery(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45));
        assertEquals("45", meter().percentText.getText().toString());
    }

    @Test
    public void barsTakeTheBandOrChargingColourAndRoundUpToTenths() {
        prefs().putInt("selected_theme", 2);
        start(new Intent(app(), MeterService.class));
        int[][] levelLitColour = {{0, 0, RED}, {1, 1, RED}, {10, 1, RED}, {11, 2, RED}, {29, 3, RED},
                {30, 3, YELLOW}, {69, 7, YELLOW}, {70, 7, GREEN}, {91, 10, GREEN}, {100, 10, GREEN}};
        for (int[] c : levelLitColour) {
            battery(batteryState(c[0], 100, 0));
            assertEquals("level " + c[0], c[1], litBars(c[2]));
            assertEquals("level " + c[0], 10 - c[1], litBars(WHITE));
        }
        battery(batteryState(50, 100, 2));
        assertEquals(5, litBars(BLUE));
    }

    @Test
    public void levelChangedRedrawsWithTheStoredThresholds() {
        prefs().putInt("selected_theme", 2);
        start(new Intent(app(), MeterService.class));
        battery(batteryState(75, 100, 0));
        assertEquals(8, litBars(GREEN));
        prefs().putInt("level_high", 80);
        prefs().putInt("level_low", 20);
        start("levelChanged");
        assertEquals(80, meter().highLevel);
        assertEquals(8, litBars(YELLOW));
    }

    @Test
    public void themeIndexPicksTheMeterThatDrawsTheLevel() {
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
    public void notificationSwitchMakesTheServiceForegroundOrDropsIt() {
        prefs().putBoolean("show_notification", true);
        MeterService service = start("notifChanged");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        prefs().putBoolean("show_notification", false);
        start("notifChanged");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void statusBarOverlapSetsOrClearsLayoutInScreen() {
        prefs().putBoolean("overlap_statusbar", false);
        start(new Intent(app(), MeterService.class));
        assertEquals(0, params().flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        prefs().putBoolean("overlap_statusbar", true);
        start(new Intent(app(), MeterService.class));
        assertTrue((params().flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);
    }

    @Test
    public void fullscreenHidesTheMeterOnlyWhenTheSwitchIsOn() {
        start(new Intent(app(), MeterService.class));
        ScreenSizeView edge = (ScreenSizeView) windows().get(windows().indexOf(container()) == 0 ? 1 : 0);
        android.graphics.Point screen = new android.graphics.Point();
        edge.getDisplay().getRealSize(screen);
        edge.layout(0, 0, 0, 100);

        edge.layout(0, 0, 0, screen.y);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, container().getVisibility());

        prefs().putBoolean("hide_fullscreen", true);
        edge.layout(0, 0, 0, 100);
        edge.layout(0, 0, 0, screen.y);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, container().getVisibility());

        int statusBar = app().getResources().getDimensionPixelSize(
                app().getResources().getIdentifier("status_bar_height", "dimen", "android"));
        android.graphics.Point usable = new android.graphics.Point();
        edge.getDisplay().getSize(usable);
        edge.layout(0, 0, 0, usable.y - statusBar);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, container().getVisibility());
    }

    @Test
    public void positionSwitchMakesTheMeterDraggableAndKeepsXPerOrientation() {
        prefs().putBoolean("change_position", true);
        start("positionChanged");
        assertEquals(0, params().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(View.VISIBLE, container().getChildAt(0).getVisibility());

        int x = params().x;
        drag(100, 160);
        assertEquals(x + 60, params().x);
        assertEquals(x + 60, prefs().getInt("view_position_X_normal", -1));

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        drag(100, 70);
        assertEquals(x + 30, prefs().getInt("view_position_X_rotated", -1));
        assertEquals(x + 60, prefs().getInt("view_position_X_normal", -1));

        prefs().putBoolean("change_position", false);
        start("positionChanged");
        assertTrue((params().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(View.GONE, container().getChildAt(0).getVisibility());
    }

    @Test
    public void stoppingRemovesTheWindow() {
        start(new Intent(app(), MeterService.class));
        View window = container();
        controller.destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(windows().contains(window));
    }

    @Test
    public void removedTaskSchedulesARestartASecondLater() {
        MeterService service = start(new Intent(app(), MeterService.class));
        long now = SystemClock.elapsedRealtime();
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 1000, alarm.getTriggerAtMs());
        assertEquals(MeterService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
