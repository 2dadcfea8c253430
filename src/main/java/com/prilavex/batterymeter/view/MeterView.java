/*
 * Base meter: a FrameLayout holding the meter image and the percent and unit texts, drawing the
 * level as ten arc ticks on a bitmap. The constructor fixes geometry in density units.
 * readAttributes loads thresholds and colors from the app's PreferenceStore, and the tick color,
 * stroke widths and animation flag from styled attributes. onFinishInflate binds the child views,
 * and this must happen before updateLevel is called. Subclasses call readAttributes again in their
 * own constructors and override updateLevel to draw other shapes from the same fields.
 */
package com.prilavex.batterymeter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavex.batterymeter.AppBatteryMeter;
import com.prilavex.batterymeter.R;
import com.prilavex.batterymeter.d.PreferenceStore;

public class MeterView extends FrameLayout {
    /**
     * Three times the display density, so one unit is about 3 dp; every coordinate and stroke
     * width is multiplied by it.
     */
    public final float density;
    public float strokeWidth;
    /**
     * Bounds of the tick arc, centered at (32, 2) times density.
     */
    final int arcLeft, arcRight, arcTop, arcBottom;
    public float tickStrokeWidth;
    public int highLevel;
    public int lowLevel, percentTextColor, chargingColor, lowColor, midColor, highColor, backgroundColor, tickColor;
    public TextView percentText, unitText;
    public PreferenceStore settings;
    public ImageView meterImage;
    public boolean useAnimation;

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density * 3f;
        arcLeft = (int) (14 * density);
        arcRight = (int) (50 * density);
        arcTop = (int) (-16.0f * density);
        arcBottom = (int) (20 * density);
        readAttributes(context, attrs);
    }

    /**
     * Ticks start at 178 degrees, step by -18 and each sweep -14, leaving 4-degree gaps. Tick i
     * starts at 178 - 18i, so the tenth starts at 16 and ends at 2.
     */
    private void drawTicks(Paint p, Canvas canvas, RectF arcRect, int level) {
        final int startAngle = 190 - 12;
        final int intervalAngle = -18;
        final int tickAngle = -14;
        // One tick per started tenth: levels 1 to 10 give 1, 100 gives 10, and 0 or below gives
        // none.
        int notches = 0;
        if (level > 90) {
            notches = 10;
        } else if (level > 80) {
            notches = 9;
        } else if (level > 70) {
            notches = 8;
        } else if (level > 60) {
            notches = 7;
        } else if (level > 50) {
            notches = 6;
        } else if (level > 40) {
            notches = 5;
        } else if (level > 30) {
            notches = 4;
        } else if (level > 20) {
            notches = 3;
        } else if (level > 10) {
            notches = 2;
        } else if (level > 0) {
            notches = 1;
        }
        for (int i = 0, cur_angle = startAngle; i < notches; i++, cur_angle += intervalAngle) {
            canvas.drawArc(arcRect, cur_angle, tickAngle, false, p);
        }
        // Unfilled ticks switch the caller's paint to tickColor and tickStrokeWidth, so the paint
        // no longer holds the fill settings afterwards.
        p.setColor(tickColor);
        p.setStrokeWidth(tickStrokeWidth);
        if (notches < 10) {
            // Resumes where the filled loop stopped: with 3 notches, the first unfilled tick
            // starts at 178 - 54 = 124.
            for (int i = notches, cur_angle = startAngle + intervalAngle * notches;
                 i < 10; i++, cur_angle += intervalAngle) {
                canvas.drawArc(arcRect, cur_angle, tickAngle, false, p);
            }
        }
    }

    /**
     * Needs meterImage, percentText and unitText bound by onFinishInflate, and a background with
     * an intrinsic size for createBitmap. The fill color follows the same rule as the subclasses:
     * charging first, then below lowLevel, below highLevel, else high.
     */
    public void updateLevel(int level, int charging) {
        meterImage.getBackground().setColorFilter(
                new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN));
        percentText.setText(String.valueOf(level));
        if (charging > 0) {
            percentText.setTextColor(chargingColor);
            unitText.setTextColor(chargingColor);
        } else {
            percentText.setTextColor(percentTextColor);
            unitText.setTextColor(percentTextColor);
        }
        int width = meterImage.getBackground().getIntrinsicWidth();
        int height = meterImage.getBackground().getIntrinsicHeight();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        RectF rectF = new RectF(arcLeft, arcTop, arcRight, arcBottom);
        if (charging > 0) {
            p.setColor(chargingColor);
        } else if (level < lowLevel) {
            p.setColor(lowColor);
        } else if (level < highLevel) {
            p.setColor(midColor);
        } else {
            p.setColor(highColor);
        }
        p.setStrokeWidth(strokeWidth);
        drawTicks(p, canvas, rectF, level);
        meterImage.setImageBitmap(b);
    }

    /**
     * Preferences supply the thresholds (defaults 70 and 30) and five colors. The styled
     * attributes supply the tick color, the two stroke widths and useAnimation.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        // Styleable attribute ids; index 0 is read as useAnimation, 1 as tickColor,
        // 8 as tickStrokeWidth and 9 as strokeWidth
        final int[] themeAttrsId = {
                2130903084, 2130903129, 2130903130, 2130903131, 2130903132, 2130903133, 2130903134,
                2130903253, 2130903273, 2130903274
        };
        // TypedArray indices follow the order of themeAttrsId, not the id values. The array is
        // recycled before the method returns.
        TypedArray a = context.obtainStyledAttributes(attrs, themeAttrsId);
        settings = AppBatteryMeter.getPreferences();
        highLevel = settings.getInt("level_high", 70);
        lowLevel = settings.getInt("level_low", 30);
        highColor = settings.getInt("selected_color_high",
                ContextCompat.getColor(context, R.color.green));
        midColor = settings.getInt("selected_color_mid",
                ContextCompat.getColor(context, R.color.yellow));
        lowColor = settings.getInt("selected_color_low",
                ContextCompat.getColor(context, R.color.red));
        chargingColor = settings.getInt("selected_color_charging",
                ContextCompat.getColor(context, R.color.blue));
        percentTextColor = settings.getInt("selected_color_percent_text",
                ContextCompat.getColor(context, R.color.colorWhite));
        backgroundColor = settings.getInt("selected_color_percent_background",
                ContextCompat.getColor(context, R.color.black));
        tickColor = a.getColor(1, ContextCompat.getColor(context, R.color.colorWhite));
        // Attribute floats are multiplied by density, so the default 2.2 becomes 2.2 * density
        // pixels.
        strokeWidth = a.getFloat(9, 2.2f) * density;
        tickStrokeWidth = a.getFloat(8, 2.2f) * density;
        useAnimation = a.getBoolean(0, true);
        a.recycle();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain children with ids meter, percent and unit; findViewById leaves
        // any missing one null.
        meterImage = findViewById(R.id.meter);
        percentText = findViewById(R.id.percent);
        unitText = findViewById(R.id.unit);
    }
}
