/*
 * Binds a fixed menu of labelled rows, taking the label and icon for each position from two
 * parallel array resources that share the same index. The row count comes from the label array,
 * because the adapter's own item list is left empty. Each inflated row keeps its child views in a
 * holder stored as the view's tag, so recycled rows skip the view lookups.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;

public class AssistanceAdapter2 extends ArrayAdapter<String> {
    private static final String TAG = AssistanceAdapter2.class.getSimpleName();

    private final Activity activity;
    private String[] options;
    private TypedArray icons;

    public AssistanceAdapter2(Activity activity) {
        super(activity, R.layout.item_assistance);
        this.activity = activity;
        this.options = this.activity.getResources().getStringArray(R.array.assistance_options_list_array);
        this.icons = this.activity.getResources().obtainTypedArray(R.array.assistance_icons_list_array);
    }

    /**
     * Overridden because the superclass was built with no items; without it the list would show
     * zero rows.
     */
    public int getCount() {
        return this.options.length;
    }
    static final class ViewHolder{
        public ImageView icon;
        public TextView label;
    }


    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        ViewHolder holder;


        if(view == null){
            view = activity.getLayoutInflater().inflate(R.layout.item_assistance, parent, false);
            holder = new ViewHolder();
            holder.label = (TextView) view.findViewById(R.id.assistance_desc);
            holder.icon = (ImageView) view.findViewById(R.id.image);
            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) view.getTag();
        }
        holder.label.setText(options[position]);
        // The icon array is read at the same index as the label, so it needs at least as many
        // entries as the label array.
        holder.icon.setImageResource(icons.getResourceId(position,-1));

        //Content Description
        view.setContentDescription(options[position]);

        return view;

    }
}
