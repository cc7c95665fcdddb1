/*
 * Shows a full-screen "system unavailable" error dialog and keeps a second copy from being added
 * while one is up. A static flag shared by all instances is set in show and cleared in onDismiss
 * or by clearShowing. onCreateDialog drops the title bar, and onCreateView inflates the layout. In
 * portrait it also loads an animated gif from the app assets into a WebView and wires the dismiss
 * button. onStart then stretches the window to fill the screen with a transparent background.
 */
package ca.gc.dfatd.travel.android.destinations;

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

public class SystemUnavailableDialog extends DialogFragment {
    private View contentView = null;
    private static final String TAG = SystemUnavailableDialog.class.getSimpleName();
    /**
     * Shared by every instance, so callers can check isShowing before creating another dialog; it
     * is set only when show really calls the superclass.
     */
    private static boolean showing = false;

    public static boolean isShowing(){
        return showing;
    }

    /**
     * Resets the flag without dismissing anything, so the next show call will display a dialog
     * again.
     */
    public static void clearShowing(){
        showing = false;
    }

    public SystemUnavailableDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.contentView = inflater.inflate(R.layout.error_system_unavailable,
                container, false);

        // Clip the content to its outline
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentView.setClipToOutline(true);
        }

        getDialog().getWindow().setBackgroundDrawableResource(
                android.R.color.background_dark);
        getDialog().setTitle(
                getResources().getString(R.string.text_error));

        // Load an animated gif on the web page while on portrait layout
        if (UiUtils.isPortrait(this.getActivity())) {

            final WebView webView = (WebView) contentView
                    .findViewById(R.id.webview);
            webView.setBackgroundColor(Color.TRANSPARENT);

            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            final WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            // The image source is a bare file name; loadDataWithBaseURL resolves it against the
            // asset folder, so the gif must exist in assets under exactly this name.
            final String html_data = "<html><body><img src=\"error_system_unavailable.gif\"></img></body></html>";

            webView.loadDataWithBaseURL("file:///android_asset/", html_data,
                    null, "UTF-8", null);
        }

        // Dismiss button
        final Button bt = contentView.findViewById(R.id.dismiss);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Dismissing runs onDismiss, which clears the shared showing flag.
                dismiss();
            }
        });

        // Text view
        final String text = getString(R.string.system_unavailable_label);

        AutoScaleTextView tv = contentView.findViewById(R.id.textView);
        tv.setText("" + text);
        tv.fitText(this.getActivity(), 0.7, 4, 18, 16);

        return contentView;
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        //Only show this if it is not showing right now.
        if(!showing){
            super.show(manager, tag);
            // Set only after super.show, so any later show call is ignored until a dismissal or
            // clearShowing resets the flag.
            showing = true;
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Cleared here so that a dialog closed by any means, whether the button, back or an
        // outside touch, lets the next show succeed.
        showing = false;
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Hide the dialog title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Borderless
        final Dialog dialog = getDialog();

        if (dialog != null) {
            // Runs after the view exists and the dialog is shown, so the window size set here
            // replaces the default dialog size.
            dialog.getWindow().setLayout(
                    // Fill parent horizontally
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    // Fill parent vertically
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // A color value of 0 is fully transparent; it replaces the dark background set in
            // onCreateView, so only the layout's own drawing is visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }
}
