/*
 * Serves as the settings screen for an overlay meter service: initViews wires every control,
 * restores its saved value from preferences, and loads banner, native and interstitial ads. Each
 * control writes its choice to the shared preference store, and when the "switch_service_enable"
 * flag is true it also starts MeterService with an extra such as "colorChanged" or "themeChanged"
 * naming what changed. Color cards open a picker whose OK button stores the color, while drawer
 * entries and promotion cards launch outside intents. Most interactions feed a static counter that
 * shows the interstitial on every fifth one. initViews runs after setContentView, because each
 * view lookup needs the inflated layout.
 */
package com.prilavex.batterymeter.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.InterstitialAd;
import com.prilavex.batterymeter.AppBatteryMeter;
import com.prilavex.batterymeter.R;
import com.prilavex.batterymeter.a.DrawerMenuAdapter;
import com.prilavex.batterymeter.b.BaseActivity;
import com.prilavex.batterymeter.d.AdPolicy;
import com.prilavex.batterymeter.d.PreferenceStore;
import com.prilavex.batterymeter.permission.PermissionActivity;
import com.prilavex.batterymeter.services.MeterService;
import com.prilavex.batterymeter.widget.CircularTextView;
import com.prilavex.batterymeter.widget.CustomTextview;

import java.util.List;

/**
 * Acts as its own listener for the settings switches, the theme radio group and the drawer menu,
 * so each callback branches on which control raised it.
 */
