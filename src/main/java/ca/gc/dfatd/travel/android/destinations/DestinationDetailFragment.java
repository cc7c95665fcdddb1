/*
 * Presents one country's advisory as a list of sections, topped by a landmark image in portrait
 * and a notification bar. onCreate reads the country id, section and pending task count from the
 * arguments. onCreateView shows the advisory cached in AdvisoryRepository at once, then may start
 * a CountryImageTask through loadCountryImage and an AdvisoryLoadTask. Both tasks share
 * loadTracker, and when its count drops to zero, onTrackerChange reloads the advisory, rebuilds
 * the adapter, refreshes the header image and the bar, and sets advisoryLoaded. A row tap maps the
 * row's label to a section key: two keys get special handling, and every other key opens
 * AdvisoryDetailFragment.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.assistance.AssistanceAbroadFragment;
import ca.gc.dfatd.travel.android.assistance.AssistanceDetailFragment2;
import ca.gc.dfatd.travel.android.assistance.AssistanceOffice;
import ca.gc.dfatd.travel.android.assistance.EmergencyNumbersBottomSheet;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.advisory.AdvisoryHelper;
import ca.gc.dfatd.travel.android.utils.advisory.AdvisoryLoadTask;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.advisory.CountryImageInfo;
import ca.gc.dfatd.travel.android.utils.advisory.CountryImageTask;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper.ImageType;
import ca.gc.dfatd.travel.android.utils.imageloader.DestinationImageDownloader;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Presents the travel advisory information for a specific country.
 */
public class DestinationDetailFragment extends BaseFragment implements ReferenceCounter.Listener {
    private static final String TAG = DestinationDetailFragment.class.getSimpleName();

    /**
     * Bundle keys used by callers for the country id and section, and by this fragment for the
     * pending task count.
     */
    public static String KEY_COUNTRY_ID = "country_id";
    public static String KEY_SECTION = "section";
    public static String KEY_TASK_COUNT = "taskCount";

    /**
     * Defaults to 0 when the fragment has no arguments.
     */
    private int countryId;
    private String sectionName;
    private AdvisoryAreaAdapter advisoryAdapter;

    private ListView listView;

    /**
     * Null until the repository returns an advisory; updateNotificationBar leaves the bar alone
     * while it is null.
     */
    private FullAdvisory advisory;
    private boolean advisoryLoaded = false;
    private TextView notificationBar;
    /**
     * Taken from the layout's background so that states below 3 can return to it after the loading
     * colour.
     */
    private int defaultBarColor;
    /**
     * Counts the image and advisory tasks started below; both receive this counter, and
     * onTrackerChange reloads only once the count reaches zero.
     */
    private ReferenceCounter loadTracker = new ReferenceCounter();

    private ImageView headerImage;

    /**
     * The listener is registered in the constructor, so every instance, including one recreated by
     * the system, hears the counter reach zero.
     */
    public DestinationDetailFragment() {
        // Configure the reference counter.
        loadTracker.addListener(this);
    }

    /**
     * Creates a new instance of the fragment.
     */
    public static DestinationDetailFragment newInstance(Integer countryId) {
        // Create the fragment instance.
        DestinationDetailFragment fragment = new DestinationDetailFragment();

        // Provide arguments.
        Bundle args = new Bundle();
        // putInt unboxes the Integer, so a null countryId throws a NullPointerException here.
        args.putInt(KEY_COUNTRY_ID, countryId);
        args.putString(KEY_SECTION, null);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the fragment arguments.
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 for a missing key, so without KEY_TASK_COUNT the counter starts at
            // 0.
            countryId = args.getInt(KEY_COUNTRY_ID);
            sectionName = args.getString(KEY_SECTION);
            loadTracker.setCount(args.getInt(KEY_TASK_COUNT));
        }

        super.screenName = "Destination Detail";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persist the country ID and section.
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreate reads, although onCreate reads them from the
        // arguments.
        outState.putInt(KEY_COUNTRY_ID, countryId);
        outState.putString(KEY_SECTION, sectionName);

        // Save the pending task count.
        outState.putInt(KEY_TASK_COUNT, loadTracker.getCount());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Initialize the image downloader.
        DestinationImageDownloader.initialize(getContext());

        AdvisoryRepository ar = AppUtils.getTravelApplication().advisoryRepository;

        View v = inflater.inflate(R.layout.fragment_traveler_info, container, false);

        listView = (ListView) v.findViewById(R.id.listView1);

        notificationBar = (TextView) v.findViewById(R.id.notification_bar);
        // The cast requires the bar's background in the layout to be a ColorDrawable; any other
        // drawable throws ClassCastException.
        defaultBarColor = ((ColorDrawable) notificationBar.getBackground()).getColor();

        // This is the cached copy, shown until the load started below finishes.
        advisory = ar.getAdvisory(countryId);
        advisoryAdapter = new AdvisoryAreaAdapter(getContext(), countryId);
        advisoryAdapter.notifyDataSetChanged();

