/*
 * Base for screens that share English resources, a one-second click throttle and two confirmation
 * dialogs. onCreate forces the English locale first. Back presses pop the fragment back stack, or
 * otherwise choose between the rate dialog and the exit dialog. The choice depends on a counter
 * read modulo 3 and an "is rated" flag in PreferenceStore. Both dialogs are custom layouts in
 * full-width windows with transparent backgrounds. Their buttons close the dialog and may finish
 * the activity.
 */
package com.prilavex.batterymeter.b;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.prilavex.batterymeter.AppBatteryMeter;
import com.prilavex.batterymeter.R;
import com.prilavex.batterymeter.d.ActivityTracker;
import com.prilavex.batterymeter.d.PreferenceStore;
import com.prilavex.batterymeter.widget.CustomTextview;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds the elapsedRealtime of the last accepted click; 0 means the first click always passes.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs right after super.onCreate, so layouts inflated later by subclasses resolve
        // English strings.
        forceEnglishLocale();
    }

    /**
     * Sets the JVM default locale and overwrites the resource configuration with a new
     * Configuration that carries only the English locale.
     */
    private void forceEnglishLocale() {
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * used to identify the views
     */
    public <T extends View> T findView(int id) {

        // T is inferred from the assignment target, so callers need no cast; a wrong target type
        // fails only at runtime.
        return findViewById(id);
    }

    /**
     * When exit is true, the layout's message is replaced with the exit question and "Yes"
     * finishes the activity. Otherwise the layout's own text stays and both buttons only dismiss.
     */
    public void showExitDialog(final boolean exit) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_are_you_sure, null);
        dialog.setView(dialogView);

        final AlertDialog alertDialog = dialog.create();
        // A title-less window must be requested before the dialog is shown.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        if (window != null) {
            layoutParams.copyFrom(window.getAttributes());
        }
        // The current window attributes are copied first, so only width and height change; the
        // width fills the screen and the height wraps the content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if (window != null) {
            window.setAttributes(layoutParams);
        }
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is not cancelable, so back or an outside tap cannot close it and only the two
        // buttons can.
        alertDialog.setCancelable(false);

        CustomTextview tvMessage = dialogView.findViewById(R.id.dialog_warning_tvMessage);
        if (exit) {
            tvMessage.setText(getString(R.string.are_you_sure_you_want_to_exit));
        }
        CustomTextview tvYes = dialogView.findViewById(R.id.dialog_warning_tvYes);
        CustomTextview tvNo = dialogView.findViewById(R.id.dialog_warning_tvNo);

        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if (exit) {
                    finish();
                }
            }
        });

        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Example: with the last click at 5000 ms, a click at 5600 ms gives 600 < 1000 and returns
     * false without updating. A click at 6200 ms passes and records 6200.
     */
    public boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * This dialog is cancelable, unlike the exit dialog, so back or an outside tap dismisses it
     * without finishing. Either button finishes the activity.
     */
    public void showRateDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_rate, null);
        dialog.setView(dialogView);

        final AlertDialog alertDialog = dialog.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        if (window != null) {
            layoutParams.copyFrom(window.getAttributes());
        }
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if (window != null) {
            window.setAttributes(layoutParams);
        }
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(true);

        CustomTextview tvOk = dialogView.findViewById(R.id.dialog_warning_tvYes);
        CustomTextview tvCancel = dialogView.findViewById(R.id.dialog_warning_tvNo);

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // It first tries the URL prefix from marketurl plus the package name. If no
                // activity handles that, it falls back to the rateUrl prefix.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.marketurl) + getPackageName())));
                } catch (ActivityNotFoundException ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rateUrl) + getPackageName())));
                }
                PreferenceStore preferences = PreferenceStore.getInstance(AppBatteryMeter.getAppContext());
                // Setting the rated flag stops onBackPressed from offering this dialog again.
                preferences.putBoolean(getString(R.string.prefKeyIsRated), true);
                finish();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.track(this);
        // Fragments pushed on the back stack are popped one at a time before any dialog appears.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {

            // The counter is only read here. For example, 0 (the default) or 3 gives remainder 0
            // and shows the rate dialog unless already rated, while 1 or 2 shows the exit dialog.
            if (PreferenceStore.getInstance(AppBatteryMeter.getAppContext()).getInt(getString(R.string.prefKeyRate), 0) % 3 == 0 && !PreferenceStore.getInstance(AppBatteryMeter.getAppContext()).getBoolean(getString(R.string.prefKeyIsRated), false)) {
                showRateDialog();
            } else {
                showExitDialog(true);
            }

        }
    }

    @Override
    public void onClick(View v) {
        ActivityTracker.track(this);
    }
}
