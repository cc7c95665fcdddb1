/*
 * Shows an assistance page inside a JavaScript-enabled WebView whose navigation is handled by
 * EmbassyWebViewClient. The page is built as HTML from an asset name and title passed in the
 * fragment arguments. The WebView state is captured on pause and restored when the view is
 * rebuilt; if the restored page is blank, the page is built again.
 */
package ca.gc.dfatd.travel.android.screens;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.advisory.EmbassyWebViewClient;
import ca.gc.dfatd.travel.android.utils.html.HtmlPageBuilder;

public class AssistanceDetailFragment extends BaseFragment {

    private static final String TAG = AssistanceDetailFragment.class.getSimpleName();

    /**
     * Argument keys for the page title and asset name; loadAsset does nothing unless both values
     * are non-empty.
     */
    public static String ASSET_TITLE_KEY = TAG + ".ASSET_TITLE";
    public static String ASSET_NAME_KEY = TAG + ".ASSET_NAME";

    private WebView webView;
    /**
     * Filled from the WebView in onPause and read in onCreateView. onSaveInstanceState swaps in an
     * empty bundle, which sends the next onCreateView down the fresh-load path.
     */
    private Bundle savedState;
    private String title;
    private String assetName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        savedState = new Bundle();
        webView.saveState(savedState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(ASSET_TITLE_KEY);
            assetName = args.getString(ASSET_NAME_KEY);
        }
        AppUtils.getTravelApplication().fragmentNavigator.enableOptionsMenu(this);
        screenName = "Assistance Detail";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values go into the outgoing state, but onCreate reads them only from the arguments.
        outState.putString(ASSET_TITLE_KEY, title);
        outState.putString(ASSET_NAME_KEY, assetName);
        savedState = new Bundle();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_assistance_details, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Set WebViewClient, will display HTML in the webView, instead of the browser app...
        EmbassyWebViewClient webViewClient = new EmbassyWebViewClient(getActivity());
        webView.setWebViewClient(webViewClient);
        webView.setAccessibilityDelegate(new View.AccessibilityDelegate());
        // The state is restored only when the bundle has content; a blank page after restoring
        // means nothing useful came back, so the asset is built again.
        if (savedState != null && !savedState.isEmpty()) {
            webView.restoreState(savedState);
            if (webView.getUrl().equalsIgnoreCase("about:blank")) {
                loadAsset();
            }
        } else
            // Load the HTML asset.
            loadAsset();
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public final String getTitle() {
        return title;
    }

    // Build the HTML page for the asset and load it into the web view.
    private void loadAsset() {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(assetName)) {
            return;
        }
        Log.i(TAG, "onCreate, asset name = " + assetName);
        String htmlPage = HtmlPageBuilder.buildPage(getActivity(), assetName, title);

        // The base URL lets relative links and resources in the built page resolve against the
        // assistance section address.
        webView.loadDataWithBaseURL(UiUtils.getAssistanceSectionUrl(), htmlPage, "text/html", "UTF-8", null);
        webView.reload();
    }
}
