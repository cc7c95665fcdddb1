/*
 * Shows one travel-information section for one country in a WebView, chosen by the country id and
 * section key passed as arguments. onCreateView loads the country's advisory from the repository,
 * sets up the WebView, and either restores its saved state or loads the section URL. onResume then
 * fills in the last-updated bar. onPause and onSaveInstanceState keep the WebView state in a field
 * rather than in the outState bundle, so it is restored only when the same fragment instance
 * recreates its view.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.DialogUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.advisory.EmbassyWebViewClient;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one section of a destination's travel information in a web view.
 */
public class AdvisoryDetailFragment extends BaseFragment implements ReferenceCounter.Listener {
    private static final String TAG = AdvisoryDetailFragment.class.getSimpleName();

    /**
     * Argument keys: onCreate reads them, and onSaveInstanceState writes the same keys to
     * outState.
     */
    public static String COUNTRY_ID_KEY = "country_id";
    public static String KEY_KEY = "key";

    private int countryId;
    private String key;

    private FullAdvisory advisory;
    private AdvisoryAreaAdapter areaAdapter;
    private EmbassyWebViewClient webViewClient;
    private TextView notificationBar;
    private WebView webView;

    /**
     * The bar's layout color, captured once so onResume can put it back after a high advisory
     * state recolored the bar.
     */
    private int notificationBarColor;
    private Bundle webViewState;

    public AdvisoryDetailFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
        webViewState = new Bundle();
        webView.saveState(webViewState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            countryId = args.getInt(COUNTRY_ID_KEY);
            key = args.getString(KEY_KEY);
        }

        // The screen name stays null until loadAdvisoryUrl sets it from the section key.
        this.screenName = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(COUNTRY_ID_KEY, countryId);
        outState.putString(KEY_KEY, key);
        webViewState = new Bundle();
        webView.saveState(webViewState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AdvisoryRepository advisoryRepository = AppUtils.getTravelApplication().advisoryRepository;
        View view = inflater.inflate(R.layout.fragment_traveler_details, container, false);

        advisory = advisoryRepository.getAdvisory(countryId);
        List<Integer> countryIdArray = new ArrayList<>();
        countryIdArray.add(countryId);
        areaAdapter = new AdvisoryAreaAdapter(getContext(), countryId);
        areaAdapter.notifyDataSetChanged();

        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webViewClient = new EmbassyWebViewClient(getActivity());
        webView.setWebViewClient(webViewClient);

        notificationBar = (TextView) view.findViewById(R.id.notification_bar);
        // The cast requires the bar's background in the layout to be a plain color drawable; any
        // other background type throws ClassCastException here.
        notificationBarColor = ((ColorDrawable) notificationBar.getBackground()).getColor();

        // If there is a saved webview state then restore it, reloading when it is blank
        if (webViewState != null && !webViewState.isEmpty()) {
            webView.restoreState(webViewState);
            // A restored page at about:blank has nothing to show, so the section URL is loaded
            // again.
            if (webView.getUrl().equalsIgnoreCase("about:blank")) {
                loadAdvisoryUrl();
            }
        } else {
            loadAdvisoryUrl();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update warning
        if (advisory != null) {
            String notification = getContext().getResources().getString(R.string.title_last_updated, LocaleUtils.formatDate(getContext(), advisory.lastUpdated));
            notificationBar.setText(Html.fromHtml(notification));
            // States 3 and above get the advisory_unread color, and lower states get back the
            // color captured in onCreateView, so an earlier highlight is cleared.
            if (advisory.advisoryState >= 3) {
                notificationBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.advisory_unread));
            } else {
                notificationBar.setBackgroundColor(notificationBarColor);
            }
        }
    }

    @Override
    public final String getTitle() {
        AdvisoryRepository advisoryRepository = AppUtils.getTravelApplication().advisoryRepository;
        return advisoryRepository.getCountry(countryId).getName(getContext());
    }

    // From ReferenceCounter.Listener
    @Override
    public final void onTrackerChange(int count) {
        // Hides the wait dialog once the counter reaches zero or below.
        if (count <= 0) {
            DialogUtils.hideWait(getActivity());
        }
    }

    // From ReferenceCounter.Listener
    @Override
    public final void showMessage(int locatorId, String message) {
        FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
        FragmentNavigator.showError(getActivity(), locatorId, message);
    }

    private void loadAdvisoryUrl() {
        AdvisoryRepository advisoryRepository = AppUtils.getTravelApplication().advisoryRepository;
        String label = advisoryRepository.getCountry(countryId).enName;
        // The analytics label uses the country's English name whatever the app language, and the
        // action includes the section key.
        AnalyticsTracker.trackEvent(getActivity().getApplication(), "Destination", "View Detail " + this.key, label);

        String section;
        // Both branches load the same section; only the screen name differs, with 'Office Detail'
        // for offices-help-abroad and 'Destination Info' for all other keys.
        if ("offices-help-abroad".equals(key)) {
            section = key;
            this.screenName = "Office Detail";
        } else {
            section = key;
            this.screenName = "Destination Info";
        }

        // For example, key health and country 42 give the section data URL followed by
        // ?section=health&countryId=42; the key is appended unchanged.
        webView.loadUrl(UiUtils.getSectionDataUrl() + "?section=" + section + "&countryId=" + countryId);
        webView.reload();
        webView.setAccessibilityDelegate(new View.AccessibilityDelegate());

    }
}