        // The list is passed as the parent only for layout params; the image is added as a header
        // further down, and only in portrait.
        headerImage = (ImageView) inflater.inflate(R.layout.fragment_traveler_info_imageview, listView, false);
        // Called for the image task it may start, which reports to loadTracker; the byte array it
        // returns is not used here.
        loadCountryImage();

        // In landscape the header is hidden and never added, so list positions map directly to
        // adapter items; the tap handler relies on this.
        if (UiUtils.getOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            String landmarkUrl = DestinationImageDownloader.LANDMARK_URI_PREFIX + countryId;

            imageLoader.loadImage(landmarkUrl, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    headerImage.setImageBitmap(loadedImage);
                }
            });

            // Added before setAdapter, which older platforms require for header views.
            listView.addHeaderView(headerImage, null, false);
        } else {
            headerImage.setVisibility(View.GONE);
        }
        listView.setAdapter(advisoryAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                String label;
                if (UiUtils.getOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                    // In portrait, position 0 is the header image, so pos 1 maps to adapter item
                    // 0.
                    label = (String) advisoryAdapter.getItem(pos - 1); // Deal with the header Image
                } else {
                    label = (String) advisoryAdapter.getItem(pos);
                }

                // A label with no entry in the map gives a null section, which goes on to the
                // generic navigation at the end.
                Map<String, String> sections = AdvisoryHelper.getSections(getContext());
                String section = sections.get(label);

                // Show the single assistance office's details, or the list of offices
                if ("offices-help-abroad".equals(section)) {
                    AdvisoryRepository advisoryRepository = AppUtils.getTravelApplication().advisoryRepository;
                    Country country = advisoryRepository.getCountry(countryId);
                    // check in local db if there are some assistance offices
                    List<AssistanceOffice> assistanceOffices = TravelDatabaseHelper
                            .getAssistanceOfficesByCountry(LocaleUtils.getLanguageCode(), country.twoDigitCode);
                    // One office opens its details and several open the office list. With no
                    // offices, neither branch returns, so the tap falls through and opens
                    // AdvisoryDetailFragment with this section.
                    if (assistanceOffices.size() == 1) {
                        Bundle b = new Bundle();
                        AssistanceOffice ao = assistanceOffices.get(0);
                        b.putParcelable(AssistanceDetailFragment2.OFFICE_ARG_KEY, ao);
                        AppUtils.getTravelApplication().fragmentNavigator.invokeFragment(getActivity(), AssistanceDetailFragment2.class, b);
                        return;
                    } else if (assistanceOffices.size() > 1 && assistanceOffices.size() != 0) {
                        Bundle b = new Bundle();
                        b.putString(AssistanceAbroadFragment.countryCodeKey, country.twoDigitCode);
                        AppUtils.getTravelApplication().fragmentNavigator.invokeFragment(getActivity(), AssistanceAbroadFragment.class, b);
                        return;
                    }
                } else if ("emergency-numbers".equals(section)) {
                    AdvisoryRepository advisoryRepository = AppUtils.getTravelApplication().advisoryRepository;
                    // show emergency dialog
                    Country country = advisoryRepository.getCountry(countryId);

                    // The advisory is read fresh from the repository rather than from the field,
                    // for its localized emergency numbers.
                    FullAdvisory advisory = advisoryRepository.getAdvisory(countryId);
                    EmergencyNumbersBottomSheet emergencyNumbersDialog = new EmergencyNumbersBottomSheet(
                            getContext(), advisory.getHelpAbroadLocalized(getContext()).emergencyNumbers, country.getName(getContext()));
                    emergencyNumbersDialog.show();
                    return;
                }

                // Mark the advisory as read when the section matching its tab code is opened
                if (AdvisoryHelper.getSectionIndex(getContext(), section) == AdvisoryHelper.getAdvisoryTabCode(countryId)) {
                    AdvisoryRepository advisoryRepository = AppUtils.getTravelApplication().advisoryRepository;
                    advisoryRepository.markAdvisoryAsRead(advisory);
                }

                // Generic path: opens the advisory section that this row's key names.
                Bundle b = new Bundle();
                b.putInt(AdvisoryDetailFragment.COUNTRY_ID_KEY, countryId);
                b.putString(AdvisoryDetailFragment.KEY_KEY, section);
                AppUtils.getTravelApplication().fragmentNavigator.invokeFragment(getActivity(), AdvisoryDetailFragment.class, b);
            }
        });

        // Load the advisory from the server if it has not been loaded yet.
        // advisoryLoaded is set only by onTrackerChange, so a view rebuilt on the same
        // instance after a finished load skips the request.
        if (!advisoryLoaded) {
            // The task takes a list of ids; here it holds only this country.
            List<Integer> countryIds = new ArrayList<Integer>();
            countryIds.add(countryId);

            if (ServerRequest.isNetworkAvailable(getContext())) {
                // The loading text and colour stay until updateNotificationBar runs, either from
                // onResume, onTrackerChange or showMessage.
                notificationBar.setText(getResources().getString(R.string.loading_in_progress));
                notificationBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.advisory_loading));
                AdvisoryLoadTask.Params params = new AdvisoryLoadTask.Params(countryIds, true, true);
                // The task reports through loadTracker, which calls onTrackerChange when the
                // count falls to zero.
                AdvisoryLoadTask task = new AdvisoryLoadTask(getActivity(), loadTracker);
                // The task reports to loadTracker, which calls onTrackerChange when the count
                // drops to zero.
                task.execute(params);
            } else {
                // Offline, the bar shows the last-updated date of the cached advisory, if there is
                // one.
                updateNotificationBar();
            }

        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onCreateView, so when a cached advisory exists, the bar shows its date
        // and colour in place of the loading text set there.
        updateNotificationBar();
    }

    @Override
    public final String getTitle() {
        AdvisoryRepository ar = AppUtils.getTravelApplication().advisoryRepository;

        // Return the country name for the title.
        Country country = ar.getCountry(countryId);

        // Uses the repository's country record for this id rather than the advisory.
        return country.getName(getContext());
    }

    // Updates the information bar to reflect the currently loaded data.
    private void updateNotificationBar() {
        if (advisory != null) {
            // The formatted date is put into the title_last_updated string, and the result is
            // parsed as HTML so that any markup in it is rendered.
            String lastUpdated = getContext().getResources().getString(R.string.title_last_updated, LocaleUtils.formatDate(getContext(), advisory.lastUpdated));
            notificationBar.setText(Html.fromHtml(lastUpdated));
            // This uses the same threshold as the list rows: state 3 or above gets the unread
            // colour, and anything lower gets the colour saved from the layout.
            if (advisory.advisoryState >= 3) {
                notificationBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.advisory_unread));
            } else {
                notificationBar.setBackgroundColor(defaultBarColor);
            }
        }
    }

    @Override
    public final void onTrackerChange(int count) {
        // Reload the advisory and refresh the information bar when all pending tasks are complete.
        if (count <= 0) {
            AdvisoryRepository repo = AppUtils.getTravelApplication().advisoryRepository;
            advisory = repo.getAdvisory(countryId);
            // A new adapter is built because AdvisoryAreaAdapter takes only the country id and
            // reads its data when it is created.
            advisoryAdapter = new AdvisoryAreaAdapter(getContext(), countryId);
            advisoryAdapter.notifyDataSetChanged();
            listView.setAdapter(advisoryAdapter);
            // This refreshes the header with the landmark image that may have just been
            // downloaded.
            ImageLoader.getInstance().displayImage(DestinationImageDownloader.LANDMARK_URI_PREFIX + countryId, headerImage);
            updateNotificationBar();
            // Setting this stops a later onCreateView on this instance from starting another load.
            advisoryLoaded = true;
        }
    }

    @Override
    public final void showMessage(int errorCode, String errorMessage) {
        // Refresh the information bar and reset the pending task count.
        updateNotificationBar();
        // After an error the counter is cleared, so the task count saved with the instance state
        // starts from zero.
        loadTracker.reset();
    }

    // Returns country image as byte[] if it exists
    private byte[] loadCountryImage() {
        // With no stored preference, the landmark image is used.
        ImageType prefImage = PreferenceHelper.getPhotoCategory(getContext());
        if (prefImage == null) {
            prefImage = ImageType.LANDMARK;
        }

        // Returns null when no image of this type is stored for the country.
        CountryImageInfo c = TravelDatabaseHelper.getCountryImage(countryId, prefImage);
        byte[] blob = null;

        if (c != null) {
            blob = c.image;
        }

        // Load from network if the image is empty, or if the image needs a reload.
        if (ServerRequest.isNetworkAvailable(getContext()) && (blob == null || PreferenceHelper.needsImageReload(getContext(), countryId) == true)) {
            List<Integer> countryIds = new ArrayList<Integer>();
            countryIds.add(countryId);

            // Asks for images for this country only.
            CountryImageTask.Params params = new CountryImageTask.Params(countryIds, true);
            CountryImageTask task = new CountryImageTask(getActivity(), loadTracker);

            // The download runs in the background, so the lookup below still finds the cached
            // image; onTrackerChange shows the new one once the tasks are done.
            task.execute(params);

            final ImageType imageType;
            if (prefImage == null) {
                imageType = ImageType.LANDMARK;
            } else {
                imageType = prefImage;
            }

            c = TravelDatabaseHelper.getCountryImage(countryId, imageType);

            if (c != null) {
                blob = c.image;
            }
        }

        // Null when nothing is stored for this country and image type.
        return blob;
    }
}
