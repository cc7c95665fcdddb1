/*
 * Builds a bottom-sheet dialog that shows emergency-number HTML in a WebView. The constructor does
 * all the setup: it inflates the layout, wraps it in a BottomSheetDialog and hooks a callback on
 * the sheet behaviour. It then assembles a page from locale-chosen CSS, an optional summary prefix
 * rule, a raw JavaScript resource and the given content, and loads it. show() expands and displays
 * the dialog. The callback keeps the sheet pinned open and hides the dialog once the sheet is
 * hidden.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.RawResourceReader;

public class EmergencyNumbersBottomSheet {

    private static final String TAG = EmergencyNumbersBottomSheet.class.getSimpleName();

    private BottomSheetDialog dialog;

    private Context context;
    private AssistanceEmergencyNumbersWebView contentWebView;
    private BottomSheetBehavior<View> sheetBehavior;
    private String summary;
    private String content;

    public EmergencyNumbersBottomSheet(final Context context, String content, String summary) {
        this.context = context;

        this.summary = summary;

        View contentView = View.inflate(this.context, R.layout.fragment_assistance_emergency_numbers_bottom_sheet, null);

        this.content = content;

        dialog = new BottomSheetDialog(this.context);
        dialog.setContentView(contentView);

        // The parent exists only after setContentView, so the behaviour lookup must follow it.
        sheetBehavior = BottomSheetBehavior.from((View) contentView.getParent());
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    dialog.show();
                } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dialog.hide();
                } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // Dragging is turned straight back to expanded, so the user cannot pull the
                    // sheet partway down.
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

            }

            @Override
            public void onSlide(@NonNull View view, float slideOffset) {
            }
        });

        contentWebView = contentView.findViewById(R.id.content_webview);

        contentWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        CharSequence css;
        // English picks the en stylesheet; every other locale gets the fr one.
        if (LocaleUtils.isEnglish(this.context)) {
            css = RawResourceReader.readRawResourceByName(this.context, "emergency_numbers_en.css");
        } else {
            css = RawResourceReader.readRawResourceByName(this.context, "emergency_numbers_fr.css");
        }

        if (this.summary != null) {
            // The summary goes verbatim into a CSS string: "Ottawa" yields summary::before
            // {content: "Ottawa - ";}, prefixing each summary element's text.
            css = css + "summary::before {content: \"" + this.summary + " - \";}";
        }

        // The script resource is placed in the head as-is with no wrapper, so any script tags come
        // from the resource itself.
        CharSequence js = RawResourceReader.readRawResourceByName(this.context, "emergency_numbers_js.js");
        String htmlHeadStart = "<html> <head>";
        String style = "<style type=\"text/css\">" + css + "</style>";
        String htmlHeadEnd = "</head>";
        String htmlHead = htmlHeadStart + style + js + htmlHeadEnd;
        String htmlBodyStart = "<body><div class=\"bottom-drawer\">";
        String htmlBodyEnd = "</div></body></html>";
        // The caller's content is inserted as raw HTML inside the bottom-drawer div the stylesheet
        // targets.
        String html = htmlHead + htmlBodyStart + this.content + htmlBodyEnd;

        contentWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);


    }

    public final void show() {
        // The state is set to expanded before showing, so the sheet opens fully.
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.show();
    }
}
