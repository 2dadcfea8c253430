/*
 * Shows the level as a row of ten short horizontal bars next to the percent text. updateLevel
 * tints the background and sets the text and its color. It then picks a fill color from the
 * charging state and the thresholds. drawBars paints the filled bars in that color and the rest in
 * tickColor onto a new bitmap, which is set on meterImage.
 */
package com.prilavex.batterymeter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

public class BarMeterView extends MeterView {
    final int barStartX;
    final int barY;
    final float barStrokeWidth;
    /**
     * barStep is the distance from the start of one bar to the next; with barLength 2.8, each bar
     * is followed by a 1.4 density-unit gap.
     */
    final float barStep;
    final float barLength;

    public BarMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barStartX = (int) (12 * density);
        barY = (int) (3.3f * density);
        barStrokeWidth = 3 * density;
        barStep = 4.2f * density;
        barLength = 2.8f * density;
        readAttributes(context, attrs);
    }

    private void drawBars(Paint p, Canvas canvas, int level) {
        // One bar per started tenth of the level: 55 gives 6, 91 gives 10, and 0 or below gives 0.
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

        for (int i = 0; i < notches; i++) {
            canvas.drawLine(barStartX + barStep * i,
                    barY, barStartX + (barStep * i + barLength), barY, p);
        }

        // This changes the caller's paint. Unfilled bars keep the same stroke width as filled ones
        // and differ only in color.
        p.setColor(tickColor);
        if (notches < 10) {
            for (int i = notches; i < 10; i++) {
                canvas.drawLine(barStartX + barStep * i,
                        barY, barStartX + (barStep * i + barLength), barY, p);
            }
        }
    }

    @Override
    public final void updateLevel(int level, int charging) {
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
        // createBitmap throws if the background reports no intrinsic size (-1).
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.BUTT);
        // Charging overrides the thresholds. Both bounds are exclusive below: with 30 and 70,
        // level 29 is low, 30 is mid and 70 is high.
        if (charging > 0) {
            p.setColor(chargingColor);
        } else if (level < lowLevel) {
            p.setColor(lowColor);
        } else if (level < highLevel) {
            p.setColor(midColor);
        } else {
            p.setColor(highColor);
        }
        p.setStrokeWidth(barStrokeWidth);
        drawBars(p, canvas, level);
        meterImage.setImageBitmap(b);
    }
}
