package ca.gc.dfatd.travel.android;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Represents the text and state of UI components within the OverlayView.
 */
final public class OverlayState {
    public String message;
    public String buttonText;
    public boolean buttonVisible;
    public boolean progressVisible;
    /**
     * OverlayView.show() raises this from 0 to 1 and hide() lowers it back. setState shows the
     * overlay when it is above zero.
     */
    public AtomicInteger count;

    public OverlayState() {
        message = "";
        buttonText = "";
        buttonVisible = false;
        progressVisible = false;
        count = new AtomicInteger(0);
    }
}
