package ca.gc.dfatd.travel.android.utils;

import android.content.Context;
import android.text.TextUtils;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.border.BorderCrossing;

/**
 * The wait-time text of a crossing, and the mapping between a pager position and the direction:
 * position 0 is US-bound, position 1 is Canada-bound.
 */
public final class BorderTextFormatter {

    public static int toInt(boolean isCanadaBound) {
        return isCanadaBound ? 1 : 0;
    }

    public static boolean toBoolean(int position) {
        return position == 1;
    }

    /**
     * HTML for Html.fromHtml: the traveller and the commercial wait for the direction, one per line.
     */
    public static String buildBorderText(Context context, BorderCrossing border, boolean isCanadaBound) {
        String travellers = isCanadaBound ? border.travelerFlowCndBound : border.travelerFlowUsBound;
        String commercial = isCanadaBound ? border.commercialFlowCndBound : border.commercialFlowUsBound;
        return "<b>" + TextUtils.htmlEncode(context.getString(R.string.bwt_travellers)) + "</b> " + waitText(context, travellers)
            + "<br/><b>" + TextUtils.htmlEncode(context.getString(R.string.bwt_commercial)) + "</b> " + waitText(context, commercial);
    }

    /**
     * A bare number is minutes, e.g. "15" gives "15 min"; other text such as "No delay" is shown as is.
     */
    private static String waitText(Context context, String wait) {
        if (LocaleUtils.isBlankOrNull(wait)) {
            return TextUtils.htmlEncode(context.getString(R.string.bwt_not_available));
        }
        return TextUtils.htmlEncode(TextUtils.isDigitsOnly(wait.trim()) ? context.getString(R.string.bwt_minutes, wait.trim()) : wait);
    }
}
