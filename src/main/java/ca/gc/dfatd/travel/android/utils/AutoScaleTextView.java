/*
 * Text view that multiplies its text size by a factor derived from the screen area, so text keeps
 * a similar share of the screen across devices. Every size, line or text change stores the
 * unscaled size and calls applyScaling, which sets the scaled size in pixels. fitText also picks a
 * target size from screen dimensions and line limits, and turns on padding trimming from font
 * metrics.
 */
package ca.gc.dfatd.travel.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class AutoScaleTextView extends TextView {
  private static final String TAG = AutoScaleTextView.class.getSimpleName();

  final String spacer = "\u3000";
  private int maxLines;
  private float scaledTextSize;
  /**
   * Stays false while the TextView constructor runs, so overridden setters it calls skip scaling
   * while scaler is still unassigned.
   */
  private boolean initialized;
  private boolean scaled = false;
  private int targetTextSize = 0;
  /**
   * Original padding, taken once in init; trimming always starts from it, so repeated refreshes do
   * not shrink the padding further.
   */
  private int[] padding;
  private int ascentPadding = 0;
  private int descentPadding = 0;

  private interface Scaler {
    int scale(float size);

    float getScaleFactor();
  }

  private final Scaler scaler = new Scaler() {
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final int scale(float size) {
      return (int)(getScaleFactor() * size);
    }

    @Override
    public final float getScaleFactor() {
      final Context context = getContext();

      final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      final int screenWidth, screenHeight;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        final Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          // Real size includes areas taken by system bars, which getSize leaves out.
          display.getRealSize(size);
          screenWidth = size.x;
          screenHeight = size.y;
        } else {
          display.getSize(size);
          screenWidth = size.x;
          screenHeight = size.y;
        }
      } else {
        screenWidth = display.getWidth();  // deprecated
        screenHeight = display.getHeight();  // deprecated
      }

      // Both orientation branches reduce to 1080·1920 divided by the screen area. A 720×1280
      // screen gives a ratio of 2.25, square root 1.5, and a factor of 1/(1 + 0.5/16) ≈ 0.97; a
      // 1080×1920 screen gives exactly 1.
      final double areaRatio;
      if (UiUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
        areaRatio = 1080.0 / screenHeight * (1920.0 / screenWidth);
        return (float) (1.0 / (1.0 + (Math.sqrt(areaRatio) - 1) / 16));
      } else {
        areaRatio = 1920.0 / screenHeight * (1080.0 / screenWidth);
        return (float) (1.0 / (1.0 + (Math.sqrt(areaRatio) - 1) / 16));
      }
    }
  };

  public AutoScaleTextView(final Context context) {
    super(context);
    init();
  }

  public AutoScaleTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public AutoScaleTextView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    padding = new int[] {getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom()};
    setIncludeFontPadding(false);
    scaledTextSize = getTextSize();
    // A value set during the superclass constructor survives because the field has no initializer.
    // 0 means none was set, and -1 stands for no limit, as setSingleLine(false) also uses.
    if (maxLines == 0) {
      maxLines = -1;
    }
    initialized = true;
  }

  @Override
  public void setText(final CharSequence text, final BufferType type) {
    // Spans are dropped by converting to a plain string.
    super.setText(text.toString(), type);
    applyScaling();
  }

  @Override
  public void setTextSize(float size) {
    // Stored as-is and applied later as pixels.
    scaledTextSize = size;
    refresh();
  }

  @Override
  public void setMaxLines(final int maxLines) {
    super.setMaxLines(maxLines);
    this.maxLines = maxLines;
    refresh();
  }

  @Override
  public int getMaxLines() {
    return maxLines;
  }

  @Override
  public void setSingleLine() {
    super.setSingleLine();
    this.maxLines = 1;
    refresh();
  }

  @Override
  public void setSingleLine(final boolean singleLine) {
    super.setSingleLine(singleLine);
    if (singleLine) {
      this.maxLines = 1;
    } else {
      this.maxLines = -1;
    }
    refresh();
  }

  @Override
  public void setLines(final int lines) {
    super.setLines(lines);
    this.maxLines = lines;
    refresh();
  }

  @Override
  public void setTextSize(final int unit, final float size) {
    final Context context = getContext();
    final Resources resources = context == null ? Resources.getSystem() : context.getResources();

    scaledTextSize = TypedValue.applyDimension(unit, size, resources.getDisplayMetrics());
    refresh();
  }

  private void refresh() {
    applyScaling();
  }

  private void applyScaling() {
    if (initialized) {
      if (scaled) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(targetTextSize);
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        ascentPadding = UiUtils.spToPx(metrics.ascent - metrics.top - 1, getContext());
        descentPadding = UiUtils.spToPx(metrics.bottom - metrics.descent - 1, getContext());
        final int offset = ascentPadding + descentPadding;
        // Top padding shrinks by half the combined extra space above ascent and below descent;
        // bottom padding shrinks by half of that plus the descent extra again.
        setPadding(padding[0], padding[1] - (offset) / 2, padding[2], padding[3] - (offset + descentPadding) / 2);
      }

      // Always scales the stored unscaled size, so repeated calls do not compound.
      super.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scale(scaledTextSize));
    }
  }

  @Override
  protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    refresh();
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w != oldw || h != oldh) {
      refresh();
    }
  }

  public final void fitText(final Context context, final double relativeBy, final int lines, final int max, final int min) {
    final int[] dims = UiUtils.getScreenSize(context);
    final int w = dims[0];
    final int h = dims[1];
    setWidth((int) (w * relativeBy));
    setLinesDisplayed(lines);
    final float scaleFactor = scaler.getScaleFactor();

    int horizontalMax = UiUtils.spToPx(max * scaleFactor, context), horizontalMin = UiUtils.spToPx(min * scaleFactor, context);
    int verticalMax = UiUtils.spToPx((float) (h * relativeBy), context);
    // Clamps the height-based size between the bounds: with horizontalMax 36 and horizontalMin 32,
    // a verticalMax of 500 gives 36 and one of 20 gives 32.
    targetTextSize = Math.max(Math.min(verticalMax, horizontalMax), horizontalMin);
    // Goes through the override, so the target is scaled again by the factor when applied.
    setTextSize(targetTextSize);
    setGravity(Gravity.CENTER);

    // Set last, so padding trimming first applies on the next refresh, such as a later text or
    // size change.
    scaled = true;
  }

  public float getTextHeight() {
    // Zero until fitText runs.
    return targetTextSize;
  }

  private void setLinesDisplayed(final int lines) {
    // One gives a single line; zero or less turns single-line off and sets the limit to -1.
    if (lines > 1) {
      setMaxLines(lines);
    } else {
      setSingleLine(lines == 1);
    }
  }
}
