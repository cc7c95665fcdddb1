/*
 * Binds a list of Country objects to card rows in a RecyclerView. onCreateViewHolder inflates the
 * card layout and wraps it in a CountryCardViewHolder, which looks up the child views once.
 * onBindViewHolder then fills one card from the list at the given position: the name, the updated
 * text, the unread and alert icons and the accessibility description, which all come from
 * AdvisoryHelper, plus a landmark image requested from the shared ImageLoader. Item ids are the
 * country ids, so the list must not hold two entries with the same countryId.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * A recycler view adapter for displaying tracked countries
 */
public class CountryCardAdapter extends RecyclerView.Adapter {

    private final static String TAG = CountryCardAdapter.class.getSimpleName();

    private Activity activity;
    /**
     * Kept by reference as passed to the constructor and read directly by
     * CountryCardListFragment's tap handler; getItemCount, onBindViewHolder and getItemId all
     * index into it, so they agree only while the list is not changed behind the adapter.
     */
    public List<Country> countries;

    /**
     * Built once in the constructor and reused for every bind.
     */
    private DisplayImageOptions imageOptions;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; attaching
        // here as well would fail when the row is added.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_country_list_cardview, parent, false);

        return new CountryCardViewHolder(v);
    }

    /**
     * ViewHolder for each tracked country
     */
    public final class CountryCardViewHolder extends RecyclerView.ViewHolder {

        /**
         * Lookups are done once per holder, so rebinding a recycled card never searches its view
         * tree again.
         */
        public final ImageView image;
        public final TextView name;
        public final TextView details;
        public final View alertIcon;
        public final ImageView advisoryIcon;

        public CountryCardViewHolder(View itemView) {
            super(itemView);

            // Setting a listener makes the card clickable. Taps are acted on by the
            // RecyclerItemClickListener that the fragment adds, not here.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.info_text);
            details = (TextView) itemView.findViewById(R.id.details);
            // Kept as a plain View because only its visibility is ever changed.
            alertIcon = itemView.findViewById(R.id.alert);
            advisoryIcon = (ImageView) itemView.findViewById(R.id.advisory_state);
        }
    }

    public CountryCardAdapter(Activity activity, List<Country> countries) {
        this.activity = activity;
        this.countries = countries;
        // RecyclerView only allows this before observers are registered, which is why it is set in
        // the constructor; it pairs with getItemId returning countryId.
        setHasStableIds(true);

        // Setup landmark images options for loading images.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The same generic drawable covers loading, an empty URI and a failed load, so a card
        // never shows an empty image slot.
        builder.showImageOnLoading(R.drawable.destination_generic);
        builder.showImageForEmptyUri(R.drawable.destination_generic);
        builder.showImageOnFail(R.drawable.destination_generic);
        imageOptions = builder.build();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CountryCardViewHolder vh = (CountryCardViewHolder) holder;

        Spanned name;
        String details;
        String imageUrl;
        boolean advisoryRead;

        // Update the UI for the country at the specified index.
        {
            // Throws IndexOutOfBoundsException if the list shrank without the adapter being told.
            Country country = countries.get(position);

            // Set the country name and updated text.
            name = Html.fromHtml(country.getName(activity));
            details = AdvisoryHelper.getUpdatedText(country.countryId, activity);

            // Show or hide the appropriate advisory state icons.
            advisoryRead = AdvisoryHelper.isAdvisoryRead(country.countryId);
            // Both branches set the visibility because holders are recycled; without the else
            // branch, a reused card would keep the previous country's icon.
            if (advisoryRead) {
                vh.advisoryIcon.setVisibility(View.GONE);
            } else {
                vh.advisoryIcon.setVisibility(View.VISIBLE);
            }
            vh.name.setText(name);
            vh.details.setText(details);

            // Checks the advisory state and updates the alert icon and content description.
            if (AdvisoryHelper.isWarningState(country.countryId)) {
                vh.alertIcon.setVisibility(View.VISIBLE);
                // Concatenating the Spanned converts it to plain text. For example, with a name N,
                // an important label L and details D, a warning card reads "N L D" and other cards
                // read "N, D".
                String cdPrefix = name + " " + activity.getString(R.string.my_destinations_important);
                vh.itemView.setContentDescription(cdPrefix + " " + details);
            } else {
                vh.alertIcon.setVisibility(View.GONE);
                vh.itemView.setContentDescription(name + ", " + details);
            }

            // Download and display the appropriate country image.
            imageUrl = DestinationImageDownloader.LANDMARK_URI_PREFIX + country.countryId;
            ImageLoader.getInstance().displayImage(imageUrl, vh.image, imageOptions);
        }
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    @Override
    public long getItemId(int position) {
        // The int countryId is widened to long; together with setHasStableIds(true), this lets
        // RecyclerView track cards across data changes.
        return countries.get(position).countryId;
    }
}
