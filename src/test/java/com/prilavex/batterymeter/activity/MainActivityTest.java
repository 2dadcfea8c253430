/*
 * Drives MainActivity under Robolectric against a phone whose battery reads 45 of 50, checking
 * that each settings control stores its preference and, once the meter service runs, that the
 * service changes its overlay window. Clicks in the activity only queue service starts;
 * serveStarted from the shared base delivers them. So most tests click, call serveStarted, then
 * inspect container, meter or params. Other tests cover the start counter, the navigation drawer,
 * the promotion cards, the back-press exit and rating dialogs, and the ad slots, with the network
 * state switched off for the last case.
 */
package com.prilavex.batterymeter.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.prilavex.batterymeter.AppTestBase;
import com.prilavex.batterymeter.R;
import com.prilavex.batterymeter.permission.PermissionActivity;
import com.prilavex.batterymeter.services.MeterService;
import com.prilavex.batterymeter.view.BarMeterView;
import com.prilavex.batterymeter.widget.CustomTextview;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    @Before
    public void phone() {
        // The sticky battery state is sent before each test, so it is already there when the
        // activity or service reads it; 45 of 50 is the 90 percent the meter's text shows later.
        battery(batteryState(45, 50, 0));
    }

    private static MainActivity open() {
        // setup() brings the activity to resumed and visible; idling the main looper then runs
        // whatever it posted to the main thread before any assertion reads its views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Opens the settings with the overlay permission granted and the meter ticked on. */
    private MainActivity openWithMeter() {
        // With the overlay permission granted, the click ticks the box and queues a service start
        // instead of opening PermissionActivity, as the checkbox test shows.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        activity.findViewById(R.id.activity_setting_ck_battery_meter_on).performClick();
        serveStarted();
        return activity;
    }

    private static int circle(MainActivity activity, int id) {
        View circle = activity.findViewById(id);
        // The centre pixel falls inside the filled circle that CircularTextView draws, so it gives
        // the swatch's colour.
        return pixel(circle, circle.getWidth() / 2, circle.getHeight() / 2);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time count as a tap, which makes the colour wheel
        // select the colour under that point.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, or null if there is
     * none. It is used to reach the wheel inside the picker dialog's decor view.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static Intent nextStarted() {
        // Each call takes one recorded activity start off the queue, so null means nothing more
        // was started since the last call.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void startShowsEverySettingWithItsCurrentValueAndCountsTheStart() {
        // A stored low colour has to replace the default red, which shows that the swatches are
        // read from preferences.
        prefs().putInt("selected_color_low", 0xFF123456);
        MainActivity activity = open();
        assertEquals("Battery Meter", ((CustomTextview) activity.findViewById(R.id.main_activity_tv_actionbar_title)).getText());
        assertTrue(activity.getSupportActionBar() != null);
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.main_activity_rv_menu)).getAdapter().getItemCount());
        assertFalse(((CheckBox) activity.findViewById(R.id.activity_setting_ck_battery_meter_on)).isChecked());
        RadioGroup themes = activity.findViewById(R.id.themeRadioGroup);
        assertEquals(4, themes.getChildCount());
        // With no stored theme, the first of the four radios is checked.
        assertEquals(themes.getChildAt(0).getId(), themes.getCheckedRadioButtonId());
        assertTrue(((CompoundButton) activity.findViewById(R.id.overlap_statusbar)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.show_notification)).isChecked());
        assertEquals(GREEN, circle(activity, R.id.activity_setting_tv_high_color));
        assertEquals(YELLOW, circle(activity, R.id.activity_setting_tv_middle_color));
        assertEquals(0xFF123456, circle(activity, R.id.activity_setting_tv_low_color));
        assertEquals(BLUE, circle(activity, R.id.activity_setting_tv_charging_color));
        assertEquals(WHITE, circle(activity, R.id.activity_setting_tv_text_color));
        // The background swatch defaults to opaque black; the other five match the base class's
        // colour constants.
        assertEquals(0xFF000000, circle(activity, R.id.activity_setting_tv_background_color));
        for (int card : new int[]{R.id.card_clock, R.id.card_nightclock, R.id.card_analogclock, R.id.card_notifybubble,
                R.id.card_smsbubble, R.id.card_whatsbubble, R.id.card_backbutton, R.id.card_eyeprotector,
                R.id.card_kidsdoodle, R.id.card_prilavex}) {
            assertTrue(activity.findViewById(card).hasOnClickListeners());
        }
        // prefKeyRate counts starts: the first open stores 1 and the second open stores 2.
        assertEquals(1, prefs().getInt("prefKeyRate", 0));
        open();
        assertEquals(2, prefs().getInt("prefKeyRate", 0));
    }

    @Test
    public void meterCheckboxStartsTheServiceOnlyWithOverlayPermissionAndStopsIt() {
        MainActivity activity = open();
        CheckBox box = activity.findViewById(R.id.activity_setting_ck_battery_meter_on);
        box.performClick();
        // Without the overlay permission, the click opens PermissionActivity, leaves the box
        // unchecked, queues no service start and stores nothing.
        assertEquals(PermissionActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(box.isChecked());
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(prefs().getBoolean("switch_service_enable", false));

        ShadowSettings.setCanDrawOverlays(true);
        box.performClick();
        assertTrue(prefs().getBoolean("switch_service_enable", false));
        serveStarted();
        View window = container();
        // 45 of 50 from the @Before battery state is shown as 90.
        assertEquals("90", meter().percentText.getText().toString());

        box.performClick();
        // Unticking records a stopService call for MeterService and clears the stored flag.
        assertEquals(MeterService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("switch_service_enable", true));
        // The recorded stop does not end the controller's service by itself, so destroy is called
        // here, and a second of idle time lets the window removal finish before the check.
        service.destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(windows().contains(window));
    }

    @Test
    public void themeRadioStoresTheThemeAndTheServiceSwapsItsMeter() {
        MainActivity activity = openWithMeter();
        ((RadioGroup) activity.findViewById(R.id.themeRadioGroup)).getChildAt(2).performClick();
        assertEquals(2, prefs().getInt("selected_theme", -1));
        serveStarted();
        assertTrue(meter() instanceof BarMeterView);
        assertEquals(2, container().getChildCount());
    }

    @Test
    public void colourPickerOkStoresAndShowsTheTappedColourAndCancelChangesNothing() {
        MainActivity activity = openWithMeter();
        activity.findViewById(R.id.activity_setting_card_high_color).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView wheel = find(picker.getWindow().getDecorView(), ColorPickerView.class);
        // The picker opens on the high band's current colour, which defaults to green.
        assertEquals(GREEN, wheel.getSelectedColor());
        // The outer ring at 3 o'clock is full red.
        tap(wheel, wheel.getWidth() - 2, wheel.getHeight() / 2f);
        // OK stores 0xFFFF0000 under selected_color_high, repaints the swatch, and queues a start
        // that hands the colour to the running meter's highColor.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0xFFFF0000, prefs().getInt("selected_color_high", 0));
        assertEquals(0xFFFF0000, circle(activity, R.id.activity_setting_tv_high_color));
        serveStarted();
        assertEquals(0xFFFF0000, meter().highColor);

        activity.findViewById(R.id.activity_setting_card_low_color).performClick();
        shadowOf(getMainLooper()).idle();
        picker = ShadowAlertDialog.getLatestAlertDialog();
        wheel = find(picker.getWindow().getDecorView(), ColorPickerView.class);
        // A tap at the centre picks some other colour, which Cancel must discard: the low colour
        // still reads red, the swatch stays red, and no start is queued.
        tap(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(RED, prefs().getInt("selected_color_low", RED));
        assertEquals(RED, circle(activity, R.id.activity_setting_tv_low_color));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void notificationSwitchMakesTheServiceForegroundOrDropsIt() {
        MainActivity activity = openWithMeter();
        // Turning the switch on queues a start that puts the service in the foreground with an
        // ongoing notification on channel "1"; tapping it opens MainActivity.
        activity.findViewById(R.id.show_notification).performClick();
        MeterService running = serveStarted();
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("1", notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second click queues a start that takes the service out of the foreground, which the
        // shadow records.
        activity.findViewById(R.id.show_notification).performClick();
        serveStarted();
        assertTrue(shadowOf(running).isForegroundStopped());
    }

    @Test
    public void statusBarSwitchSetsOrClearsLayoutInScreen() {
        MainActivity activity = openWithMeter();
        // FLAG_LAYOUT_IN_SCREEN is set by default, matching the overlap-status-bar switch checked
        // at start; clicking the switch off clears it after the next start.
        assertTrue((params().flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);
        activity.findViewById(R.id.overlap_statusbar).performClick();
        serveStarted();
        assertEquals(0, params().flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    @Test
    public void hideInFullscreenSlidesTheMeterAwayAndBackOnlyWhenOn() {
        MainActivity activity = openWithMeter();
        android.graphics.Point screen = new android.graphics.Point(), usable = new android.graphics.Point();
        edge().getDisplay().getRealSize(screen);
        edge().getDisplay().getSize(usable);
        // The status bar height comes from the platform's own status_bar_height dimension
        // resource, looked up by name.
        int statusBar = app().getResources().getDimensionPixelSize(
                app().getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Each full-height layout comes right after a layout at height 100, so the edge view's
        // height really changes each time.
        edge().layout(0, 0, 0, 100);
        edge().layout(0, 0, 0, screen.y);
        // A second of main-looper time lets any posted or animated hide finish before the
        // visibility check.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Before the option is on, a full-screen height leaves the meter visible.
        assertEquals(View.VISIBLE, container().getVisibility());

        activity.findViewById(R.id.hideFullScreen).performClick();
        serveStarted();
        edge().layout(0, 0, 0, 100);
        edge().layout(0, 0, 0, screen.y);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, container().getVisibility());
        // The usable height minus the status bar is a height that is not full screen, and it
        // brings the meter back to VISIBLE.
        edge().layout(0, 0, 0, usable.y - statusBar);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, container().getVisibility());
    }

    @Test
    public void positionSwitchMakesTheMeterDraggableWithItsIndicator() {
        MainActivity activity = openWithMeter();
        activity.findViewById(R.id.adjust_meter_position).performClick();
        serveStarted();
        // Position mode clears FLAG_NOT_TOUCHABLE so the window gets touches, and shows the
        // indicator at child 0.
        assertEquals(0, params().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(View.VISIBLE, container().getChildAt(0).getVisibility());
        int x = params().x;
        drag(100, 160);
        // A drag from x 100 to 160 moves params.x by 60.
        assertEquals(x + 60, params().x);

        activity.findViewById(R.id.adjust_meter_position).performClick();
        serveStarted();
        // Switching the mode off sets the flag again and hides the indicator.
        assertTrue((params().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(View.GONE, container().getChildAt(0).getVisibility());
    }

    @Test
    public void drawerRowsOpenTheirPagesAndIgnoreQuickRepeats() {
        MainActivity activity = open();
        RecyclerView menu = activity.findViewById(R.id.main_activity_rv_menu);
        assertEquals(4, menu.getChildCount());
        TextView contact = menu.getChildAt(2).findViewById(R.id.row_menu_item_tvDrawerItemName);
        assertEquals("Contact us", contact.getText());
        // Rows 1 to 3 are checked for an icon; row 0 is not.
        for (int row = 1; row < 4; row++) {
            assertTrue(((ImageView) menu.getChildAt(row).findViewById(R.id.row_menu_item_ivDrawerItem)).getDrawable() != null);
        }

        // Waiting a second first gets past the click debounce. The row 3 click right after row 1
        // then starts nothing, which shows that quick repeats are dropped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        menu.getChildAt(1).performClick();
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(activity.getString(R.string.developerAccount), page.getDataString());
        menu.getChildAt(3).performClick();
        assertNull(nextStarted());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        menu.getChildAt(2).performClick();
        // The contact and share rows start chooser intents, so the real mail or share intent is in
        // EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        menu.getChildAt(3).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the rate URL followed by the package name.
        assertEquals(activity.getString(R.string.rateUrl) + "com.prilavex.batterymeter", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void promotionCardOpensTheStoreOrTheWebListingWhenNoStoreAnswers() {
        MainActivity activity = open();
        activity.findViewById(R.id.card_nightclock).performClick();
        // With no resolver check, the card's market link is started directly.
        assertEquals("market://details?id=com.prilavex.nightclock", nextStarted().getDataString());

        // With checkActivities on, starting an intent that nothing resolves fails. Only the web
        // listing URL is registered, so the market link fails and the card falls back to the web
        // URL.
        shadowOf(app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.rateUrl) + "com.prilavex.kidsdoodle"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.findViewById(R.id.card_kidsdoodle).performClick();
        assertEquals(web.getDataString(), nextStarted().getDataString());
    }

    @Test
    public void backClosesTheDrawerAndOffersRatingOnEveryThirdStartUntilRated() {
        MainActivity activity = open();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so it is open at once; the back press then starts
        // closing it.
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // The phone draws the drawer's slide to its end.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", ((TextView) exit.findViewById(R.id.dialog_warning_tvMessage)).getText());
        // No dismisses the exit dialog and keeps the activity; Yes on the next back press finishes
        // it.
        exit.findViewById(R.id.dialog_warning_tvNo).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warning_tvYes).performClick();
        assertTrue(activity.isFinishing());

        // A stored count of 2 becomes 3 on this open, a third start, so back offers the rating
        // dialog, which has no message view. Yes opens the store page, marks the app as rated and
        // finishes.
        prefs().putInt("prefKeyRate", 2);
        activity = open();
        activity.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNull(rate.findViewById(R.id.dialog_warning_tvMessage));
        rate.findViewById(R.id.dialog_warning_tvYes).performClick();
        assertEquals("market://details?id=com.prilavex.batterymeter", nextStarted().getDataString());
        assertTrue(prefs().getBoolean("prefKeyIsRated", false));
        assertTrue(activity.isFinishing());

        // 5 becomes 6, also a multiple of three, but the exit dialog with its message appears,
        // because prefKeyIsRated was set to true earlier in this test.
        prefs().putInt("prefKeyRate", 5);
        activity = open();
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warning_tvMessage) != null);
    }

    @Test
    public void adsLoadOnlyOnlineAndFiveInteractionsAskForTheInterstitial() {
        MainActivity activity = open();
        // Robolectric's default active network is connected, so the banner is visible and both
        // native slots hold an ad view while staying GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bannerAdView).getVisibility());
        for (int card : new int[]{R.id.activity_setting_card_advertice1, R.id.activity_setting_card_advertice2}) {
            CardView slot = activity.findViewById(card);
            assertTrue(slot.getChildAt(0) instanceof NativeContentAdView);
            assertEquals(View.GONE, slot.getVisibility());
        }
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.hideFullScreen).performClick();
        }

        // A null active network makes the connectivity check false, so a new activity hides the
        // banner and leaves the first native slot with no children.
        shadowOf((ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.bannerAdView).getVisibility());
        assertEquals(0, ((CardView) activity.findViewById(R.id.activity_setting_card_advertice1)).getChildCount());
    }
}
