package com.prilavex.batterymeter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prilavex.batterymeter.AppBatteryMeter;

/**
 * TextView that shows its text in the app's title typeface.
 */
public class CustomTextview extends TextView {

    public CustomTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(AppBatteryMeter.getInstance().getTitleTypeface());
    }
}
