/*
 * An invisible view that reports window height changes to an ActionCallback. It compares the new
 * height with the display's app size, its real size and the status bar height. The first layout
 * and any change before a listener is set are ignored. On landscape phones only a full-screen
 * height counts; elsewhere three exact heights map to onCancel, onPrepare or onComplete.
 */
package com.prilavex.batterymeter.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.prilavex.batterymeter.c.ActionCallback;

public final class ScreenSizeView extends View {
    private final Handler handler = new Handler();
    private boolean isPhone;
    private ActionCallback listener;

    public ScreenSizeView(Context context) {
        super(context);
        // Devices whose smallest width is under 600 dp count as phones; this is read once, at
        // construction.
        isPhone = getContext().getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * getIdentifier returns 0 when the system has no such dimen, and the method then returns 0.
     */
    private int getStatusBarHeight() {
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getContext().getResources().getDimensionPixelSize(resourceId);
        } else {
            return 0;
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh 0 marks the first layout pass, which reports nothing.
        if (oldh != 0 && listener != null) {
            // Drops any delayed task posted by an earlier size change.
            handler.removeCallbacksAndMessages(null);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point(0, 0);
            Point screen = new Point(0, 0);
            display.getSize(size);
            display.getRealSize(screen);
            // On a landscape phone, onPrepare fires only when the height equals the real screen
            // height; any other height gives onCancel.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isPhone) {
                if (h == screen.y) {
                    listener.onPrepare();
                } else {
                    listener.onCancel();
                }
            } else {
                // The first match wins. If the app height equals the real height, a full-height
                // view triggers onPrepare rather than onComplete.
                if (h == (size.y - getStatusBarHeight())) {
                    listener.onCancel();
                } else if (h == screen.y) {
                    listener.onPrepare();
                } else if (h == size.y) {
                    listener.onComplete();
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                        }
                    }, 500L);
                }
            }
        }
    }

    public final void setOnScreenSizeChangedListener(ActionCallback listener) {
        this.listener = listener;
    }
}