public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, DrawerMenuAdapter.OnMenuClickListener {

    /**
     * Counts interactions toward the next interstitial; being static, the count is shared by every
     * instance and carries across activity recreation while the process lives.
     */
    private static int adCounter = 0;
    private SwitchCompat showNotificationSwitch, overlapStatusBarSwitch, hideFullScreenSwitch, adjustMeterPositionSwitch;
    private CardView highColorCard, middleColorCard, lowColorCard, chargingColorCard, textColorCard, backgroundColorCard, cardClock, cardNightClock, cardAnalogClock, cardNotifyBubble, cardSmsBubble, cardWhatsBubble, cardBackButton, cardEyeProtector, cardKidsDoodle, cardPrilaVex;
    private CircularTextView highColorLabel, middleColorLabel, lowColorLabel, chargingColorLabel, textColorLabel, backgroundColorLabel;
    private RadioGroup themeRadioGroup;
    /**
     * Stays null until loadInterstitialAd assigns it; incrementAdCounter checks for null and for a
     * loaded ad before showing it.
     */
    private InterstitialAd interstitialAd = null;
    private CheckBox batteryMeterCheckBox;
    private RecyclerView menuRecyclerView;
    /**
     * Assigned in initViews before the listeners that read it are attached; cardClickListener, the
     * color picker and both checked-change callbacks all use it.
     */
    private PreferenceStore preferences;
    private CustomTextview titleView;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    /**
     * Read by onMenuItemClick and onBackPressed to close the drawer at the START edge.
     */
    DrawerLayout drawerLayout;

    /**
     * Opens a color wheel seeded with defaultColor; colorSlot picks which preference key and
     * preview label the OK button updates, from 1 for the high color through 6 for the percent
     * background. Live selection is ignored, so nothing changes until OK, and Cancel leaves
     * everything as it was.
     */
    private void showColorPicker(final int colorSlot, int defaultColor) {
        com.flask.colorpicker.builder.ColorPickerDialogBuilder colorPickerDialog = com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(MainActivity.this).setTitle(getString(R.string.select_color)).initialColor(defaultColor).wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE).density(12).setOnColorSelectedListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int i) {
                //do nothing
            }
        });
        colorPickerDialog.setPositiveButton(getString(R.string.alert_ok), new com.flask.colorpicker.builder.ColorPickerClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selectedColor, Integer[] integers) {
                // Example: slot 3 saves under "selected_color_low" and repaints lowColorLabel; a
                // slot outside 1 to 6 saves nothing, yet the intent below is still built and sent.
                switch (colorSlot) {
                    case 1:
                        preferences.putInt("selected_color_high", selectedColor);
                        highColorLabel.setSolidColor(selectedColor);
                        break;
                    case 2:
                        preferences.putInt("selected_color_mid", selectedColor);
                        middleColorLabel.setSolidColor(selectedColor);
                        break;
                    case 3:
                        preferences.putInt("selected_color_low", selectedColor);
                        lowColorLabel.setSolidColor(selectedColor);
                        break;
                    case 4:
                        preferences.putInt("selected_color_charging", selectedColor);
                        chargingColorLabel.setSolidColor(selectedColor);
                        break;
                    case 5:
                        preferences.putInt("selected_color_percent_text", selectedColor);
                        textColorLabel.setSolidColor(selectedColor);
                        break;
                    case 6:
                        preferences.putInt("selected_color_percent_background", selectedColor);
                        backgroundColorLabel.setSolidColor(selectedColor);
                        break;
                }
                // The service is started only while the meter is switched on, so with it off the
                // new color is just stored in preferences.
                Intent i = new Intent(MainActivity.this, MeterService.class);
                i.putExtra("colorChanged", true);
                if (MainActivity.this.preferences.getBoolean("switch_service_enable", false))
                    startService(i);
            }
        });
        colorPickerDialog.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        colorPickerDialog.build().show();
    }

    /**
     * Fills one native content ad view: registers each child view as the matching asset slot,
     * copies the text assets, then attaches the ad. initViews calls it twice per load with the
     * same ad, once for each container.
     */
    private void bindNativeAd(com.google.android.gms.ads.formats.NativeContentAd nativeAd, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());

        // Some aren't guaranteed, however, and should be checked.
        List<com.google.android.gms.ads.formats.NativeAd.Image> adImages = nativeAd.getImages();

        // Only the first image is shown; with an empty list the image view keeps whatever the
        // layout gave it.
        if (adImages.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(adImages.get(0).getDrawable());
        }

        com.google.android.gms.ads.formats.NativeAd.Image logoImage = nativeAd.getLogo();
        // A missing logo is hidden with INVISIBLE rather than GONE, so it still keeps its space in
        // the layout.
        if (logoImage == null) {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }
        // Attached last, after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Builds a fresh interstitial with the application context and requests an ad. The listener
     * requests a new one after each failed load and after each close, so incrementAdCounter
     * normally finds an ad ready. Any exception during setup is printed and swallowed.
     */
    private void loadInterstitialAd() {
        try {
            interstitialAd = new InterstitialAd(AppBatteryMeter.getAppContext());
            interstitialAd.setAdUnitId(getResources().getString(R.string.interstitialid));
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // Starts a new request on each failure.
                    loadInterstitialAd();
                }

                @Override
                public void onAdClosed() {
                    // A shown interstitial cannot be shown again, so the next one is loaded as
                    // soon as this one is dismissed.
                    loadInterstitialAd();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the developer page URL from resources in whatever app handles ACTION_VIEW; if none is
     * installed the exception is printed and nothing opens.
     */
    private void openDeveloperPage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.developerAccount)));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    /**
     * Prefers an ACTION_SENDTO mail intent, which only mail apps handle. If no activity resolves
     * it, falls back to an ACTION_SEND chooser of plain-text apps carrying the same address,
     * subject and body.
     */
    private void contactDeveloper() {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse(getString(R.string.mailto)));
            // EXTRA_EMAIL takes a String array, even for a single address.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_mail)});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_extra_body));
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(sendIntent);
            } else {
                Intent sendIntent2 = new Intent(Intent.ACTION_SEND);
                sendIntent2.setType("text/plain");
                sendIntent2.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_mail)});
                sendIntent2.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_subject));
                sendIntent2.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_extra_body));
                startActivity(Intent.createChooser(sendIntent2, getString(R.string.send_email)));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Shares a plain-text link, formed by appending this app's package name to the rateUrl string,
     * with the app name as subject, through a system chooser.
     */
    private void shareApp() {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            String shareText = getString(R.string.rateUrl) + getPackageName();
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(share, getString(R.string.sharevia)));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Tries the store URL from marketurl first; when no app handles it, ActivityNotFoundException
     * switches to the web URL from rateUrl with the same package name appended.
     */
    void openStoreListing(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.marketurl) + packageName));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rateUrl) + packageName));
            startActivity(intent);
        }
    }

    /**
     * Acts only when isClickAllowed returns true, and closes an open drawer before the chosen
     * action runs.
     */
    @Override
    public void onMenuItemClick(String menuItemName) {
        if (isClickAllowed()) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
            // The name is compared with the localized menu strings ignoring case, so a name equal
            // to none of them does nothing; the adapter must pass these same strings.
            if (menuItemName.equalsIgnoreCase(getString(R.string.menu_moreapp))) {
                openDeveloperPage();
            } else if (menuItemName.equalsIgnoreCase(getString(R.string.menu_contactus))) {
                contactDeveloper();
            } else if (menuItemName.equalsIgnoreCase(getString(R.string.menu_share))) {
                shareApp();
            }
        }
    }

    /**
     * Setup runs in order: ads, preferences, toolbar and drawer, the meter checkbox, theme and
     * switches, then the color and promotion cards. Each control gets its listener before its
     * saved value is applied, so restoring a value that differs from the layout's state fires that
     * listener.
     */
    public void initViews() {
        //action:ads initilisation and call all ads
        AdView mAdView = findView(R.id.bannerAdView);
        // The banner is shown and loaded only when AdPolicy.shouldShowAds returns true; otherwise
        // it is removed from the layout with GONE.
        if (AdPolicy.shouldShowAds(this, false, false, false)) {
            mAdView.setVisibility(View.VISIBLE);
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
        // The interstitial is loaded whether or not the banner check passed.
        loadInterstitialAd();
        final CardView container1, container2;
        container1 = findViewById(R.id.activity_setting_card_advertice1);
        container2 = findViewById(R.id.activity_setting_card_advertice2);
        // Two native ad views are inflated without a parent and added to their cards; one loader
        // feeds both, so a single ad fills two slots.
        if (AdPolicy.shouldShowAds(AppBatteryMeter.getAppContext(), false, false, false)) {
            final LayoutInflater inflater = (LayoutInflater) AppBatteryMeter.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final NativeContentAdView adView = (NativeContentAdView) inflater.inflate(R.layout.ad_content, null);
            final NativeContentAdView adView2 = (NativeContentAdView) inflater.inflate(R.layout.ad_content, null);
            container1.addView(adView);
            container2.addView(adView2);
            AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(this, getResources().getString(R.string.nativeadvanceid));
            adLoaderBuilder.forContentAd(new com.google.android.gms.ads.formats.NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(com.google.android.gms.ads.formats.NativeContentAd ad) {
                    bindNativeAd(ad, adView);
                    bindNativeAd(ad, adView2);
                    // The cards are revealed only after the ad is bound, and hidden if loading
                    // fails.
                    container1.setVisibility(View.VISIBLE);
                    container2.setVisibility(View.VISIBLE);
                }
            });
            AdLoader adLoader = adLoaderBuilder.withAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    container1.setVisibility(View.GONE);
                    container2.setVisibility(View.GONE);
                }
            }).build();
            adLoader.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        }

        //action:initilise common views
        preferences = AppBatteryMeter.getPreferences();
        titleView = findView(R.id.main_activity_tv_actionbar_title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Links the toolbar's navigation icon to the drawer; syncState makes the icon match the
        // drawer's current open or closed state.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        //init recyclerview
        menuRecyclerView = findView(R.id.main_activity_rv_menu);
        // Tells RecyclerView that item changes do not alter its own size, so it can skip a full
        // relayout.
        menuRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        menuRecyclerView.setLayoutManager(mLayoutManager);
        // Passes this activity as the click listener, so drawer taps arrive in onMenuItemClick.
        DrawerMenuAdapter menuAdapter = new DrawerMenuAdapter(this, this);
        menuRecyclerView.setAdapter(menuAdapter);
        //end of title bar initialisation

        batteryMeterCheckBox = findView(R.id.activity_setting_ck_battery_meter_on);
        // Turning on starts MeterService and saves true; on Android M and later it first needs the
        // overlay permission, and without it opens PermissionActivity and reverts the box. Turning
        // off stops the service and saves false.
        batteryMeterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent i = new Intent(MainActivity.this, MeterService.class);
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(AppBatteryMeter.getAppContext())) {
                            startService(i);
                            // The flag is saved only after the service is started, so a missing
                            // permission never stores true.
                            preferences.putBoolean("switch_service_enable", isChecked);
                        } else {
                            // overridePendingTransition follows startActivity directly so the
                            // slide animation applies to this transition.
                            startActivity(new Intent(MainActivity.this, PermissionActivity.class));
                            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                            // Unchecking runs this listener again with isChecked false, which
                            // reaches the stop branch.
                            batteryMeterCheckBox.setChecked(false);
                        }
                    } else {
                        startService(i);
                        preferences.putBoolean("switch_service_enable", isChecked);
                    }
                } else {
                    i.putExtra("onPaused", true);
                    stopService(i);
                    preferences.putBoolean("switch_service_enable", isChecked);
                }
            }
        });
        // If the saved value changes the box's state, the listener above runs, so a saved true
        // goes through the start path and its permission check again.
        batteryMeterCheckBox.setChecked(preferences.getBoolean("switch_service_enable", false));

        themeRadioGroup = findView(R.id.themeRadioGroup);
        themeRadioGroup.setOnCheckedChangeListener(this);
        // The saved theme is an index into the radio group's children; an index with no child, or
        // a child that is not a RadioButton, throws, and the catch leaves the layout's selection.
        // Checking the button fires the group listener, which rewrites the same index.
        try {
            Log.e("Theme=", "" + preferences.getInt("selected_theme", 0));
            ((RadioButton) themeRadioGroup.getChildAt(preferences.getInt("selected_theme", 0))).setChecked(true);
        } catch (Exception e) {
            //ignore
        }

        // Each switch stores its own boolean; "overlap_statusbar" defaults to true and the other
        // three to false.
        showNotificationSwitch = findView(R.id.show_notification);
        showNotificationSwitch.setOnCheckedChangeListener(this);
        showNotificationSwitch.setChecked(preferences.getBoolean("show_notification", false));

        overlapStatusBarSwitch = findView(R.id.overlap_statusbar);
        overlapStatusBarSwitch.setOnCheckedChangeListener(this);
        overlapStatusBarSwitch.setChecked(preferences.getBoolean("overlap_statusbar", true));

        hideFullScreenSwitch = findView(R.id.hideFullScreen);
        hideFullScreenSwitch.setOnCheckedChangeListener(this);
        hideFullScreenSwitch.setChecked(preferences.getBoolean("hide_fullscreen", false));

        adjustMeterPositionSwitch = findView(R.id.adjust_meter_position);
        adjustMeterPositionSwitch.setOnCheckedChangeListener(this);
        adjustMeterPositionSwitch.setChecked(preferences.getBoolean("change_position", false));

        highColorCard = findView(R.id.activity_setting_card_high_color);
        middleColorCard = findView(R.id.activity_setting_card_middle_color);
        lowColorCard = findView(R.id.activity_setting_card_low_color);
        chargingColorCard = findView(R.id.activity_setting_card_charging_color);
        textColorCard = findView(R.id.activity_setting_card_text_color);
        backgroundColorCard = findView(R.id.activity_setting_card_background_color);

        highColorLabel = findView(R.id.activity_setting_tv_high_color);
        middleColorLabel = findView(R.id.activity_setting_tv_middle_color);
        lowColorLabel = findView(R.id.activity_setting_tv_low_color);
        chargingColorLabel = findView(R.id.activity_setting_tv_charging_color);
        textColorLabel = findView(R.id.activity_setting_tv_text_color);
        backgroundColorLabel = findView(R.id.activity_setting_tv_background_color);
        // Preview labels show the saved colors, falling back to the color resources; the same
        // defaults are repeated in cardClickListener and must stay matched there.
        highColorLabel.setSolidColor(preferences.getInt("selected_color_high", ContextCompat.getColor(this, R.color.green)));
        middleColorLabel.setSolidColor(preferences.getInt("selected_color_mid", ContextCompat.getColor(this, R.color.yellow)));
        lowColorLabel.setSolidColor(preferences.getInt("selected_color_low", ContextCompat.getColor(this, R.color.red)));
        chargingColorLabel.setSolidColor(preferences.getInt("selected_color_charging", ContextCompat.getColor(this, R.color.blue)));
        textColorLabel.setSolidColor(preferences.getInt("selected_color_percent_text", ContextCompat.getColor(this, R.color.colorWhite)));
        backgroundColorLabel.setSolidColor(preferences.getInt("selected_color_percent_background", ContextCompat.getColor(this, R.color.black)));
        // All six color cards and the promotion cards share cardClickListener, which branches on
        // the view id.
        highColorCard.setOnClickListener(cardClickListener);
        middleColorCard.setOnClickListener(cardClickListener);
        lowColorCard.setOnClickListener(cardClickListener);
        chargingColorCard.setOnClickListener(cardClickListener);
        textColorCard.setOnClickListener(cardClickListener);
        backgroundColorCard.setOnClickListener(cardClickListener);

        //initialize other app promotion cardview
        cardClock = findView(R.id.card_clock);
        cardNightClock = findView(R.id.card_nightclock);
        cardAnalogClock = findView(R.id.card_analogclock);
        cardNotifyBubble = findView(R.id.card_notifybubble);
        cardSmsBubble = findView(R.id.card_smsbubble);
        cardWhatsBubble = findView(R.id.card_whatsbubble);
        cardBackButton = findView(R.id.card_backbutton);
        cardEyeProtector = findView(R.id.card_eyeprotector);
        cardKidsDoodle = findView(R.id.card_kidsdoodle);
        cardPrilaVex = findView(R.id.card_prilavex);

        cardClock.setOnClickListener(cardClickListener);
        cardNightClock.setOnClickListener(cardClickListener);
        cardAnalogClock.setOnClickListener(cardClickListener);
        cardNotifyBubble.setOnClickListener(cardClickListener);
        cardSmsBubble.setOnClickListener(cardClickListener);
        cardWhatsBubble.setOnClickListener(cardClickListener);
        cardBackButton.setOnClickListener(cardClickListener);
        cardEyeProtector.setOnClickListener(cardClickListener);
        cardKidsDoodle.setOnClickListener(cardClickListener);
        cardPrilaVex.setOnClickListener(cardClickListener);
    }

    /**
     * Color cards open the picker seeded with the current saved color, promotion cards open store
     * listings for fixed package names, and the last card opens the developer page. Every click,
     * matched or not, counts toward the interstitial.
     */
    View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activity_setting_card_high_color:
                    // Example: with no saved high color, the picker opens on the green resource
                    // and slot 1 routes the result to "selected_color_high".
                    showColorPicker(1, preferences.getInt("selected_color_high", ContextCompat.getColor(MainActivity.this, R.color.green)));
                    break;
                case R.id.activity_setting_card_middle_color:
                    showColorPicker(2, preferences.getInt("selected_color_mid", ContextCompat.getColor(MainActivity.this, R.color.yellow)));
                    break;
                case R.id.activity_setting_card_low_color:
                    showColorPicker(3, preferences.getInt("selected_color_low", ContextCompat.getColor(MainActivity.this, R.color.red)));
                    break;
                case R.id.activity_setting_card_charging_color:
                    showColorPicker(4, preferences.getInt("selected_color_charging", ContextCompat.getColor(MainActivity.this, R.color.blue)));
                    break;
                case R.id.activity_setting_card_text_color:
                    showColorPicker(5, preferences.getInt("selected_color_percent_text", ContextCompat.getColor(MainActivity.this, R.color.colorWhite)));
                    break;
                case R.id.activity_setting_card_background_color:
                    showColorPicker(6, preferences.getInt("selected_color_percent_background", ContextCompat.getColor(MainActivity.this, R.color.black)));
                    break;
                case R.id.card_clock:
                    openStoreListing("com.prilavex.clocklivewallpaper");
                    break;
                case R.id.card_nightclock:
                    openStoreListing("com.prilavex.nightclock");
                    break;
                case R.id.card_analogclock:
                    openStoreListing("com.prilavex.analogclock");
                    break;
                case R.id.card_notifybubble:
                    openStoreListing("com.prilavex.notifybubble");
                    break;
                case R.id.card_smsbubble:
                    openStoreListing("com.prilavex.smsbubble");
                    break;
                case R.id.card_whatsbubble:
                    openStoreListing("com.prilavex.whatsbubble");
                    break;
                case R.id.card_backbutton:
                    openStoreListing("com.prilavex.backbutton");
                    break;
                case R.id.card_eyeprotector:
                    openStoreListing("com.prilavex.eyesprotector");
                    break;
                case R.id.card_kidsdoodle:
                    openStoreListing("com.prilavex.kidsdoodle");
                    break;
                case R.id.card_prilavex:
                    openDeveloperPage();
                    break;
            }
            incrementAdCounter();
        }
    };

    // Shows the interstitial ad on every fifth counted interaction
    void incrementAdCounter() {
        // Example: after four earlier interactions this one makes five, resets the count to 0 and
        // shows the ad if loaded; if it is not loaded the count still resets, so the next chance
        // comes five interactions later.
        adCounter++;
        if (adCounter == 5) {
            adCounter = 0;
            if (interstitialAd != null && interstitialAd.isLoaded())
                interstitialAd.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    //region android:on switch btn changes
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Handles all four settings switches: stores the new value and, for notification and
        // position, flags the change in the intent; overlap and fullscreen changes send an intent
        // with no extra. With the meter off, only the preference is written.
        Intent i = new Intent(this, MeterService.class);
        switch (buttonView.getId()) {
            case R.id.show_notification:
                preferences.putBoolean("show_notification", isChecked);
                i.putExtra("notifChanged", true);
                break;
            case R.id.overlap_statusbar:
                preferences.putBoolean("overlap_statusbar", isChecked);
                break;
            case R.id.hideFullScreen:
                preferences.putBoolean("hide_fullscreen", isChecked);
                break;
            case R.id.adjust_meter_position:
                preferences.putBoolean("change_position", isChecked);
                i.putExtra("positionChanged", true);
                break;
        }
        if (preferences.getBoolean("switch_service_enable", false))
            startService(i);
        // Also counts the calls fired while initViews restores saved switch values.
        incrementAdCounter();
    }
    //endregion

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stores the position of the first checked child among positions 0 to 3, without using
        // checkedId. If none of these is checked, nothing is stored, but the service intent is
        // still sent while the meter is enabled.
        Log.e("Save selected_theme =", "" + (checkedId - 1));
        if (((RadioButton) group.getChildAt(0)).isChecked()) {
            preferences.putInt("selected_theme", 0);
        } else if (((RadioButton) group.getChildAt(1)).isChecked()) {
            preferences.putInt("selected_theme", 1);
        }else if (((RadioButton) group.getChildAt(2)).isChecked()) {
            preferences.putInt("selected_theme", 2);
        }else if (((RadioButton) group.getChildAt(3)).isChecked()) {
            preferences.putInt("selected_theme", 3);
        }
        Intent i = new Intent(this, MeterService.class);
        i.putExtra("themeChanged", true);
        if (preferences.getBoolean("switch_service_enable", false))
            startService(i);
        incrementAdCounter();
    }

    /**
     * Each call adds one to the counter stored under the prefKeyRate resource key, read and
     * written through PreferenceStore.getInstance with the application context, before initViews
     * builds the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        int rateappcount = PreferenceStore.getInstance(AppBatteryMeter.getAppContext()).getInt(getString(R.string.prefKeyRate), 0);
        rateappcount++;
        PreferenceStore.getInstance(AppBatteryMeter.getAppContext()).putInt(getString(R.string.prefKeyRate), rateappcount);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
