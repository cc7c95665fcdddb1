/*
 * Frame layout whose height follows its measured width times an aspect ratio read from layout
 * attributes, defaulting to 1 for a square. The one-argument constructor reads no attributes and
 * keeps the default.
 */
package ca.gc.dfatd.travel.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ca.gc.dfatd.travel.android.R;

public class SquareFrameLayout extends FrameLayout {
    private static final String TAG = SquareFrameLayout.class.getSimpleName();

    private float aspectRatio = 1.0f;

    public SquareFrameLayout(final Context context) {
        super(context);
    }

    public SquareFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SquareFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width 300 with ratio 0.75 gives height 225; only the width from the normal measure pass
        // is kept.
        setMeasuredDimension(getMeasuredWidth(), (int)(getMeasuredWidth() * aspectRatio));
        requestLayout();
    }

    // read the aspect ratio declared for this view in the layout attributes
    private void readAttributes(final Context context, final AttributeSet attrs){
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareFrameLayout);

        try {
            // Index 0 is the first attribute of the styleable; a missing value keeps 1.0.
            aspectRatio = a.getFloat(0, 1.0f);
        } finally {
            a.recycle();
        }
    }
}
