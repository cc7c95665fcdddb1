/*
 * Draws a tab strip's decorations behind its child tab views: a colored indicator under the
 * selected tab, a thin bar along the bottom edge, and vertical dividers between tabs. onDraw reads
 * selectedIndex and positionOffset to slide and recolor the indicator between a tab and the next
 * one. It takes colors from colorProvider when that is set, else from the built-in ColorScheme.
 * Track and divider colors come from the theme's foreground color with a lower alpha.
 */
package ca.gc.dfatd.travel.android.nav;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

@SuppressWarnings("deprecation")
class PageIndicatorView extends LinearLayout {
  private static final String TAG = PageIndicatorView.class.getSimpleName();

  public interface ColorProvider {
    int getColor(int position);

    int getDividerColor(int position);
  }

  final ColorScheme colors;
  private final Paint indicatorPaint;

  private final int trackColor;
  private final int indicatorHeight;
  private final int bottomBarHeight;
  private final Paint bottomBarPaint;
  private final float dividerHeightRatio;
  private final Paint dividerPaint;

  int selectedIndex;
  float positionOffset;

  ColorProvider colorProvider;

  static final class ColorScheme implements ColorProvider {
    /**
     * Lookups wrap with modulo, so one color serves every position: with a single entry, index 5
     * maps to entry 0.
     */
    int[] colors, dividerColors, textColors;

    @Override
    public final int getColor(final int index) {
      return colors[index % colors.length];
    }

    @Override
    public final int getDividerColor(final int position) {
      return dividerColors[position % dividerColors.length];
    }
  }

  PageIndicatorView(final Context context) {
    super(context, null);
    // Layouts skip onDraw by default; this turns it back on so the strip gets painted.
    setWillNotDraw(false);

    final float density = getResources().getDisplayMetrics().density;
    final TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
    final int color = typedValue.data;
    trackColor = withAlpha(color, (byte) 0x26);
    colors = new ColorScheme();
    colors.colors = new int[]{0xFF33B5E5};
    colors.dividerColors = new int[]{withAlpha(color, (byte) 0x20)};
    bottomBarHeight = (int)(1 * density);
    bottomBarPaint = new Paint();
    bottomBarPaint.setColor(trackColor);
    indicatorHeight = (int)(3 * density);
    indicatorPaint = new Paint();
    dividerHeightRatio = 0.5f;
    dividerPaint = new Paint();
    dividerPaint.setStrokeWidth((int)(1 * density));
  }

  private static int withAlpha(final int color, final byte alpha) {
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }

  /**
   * Clears colorProvider so the new array in the scheme takes effect on the redraw.
   */
  final void setColors(final int... colors) {
    this.colorProvider = null;
    this.colors.colors = colors;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    final int height = getHeight();
    final int width = getWidth();
    final int tabCount = getChildCount();
    // The ratio is clamped to 0..1; with height 48 and ratio 0.5 the divider is 24 tall and starts
    // at 12.
    final int tabDividerHeight = (int)(height * Math.min(Math.max(0f, dividerHeightRatio), 1f));
    final ColorProvider colors = colorProvider != null ? colorProvider : this.colors;
    if (tabCount > 0) {
      // selectedIndex must name an existing child whenever there are children.
      final View selectedTitle = getChildAt(selectedIndex);
      int left = selectedTitle.getLeft();
      int right = selectedTitle.getRight();
      int color = colors.getColor(selectedIndex);

      // Blends toward the next tab channel by channel: at offset 0.25, red 200 moving to 100 gives
      // 100·0.25 + 200·0.75 = 175. The last tab has no next one, so it is skipped.
      if (positionOffset > 0f && selectedIndex < (getChildCount() - 1)) {
        int nextColor = colors.getColor(selectedIndex + 1);
        if (color != nextColor) {
          final float positionOffset = this.positionOffset;
          final float negativeOffset = 1f - positionOffset;
          float r = Color.red(nextColor) * positionOffset + Color.red(color) * negativeOffset;
          float g = Color.green(nextColor) * positionOffset + Color.green(color) * negativeOffset;
          float b = Color.blue(nextColor) * positionOffset + Color.blue(color) * negativeOffset;
          color = Color.rgb((int) r, (int) g, (int) b);
        }
        final View nextTitle = getChildAt(selectedIndex + 1);
        // Edges move the same way: left 0 and next left 100 at offset 0.25 give 25.
        left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
        right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
      }
      indicatorPaint.setColor(color);
      canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }
    // Drawn after the indicator, so the bar covers the indicator's lowest pixels.
    canvas.drawRect(0, height - bottomBarHeight, width, height, bottomBarPaint);

    final int dividerTop = (height - tabDividerHeight) / 2;
    for (int i = 0; i < tabCount - 1; i++) {
      final View tab = getChildAt(i);
      dividerPaint.setColor(colors.getDividerColor(i));
      canvas.drawLine(tab.getRight(), dividerTop, tab.getRight(), dividerTop + tabDividerHeight, dividerPaint);
    }
  }
}
