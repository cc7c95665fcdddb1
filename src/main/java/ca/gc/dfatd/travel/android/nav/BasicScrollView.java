/*
 * A concrete subclass of BaseScrollView that adds no behaviour of its own: every constructor
 * chains down to the three-argument form, and selectTab only forwards to the parent while sealing
 * it against further overriding.
 */
package ca.gc.dfatd.travel.android.nav;

import android.content.Context;
import android.util.AttributeSet;

public class BasicScrollView extends BaseScrollView {

    private final static String TAG = BasicScrollView.class.getSimpleName();


    public BasicScrollView(Context context) {
        this(context, null);
    }

    public BasicScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasicScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void selectTab(int i) {
        super.selectTab(i);
    }
}
