/*
 * Asks the user for permission to draw over other apps. A switch opens the system overlay
 * settings, and onResume re-syncs the switch and a forward button with the real permission state.
 * Granting the permission leads to finish, either through the switch listener or through the
 * button. On API levels below 23 the switch does nothing and onResume changes nothing.
 */
package com.prilavex.batterymeter.permission;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavex.batterymeter.AppBatteryMeter;
import com.prilavex.batterymeter.R;

public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {

    private SwitchCompat adminSwitch;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        initViews();
    }

    private void initViews() {
        final TextView title = findViewById(R.id.tvTitle);
        LinearLayout permissionLayout = findViewById(R.id.linearPermitionSwitch);
        adminSwitch = findViewById(R.id.swAsAdmin);
        fab = findViewById(R.id.fabRight);
        fab.setOnClickListener(this);
        // One fade-in animation object is shared by the title and the switch row, so both fade in
        // together.
        final Animation fadein = AnimationUtils.loadAnimation(this, R.anim.fadin_permission);

        title.setAnimation(fadein);
        title.startAnimation(fadein);
        permissionLayout.setAnimation(fadein);
        permissionLayout.startAnimation(fadein);
        adminSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The listener reacts only when the switch is turned on on Android M or later;
                // turning it off does nothing.
                if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If the permission is already granted, the activity closes instead of opening
                    // settings.
                    if (Settings.canDrawOverlays(AppBatteryMeter.getAppContext())) {
                        finish();
                    } else {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        // Request code 3000 tags the settings screen. Whatever the user chooses
                        // there, onResume re-checks the permission on return.
                        startActivityForResult(intent, 3000);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(AppBatteryMeter.getAppContext())) {
                fab.setVisibility(View.VISIBLE);
                // When the state changes, setChecked(true) fires the switch listener, which sees
                // the permission granted and finishes the activity.
                adminSwitch.setChecked(true);
            } else {
                fab.setVisibility(View.GONE);
                adminSwitch.setChecked(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // overridePendingTransition must come right after finish to replace the default exit
        // animation.
        finish();
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }
}
