package ca.gc.dfatd.travel.android.nav;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontally scrolling tab strip. It builds one tab per title, tracks the selected index and
 * notifies PositionListeners.
 */
public class BaseScrollView extends HorizontalScrollView {
  private static final String TAG = BaseScrollView.class.getSimpleName();

  private boolean bold, italic, allCaps;
  private int indicatorColor, textColor, scrollOffset;
  /**
   * selectedPosition starts at -1, so the first selectTab always reports changed.
   */
  private int titleLayoutRes, titleViewId, selectedPosition = -1;
  private final PageIndicatorView tabStrip;
  private List<PositionListener> listeners;

  public BaseScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Grab local attributes
    TypedArray ta = context.obtainStyledAttributes(
            attrs, R.styleable.BaseScrollView, 0, 0);

    try {
      // Indices 0 to 4 are bold, italic, all caps, text colour and indicator colour.
      bold = ta.getBoolean(R.styleable.BaseScrollView_baseTextBold, false);

      italic = ta.getBoolean(R.styleable.BaseScrollView_baseTextItalic, false);

      allCaps = ta.getBoolean(R.styleable.BaseScrollView_baseTextAllCaps, false);

      ColorStateList textColorStateList = ta.getColorStateList(R.styleable.BaseScrollView_textColor);
      // Only the state list's default colour is used; per-state colours are dropped.
      if (textColorStateList != null) {
        textColor = textColorStateList.getDefaultColor();
      } else {
        textColor =
                ContextCompat.getColor(
                        getContext(),
                        R.color.color_text);
      }

      ColorStateList indicatorColors = ta.getColorStateList(R.styleable.BaseScrollView_indicatorColor);
      if (indicatorColors != null) {
        indicatorColor = indicatorColors.getDefaultColor();
      } else {
        indicatorColor = ContextCompat.getColor(getContext(), R.color.travel_blue);
      }

    } finally {
      ta.recycle();
    }

    // Configure scroll bar
    setHorizontalScrollBarEnabled(false);
    setFillViewport(true);

    // Calculate scroll offset in Pixels (24 DiP)
    float density = getResources().getDisplayMetrics().density;
    // Scroll offset of 24 dp; with a density of 2.0 this gives 48 px.
    scrollOffset = (int)(24 * density);

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Configure view for this scroll view
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Add page indicator
    tabStrip = new PageIndicatorView(context);
    // A null custom colorizer makes the strip use the default one, which is seeded with textColor.
    tabStrip.colorProvider = null;
    tabStrip.colors.textColors = new int[] {textColor};
    tabStrip.invalidate();
    tabStrip.setColors(indicatorColor);

