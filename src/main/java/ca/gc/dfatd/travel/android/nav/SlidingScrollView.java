package ca.gc.dfatd.travel.android.nav;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Tab strip kept in two-way sync with a ViewPager: tab clicks change the page and page swipes move
 * the strip.
 */
public class SlidingScrollView extends BaseScrollView {
  private static final String TAG = SlidingScrollView.class.getSimpleName();

  private ViewPager viewPager;

  public SlidingScrollView(Context context) {
    this(context, null);
  }

  public SlidingScrollView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SlidingScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Selects the pager's current page before listening, so the strip starts in step. Each call adds
   * another page listener.
   */
  public void setViewPager(ViewPager viewPager) {
    this.viewPager = viewPager;

    if (viewPager != null) {
      setSelectedTab(viewPager.getCurrentItem());
      viewPager.addOnPageChangeListener(new PageChangeListener());
    }
  }

  /**
   * One title per adapter page; every getPageTitle must return non-null or toString throws.
   */
  public static String[] getPageTitles(ViewPager viewPager) {
    PagerAdapter mPagerAdapter = viewPager.getAdapter();

    String[] pageTitles = new String[mPagerAdapter.getCount()];
    for(int i = 0; i < mPagerAdapter.getCount(); i ++) {
      pageTitles[i] = mPagerAdapter.getPageTitle(i).toString();
    }

    return pageTitles;
  }


  @Override
  protected final void selectTab(int position) {
    super.selectTab(position);

    // This guard ends the loop, because setCurrentItem fires onPageSelected, which calls selectTab
    // again.
    if(viewPager.getCurrentItem()!= position){
      viewPager.setCurrentItem(position);
    }
  }

  private final class PageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageSelected(int position) {
      // Already-selected positions are skipped, so a tab click isn't echoed back into another
      // selectTab.
      if (getPosition() != position){
        selectTab(position);
      }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // Moves the indicator and scroll position continuously as the page is dragged.
      scrollToTab(position, positionOffset);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  }
}
