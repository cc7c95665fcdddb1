/*
 * An error dialog fragment that shows the error_no_geo layout with an empty title in a transparent
 * window. It closes on a tap of its dismiss button or when its host pauses.
 */
package ca.gc.dfatd.travel.android;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public final class NoGeoErrorDialog extends DialogFragment {
   @Override
   public final void onPause() {
      super.onPause();

      dismissAllowingStateLoss();
   }

   @Override
   public final View onCreateView(LayoutInflater inf, ViewGroup container, Bundle state) {
      final View dialogView = inf.inflate(R.layout.error_no_geo, container, false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // setClipToOutline exists only from API 21, so older devices draw the layout unclipped.
         dialogView.setClipToOutline(true);
      }

      // A transparent window background leaves only the layout's own background visible.
      getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      getDialog().setTitle("");

      Button dismiss = (Button) dialogView.findViewById(R.id.dismiss);
      dismiss.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            dismiss();
         }
      });

      return dialogView;
   }
}
