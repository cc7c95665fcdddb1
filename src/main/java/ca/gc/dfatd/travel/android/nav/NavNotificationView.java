package ca.gc.dfatd.travel.android.nav;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;

/**
 * Drawer row like NavMenuView, plus a count label and a badge image that NavDrawer.updateBadge
 * drives.
 */
public class NavNotificationView extends RelativeLayout {
  private static final String TAG = NavNotificationView.class.getSimpleName();

  TextView countView;
  /**
   * Package-visible so NavDrawer can compare it with a drawable id before calling setIcon.
   */
  int icon;

  private ImageView iconView;
  private ImageView imageView;
  private TextView titleView;
  private String title;
  private int imageResId;
  private int count = 0;

  public NavNotificationView(Context context) {
    super(context);

    // Util method to initialize the underlying view
    initView(context, null);
  }

  public NavNotificationView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Util method to initialize the underlying view
    initView(context, attrs);
  }

  public NavNotificationView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Util method to initialize the underlying view
    initView(context, attrs);
  }

  private void initView(Context context, AttributeSet attrs) {
    // Internal properties
    TypedArray navNotificationViewAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NavNotificationView, 0, 0);
    try {
      this.title      = navNotificationViewAttrs.getString(R.styleable.NavNotificationView_navTitle);
      // Attribute order is title, icon, badge image; missing resources read as 0.
      this.icon       = navNotificationViewAttrs.getResourceId(R.styleable.NavNotificationView_navIcon, 0);
      this.imageResId = navNotificationViewAttrs.getResourceId(R.styleable.NavNotificationView_navImage, 0);
    } finally {
      navNotificationViewAttrs.recycle();
    }

    // Inflate layout specifically for current view
    inflate(context, R.layout.item_drawer_notification, this);

    // Grab references on underlying views
    this.titleView = (TextView) findViewById(R.id.tvTitle);
    this.iconView  = (ImageView) findViewById(R.id.ivIcon);
    this.imageView = (ImageView) findViewById(R.id.ivImage);
    // NavDrawer.selectItem also looks up tvTitle and ivIcon, so item_drawer_notification must keep
    // those ids as well as tvCount.
    this.countView = (TextView) findViewById(R.id.tvCount);

    // Update the contents to reflect current settings
    this.titleView.setText(this.title);
    // An id of 0 (no attribute) leaves the image empty.
    this.iconView.setImageResource(this.icon);
    this.imageView.setImageResource(this.imageResId);
    // The count stays hidden until setNotificationCount receives a positive number.
    this.countView.setVisibility(RelativeLayout.INVISIBLE);
    this.setBackgroundResource(R.drawable.list_selector);
    this.setClickable(true);
  }

  public final int getIcon() {
    return icon;
  }

  /**
   * Stores the id, shows the icon and requests a redraw and relayout; NavDrawer compares against
   * this value to avoid redundant calls.
   */
  public final void setIcon(int iconResId) {
    this.icon = iconResId;
    this.iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), iconResId));
    invalidate();
    requestLayout();
  }

   /**
    * Takes a View visibility constant: VISIBLE, INVISIBLE or GONE.
    */
   public final void setNotificationVisible(int visibility) {
    imageView.setVisibility(visibility);
    invalidate();
    requestLayout();
  }

  /**
   * Zero or a negative count hides the label; 3 shows "3".
   */
  public final void setNotificationCount(int numNotify) {
    if (numNotify > 0) {
      countView.setVisibility(RelativeLayout.VISIBLE);
      countView.setText(Integer.toString(numNotify));
      invalidate();
      requestLayout();
    } else {
      countView.setVisibility(RelativeLayout.INVISIBLE);
    }
  }
}
