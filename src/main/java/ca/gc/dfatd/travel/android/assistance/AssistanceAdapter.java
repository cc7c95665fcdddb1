/*
 * List adapter that draws each IndexedValue according to its index. Index 0 is a header string, 1
 * is an OfficeDistance row (country, city, office type, distance) and 2 is opening text that
 * expands and collapses on tap. The two click listeners built in the constructor replace each
 * other on the tapped view, animating maxLines between 2 and the text's word count. getView
 * inflates a new row on every call, and getViewTypeCount and getItemViewType report the three
 * kinds to the list.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.IndexedValue;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.MapUtils;
import ca.gc.dfatd.travel.android.utils.border.LocationPermission;

import java.util.List;

public class AssistanceAdapter extends ArrayAdapter<IndexedValue> {
    private static final String TAG = AssistanceAdapter.class.getSimpleName();
    /**
     * Kept so getView can look up the layout inflater.
     */
    private Context context;
    private View.OnClickListener collapseOnClick;
    private View.OnClickListener expandOnClick;

    public AssistanceAdapter(Context context, List<IndexedValue> objects) {
        super(context, 0, objects);
        this.context = context;

        expandOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textView = (TextView) view;
                String text = textView.getText().toString();

                String[] split = text.split(" ");
                // The word count becomes the expanded maxLines. For example, a 40-word text
                // animates up to 40 lines.
                int words = split.length;

                ObjectAnimator animator = ObjectAnimator.ofInt(textView, "maxLines", words);
                animator.setDuration(500);
                animator.start();

                // Rebuilds the text from the split words; the trim below removes the extra space
                // the loop adds after the last word.
                StringBuilder sb = new StringBuilder();
                for (String s : split) {
                    sb.append(s + " ");
                }

                textView.setText(sb.toString().trim());

                // Swapping listeners makes the next tap collapse the text.
                textView.setOnClickListener(collapseOnClick);
            }
        };
        collapseOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textView = (TextView) view;

                // Collapsed height is two lines, animated with the animator's default duration.
                ObjectAnimator animator = ObjectAnimator.ofInt(textView, "maxLines", 2);
                animator.start();

                // The next tap expands the text again.
                textView.setOnClickListener(expandOnClick);
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so a fresh row is inflated for each position.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = null;
        IndexedValue indexedValue = getItem(position);
        // The header payload is a String; the other indexes expect different payload types and
        // cast them.
        if (indexedValue.index == 0) {
            String header = (String) indexedValue.payload;

            layout = inflater.inflate(R.layout.item_header, null, true);

            TextView textView = (TextView) layout.findViewById(R.id.text);
            textView.setText(header);
        } else if (indexedValue.index == 1) {
            layout = inflater.inflate(R.layout.item_assistance_abroad, null, true);

            TextView titleView = (TextView) layout.findViewById(R.id.office_country);
            TextView subtitleView = (TextView) layout.findViewById(R.id.office_type);

            OfficeDistance officeDistance = (OfficeDistance) indexedValue.payload;
            String title = officeDistance.office.countryName;
            String subtitle = officeDistance.office.officeType;

            // Shown as "country, city". Both title and subtitle are parsed as HTML, so entities in
            // them display as characters.
            String userReadableTitle = title + ", " + officeDistance.office.cityName;

            titleView.setText(Html.fromHtml(userReadableTitle));
            subtitleView.setText(Html.fromHtml(subtitle));

            TextView distanceView = (TextView) layout.findViewById(R.id.office_distance);
            // A distance of -1 means it is unknown. The distance is also hidden without location
            // permission.
            if (officeDistance.distance != -1 && LocationPermission.hasLocationPermission(context)) {
                distanceView.setText(MapUtils.formatDistance(officeDistance.distance));
            } else {
                distanceView.setVisibility(View.GONE);
            }

        } else if (indexedValue.index == 2) {
            layout = inflater.inflate(R.layout.item_assistance_abroad_opening_text, null, true);

            TextView contentView = (TextView) layout.findViewById(R.id.opening_text_content);

            // The text starts collapsed, so the first tap expands it.
            contentView.setOnClickListener(expandOnClick);

            String contentText = (String) indexedValue.payload;
            // A blank or null text hides the view instead of showing an empty row.
            if (!LocaleUtils.isBlankOrNull(contentText)) {
                contentView.setText(contentText.trim());
            } else {
                contentView.setVisibility(View.GONE);
            }
        }

        // An index outside 0 to 2 leaves layout null.
        return layout;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three values getItemViewType can return, 0 to 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        IndexedValue indexedValue = getItem(position);
        return indexedValue.index;
    }

}
