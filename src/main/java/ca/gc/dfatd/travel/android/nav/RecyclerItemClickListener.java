/*
 * Turns taps on RecyclerView rows into callbacks carrying the tapped child view and its position.
 * Every intercepted event goes through a GestureDetector whose single-tap-up handler returns true,
 * so only the event that completes a tap reports a click.
 */
package ca.gc.dfatd.travel.android.nav;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
  private OnItemClickListener listener;

  public interface OnItemClickListener {
    void onItemClick(View child, int position);
  }

  GestureDetector gestureDetector;

  public RecyclerItemClickListener(final Context context, final OnItemClickListener listener) {
    this.listener = listener;
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public final boolean onSingleTapUp(final MotionEvent e) {
        return true;
      }
    });
  }

  @Override
  public final boolean onInterceptTouchEvent(final RecyclerView view, final MotionEvent e) {
    View childView = view.findChildViewUnder(e.getX(), e.getY());
    // A touch outside any child, or a missing listener, leaves the event to the RecyclerView.
    // Returning true takes over the rest of the gesture, which onTouchEvent ignores.
    if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
      listener.onItemClick(childView, view.getChildPosition(childView));
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final void onTouchEvent(final RecyclerView view, final MotionEvent motionEvent) {
  }

  @Override
  public final void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
  }
}
