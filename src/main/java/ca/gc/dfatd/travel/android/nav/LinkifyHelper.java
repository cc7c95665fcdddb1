package ca.gc.dfatd.travel.android.nav;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;

/**
 * Turns the web addresses and email addresses of a plain text into clickable spans. The text view
 * needs a LinkMovementMethod for the spans to respond to taps.
 */
public final class LinkifyHelper {

    private LinkifyHelper() {}

    public static CharSequence linkify(String text, Context context) {
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        return spannable;
    }
}
