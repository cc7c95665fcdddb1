/*
 * Shows border crossings as cards with wait-time text, distance, update time and a bookmark star.
 * refreshWaitTimes loads the list from the app's border wait manager, sorts it and redraws;
 * getView binds each card and attaches click handlers. The bookmark handler records the last
 * selection, toggles the star and stores the bookmarked names as one "|"-joined preference string,
 * then tells listeners. The map handler records the last selection and opens the map screen.
 * isCanadaBound and listeners are read here but never assigned in this class; isCanadaBound picks
 * the distance text, the sort and, when bookmarks are not shared, the preference key.
 */
package ca.gc.dfatd.travel.android.waittime;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.map.BorderMapFragment;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.BorderTextFormatter;
import ca.gc.dfatd.travel.android.utils.CollectionUtils;
import ca.gc.dfatd.travel.android.utils.DialogUtils;
import ca.gc.dfatd.travel.android.utils.KeyValueStore;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.SingleDialogHelper;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.border.BorderCrossing;
import ca.gc.dfatd.travel.android.utils.border.LocationPermission;
import ca.gc.dfatd.travel.android.utils.border.OfficeNameComparator;
import ca.gc.dfatd.travel.android.utils.border.TimeOrGeoComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class BorderWaitTimeAdapter extends ArrayAdapter<String> {
    private static final String TAG = BorderWaitTimeAdapter.class.getSimpleName();
    /**
     * Replaced as a whole in refreshWaitTimes rather than changed in place; getCount and getView
     * read it by index.
     */
    List<BorderCrossing> borders = new ArrayList<>();
    private Activity activity;
    private FragmentManager fragmentManager;
    /**
     * False selects the US distance text and, when keys are not shared, the "bookmarkUS" key.
     */
    boolean isCanadaBound;
    /**
     * May be null, in which case notifyChangeListener does nothing.
     */
    List<BookmarkChangeListener> listeners;

    public BorderWaitTimeAdapter(Activity context, FragmentManager fragmentManager) {
        super(context, R.layout.item_border_wait_time);
        this.activity = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * The click handlers read officeName, bookmarked and borderWaitTimeId from here at click time,
     * so a recycled row always acts on the border it was last bound to.
     */
    static final class ViewHolder {
        public ImageView bookmarkIcon;
        public FrameLayout bookmarkButton;
        public TextView office;
        public TextView viewOnMapView;
        public TextView description;
        public CardView card;
        public TextView distance;
        public String officeName;
        public boolean bookmarked;
        public TextView updateTime;
        public Integer borderWaitTimeId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = this.activity.getLayoutInflater()
                .inflate(R.layout.item_border_wait_time, parent, false);
            holder = new ViewHolder();
            holder.card = (CardView) convertView.findViewById(R.id.border_wait_time_card);
            holder.office = (TextView) convertView.findViewById(R.id.border_wait_time_office);
            holder.distance = (TextView) convertView.findViewById(R.id.border_wait_time_distance);
            holder.description = (TextView) convertView.findViewById(R.id.border_wait_time_desc);
            holder.updateTime = (TextView) convertView.findViewById(R.id.border_update_time);
            holder.bookmarkIcon = (ImageView) convertView.findViewById(R.id.border_bookmark);
            holder.bookmarkButton = (FrameLayout) convertView.findViewById(R.id.border_bookmark_activate);
            holder.viewOnMapView = (TextView) convertView.findViewById(R.id.border_view_on_map);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BorderCrossing border = borders.get(position);
        String name = border.getCustomOffice();
        // Bookmarks are re-read from preferences on every bind, so each card reflects the stored
        // state when it is drawn.
        String[] bookmarks = getBookmarks();
        // Example: a stored value "A|B" splits to A and B, so a card named B is drawn with a full
        // star; no stored value means not bookmarked.
        boolean bookmarked = ((bookmarks != null) ? Arrays.asList(bookmarks).contains(name) : false);

        holder.officeName = name;
        holder.bookmarked = bookmarked;

        holder.office.setText(border.customOffice);

        // GONE frees the distance line's space when distance cannot be shown.
        if (LocationPermission.isDistanceAvailable(getContext())) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(isCanadaBound ? border.cbsaDistanceText : border.usDistanceText);
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        Spanned buildBorderText = Html.fromHtml(BorderTextFormatter.buildBorderText(
            activity, border, isCanadaBound)
        );
        holder.description.setText(buildBorderText);
        holder.updateTime.setText(activity.getString(R.string.bwt_updated_on, border.lastUpdated));
        holder.borderWaitTimeId = border.id;

        holder.bookmarkIcon.setImageDrawable(holder.bookmarked ? ContextCompat.getDrawable(activity, R.drawable.star_full) :
                ContextCompat.getDrawable(activity, R.drawable.star_empty));
        // A new listener replaces the previous one each time the row is bound.
        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                // setLastSelection
                KeyValueStore store = AppUtils.getTravelApplication().keyValueStore;
                store.put(WaitTimeFragment.IS_CANADA_BOUND_KEY, isCanadaBound);
                store.put(WaitTimeFragment.SELECTED_ID_KEY, holder.borderWaitTimeId);

                // The star flips at once; the stored list is then written to match, but the list
                // is not re-sorted here, since listeners are told instead.
                holder.bookmarked = !holder.bookmarked; // sync
                holder.bookmarkIcon.setImageDrawable(holder.bookmarked ? ContextCompat.getDrawable(activity, R.drawable.star_full) :
                        ContextCompat.getDrawable(activity, R.drawable.star_empty));
                if (holder.bookmarked) {
                    String[] bookmarkArray = getBookmarks();
                    // Copied into an ArrayList because the list from Arrays.asList has a fixed
                    // size and add would throw UnsupportedOperationException.
                    List<String> bookmarks = (bookmarkArray != null) ? new ArrayList<>(Arrays.asList(bookmarkArray)) : null;
                    if (bookmarks == null) {
                        bookmarks = new ArrayList<>();
                    }
                    // Skips the add when the name is already stored, which can happen when one
                    // shared key serves both directions.
                    if (!bookmarks.contains(holder.officeName)) {
                        bookmarks.add(holder.officeName);
                    }
                    // After an add the list holds at least one name, so this branch always writes
                    // the preference.
                    setBookmarks(CollectionUtils.isListNotEmpty(bookmarks) ? bookmarks.toArray(new String[bookmarks.size()]) : null);

                    // Toast
                    Toast toast = DialogUtils.createCustomToast(activity, activity.getString(R.string.bookmark_added));
                    toast.setGravity(Gravity.BOTTOM | Gravity.START | Gravity.END, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();

                    // Whether listeners should scroll after adding defaults to true; after
                    // removing, the matching flag defaults to false.
                    boolean scroll = (Boolean) PreferenceHelper.getPrefWithDefault(
                        activity,
                        "bookmarkBorder",
                        "bookmarkScrollBookmark",
                        Boolean.class,
                        Boolean.valueOf(true));
                    notifyChangeListener(holder.officeName, scroll);
                } else { // remove
                    String[] bookmarkArray = getBookmarks();
                    List<String> bookmarks = (bookmarkArray != null) ? new ArrayList<>(Arrays.asList(bookmarkArray)) : null;
                    if (bookmarks != null) {
                        if (bookmarks.contains(holder.officeName)) {
                            bookmarks.remove(holder.officeName);
                        }
                        // An emptied list becomes null so setBookmarks removes the key instead of
                        // storing an empty string; for example, removing A from a stored "A"
                        // clears the preference.
                        if (bookmarks.size() == 0) {
                            bookmarks = null;
                        }
                    }
                    setBookmarks(CollectionUtils.isListNotEmpty(bookmarks) ? bookmarks.toArray(new String[bookmarks.size()]) : null);
                    // Toast
                    Toast toast = DialogUtils.createCustomToast(activity, activity.getString(R.string.bookmark_removed));
                    toast.setGravity(Gravity.BOTTOM | Gravity.START | Gravity.END, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();

                    boolean scroll = (Boolean) PreferenceHelper.getPrefWithDefault(
                        activity,
                        "bookmarkBorder",
                        "bookmarkScrollUnookmark",
                        Boolean.class,
                        Boolean.valueOf(false));
                    notifyChangeListener(holder.officeName, scroll);
                }
            }
        });

        holder.viewOnMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                //Open Border Map against the selected Border
                //check internet
                if (!ServerRequest.isNetworkAvailable(activity)) {
                    // Offline, only the dialog is shown and no selection is recorded.
                    SingleDialogHelper.showDialog(fragmentManager);
                } else {

                    // setLastSelection
                    KeyValueStore store = AppUtils.getTravelApplication().keyValueStore;
                    store.put(WaitTimeFragment.IS_CANADA_BOUND_KEY, isCanadaBound);
                    store.put(WaitTimeFragment.SELECTED_ID_KEY, holder.borderWaitTimeId);

                    if (isCanadaBound) {
                        // Two analytics events are sent per click: one naming the direction, then
                        // the general selection event.
                        AnalyticsTracker.trackEvent(activity.getApplication(), "Border", "View Canada Crossing", border.customOfficeEn);
                    } else {
                        AnalyticsTracker.trackEvent(activity.getApplication(), "Border", "View United States Crossing", border.customOfficeEn);
                    }
                    AnalyticsTracker.trackEvent(activity.getApplication(), "Border", "Select Crossing", border.customOfficeEn);
                    AppUtils.getTravelApplication().fragmentNavigator.invokeFragment(activity, BorderMapFragment.class, null);
                }
            }
        });

        return convertView;
    }

    public int getCount() {
        return borders.size();
    }

    public final void refreshWaitTimes() {
        String[] bookmarks = getBookmarks();
        List<BorderCrossing> borders = AppUtils.getTravelApplication().borderWaitManager.getBorderWaitTimes();
        // Collections.sort is stable, so the second sort decides the final order and items it
        // ranks equal keep the order given by the first sort. The list returned by the manager is
        // sorted in place.
        Collections.sort(borders, new TimeOrGeoComparator(activity, isCanadaBound));
        Collections.sort(borders, new OfficeNameComparator(bookmarks));
        this.borders = borders;
        // The posted call runs later on the main thread; the direct call below updates at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                BorderWaitTimeAdapter.this.notifyDataSetChanged();
            }
        });

        notifyDataSetChanged();
    }

    /**
     * Finds the position of the bookmarked item to scroll to.
     *
     * @param name the name of the bookmarked item
     * @return the position, 0 if scrolling to bookmarks is off, or -1 if none
     */
    public final int findPosition(String name) {
        // Stays -1 when scroll checks are off or no row matches; becomes 0 when scrolling to
        // bookmarks is turned off.
        int resultPosition = -1; // none
        boolean scrollCheckEnabled =
            ((Boolean) PreferenceHelper.getPrefWithDefault(
                activity,
                "bookmarkBorder",
                "bookmarkScrollToEnabled",
                Boolean.class,
                Boolean.valueOf(true)));

        if (scrollCheckEnabled) {
            boolean scrollEnabled =
                (Boolean) PreferenceHelper.getPrefWithDefault(
                    activity,
                    "bookmarkBorder",
                    "bookmarkScrollTo",
                    Boolean.class,
                    Boolean.valueOf(true));
            if (!scrollEnabled) {
                resultPosition = 0;
            } else if (name != null) {
                // Linear search where the first match wins; for rows X, Y, Z and the name Y the
                // result is 1.
                for (int i = 0; i < borders.size(); i++) {
                    if (name.equals(borders.get(i).getCustomOffice())) {
                        resultPosition = i;
                        break;
                    }
                }
            }
        }

        return resultPosition;
    }

    private void notifyChangeListener(String name, boolean scroll) {
        if (listeners != null) {
            // Listeners are called in list order, on the thread that ran the click.
            for (BookmarkChangeListener listener : listeners) {
                listener.onBookmarkChanged(name, scroll);
            }
        }
    }

    /**
     * Returns null when no preference is stored under the current key.
     */
    private String[] getBookmarks() {
        String key = getBookmarkKey();
        String bookmarks = (String) PreferenceHelper.getPref(activity, "bookmarkBorder", key, String.class);
        // Pattern.quote is needed because TextUtils.split takes a regular expression, and an
        // unquoted "|" would match the empty string between every character.
        String[] names = (bookmarks != null) ? TextUtils.split(bookmarks, Pattern.quote("|")) : null;

        return names;
    }

    private void setBookmarks(String[] names) {
        String key = getBookmarkKey();
        String joined = (names != null) ? TextUtils.join("|", names) : null;

        // Null removes the key entirely instead of writing a value.
        if (names != null) {
            PreferenceHelper.putPref(activity, "bookmarkBorder", key, joined);
        } else {
            PreferenceHelper.removePref(activity, "bookmarkBorder", key);
        }
    }

    private String getBookmarkKey() {
        boolean shared = ((Boolean) PreferenceHelper.getPrefWithDefault(
            activity,
            "bookmarkBorder",
            "bookmarkBorderShared",
            Boolean.class,
            Boolean.valueOf(true))).booleanValue();

        // Sharing defaults to true, giving one list for both directions; otherwise each direction
        // keeps its own key.
        return shared ? "bookmarkBorder" : (isCanadaBound ? "bookmarkCA" : "bookmarkUS");
    }

    public interface BookmarkChangeListener {
        void onBookmarkChanged(String name, boolean scroll);
    }
}
