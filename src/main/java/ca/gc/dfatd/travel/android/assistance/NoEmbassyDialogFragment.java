/*
 * Shows a dialog telling the user that no consular offices are available. The message is rendered
 * as styled HTML in a transparent WebView, with a button that dismisses the dialog.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.RawResourceReader;

public class NoEmbassyDialogFragment extends DialogFragment   {


    private static final String TAG = NoEmbassyDialogFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.error_no_embassy, container, false);


        // clipToOutline exists only from Lollipop on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setClipToOutline(true);
        }

        // A transparent window background lets the layout's own background shape be the visible
        // dialog edge.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().setTitle("");


        WebView webView = (WebView) view.findViewById(R.id.webview);
        // A transparent WebView shows the dialog layout beneath instead of a white page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);

        // The stylesheet is read from a raw resource and wrapped in a style tag for the head.
        String css = "<style type=\"text/css\">" + RawResourceReader.readRawResourceByName(getContext(),
                "error_no_embassy_style.css") + "</style>";
        String htmlHeadStart = "<html><head>";
        String htmlHeadEnd = "</head>";
        String htmlHead = htmlHeadStart + css + htmlHeadEnd;
        String htmlBodyStart = "<body>";
        String htmlBodyEnd = "</body></html>";
        // The label string is inserted as HTML, so any markup it contains is rendered and styled.
        String html = htmlHead + htmlBodyStart + getString(R.string.no_offices_consular_label) + htmlBodyEnd;

            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        Button dismissButton = ((Button) view.findViewById(R.id.dismiss));
        dismissButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Closing goes through DialogFragment.dismiss so the fragment is removed along
                // with the dialog.
                dismiss();
            }
        });



        return view;
    }


}
