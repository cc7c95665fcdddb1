/*
 * Assembles a full HTML page for one contact category. The body is the content stored in the
 * database for the category and language encoded in the resource name, or the bundled raw resource
 * when none is stored. It is wrapped with a title heading and the inline style.css stylesheet;
 * getCategoryLabels lists the labels in ContactCategory order.
 */
package ca.gc.dfatd.travel.android.utils.html;

import android.app.Activity;

import ca.gc.dfatd.travel.android.utils.RawResourceReader;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper.ContactCategory;

import java.util.ArrayList;
import java.util.List;

public final class HtmlPageBuilder
{
    public static List<String> getCategoryLabels()
    {
        List<String> labels = new ArrayList<>();
        for( ContactCategory contactCategory : TravelDatabaseHelper.ContactCategory.values() )
            labels.add( contactCategory.label );
        return labels;
    }

    public static String buildPage( Activity activity, String resourceName, String htmlTitle )
    {
        // The name must end in an underscore, a two-letter language code, a dot and a
        // three-character extension: "abc_fr.xyz" gives language "fr" and label "abc".
        String languageCode = resourceName.substring( resourceName.length() - 6, resourceName.length() - 4 );
        ContactCategory cat = ContactCategory.fromLabel( resourceName.substring( 0, resourceName.length() - 7 ) );
        String content = null;
        if(cat != null) {
        	content = TravelDatabaseHelper.getHtmlContent( languageCode, cat );
        }
        // The raw resource is the fallback both when the label matches no category and when
        // nothing is stored for that category and language.
        if( null == content )
        {
            content = RawResourceReader.readRawResourceByName( activity, resourceName ).toString();
        }
        String title = "<h2>" + htmlTitle + "</h2>";
        String style = "<style type=\"text/css\">" + RawResourceReader.readRawResourceByName( activity, "style.css" ) +
                "</style>";
        return "<html><head>" + style + "</head><body>" + title + content + "</body></html>";
    }

}
