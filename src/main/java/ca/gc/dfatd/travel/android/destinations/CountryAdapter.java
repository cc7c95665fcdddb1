/*
 * Turns a list of countries into rows with an on/off switch and a first-letter label, and builds a
 * letter index for fast scrolling. The constructor keeps its own copy of the list and records, for
 * each upper-cased first letter of a country's plain name, the first index where it occurs; the
 * sorted letters become the sections that getPositionForSection and getSectionForPosition
 * translate. getView binds each switch to the country's isSelected flag. A user toggle is accepted
 * only when the network is available: it then updates the flag and reports through
 * OnCountryCheckedListener, and otherwise it shows a dialog and flips the switch back. The section
 * data is computed only in the constructor.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.SingleDialogHelper;
import ca.gc.dfatd.travel.android.utils.advisory.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Adapter that allows to mark items as selected, displays switches and sections
 * for elements
 */
public class CountryAdapter extends ArrayAdapter<Country> implements SectionIndexer {

    private static final String TAG = CountryAdapter.class.getSimpleName();

    private Activity activity;
    private FragmentManager fragmentManager;
    /**
     * Own list built in the constructor, so later changes to the caller's list are not seen here;
     * the Country objects themselves are shared with the caller.
     */
    List<Country> countries;
    /**
     * Set directly by the owner after construction; while null, toggles only update isSelected.
     */
    OnCountryCheckedListener listener;
    /**
     * Maps an upper-cased first letter to the lowest list index whose plain name starts with it.
     */
    private HashMap<String, Integer> sectionPositions;
    private List<String> sectionLetters;
    /**
     * The same letters as sectionLetters in the same sorted order, so a section number indexes
     * both.
     */
    private String[] sections;

    public interface OnCountryCheckedListener {
        /**
         * Callback method that notifies clients that a country's selection state changed.
         * @param countryId 	ID of the country that was modified.
         * @param selected 	new selection state of the country.
         */
        public void onSelectionChanged(int countryId, boolean selected);
    }

    public CountryAdapter(Activity activity, List<Country> countries, FragmentManager fragmentManager) {
        // ArrayAdapter is given the caller's list and its row count comes from that list, while
        // rows are read from the copy below; both start with the same elements.
        super(activity, R.layout.item_select_country_list, countries);

        this.activity = activity;
        this.fragmentManager = fragmentManager;

        this.countries = new ArrayList<Country>();
        if (countries != null) {
            this.countries.addAll(countries);
        }

        sectionPositions = new LinkedHashMap<String, Integer>();
        for (int i=0; i < this.countries.size(); ++i) {
            Country country = this.countries.get(i);
            // Every plain name must be non-empty, since substring(0, 1) throws otherwise; the app
            // locale is used so the letter matches getSectionForPosition.
            String letter = country.getPlainName(this.activity).substring(0, 1).toUpperCase(LocaleUtils.getAppLocale(this.activity));
            Integer index = sectionPositions.get(letter);
            if (index == null) {
                sectionPositions.put(letter, i);
            } else {
                // i only grows, so the first index stored for a letter is already the lowest; for
                // Albania(0), Algeria(1), Brazil(2) the map ends as A→0, B→2.
                if (index > i) {
                    sectionPositions.put(letter, i);
                }
            }
        }

        Set<String> keys = sectionPositions.keySet();
        sectionLetters = new ArrayList<String>(keys);
        // Sorting uses String's natural char order, not locale collation, so a letter such as "É"
        // sorts after "Z".
        Collections.sort(sectionLetters);

        sections = new String[sectionLetters.size()];
        sectionLetters.toArray(sections);
    }

    /**
     * Caches the two child views in the row's tag so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        SwitchCompat toggle;
        TextView letterView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_select_country_list, parent, false);
            holder = new ViewHolder();
            holder.toggle = (SwitchCompat) convertView.findViewById(R.id.ivSelect);
            holder.letterView = (TextView) convertView.findViewById(R.id.tvLetter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Country country = countries.get(position);
        String countryName = country.getName(activity);
        holder.toggle.setText(Html.fromHtml(countryName));
        // The row letter comes from the display name through AccentRemover, separately from the
        // plain-name letters used for sections.
        String letter = countryName.substring(0, 1).toUpperCase();

        letter = LocaleUtils.AccentRemover.removeAccents(letter);
        holder.letterView.setText(letter);

        boolean hide;
        // Only the first row of each run with the same letter shows it; the rest use INVISIBLE so
        // they keep their width and names stay aligned. For Canada followed by Chile, Chile's
        // letter is hidden.
        if (position == 0) {
            hide = false;
        } else {
            // get left char to see if section changed
            String previousLetter = LocaleUtils.AccentRemover.removeAccents(countries.get(position-1).getName(activity).substring(0, 1).toUpperCase());
            String currentLetter = LocaleUtils.AccentRemover.removeAccents(countries.get(position).getName(activity).substring(0, 1).toUpperCase());
            hide = previousLetter.equals(currentLetter);
        }
        int visibility = hide ? View.INVISIBLE : View.VISIBLE;
        holder.letterView.setVisibility(visibility);

        // Removing the listener before setChecked stops a recycled row from firing the listener of
        // the country it showed before and reporting a change no user made.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(country.isSelected);
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Offline, the dialog is shown and the switch goes back to the country's state
                // without a report; the country's isSelected and the listener are left unchanged.
                if (!ServerRequest.isNetworkAvailable(activity)) {
                    SingleDialogHelper.showDialog(fragmentManager);
                    // The same detach, set, reattach order keeps the revert from re-entering this
                    // handler.
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(country.isSelected);
                    buttonView.setOnCheckedChangeListener(this);
                } else {
                    final Country country = countries.get(position);
                    country.isSelected = isChecked;

                    if (listener != null) {
                        listener.onSelectionChanged(country.countryId, isChecked);
                    }
                }
            }
        });

        return convertView;
    }

    @Override
    public int getPositionForSection(int section) {
        // section must lie in 0 to sections.length - 1, or the array access throws.
        return sectionPositions.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        Country country = countries.get(position);
        String letter = country.getPlainName(activity).substring(0, 1).toUpperCase(LocaleUtils.getAppLocale(activity));
        // Uses the same plain-name and app-locale rule as the constructor, so for any position in
        // the copy the letter is found; indexOf is a linear scan over the letters.
        return sectionLetters.indexOf(letter);
    }

    @Override
    public Object[] getSections() {
        // Returns the internal array itself, not a copy.
        return sections;
    }
}
