/*
 * Presents a full-screen system error dialog with a label, a dismiss button and, in portrait only,
 * an animated image shown in a WebView. A static flag shared by every instance blocks a second
 * show while one is up: show sets it, onDismiss clears it, and resetDialogShown lets other code
 * clear it directly. onCreateDialog removes the title bar, onCreateView builds the content, and
 * onStart stretches the window and makes it transparent.
 */
package ca.gc.dfatd.travel.android.nav;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.AutoScaleTextView;
import ca.gc.dfatd.travel.android.utils.UiUtils;

public class SystemErrorDialogFragment extends DialogFragment {
  private final static String TAG = SystemErrorDialogFragment.class.getSimpleName();

  /**
   * Static, so it applies across all instances in the process; it is set only after super.show
   * returns.
   */
  private static boolean dialogShown = false;
  private View rootView = null;

  public static boolean isDialogShown() {
    return dialogShown;
  }

  public static void resetDialogShown() {
    dialogShown = false;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.error_system, container, false);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      rootView.setClipToOutline(true);
    }

    // onStart runs later and replaces this background with a transparent one.
    getDialog().getWindow().setBackgroundDrawableResource(android.R.color.background_dark);
    getDialog().setTitle(getResources().getString(R.string.text_error));

    if (UiUtils.isPortrait(getActivity())) {
      final WebView webView = (WebView) rootView.findViewById(R.id.webview);

      webView.setBackgroundColor(Color.TRANSPARENT);
      webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

      final WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(false);
      webSettings.setUseWideViewPort(true);
      webSettings.setLoadWithOverviewMode(true);

      // The asset base URL lets the relative image name resolve to a file in the app's assets.
      webView.loadDataWithBaseURL("file:///android_asset/", "<html><body><img src=\"error_system_error.gif\"></img></body></html>", "text/html", "UTF-8", null);
    }

    final Button dismissButton = (Button) rootView.findViewById(R.id.dismiss);
    dismissButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(final View view) {
        dismiss();
      }
    });

    final AutoScaleTextView autoScaleTextView = (AutoScaleTextView) rootView.findViewById(R.id.textView);
    autoScaleTextView.setText(getString(R.string.system_error_label));
    // Width becomes 70% of the screen, with up to four lines and the size kept between the scaled
    // 16 and 18 bounds.
    autoScaleTextView.fitText(getActivity(), 0.7, 4, 18, 16);

    return rootView;
  }

  @Override
  public void show(final FragmentManager manager, final String tag) {
    if (!dialogShown) {
      super.show(manager, tag);
      dialogShown = true;
    }
  }

  @Override
  public void onDismiss(final DialogInterface dialog) {
    // Clearing here lets the next show go through.
    dialogShown = false;
    super.onDismiss(dialog);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Must happen before the dialog's content is set, as window features cannot be requested
    // afterwards.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();
    final Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
  }
}
