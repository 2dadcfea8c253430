/*
 * Draws an analog gauge into a new bitmap the size of the meter image's background, then shows
 * that bitmap in the image. updateLevel tints the background and draws a 226-degree arc. While
 * charging, the arc is a tickColor track with a chargingColor part in proportion to the level;
 * otherwise it is a sweep gradient from highColor to lowColor. It then draws a needle image
 * rotated about the arc's center by an angle set by the level. Geometry is fixed in the
 * constructor from the inherited density scale, and colors and thresholds come from the inherited
 * readAttributes.
 */
package com.prilavex.batterymeter.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.prilavex.batterymeter.R;

public class AnalogMeterView extends MeterView {
    /**
     * Bounds of the arc; their center, (32.15, 6.7) times density, sits at centerX/centerY to
     * within integer truncation, so the arc and the needle turn about the same point.
     */
    final int arcLeft2, arcRight2, arcTop2, arcBottom2;
    final int centerX, centerY, iconWidth, iconHeight, iconX, iconY;
    private Drawable needleDrawable;

    public AnalogMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcLeft2 = (int) (18 * density);
        arcRight2 = (int) (46.3 * density);
        arcTop2 = (int) (-7.3 * density);
        arcBottom2 = (int) (20.7 * density);
        centerX = (int) (32 * density);
        centerY = (int) (6.7 * density);
        iconWidth = (int) (4 * density);
        iconHeight = (int) (15 * density);
        // Centers the needle horizontally on the pivot; iconY puts the needle's top 1.7 density
        // units above the pivot, so it turns about a point near one end.
        iconX = centerX - iconWidth / 2;
        iconY = (int) (centerY - 1.7 * density);
        readAttributes(context, attrs);
        // updateLevel casts this drawable to BitmapDrawable, so the resource must load as a bitmap
        // or each update throws ClassCastException.
        needleDrawable = ContextCompat.getDrawable(context, R.drawable.analog_meter_white);
    }

    @Override
    public final void updateLevel(int level, int charging) {
        meterImage.getBackground().setColorFilter(
                new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN));
        int width = meterImage.getBackground().getIntrinsicWidth();
        int height = meterImage.getBackground().getIntrinsicHeight();
        // createBitmap throws if the background has no intrinsic size (reported as -1), so the
        // background drawable must define one.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        RectF rectF = new RectF(arcLeft2, arcTop2, arcRight2, arcBottom2);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        if (charging > 0) {
            p.setShader(null);
            p.setColor(tickColor);
            // Angles run clockwise from 3 o'clock. The track starts at 203 and sweeps 226
            // counterclockwise, ending at -23. The level part uses integer arithmetic, so level 50
            // gives 50 * -226 / 100 = -113.
            canvas.drawArc(rectF, 180 + 23, -180 - 46, false, p);
            p.setColor(chargingColor);
            canvas.drawArc(rectF, 180 + 23, level * -(180 + 46) / 100, false, p);
        } else {
            ArgbEvaluator ev = new ArgbEvaluator();
            // Intermediate colors for the gradient: one halfway between high and mid, one 30
            // percent of the way from mid to low.
            int hlColor1 = (Integer) ev.evaluate(0.5f, highColor, midColor);
            int hlColor2 = (Integer) ev.evaluate(0.3f, midColor, lowColor);
            // Stops are fractions of a full turn, and 0.62 is close to 226/360, so the stops fall
            // along the drawn arc. Threshold t maps to 0.62 * (100 - t) / 100. With highLevel 70
            // and lowLevel 30 the stops are 0, 0.093, 0.186, 0.31, 0.434, 0.527, 0.62 and 1.
            // Integer halves such as (70 + 100) / 2 = 85 are truncated before scaling.
            p.setShader(new SweepGradient(centerX, centerY,
                            new int[]{highColor, highColor,
                                    hlColor1, midColor,
                                    hlColor2, lowColor,
                                    lowColor, Color.BLACK},
                            new float[]{0f,
                                    0.62f * (100 - (highLevel + 100) / 2) / 100f,
                                    0.62f * (100 - highLevel) / 100f,
                                    0.62f * (100 - (highLevel + lowLevel) / 2) / 100f,
                                    0.62f * (100 - lowLevel) / 100f,
                                    0.62f * (100 - lowLevel / 2) / 100f,
                                    0.62f,
                                    1f}));
            // Rotating by -23 turns both the arc start and the gradient's zero angle, so gradient
            // position 0 (highColor) lands at the arc's -23 degree end. Drawing 0 to 226 in the
            // rotated frame covers the same span as the charging track. The rotation is undone
            // before the needle is drawn.
            canvas.rotate(-23, centerX, centerY);
            canvas.drawArc(rectF, 0, 180 + 46, false, p);
            canvas.rotate(23, centerX, centerY);
        }
        BitmapDrawable iconBitmap = (BitmapDrawable) needleDrawable;
        // The needle is rescaled to iconWidth by iconHeight on every update.
        Bitmap iconScaledBitmap = Bitmap.createScaledBitmap(iconBitmap.getBitmap(), iconWidth, iconHeight, true);
        // Integer division maps level 0 to -110, 50 to 0, 75 to 55 and 100 to 110. The canvas
        // turns by the negated angle about the pivot, and is turned back after the needle is
        // drawn.
        float degrees = 110 * (level - 50) / 50;
        canvas.rotate(-degrees, centerX, centerY);
        canvas.drawBitmap(iconScaledBitmap, iconX, iconY, p);
        canvas.rotate(degrees, centerX, centerY);

        meterImage.setImageBitmap(b);
    }
}
