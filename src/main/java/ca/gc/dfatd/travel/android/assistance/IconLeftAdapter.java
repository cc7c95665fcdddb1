/*
 * Shows each string of the given array as a row whose text is parsed as HTML and whose icon is
 * always the same drawable. Rows are inflated in getView from the icon-on-left layout, and a
 * holder kept in each view's tag lets recycled rows reuse their child views instead of looking
 * them up again.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;

public class IconLeftAdapter extends ArrayAdapter<String> {
    private static final String TAG = IconLeftAdapter.class.getSimpleName();
    private final Context context;
    public IconLeftAdapter(Context context, String[] values) {
        super(context, R.layout.item_without_icon, values);
        this.context = context;
    }
    static final class ViewHolder{
        /**
         * Set to the position most recently bound to this row; nothing in this class reads it
         * back.
         */
        public int position;
        public ImageView icon;
        public TextView label;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.item_with_icon_on_left, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) rowView.findViewById(R.id.icon);
            holder.label = (TextView) rowView.findViewById(R.id.label);
            rowView.setTag(holder);
        }
        else{
            holder = (ViewHolder) rowView.getTag();
        }

        String text = getItem(position);
        holder.position = position;
        // Change the icon
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_recent));
        // Html.fromHtml turns markup such as bold tags into styled text, while a string with no
        // tags shows unchanged.
        holder.label.setText(Html.fromHtml(text));

        return rowView;
    }

}
