/*
 * Lists a destination's information sections in a ListView, one row per section, each with an
 * icon, an accessibility description and an unread marker. The constructor takes the label-to-key
 * map from AdvisoryHelper.getSections and keeps its labels as the rows. getView turns each label's
 * key into an icon index, then binds the icon, the description and the marker. The marker shows
 * only on the row whose section index matches the country's advisory tab code, and only while that
 * advisory is unread.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.advisory.AdvisoryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdvisoryAreaAdapter extends BaseAdapter {
    private static final String TAG = AdvisoryAreaAdapter.class.getSimpleName();

    private Context context;
    private int countryId;
    /**
     * Row labels, in the key-set order of the map returned by getSections; position i in getView
     * and getItem indexes this list.
     */
    public List<String> areas = new ArrayList<>();
    /**
     * Maps each displayed label to its section key, which drives both the icon choice and the text
     * view's tag.
     */
    Map<String, String> areaMap;

    public AdvisoryAreaAdapter(Context context, int countryId) {
        this.areaMap = AdvisoryHelper.getSections(context);
        this.areas.addAll(areaMap.keySet());

        this.context = context;
        this.countryId = countryId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder = null;

        // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
        // run only for newly inflated rows.
        if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_advisory_area, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) view.findViewById(R.id.info_text);
            holder.icon = (ImageView) view.findViewById(R.id.ivIcon);
            holder.stateView = view.findViewById(R.id.advisory_state);
            
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        String area = this.areas.get(position);

        // Labels are rendered as HTML, so markup inside a label shows formatted rather than as raw
        // text.
        holder.text.setText(Html.fromHtml(area));

        String sectionKey = areaMap.get(area);
        // The section key is stored on the text view's tag, so code that reads the row later can
        // tell which section it stands for without parsing the label.
        holder.text.setTag(sectionKey);

        int iconIndex = 0;
        // Switching on a String throws NullPointerException if the map holds null for a label; any
        // key outside these eight maps to -1.
        switch (sectionKey) {
            case "advisories":
                iconIndex = 0;
                break;
            case "security":
                iconIndex = 1;
                break;
            case "offices-help-abroad":
                iconIndex = 2;
                break;
            case "disasters-climate":
                iconIndex = 3;
                break;
            case "entry-exit":
                iconIndex = 4;
                break;
            case "health":
                iconIndex = 5;
                break;
            case "laws-culture":
                iconIndex = 6;
                break;
            case "emergency-numbers":
                iconIndex = 7;
                break;
            default:
                iconIndex = -1;
                break;
        }

        // Every branch calls bindVisibility because a recycled row keeps the marker state of its
        // previous section. The -1 case reuses the security icon and description, so an unknown
        // key looks the same as the security row.
        switch (iconIndex) {
            case 0:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.destinations_advisories));
                bindVisibility(holder, countryId, sectionKey);
                view.setContentDescription(this.context.getString(R.string.advisory_advisory_content_description));
                break;
            case 1:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.destinations_safety_security));
                bindVisibility(holder, countryId, sectionKey);
                view.setContentDescription(this.context.getString(R.string.advisory_security_content_description));
                break;
            case 2:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.destinations_offices));
                bindVisibility(holder, countryId, sectionKey);
                view.setContentDescription(this.context.getString(R.string.advisory_assistance_content_description));
                break;
            case 3:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.destinations_nature_disaster));
                bindVisibility(holder, countryId, sectionKey);
                view.setContentDescription(this.context.getString(R.string.advisory_natural_disasters_climate_content_description));
                break;
            case 4:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.destinations_entry_exit));

                bindVisibility(holder, countryId, sectionKey);

                view.setContentDescription(this.context.getString(R.string.advisory_entry_exit_content_description));
                break;
            case 5:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.destinations_health));

                bindVisibility(holder, countryId, sectionKey);

                view.setContentDescription(this.context.getString(R.string.advisory_health_content_description));
                break;
            case 6:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.destinations_law));

                bindVisibility(holder, countryId, sectionKey);

                view.setContentDescription(this.context.getString(R.string.advisory_laws_culture_content_description));
                break;
            case 7:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_emergencynumbers));
                bindVisibility(holder, countryId, sectionKey);
                view.setContentDescription(this.context.getString(R.string.advisory_emergency_numbers_content_description));
                break;
            default:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.destinations_safety_security));
                bindVisibility(holder, countryId, sectionKey);
                view.setContentDescription(this.context.getString(R.string.advisory_security_content_description));
                break;
        }

        return view;
    }

    /**
     * Compares two indexes from AdvisoryHelper. For example, if the advisory tab code is 1 and
     * this section's index is 1, the marker is VISIBLE while isAdvisoryRead returns false; for any
     * other section it is INVISIBLE, which still reserves its layout space.
     */
    private void bindVisibility(ViewHolder holder, int countryId, String sectionKey) {
        int advisoryTabCode = AdvisoryHelper.getAdvisoryTabCode(countryId);
        int sectionTabCode = AdvisoryHelper.getSectionIndex(context, sectionKey);
        if (advisoryTabCode == sectionTabCode) {
            holder.stateView.setVisibility(!AdvisoryHelper.isAdvisoryRead(countryId) ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getCount() {
        return areas.size();
    }
    @Override
    public Object getItem(int i) {
        return areas.get(i);
    }
    @Override
    public long getItemId(int pos) {
        // Positions double as ids, so an id does not stay with its section if the section list
        // changes.
        return pos;
    }

    private final class ViewHolder {
        TextView text;
        View stateView;
        ImageView icon;
    }
}
