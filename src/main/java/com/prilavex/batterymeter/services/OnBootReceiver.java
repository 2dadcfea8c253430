/*
 * Starts MeterService after boot when switch_service_enable is on. Before O it is a plain service
 * start; from O on it is started as a foreground service only when show_notification is on, the
 * same condition under which MeterService calls startForeground.
 */
package com.prilavex.batterymeter.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prilavex.batterymeter.AppBatteryMeter;
import com.prilavex.batterymeter.d.PreferenceStore;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            PreferenceStore preferences = AppBatteryMeter.getPreferences();
            if (preferences.getBoolean("switch_service_enable", false)) {
                final Intent meterServiceIntent = new Intent(context, MeterService.class);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(meterServiceIntent);
                } else {
                    if (preferences.getBoolean("show_notification", false)) {
                        context.startForegroundService(meterServiceIntent);
                    }
                }
            }
        }
    }
}
