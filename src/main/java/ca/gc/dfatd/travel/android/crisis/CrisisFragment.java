package ca.gc.dfatd.travel.android.crisis;

import android.os.Bundle;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.screens.AssistanceDetailFragment;

/**
 * The registered "CRISIS" page: the 24-hour emergency page (bundled, or the one the server sent)
 * under the crisis title.
 */
public class CrisisFragment extends AssistanceDetailFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered pages are created with no arguments, so the page names its own title and
        // bundled page.
        Bundle args = new Bundle();
        args.putString(ASSET_TITLE_KEY, getString(R.string.title_crisis));
        args.putString(ASSET_NAME_KEY, getString(R.string.asset_crisis));
        setArguments(args);
        super.onCreate(savedInstanceState);
    }
}
