/*
 * Stand-in for the QuadFlask colour picker library, which is not served here: a circle of colours,
 * hue round it and saturation out from the centre, from which a tap picks one.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    /**
     * Only CIRCLE is defined in this stub, while the library's enum also offers FLOWER.
     */
    public enum WHEEL_TYPE {
        CIRCLE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private int density = 10;
    private int selectedColor = Color.WHITE;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setDensity(int density) {
        this.density = density;
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /** Ring i (from the centre) has saturation i / (density - 1); sector j has hue j * 360 / density. */
    private int cellColor(int ring, int sector) {
        return Color.HSVToColor(new float[]{sector * 360f / density, ring / (float) Math.max(1, density - 1), 1f});
    }

    private float ringWidth() {
        return Math.min(getWidth(), getHeight()) / 2f / density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (300 * getResources().getDisplayMetrics().density);
        int size = Math.min(resolveSize(wanted, widthMeasureSpec), resolveSize(wanted, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, width = ringWidth(), sweep = 360f / density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        for (int ring = 0; ring < density; ring++) {
            float radius = (ring + 0.5f) * width;
            ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            for (int sector = 0; sector < density; sector++) {
                paint.setColor(cellColor(ring, sector));
                canvas.drawArc(ringRect, sector * sweep, sweep, false, paint);
            }
        }
        // The selected colour is shown in the top left corner.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selectedColor);
        canvas.drawCircle(width, width, width, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        int ring = (int) (Math.hypot(dx, dy) / ringWidth());
        if (ring >= density) {
            return true;
        }
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
        setSelectedColor(cellColor(ring, (int) (angle * density / 360) % density));
        if (listener != null) {
            listener.onColorSelected(selectedColor);
        }
        return true;
    }
}
