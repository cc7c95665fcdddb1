package ca.gc.dfatd.travel.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
 * Manages visibility of the overlay blocking view such that it can be set to its default state
 * or shown and hidden depending on use of show() and hide() methods.
 *
 * The show count never goes above one: repeated show() calls have no effect until hide() is called.
 */
public class OverlayView extends FrameLayout {
    private static final String TAG = OverlayView.class.getSimpleName();
    /**
     * Holds the show count and widget values. Only setState replaces it.
     */
    OverlayState state = new OverlayState();
    private Activity activity;
    private FrameLayout container;
    private TextView messageView;
    private ProgressBar progressBar;
    private Button actionButton;

    /**
     * Private so that create() is the way in and the activity field gets set.
     */
    private OverlayView(Context context) {
        super(context);

        LayoutInflater inflater;
        View v;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.fragment_overlay, this, false);
        addView(v);

        container = (FrameLayout) v.findViewById(R.id.framelayout);
        messageView = (TextView) v.findViewById(R.id.textview);
        progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        actionButton = (Button) v.findViewById(R.id.button);
        final OverlayView self = this;
        actionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                self.hide();
                // hide() only acts when the count is exactly 1. Setting the count to 0 afterwards
                // means the next show() will display the overlay again.
                self.state.count.set(0);
            }
        });

        // A fresh state has empty texts, with the button and progress bar set to GONE.
        messageView.setText(state.message);
        actionButton.setText(state.buttonText);
        actionButton.setVisibility(state.buttonVisible ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(state.progressVisible ? View.VISIBLE : View.GONE);

        //ensure that even if the view was added to the GUI that has already drawn itself,
        //we are bringing this overlay to the front so that it takes precedence
        container.bringToFront();

    }

    public static OverlayView create(Activity activity) {
        OverlayView overlay = new OverlayView(activity);
        overlay.activity = activity;
        return overlay;
    }

    /**
     * Returns the live object, not a copy. Changes made to it alter this view's state, but the
     * widgets do not follow until setState.
     */
    public OverlayState getState() {
        return state;
    }

    public void setState(OverlayState state) {
        // A null state becomes a default one with count 0, so the overlay is hidden.
        this.state = state != null ? state : new OverlayState();

        setMessageText(this.state.message);
        setButtonText(this.state.buttonText);
        setButtonVisible(this.state.buttonVisible);
        setProgressBarVisible(this.state.progressVisible);
        // The restored count alone decides visibility: above zero shows the overlay, zero or less
        // hides it.
        if (this.state.count.get() > 0) {
            showOverlay();
        } else {
            hideOverlay();
        }
    }

    /*
     * Shows the overlay view if it is not already shown.  Further show() calls have no effect
     * until hide() is called.
     */
    final public void show() {
        // Only a count of 0 is raised, to 1, and shows the overlay. Any other count is left
        // unchanged, so repeated calls do nothing.
        if ((state.count.get() == 0) && (state.count.getAndIncrement() == 0)) {
            showOverlay();
        }
    }

    /*
     * Hides the overlay view if it is currently shown.
     */
    final public void hide() {
        // Only a count of exactly 1 drops to 0 and hides the overlay. Calling this while already
        // hidden leaves the count at 0.
        if ((state.count.get() == 1) && (state.count.decrementAndGet() == 0)) {
            hideOverlay();
        }
    }

    /**
     * Changes visibility without reading or changing the count.
     */
    private void showOverlay() {
        container.setVisibility(View.VISIBLE);
    }

    private void hideOverlay() {
        container.setVisibility(View.GONE);
    }

    public void setMessageText(String message) {
        this.state.message = message;
        messageView.setText(this.state.message);
    }

    /*
     * Changes visibility of the progress bar.
     */
    public void setProgressBarVisible(boolean visible) {
        this.state.progressVisible = visible;
        progressBar.setVisibility(this.state.progressVisible ? View.VISIBLE : View.GONE);
    }

    /*
     * Changes visibility of the button.
     */
    public void setButtonVisible(boolean visible) {
        this.state.buttonVisible = visible;
        actionButton.setVisibility(this.state.buttonVisible ? View.VISIBLE : View.GONE);
    }

    /*
     * Sets text that appears on the button.
     */
    public void setButtonText(String buttonText) {
        this.state.buttonText = buttonText;
        actionButton.setText(this.state.buttonText);
    }

    /*
     * Sets the message and shows the progress bar.  Changes button visibility to false (GONE).
     */
    public void setWaitMessage(String waitMessage) {
        // Progress bar shown and button hidden, so the user cannot dismiss the overlay while
        // waiting.
        setMessageText(waitMessage);
        setProgressBarVisible(true);
        setButtonVisible(false);
    }
}
