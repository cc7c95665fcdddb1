/*
 * WebView that ignores its content height. It measures itself at half the screen height in
 * portrait and two thirds in landscape, capped by an optional maximum from setMaxHeight. The width
 * stays as the superclass measured it, and the screen size is read again on every measure pass, so
 * rotation changes the height.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import ca.gc.dfatd.travel.android.utils.UiUtils;

/**
 * A WebView whose height is set to a fraction of the screen height rather than the full size of its content.
 */
public class AssistanceEmergencyNumbersWebView extends WebView {
    private static final String TAG = AssistanceEmergencyNumbersWebView.class.getSimpleName();
    /**
     * -1 means no cap. Any value of 0 or more is applied in onMeasure.
     */
    private int maxHeightPixels = -1;

    public AssistanceEmergencyNumbersWebView(Context context) {
        super(context);
    }

    public AssistanceEmergencyNumbersWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssistanceEmergencyNumbersWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AssistanceEmergencyNumbersWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    public void setMaxHeight(int maxPixels) {
        maxHeightPixels = maxPixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so that getMeasuredWidth has a value to keep.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // Fills size with the display area in pixels; only the height is used.
        display.getSize(size);
        int height = size.y;

        // adjust based on screen height and orientation
        if (UiUtils.isPortrait(getContext())) {
            // For example, a 1920-pixel-high display gives a 960-pixel view in portrait.
            this.setMeasuredDimension(getMeasuredWidth(), height / 2);
        } else {
            // For example, a 1080-pixel-high display gives 1080 / 1.5 = 720 pixels in landscape.
            this.setMeasuredDimension(getMeasuredWidth(), (int) Math.round(height / 1.5));
        }
        // A maximum set with setMaxHeight caps the height.
        if (maxHeightPixels >= 0 && getMeasuredHeight() > maxHeightPixels) {
            this.setMeasuredDimension(getMeasuredWidth(), maxHeightPixels);
        }
    }
}
