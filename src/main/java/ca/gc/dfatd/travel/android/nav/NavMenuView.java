package ca.gc.dfatd.travel.android.nav;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;

/**
 * Drawer row whose title and icon come from the NavMenuView XML attributes; it is clickable and
 * uses the list selector background.
 */
public class NavMenuView extends RelativeLayout {
  private static final String TAG = NavMenuView.class.getSimpleName();

  private ImageView iconView;
  private TextView titleView;
  private String title;
  private int iconResId;

  public NavMenuView(Context context) {
    super(context);

    // Util method to initialize the underlying view
    initView(context, null);
  }

  public NavMenuView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Util method to initialize the underlying view
    initView(context, attrs);
  }

  public NavMenuView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Util method to initialize the underlying view
    initView(context, attrs);
  }

  private void initView(Context context, AttributeSet attrs) {
    // Internal properties
    TypedArray navMenuViewAttrs =
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.NavMenuView, 0, 0);
    try {
      // Attribute index 0 is the title and index 1 the icon; a missing icon reads as 0.
      this.title = navMenuViewAttrs.getString(R.styleable.NavMenuView_navTitle);
      this.iconResId = navMenuViewAttrs.getResourceId(R.styleable.NavMenuView_navIcon, 0);
    } finally {
      // Recycling in finally returns the typed array even if a read throws.
      navMenuViewAttrs.recycle();
    }

    // Inflate layout specifically for current view
    inflate(context, R.layout.item_drawer_menu, this);

    // Grab references on underlying views
    this.titleView = (TextView) findViewById(R.id.tvTitle);
    // NavDrawer.selectItem looks up tvTitle and ivIcon by id, so item_drawer_menu must keep both
    // ids.
    this.iconView = (ImageView) findViewById(R.id.ivIcon);

    // Update the contents to reflect current settings
    this.titleView.setText(this.title);
    // An id of 0 (no attribute) leaves the image empty.
    this.iconView.setImageResource(this.iconResId);
    this.setBackgroundResource(R.drawable.list_selector);
    this.setClickable(true);
  }
}