    // Set thickness if running Jelly Bean (API 16) and beyond
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
      // The indicator is 1 dp thick on API 16 and later.
      tabStrip.setScrollBarSize(UiUtils.dipToPx(1, context));
    }

    addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  }

  public BaseScrollView(Context context) {
    this(context, null);
  }

  public BaseScrollView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public void setCustomTabColorizer(PageIndicatorView.ColorProvider tabColorizer) {
    tabStrip.colorProvider = tabColorizer;
    tabStrip.invalidate();
  }

  public void setIndicatorColors(int... colors) {
    tabStrip.setColors(colors);
  }

  public void setDividerColors(int... colors) {
    tabStrip.colorProvider = null;
    tabStrip.colors.dividerColors = colors;
    tabStrip.invalidate();
  }

  /**
   * Use the default layout for the tab titles, with the tab view itself as the title.
   */
  public final void resetTitleLayout() {
    titleLayoutRes = R.layout.item_sliding_title_textview;
    titleViewId = 0;
  }

  /**
   * Replaces the tabs with one tab per title.
   * @param titles is an array of strings to be used as tab labels
   */
  public void setTitles(String... titles) {
    // Old tabs are removed first; null titles leave the strip empty. All tabs share one click
    // listener.
    tabStrip.removeAllViews();
    if (titles != null) {
      TabClickListener tabClickListener = new TabClickListener();

      for (int index = 0; index < titles.length; index ++) {
        // Create tab view from layout
        View tabView = null;
        TextView tabTitleView = null;

        // Try and inflate and use custom layout
        if (titleLayoutRes != 0) {
          LayoutInflater inflater = LayoutInflater.from(getContext());
          tabView = inflater.inflate(titleLayoutRes, tabStrip, false);
          tabTitleView = (TextView) tabView.findViewById(titleViewId);
        }

        // Default layout when no custom layout was inflated
        if (tabView == null) {
          TextView textView = new TextView(getContext());
          tabView = textView;
          textView.setGravity(Gravity.CENTER);
          textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
          textView.setTypeface(Typeface.DEFAULT);
        }

        // All else failed, use the tab view itself
        if (tabTitleView == null && TextView.class.isInstance(tabView)) {
          tabTitleView = (TextView) tabView;

          // Enable ripple effect
          setTextViewTheme(tabTitleView);
        }

        int style = 0;
        assert tabTitleView != null;

        if (bold) {
          style |= Typeface.BOLD;
        }
        if (italic) {
          style |= Typeface.ITALIC;
        }

        tabTitleView.setAllCaps(allCaps);
        tabTitleView.setTypeface(null, style);
        tabTitleView.setTextColor(textColor);

        // Update title contents
        tabTitleView.setText(titles[index]);

        // Assign listener
        tabView.setOnClickListener(tabClickListener);

        // Adjust layout properties to pack in width evenly
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        tabView.setLayoutParams(lp);

        // Add view to hierarchy
        tabStrip.addView(tabView);
      }
    }
  }

  /**
   * selectableItemBackground is only resolved on Honeycomb and later; older versions keep no
   * background.
   */
  protected void setTextViewTheme(TextView tabTitleView) {
    // Enable ripple effect
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      TypedValue tv = new TypedValue();
      getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
      tabTitleView.setBackgroundResource(tv.resourceId);
    }
  }

  /**
   * Scrolls so that the tab at position, shifted by positionOffset of its width, sits scrollOffset
   * from the left edge. For example, a tab 200 px wide with left 400 and offset 0.5 gives 500 - 48
   * = 452 at density 2.
   */
  protected final void scrollToTab(int position, float positionOffset) {
    tabStrip.selectedIndex = position;
    tabStrip.positionOffset = positionOffset;
    tabStrip.invalidate();
    View selectedChild = tabStrip.getChildAt(position);
    int offsetPixels = 0;
    if (selectedChild != null) {
      offsetPixels = (int)(tabStrip.getChildAt(position).getWidth() * positionOffset);
    }

    int targetX = offsetPixels + tabStrip.getChildAt(position).getLeft();
    int scrollX = targetX;
    // Keep some room on the left unless the first tab is fully in place
    if (position > 0 || offsetPixels > 0) {
      scrollX = targetX - scrollOffset;
    }

    scrollTo(scrollX, 0);
  }

  /**
   * Indexes outside the existing tabs are ignored, including on an empty strip.
   */
  public void setSelectedTab(int tab) {
    boolean tabExists = (this.tabStrip.getChildCount() > 0 &&
            tab >= 0 &&
            tab < this.tabStrip.getChildCount());
    if (tabExists) {
      selectTab(tab);
    }
  }

  private final class TabClickListener implements OnClickListener {

    @Override
    public final void onClick(View view) {
      for (int i = 0; i < tabStrip.getChildCount(); i++) {
        // Tabs are matched by view identity.
        if (view == tabStrip.getChildAt(i)) {
          selectTab(i);
        }
      }
    }
  }

  public final void addListener(PositionListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<PositionListener>();
    }

    this.listeners.add(listener);
  }

  private void notifyListeners(int position, boolean changed) {
    if (listeners != null) {
      for(PositionListener it : listeners) {
        it.onPositionChanged(position, changed);
      }
    }
  }

  protected int getPosition() {
    return this.selectedPosition;
  }

  /**
   * Scrolls only when the position changes, but listeners are told every time, with changed false
   * on a repeat.
   */
  protected void selectTab(int position) {
    boolean changed = (selectedPosition != position);
    if (changed) {
      selectedPosition = position;
      scrollToTab(position, 0);
    }

    // Fire accompanying listeners
    notifyListeners(position, changed);
  }

  /**
   * Receives every selectTab call; changed is false when the same tab is selected again.
   */
  public interface PositionListener {
    void onPositionChanged(int position, boolean changed);
  }
}
