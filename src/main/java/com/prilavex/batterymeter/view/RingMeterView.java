/*
 * Shows the level as a full circle split in two. The filled sweep takes the status color and the
 * remainder takes tickColor with its own stroke width. The percent text is tinted with the
 * charging, low or default text color. Everything is drawn on a new bitmap shown in meterImage.
 */
package com.prilavex.batterymeter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;

public class RingMeterView extends MeterView {
    final int ringLeft;
    final int ringTop;
    final int ringRight;
    final int ringBottom;

    public RingMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringLeft = (int) (12.7 * density);
        ringTop = (int) (6.1 * density);
        // Width and height are both 12 density units, so the arc is a circle.
        ringRight = ringLeft + (int) (12 * density);
        ringBottom = ringTop + (int) (12 * density);
        readAttributes(context, attrs);
    }

    @Override
    public final void updateLevel(int level, int charging) {
        meterImage.getBackground().setColorFilter(
                new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN));
        percentText.setText(String.valueOf(level));
        if (charging > 0) {
            percentText.setTextColor(chargingColor);
            unitText.setTextColor(chargingColor);
        } else if (level < lowLevel) {
            percentText.setTextColor(lowColor);
            unitText.setTextColor(lowColor);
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
        p.setStrokeCap(Paint.Cap.BUTT);
        RectF ringRectF = new RectF(ringLeft, ringTop, ringRight, ringBottom);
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
        // Both parts start at 12 o'clock (270 degrees). The fill sweeps counterclockwise by 3.6
        // degrees per percent and the remainder sweeps clockwise: level 25 gives -90 and 270.
        // Integer division truncates toward zero.
        canvas.drawArc(ringRectF, 270, -360 * level / 100, false, p);
        p.setColor(tickColor);
        p.setStrokeWidth(tickStrokeWidth);
        canvas.drawArc(ringRectF, 270, 360 * (100 - level) / 100, false, p);
        meterImage.setImageBitmap(b);
    }
}
