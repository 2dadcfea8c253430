/*
 * Stand-in for the QuadFlask colour picker library, which is not served here: a circle of colours,
 * hue round it and saturation out from the centre, from which a tap picks one.
 */
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
