/*
 * Shows one assistance topic as an HTML page in a WebView. The topic is chosen by an index passed
 * in the fragment arguments. onCreate reads the index, and onCreateView sets up the WebView. It
 * then either restores the state captured in onPause or renders the page through loadDetails.
 * getTitle uses the same index to look up the heading. The index and the saved WebView bundle are
 * the state shared across these lifecycle calls. onSaveInstanceState swaps the bundle for an empty
 * one, so a view created while it is empty renders the page afresh.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.advisory.EmbassyWebViewClient;
import ca.gc.dfatd.travel.android.utils.html.HtmlPageBuilder;

public class AssistanceDetailFragment extends BaseFragment {

    private static final String TAG = AssistanceDetailFragment.class.getSimpleName();

    /**
     * Key used both for the fragment argument and for the entry written in onSaveInstanceState.
     */
    public static String INDEX_ARG = TAG + ".INDEX";


    private WebView webView;

    /**
     * A value of -1 means no index was given, and loadDetails then draws nothing; getTitle needs a
     * valid position in the titles array.
     */
    private int index = -1;


    /**
     * Stays null until the first onPause, which sends onCreateView down the fresh-render path.
     */
    private Bundle savedState;

    public AssistanceDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A new bundle on every pause keeps only the latest page state; webView must already exist
        // from onCreateView.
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

        // read the index from the fragment arguments
        if (getArguments() != null) {
            // getInt yields 0 when the key is absent, so arguments without it select the first
            // topic.
            index = getArguments().getInt(INDEX_ARG);
        }

        FragmentNavigator.enableOptionsMenu(this);

        screenName = "Assistance Detail";

    }




    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // save the index
        state.putInt(INDEX_ARG, index);

        // reset the saved webview state
         savedState = new Bundle();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_assistance_details, container, false);

        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        EmbassyWebViewClient embassyWebViewClient = new EmbassyWebViewClient(getActivity());
        webView.setWebViewClient(embassyWebViewClient);
        webView.setAccessibilityDelegate(new View.AccessibilityDelegate());
        // Restoring keeps the page and history the user had before leaving.
        if (savedState != null  && ! savedState.isEmpty()) {
            webView.restoreState(savedState);
            // if we are navigating back, and there was no webpage to redisplay
            if (webView.getUrl().equalsIgnoreCase("about:blank")){
                loadDetails();
            }
        }
        else {
            loadDetails();
        }


        return view;
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }




    @Override
    public final String getTitle() {
        // Reads the same titles array by the same index as loadDetails, so the title matches the
        // page shown.
        return getContext().getResources().getStringArray(R.array.assistance_options_list_array)[index];
    }



    /* loads the details for this fragment */
    private void loadDetails(){

        if (index >= 0) {

            // The two arrays are parallel by position: index 2 pairs the third page resource name
            // with the third title.
            String[] pageResourceNames = getResources().getStringArray(
                    R.array.assistance_options_details_array);
            String[] titles = getResources().getStringArray(
                    R.array.assistance_options_list_array);


            String title = titles[index];
            String pageResourceName = pageResourceNames[index];
            String pageHtml = HtmlPageBuilder.buildPage(getActivity(), pageResourceName,
                    title);
            // The base URL from UiUtils is the address relative links in the built page resolve
            // against.
            webView.loadDataWithBaseURL(UiUtils.getAssistanceSectionUrl(),
                    pageHtml, "text/html", "UTF-8", null);
            webView.reload();

        }
    }
}
