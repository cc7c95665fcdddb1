/*
 * Turns each Country in the list into a ListView row with a flag image, the country name and state
 * markers. getView inflates a row only when ListView does not pass back a recycled one, and keeps
 * a CountryViewHolder in the row's tag so that recycled rows skip findViewById. Styling happens in
 * two steps driven by AdvisoryHelper: the read state shows or hides the unread marker, then the
 * advisory state sets the text colour, typeface, exclamation icon and content description. The
 * second step always sets the colour, so it decides the final text colour.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.advisory.AdvisoryHelper;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.imageloader.DestinationImageDownloader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Lists tracked countries with a flag. Countries without a read advisory get an unread marker, and
 * states 3 and above get bold highlighting.
 */
public class CountryListAdapter extends ArrayAdapter<Country> {

    private final static String TAG = CountryListAdapter.class.getSimpleName();

    private Context context;
    /**
     * This is the same list that is passed to ArrayAdapter, so getView and the superclass's
     * getCount and getItem work on one list.
     */
    public List<Country> countries;

    private DisplayImageOptions imageOptions;

    public CountryListAdapter(Context context, List<Country> countries) {
        // The layout id passed to the superclass is not used to build rows, because getView
        // inflates the rows itself.
        super(context, R.layout.item_country_list, countries);

        this.context = context;
        this.countries = countries;

        // Setup flag image options for loading images.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The generic flag covers loading, an empty URI and a failed load.
        builder.showImageOnLoading(R.drawable.flag_generic);
        builder.showImageForEmptyUri(R.drawable.flag_generic);
        builder.showImageOnFail(R.drawable.flag_generic);
        imageOptions = builder.build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder vh;

        // ListView passes null when it has no row to recycle; only then is the layout inflated and
        // the holder built.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_country_list, parent,
                    false);
            vh = new CountryViewHolder();

            vh.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            vh.exclamation = (ImageView) convertView.findViewById(R.id.ivExclamation);
            vh.infoText = (TextView) convertView.findViewById(R.id.info_text);
            vh.advisoryState = (ImageView) convertView.findViewById(R.id.advisory_state);

            // The holder stored in the tag is what the else branch reads back for recycled rows.
            convertView.setTag(vh);
        } else {
            vh = (CountryViewHolder) convertView.getTag();
        }

        Country row = countries.get(position);

        Spanned s = Html.fromHtml(row.getName(context));
        vh.infoText.setText(s);

        vh.infoText.setTag(row); // Keep the country reference on the view

        // When the advisory is read, only the marker is hidden; the text styling is left to the
        // state check below.
        if (AdvisoryHelper.isAdvisoryRead(row.countryId)) {
            vh.advisoryState.setVisibility(View.GONE);
        } else {
            vh.infoText.setTextColor(ContextCompat.getColor(context, R.color.advisory_unread));
            vh.advisoryState.setVisibility(View.VISIBLE);
        }

        // For example, state 3 or 4 gives bold text in the unread colour, the exclamation icon and
        // "name important" as the description, while state 2 gives normal dark blue text with the
        // icon hidden. Both branches set every property, so recycled rows never keep another
        // country's styling.
        if (AdvisoryHelper.getAdvisoryState(row.countryId) >= 3) {
            convertView.setContentDescription(s + " " + context.getString(R.string.my_destinations_important));
            vh.infoText.setTextColor(ContextCompat.getColor(context, R.color.advisory_unread));
            vh.infoText.setTypeface(null, Typeface.BOLD);
            vh.exclamation.setVisibility(View.VISIBLE);
        } else {
            convertView.setContentDescription(s);
            vh.infoText.setTextColor(ContextCompat.getColor(context, R.color.travel_dark_blue));
            vh.infoText.setTypeface(null, Typeface.NORMAL);
            vh.exclamation.setVisibility(View.GONE);
        }

        // Download and show the country flag.
        String imageUrl = DestinationImageDownloader.FLAG_URI_PREFIX + row.countryId;
        ImageLoader.getInstance().displayImage(imageUrl, vh.icon, imageOptions);

        return convertView;
    }

    private final class CountryViewHolder {
        ImageView icon;
        ImageView exclamation;
        TextView infoText;
        ImageView advisoryState;
    }
}
