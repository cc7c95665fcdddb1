/*
 * Scroll view that reports every scroll-position change to one optional listener and tracks
 * whether a drag is in progress. A move event sets the dragging flag. Scroll changes that alter
 * the horizontal offset restart a 200 ms timer posted to the view, and when it fires without being
 * replaced, dragging is cleared.
 */
package ca.gc.dfatd.travel.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    private OnScrollListener scrollListener;
    private boolean isTouching;
    private boolean isDragging;
    private Runnable scrollEndCallback;

    public interface OnScrollListener {
        void onScrolled(final ObservableScrollView observableScrollView);
    }

    public ObservableScrollView(Context context) {
        this(context, null);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getAction();

        // Only move and up are handled; other actions leave both flags as they are.
        if (action == MotionEvent.ACTION_MOVE) {
            isTouching = true;
            isDragging = true;
        } else if (action == MotionEvent.ACTION_UP) {
            isTouching = false;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);

        if (Math.abs(oldLeft - left) > 0) {
            if (scrollEndCallback != null) {
                // Cancels the pending timer, so the flag clears only 200 ms after the last such
                // change.
                removeCallbacks(scrollEndCallback);
            }

            scrollEndCallback = new Runnable () {
                @Override
                public final void run() {
                    isDragging = false;
                    scrollEndCallback = null;
                }
            };

            postDelayed(scrollEndCallback, 200);
        }

        if (scrollListener != null) {
            // Called on every change, including vertical ones that do not touch the timer.
            scrollListener.onScrolled(ObservableScrollView.this);
        }
    }

    public OnScrollListener getOnScrollListener() {
        return scrollListener;
    }

    public void setOnScrollListener(final OnScrollListener listener) {
        scrollListener = listener;
    }
}
