/*
 * Adapter that lists CityCountrySearch results by name, one text row each. Rows are recycled: a
 * new row is inflated only when no convertView is passed, and its ViewHolder is stored as the view
 * tag so later reuse skips findViewById.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.models.CityCountrySearch;

import java.util.List;

public class SearchResultAdapter extends ArrayAdapter<CityCountrySearch> {
    private static final String TAG = SearchResultAdapter.class.getSimpleName();
    private Context context;

    public SearchResultAdapter(Context context, List<CityCountrySearch> objects) {
        super(context, 0, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        // The list passes null when it has no row to recycle.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_result, null, true);

            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.text);

            convertView.setTag(holder);
        } else {
            // A recycled row always has a holder, because every inflated row gets one just above.
            holder = (ViewHolder) convertView.getTag();
        }

        CityCountrySearch search = getItem(position);
        // Records the position the row now shows and is updated on every reuse.
        holder.position = position;
        holder.textView.setText(search.name);

        return convertView;
    }

    static final class ViewHolder {
        public TextView textView;
        public int position;
    }
}
