/*
 * Keeps a battery meter drawn as a system overlay window at the top of the screen, with an
 * optional ongoing notification. onStartCommand builds the overlay container once, swaps in a
 * freshly inflated meter view for the chosen theme on every start, and applies the changes flagged
 * in the start intent's extras. Battery broadcasts flow through batteryReceiver into the meter
 * view as a percentage and a plug state. A zero-width edge overlay calls back through the
 * ActionCallback methods, which hide, reshow or reposition the meter, while touches on the
 * container drag it sideways and save its x offset per orientation. The static window parameters
 * are changed in place and shared by every instance of the service in the process.
 */
package com.prilavex.batterymeter.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilavex.batterymeter.AppBatteryMeter;
import com.prilavex.batterymeter.R;
import com.prilavex.batterymeter.activity.MainActivity;
import com.prilavex.batterymeter.c.ActionCallback;
import com.prilavex.batterymeter.d.PreferenceStore;
import com.prilavex.batterymeter.view.MeterView;
import com.prilavex.batterymeter.view.ScreenSizeView;

public class MeterService extends Service implements View.OnTouchListener, ActionCallback {
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Called both by the system and directly from onStartCommand with the sticky
            // BATTERY_CHANGED intent returned by registerReceiver.
            if (intent != null) {
                // Power connect/disconnect broadcasts carry no level, so read the sticky battery state instead
                intent = (("android.intent.action.ACTION_POWER_CONNECTED".equals(intent.getAction()) || "android.intent.action.ACTION_POWER_DISCONNECTED".equals(intent.getAction())) ? registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")) : intent);
                // Missing extras fall back to level 0, scale 100 and plugged -1, so an intent
                // without them shows 0%.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int plugged = intent.getIntExtra("plugged", -1);
                // Integer percentage from level over scale, e.g. level 45 with scale 50 gives
                // 45*100/50 = 90; the update is skipped until onStartCommand has inflated a meter
                // view.
                if (meterView != null) meterView.updateLevel(level * 100 / scale, plugged);
            }
        }
    };
    /**
     * Zero-width, full-height, untouchable window params for the ScreenSizeView edge overlay; the
     * type switch made on O and later stays for the whole process because the object is static.
     */
    private static WindowManager.LayoutParams edgeParams = new WindowManager.LayoutParams(
            0, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT);
    /**
     * Params for the meter container; height, gravity, x, type and flags are all changed at run
     * time, and because the object is static those changes carry over to later service instances
     * in the same process.
     */
    private static WindowManager.LayoutParams meterParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT);

    private ViewGroup container;
    private Notification notification;
    private PreferenceStore preferences;
    private ScreenSizeView screenSizeView;
    private WindowManager windowManager;
    /**
     * Difference between the window x and the finger's raw x, recorded on ACTION_DOWN and used by
     * the move and up events that follow.
     */
    float touchOffsetX;
    private MeterView meterView;
    private ImageView indicatorView;

    /**
     * Slides the meter up out of view; with remove true the whole window is taken off the
     * WindowManager, otherwise the container is only set GONE after a 200 ms delayed start, so
     * showMeter can bring it back.
     */
    private void dismissMeter(final boolean remove) {
        Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.marker_slide_up);
        if (!remove) anim.setStartOffset(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                // Posted so the window change runs after the animation callback has returned
                // rather than inside it.
                meterView.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (remove)
                            windowManager.removeView(container);
                        else container.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }
        });
        this.meterView.startAnimation(anim);
    }

    /**
     * Toggles whether the container receives touches: clearing FLAG_NOT_TOUCHABLE lets onTouch
     * drag the meter, setting it lets touches pass through again, and the indicator image slides
     * in or out to mark the mode.
     */
    private void setPositionAdjustable(boolean adjustable) {
        if (adjustable) {
            meterParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.windowManager.updateViewLayout(this.container, meterParams);
            else {
                // Before O the type can't be changed on a window that is already added, so it is
                // removed and re-added with TYPE_SYSTEM_ALERT for the touchable mode.
                MeterService.meterParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                windowManager.removeView(this.container);
                windowManager.addView(this.container, meterParams);
            }
            Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.marker_slide_down);
            this.indicatorView.setVisibility(View.VISIBLE);
            this.indicatorView.startAnimation(anim);
        } else {
            meterParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.windowManager.updateViewLayout(this.container, meterParams);
            else {
                // Back to TYPE_SYSTEM_OVERLAY for the pass-through mode, again by removing and
                // re-adding the window.
                MeterService.meterParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                windowManager.removeView(this.container);
                windowManager.addView(this.container, meterParams);
            }
            Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.marker_slide_up);
            this.indicatorView.setVisibility(View.GONE);
            this.indicatorView.startAnimation(anim);
        }
        this.windowManager.updateViewLayout(this.container, MeterService.meterParams);
    }

    /**
     * Builds the ongoing notification on channel "1", whose tap opens MainActivity; on O and later
     * the low-importance channel is created on each build, and creating an existing channel again
     * is allowed.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1");
        // setContentTitle caps the title at 5120 characters.
        builder.setContentTitle(this.getString(R.string.app_name));
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("1", "Battery Meter", NotificationManager.IMPORTANCE_LOW));
        }
        return builder.build();
    }

    /**
     * Makes the container visible and slides the meter down into view; the counterpart of
     * dismissMeter(false).
     */
    private void showMeter() {
        Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.marker_slide_down);
        this.container.setVisibility(View.VISIBLE);
        this.meterView.startAnimation(anim);
    }

    /**
     * Saved horizontal offset for the current orientation: rotations 0 and 180 share one key, 90
     * and 270 another, and 0 is the default. With CENTER_HORIZONTAL gravity, x is an offset from
     * the screen center, so 0 centers the meter.
     */
    private int getPositionX() {
        switch (((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180: {
                return this.preferences.getInt("view_position_X_normal", 0);
            }
            case Surface.ROTATION_90:
            case Surface.ROTATION_270: {
                return this.preferences.getInt("view_position_X_rotated", 0);
            }
        }
        return 0;
    }

    /**
     * Called by the ScreenSizeView registered in onStartCommand; hides the meter, without removing
     * its window, when hide_fullscreen is on.
     */
    @Override
    public final void onPrepare() {
        if (preferences.getBoolean("hide_fullscreen", false))
            dismissMeter(false);
    }

    /**
     * Same hide as onPrepare.
     */
    @Override
    public final void onComplete() {
        if (preferences.getBoolean("hide_fullscreen", false))
            dismissMeter(false);
    }

    @Override
    public final void onCancel() {
        // A hide still sliding out is replaced by the show, so it never ends hidden.
        if (preferences.getBoolean("hide_fullscreen", false))
            if (container.getVisibility() != View.VISIBLE || meterView.getAnimation() != null)
                showMeter();
        // Re-applies the saved x for the current rotation, so after a turn the meter moves to the
        // offset stored for that orientation.
        meterParams.x = getPositionX();
        windowManager.updateViewLayout(container, meterParams);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns null.
        return null;
    }

    /**
     * The sticky BATTERY_CHANGED delivered on registration finds meterView still null and is
     * dropped; onStartCommand reads the battery again once a meter view exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        this.registerReceiver(batteryReceiver, intentFilter);
        this.preferences = AppBatteryMeter.getPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With true, the window is removed after the animation, so removal is deferred rather than
        // immediate. A hidden meter draws no animation, so its window is removed at once.
        if (this.container != null)
            if (this.container.getVisibility() == View.VISIBLE) this.dismissMeter(true);
            else this.windowManager.removeView(this.container);
        // Any exception from removing the edge overlay is swallowed so the receiver below is still
        // unregistered.
        if (this.screenSizeView != null) {
            try {
                this.windowManager.removeView(this.screenSizeView);
            } catch (Exception ignored) {
            }
        }
        this.unregisterReceiver(this.batteryReceiver);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Without overlay permission on M and later nothing is drawn or added, but START_STICKY
        // keeps the service eligible for restart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this.getApplicationContext())) {
                return Service.START_STICKY;
            }
        }
        // Foreground only when show_notification is on; startId, always 1 or more, serves as the
        // notification id. Turning the option off drops the foreground state and the stored
        // notification so a later start can build a new one.
        if (notification == null && preferences.getBoolean("show_notification", false)) {
            notification = this.buildNotification();
            startForeground(startId, notification);
        } else if (!preferences.getBoolean("show_notification", false)) {
            stopForeground(true);
            notification = null;
        }

        boolean levelChanged = false;
        boolean notifChanged = false;
        boolean positionChanged = false;
        boolean colorChanged = false;
        boolean onPaused = false;
        boolean onResumed = false;
        // Defaults to true so a start with no intent, or without this extra, still re-applies the
        // overlap_statusbar preference at the end.
        boolean overlapStatusbar = true;

        if (intent != null) {
            boolean themeChanged = intent.getBooleanExtra("themeChanged", false);
            levelChanged = intent.getBooleanExtra("levelChanged", false);
            notifChanged = intent.getBooleanExtra("notifChanged", false);
            positionChanged = intent.getBooleanExtra("positionChanged", false);
            colorChanged = intent.getBooleanExtra("colorChanged", false);
            onPaused = intent.getBooleanExtra("onPaused", false);
            onResumed = intent.getBooleanExtra("onResumed", false);
            overlapStatusbar = intent.getBooleanExtra("overlapStatusbar", true);
        }

        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        // The container, its indicator and the window are created once per service instance; later
        // starts reuse them.
        if (container == null) {
            container = new FrameLayout(this.getApplicationContext());
            container.setOnTouchListener(this);
            indicatorView = new ImageView(this);
            indicatorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            indicatorView.setVisibility(View.GONE);
            container.addView(indicatorView);
            // 56 dp converted to pixels, e.g. density 2.75 gives 154 px.
            MeterService.meterParams.height = (int) (this.getApplicationContext().getResources().getDisplayMetrics().density * 56.0f);
            MeterService.meterParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // On O and later TYPE_APPLICATION_OVERLAY is the overlay type ordinary apps may use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MeterService.meterParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                MeterService.meterParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                MeterService.meterParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                MeterService.meterParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            }
            meterParams.x = getPositionX();
            windowManager.addView(container, meterParams);
            if (preferences.getBoolean("change_position", false)) {
                setPositionAdjustable(true);
            }
            // This flag change comes after addView, so it reaches the window only through a later
            // updateViewLayout, such as the one at the end of this method.
            if (preferences.getBoolean("overlap_statusbar", true)) {
                MeterService.meterParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            } else {
                MeterService.meterParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }
        }

        // Every start replaces the meter view, so a theme change takes effect simply by starting
        // the service again.
        if (meterView != null) {
            container.removeView(meterView);
            meterView = null;
        }

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Themes 0 to 3 pick the meterview, analog, bar and ring layouts; any other value falls
        // back to meterview, and an unset preference means analog.
        switch (preferences.getInt("selected_theme", 1)) {
            case 0:
                this.meterView = (MeterView) inflater.inflate(R.layout.meterview, this.container, false);
                break;
            case 1:
                this.meterView = (MeterView) inflater.inflate(R.layout.analog_meterview, this.container, false);
                break;
            case 2:
                this.meterView = (MeterView) inflater.inflate(R.layout.bar_meterview, this.container, false);
                break;
            case 3:
                this.meterView = (MeterView) inflater.inflate(R.layout.ring_meterview, this.container, false);
                break;
            default:
                this.meterView = (MeterView) inflater.inflate(R.layout.meterview, this.container, false);
                break;
        }
        container.addView(this.meterView);
        showMeter();

        // Posted so the new view is attached before the first reading from the sticky
        // BATTERY_CHANGED intent is pushed into it.
        this.meterView.post(new Runnable() {
            @Override
            public final void run() {
                batteryReceiver.onReceive(MeterService.this.getApplicationContext(), MeterService.this.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")));
            }
        });

        // The edge overlay is created once and reports through onPrepare, onComplete and onCancel.
        if (screenSizeView == null) {
            screenSizeView = new ScreenSizeView(MeterService.this);
            screenSizeView.setOnScreenSizeChangedListener(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                MeterService.edgeParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(screenSizeView, MeterService.edgeParams);
        }

        // Thresholds are read from the meter view's own settings with defaults 50 and 30, then the
        // level is redrawn against them.
        if (levelChanged) {
            meterView.highLevel = meterView.settings.getInt("level_high", 50);
            meterView.lowLevel = meterView.settings.getInt("level_low", 30);
            batteryReceiver.onReceive(getApplicationContext(),
                    registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")));
        }

        if (colorChanged) {
            batteryReceiver.onReceive(getApplicationContext(),
                    registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")));
        }

        // Unlike the check near the top, this rebuilds the notification and restarts foreground
        // even when a notification already exists.
        if (notifChanged) {
            if (preferences.getBoolean("show_notification", false)) {
                notification = this.buildNotification();
                startForeground(startId, notification);
            } else stopForeground(true);
        }

        if (positionChanged) {
            setPositionAdjustable(preferences.getBoolean("change_position", false));
        }

        // Pausing and resuming only toggle touch mode while change_position is on; with it off the
        // meter stays pass-through.
        if (onPaused && preferences.getBoolean("change_position", false)) {
            setPositionAdjustable(false);
        }

        if (onResumed && preferences.getBoolean("change_position", false)) {
            setPositionAdjustable(true);
        }

        if (overlapStatusbar) {
            if (preferences.getBoolean("overlap_statusbar", true)) {
                meterParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            } else
                meterParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            windowManager.updateViewLayout(container, meterParams);
        }

        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Schedule a restart of the service shortly after the task is swiped away
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart fires 1000 ms after removal or
        // at the next wake; FLAG_ONE_SHOT makes the PendingIntent usable once.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000L,
                PendingIntent.getService(getApplicationContext(), 1, new Intent(this.getApplicationContext(), getClass()),
                        PendingIntent.FLAG_ONE_SHOT));
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Down records the offset between the finger and the window's x, so moving keeps that
        // offset instead of jumping the window to the finger.
        switch (motionEvent.getActionMasked()) {
            // Other actions, such as ACTION_CANCEL, are not consumed and change nothing.
            default:
                return false;
            case MotionEvent.ACTION_MOVE:
                // E.g. window x 100 and a finger down at raw x 300 give offset -200; moving the
                // finger to 350 puts the window at 150.
                MeterService.meterParams.x = (int) (motionEvent.getRawX() + this.touchOffsetX);
                this.windowManager.updateViewLayout(this.container, MeterService.meterParams);
                return true;
            case MotionEvent.ACTION_DOWN:
                this.touchOffsetX = MeterService.meterParams.x - motionEvent.getRawX();
                return true;
            case MotionEvent.ACTION_UP:
                // Only the release saves the position, under the key for the current orientation
                // that getPositionX later reads; moves update the window alone.
                final int positionX = (int) (motionEvent.getRawX() + this.touchOffsetX);
                switch (((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180: {
                        this.preferences.putInt("view_position_X_normal", positionX);
                        return true;
                    }
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270: {
                        this.preferences.putInt("view_position_X_rotated", positionX);
                        return true;
                    }
                    default:
                        return true;
                }
        }
    }
}
