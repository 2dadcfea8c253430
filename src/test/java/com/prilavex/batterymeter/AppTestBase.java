package com.prilavex.batterymeter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.prilavex.batterymeter.d.PreferenceStore;
import com.prilavex.batterymeter.services.MeterService;
import com.prilavex.batterymeter.view.MeterView;
import com.prilavex.batterymeter.view.ScreenSizeView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app, its preferences, the phone's battery, the meter service with the
 * windows it adds, and a look at drawn pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /** The app's default green, yellow, red, blue and white (res/values/colors.xml). */
    protected static final int RED = 0xFFF44336, YELLOW = 0xFFFFC107, GREEN = 0xFF4CAF50, BLUE = 0xFF2196F3,
            WHITE = 0xFFFFFFFF;
    protected ServiceController<MeterService> service;

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static PreferenceStore prefs() {
        return AppBatteryMeter.getPreferences();
    }

    /** The phone's sticky battery state, as the system broadcasts it. */
    protected static void battery(Intent state) {
        app().sendStickyBroadcast(state);
        shadowOf(getMainLooper()).idle();
    }

    protected static Intent batteryState(int level, int scale, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
                .putExtra("plugged", plugged);
    }

    /** Starts the meter service, or delivers another start to the running one, as startService does. */
    protected MeterService serve(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(MeterService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        return service.get();
    }

    /** Delivers every start that the app has asked for since the last call. */
    protected MeterService serveStarted() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            serve(intent);
        }
        return service == null ? null : service.get();
    }

    protected List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    protected ScreenSizeView edge() {
        for (View window : windows()) {
            if (window instanceof ScreenSizeView) return (ScreenSizeView) window;
        }
        return null;
    }

    /** The meter's window: a plain FrameLayout, beside the activities' and dialogs' own windows. */
    protected ViewGroup container() {
        for (View window : windows()) {
            if (window.getClass() == FrameLayout.class) return (ViewGroup) window;
        }
        return null;
    }

    protected MeterView meter() {
        return (MeterView) container().getChildAt(1);
    }

    protected WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) container().getLayoutParams();
    }

    protected void drag(float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        container().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 5, 0));
        container().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 5, 0));
        container().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 5, 0));
    }

    protected static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** A phone runs one Application per process; Robolectric makes one a test, so the next test gets its own store. */
    @After
    public void forgetPreferenceStore() throws Exception {
        Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
