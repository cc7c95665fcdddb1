/*
 * Draws a round, shadowed action button with a tinted icon, centred in whatever space the view is
 * given. The constructor reads the icon and colours from XML attributes, falls back to app
 * resources, and builds the two paints. onLayout then fixes a 56dp button and the offsets that
 * centre it, and onDraw and onTouchEvent both rely on these. Touches swap the background paint
 * between the normal and selected colour and shift its shadow, while click handling is left to the
 * base View.
 */
package ca.gc.dfatd.travel.android.nav;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.UiUtils;

public class FloatingActionButton extends View {

    private final static String TAG = FloatingActionButton.class.getSimpleName();

    public boolean 		pressed = false;
    private int 		iconColor;
    private int 		shadowColor;
    private int 		normalColor;
    private int 		selectedColor;
    private Drawable    icon;
    private Paint 		backgroundPaint;
    private Paint 		iconPaint;
    private Context     context;

    /**
     * Button size and centring offsets in pixels. They stay zero until the first layout with
     * changed set, so a draw before that paints a zero-radius circle at the origin.
     */
    private int 		buttonWidth;
    private int 		buttonHeight;
    private int 		offsetX;
    private int 		offsetY;

    public FloatingActionButton(final Context context) {
        this(context, null);
    }

    public FloatingActionButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by index. Indices 6 to 10 must match the positions in
        // R.styleable.NavFloatingActionButton.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NavFloatingActionButton, 0, 0);

        try {
            Drawable icon = array.getDrawable(R.styleable.NavFloatingActionButton_icon);
            if (icon != null) {
                this.icon = icon;
            } else {
                this.icon = ContextCompat.getDrawable(getContext(), R.drawable.fab_plus);
            }

            ColorStateList iconColor = array.getColorStateList(R.styleable.NavFloatingActionButton_iconColor);
            if (iconColor != null) {
                // Only the default colour of each state list is kept, so per-state colours
                // declared in XML are ignored; the pressed look comes from selectedColor instead.
                this.iconColor = iconColor.getDefaultColor();
            } else {
                this.iconColor = ContextCompat.getColor(getContext(), R.color.white);
            }

            ColorStateList shadowColor = array.getColorStateList(R.styleable.NavFloatingActionButton_shadowColor);
            if (shadowColor != null) {
                this.shadowColor = shadowColor.getDefaultColor();
            } else {
                this.shadowColor = ContextCompat.getColor(getContext(), R.color.black);
            }

            ColorStateList normalColor = array.getColorStateList(R.styleable.NavFloatingActionButton_normalColor);
            if (normalColor != null) {
                this.normalColor = normalColor.getDefaultColor();
            } else {
                this.normalColor = ContextCompat.getColor(getContext(), R.color.color_fab_normal);
            }

            ColorStateList selectedColor = array.getColorStateList(R.styleable.NavFloatingActionButton_selectedColor);
            if (selectedColor != null) {
                this.selectedColor = selectedColor.getDefaultColor();
            } else {
                this.selectedColor = ContextCompat.getColor(getContext(), R.color.color_fab_selected);
            }

        } finally {
            // Recycling in finally releases the TypedArray even when a lookup throws; the array
            // must not be used after this.
            array.recycle();
        }

        // The background paint starts in the normal colour and onTouchEvent later swaps it; its
        // shadow is set in onLayout, once sizes are known.
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(this.normalColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(this.iconColor);
        iconPaint.setStyle(Paint.Style.FILL);

        setClickable(true);
        // Clickable but not focusable, so the button takes taps without taking keyboard or
        // touch-mode focus.
        setFocusable(false);
        setFocusableInTouchMode(false);
        // A software layer is used because hardware-accelerated rendering does not draw a Paint's
        // shadow layer on shapes on many Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        this.context = context;
    }

    /**
     * Setters only store the value. The paints are not updated and no redraw is requested. A new
     * icon colour shows on the next draw; a new normal or selected colour first shows on the next
     * touch.
     */
    public void setButtonIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setButtonIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public void setButtonShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setButtonNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    public void setButtonSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    /**
     * Shows the button and lets it take clicks.
     */
    public void activate() {
        setVisibility(VISIBLE);
        setEnabled(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Sizes and shadow are recomputed only when the bounds changed; otherwise the values from
        // the last changed layout stay in use.
        if (!changed) return;

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // The button is a fixed 56dp square whatever the view size, centred by splitting the spare
        // space in half; for example, a 200px view with a 168px button gives offsetX 16.
        buttonWidth = UiUtils.dipToPx(56, getContext());
        buttonHeight = UiUtils.dipToPx(56, getContext());

        offsetX = (viewWidth - buttonWidth) / 2;
        offsetY = (viewHeight - buttonHeight) / 2;

        // The blur radius is half the horizontal margin, and the shadow drops by half the vertical
        // margin less 2px, so offsets of 16 give radius 8 and dy 6. If the view is no larger than
        // the button, the radius is zero or negative, and a radius of 0 removes the shadow.
        backgroundPaint.setShadowLayer(offsetX / 2, 0, offsetY / 2 - 2, shadowColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw background.
        canvas.drawCircle(offsetX + buttonWidth / 2, offsetY + buttonHeight / 2, buttonWidth / 2, backgroundPaint);

        // Draw icon.
        final int iconSize = UiUtils.dipToPx(16, getContext());
        final int top = offsetY + (buttonHeight - iconSize) / 2;
        final int left = offsetX + (buttonWidth - iconSize) / 2;

        icon.setBounds(left, top, left + iconSize, top + iconSize);
        // mutate() gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource; SRC_IN paints iconColor over only the icon's opaque
        // pixels.
        icon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        icon.draw(canvas);
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only UP, CANCEL and DOWN change the look. A press moves the shadow down by 4px (from -2
        // to +2) and switches to the selected colour; UP or CANCEL restores it.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            backgroundPaint.setShadowLayer(offsetX / 2, 0, offsetY / 2 - 2, shadowColor);
            backgroundPaint.setColor(normalColor);
            // The view background is kept transparent so only the drawn circle and its shadow
            // show.
            setBackgroundColor(Color.TRANSPARENT);
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            backgroundPaint.setShadowLayer(offsetX / 2, 0, offsetY / 2 + 2, shadowColor);
            backgroundPaint.setColor(selectedColor);
            setBackgroundColor(Color.TRANSPARENT);
            invalidate();
        } 


        // The base View still runs, and since the view is clickable it performs the click on UP;
        // its result is returned unchanged.
        return super.onTouchEvent(event);
    }

    public final static OvershootInterpolator 	OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();
    private final static AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();

}
