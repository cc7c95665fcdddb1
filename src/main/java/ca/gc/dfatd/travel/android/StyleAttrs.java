package ca.gc.dfatd.travel.android;

/**
 * The custom views' attribute sets under the names the views read them by. Each is the generated
 * R.styleable array; res/values/attrs.xml declares the attrs in the index order the views read.
 */
public final class StyleAttrs {

    private StyleAttrs() {}

    public static final class Attrs {
        public static final int[] NavMenuView = R.styleable.NavMenuView;
        public static final int[] NavNotificationView = R.styleable.NavNotificationView;
        public static final int[] BaseScrollView = R.styleable.BaseScrollView;
    }

    public static final class Styleable {
        /**
         * The design library already declares a FloatingActionButton styleable, hence the prefix.
         */
        public static final int[] FloatingActionButton = R.styleable.NavFloatingActionButton;
        public static final int[] SquareFrameLayout = R.styleable.SquareFrameLayout;
    }
}
